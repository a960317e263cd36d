/*
 * Keeps, per group id, how many available agents belong to that group; add and remove take an
 * agent's group map and change the count of every group key it holds by one.
 */
package com.syratec.acd.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AvailableCount {

    private Map<Long, Integer> groups;

    public AvailableCount() {
        this.groups = new ConcurrentHashMap<Long, Integer>();
    }

    void reset() {
        this.groups.clear();
    }

    /**
     * A null or empty map changes nothing, and only the keys are read. Example: keys 3 and 8 on an
     * empty counter give 3→1 and 8→1.
     */
    void addAvailableCount(Map<Long, Long> agentGroups) {
        if (agentGroups != null && agentGroups.size() > 0) {
            Integer lvCount;
            for (Long groupId : agentGroups.keySet()) {
                lvCount = groups.get(groupId);
                if (lvCount == null) {
                    groups.put(groupId, 1);
                } else {
                    lvCount++;
                    this.groups.put(groupId, lvCount);
                }
            }
        }
    }

    /**
     * Counts never drop below zero, and groups without an entry stay absent rather than being set
     * to zero; for example, 3→1 removed twice ends at 3→0.
     */
    void removeAvailableCount(Map<Long, Long> agentGroups) {
        if (agentGroups != null && agentGroups.size() > 0) {
            Integer lvCount;
            for (Long groupId : agentGroups.keySet()) {
                lvCount = groups.get(groupId);
                if (lvCount == null) {
                    //No entry for the group, nothing to decrement
                } else {
                    lvCount--;
                    if (lvCount < 0)
                    {
                        lvCount = 0;
                    }
                    this.groups.put(groupId, lvCount);
                }
            }
        }
    }
}
