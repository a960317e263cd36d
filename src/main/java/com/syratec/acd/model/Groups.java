/*
 * Registry of groups by id: addGroup stores unknown groups and, for known ids, refreshes only the
 * stored group's name through Group.update, so the first instance and its queue figures stay in
 * place.
 */
package com.syratec.acd.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Groups
{
	private final Logger log = LoggerFactory.getLogger(Groups.class);

	private Map<Long, Group> allGroups = new ConcurrentHashMap<>();

	public Map<Long, Group> getAllGroups()
	{
		return allGroups;
	}

	public void setAllGroups(Map<Long, Group> allGroups)
	{
		this.allGroups = allGroups;
	}

	public int getGroupsCount()
	{
		return allGroups.size();
	}

	public Group getGroup(Long groupId)
	{
		return allGroups.get(groupId);
	}
	
	public void addGroup(Group group)
	{
		Group existing;

		if (this.allGroups.containsKey(group.getId()))
		{
			log.trace("Updating tenantId[{}]  groupId[{}]", group.getTenantId(), group.getId());

			existing = this.allGroups.get(group.getId());
			if (existing != null)
				existing.update(group);
		}
		else
		{
			log.trace("Adding tenantId[{}]  groupId[{}]", group.getTenantId(), group.getId());

			// The passed instance itself is stored, so later changes to it show through the
			// registry.
			this.allGroups.put(group.getId(), group);
		}
	}
}
