/*
 * Registry of profiles keyed by profile id. addProfile either inserts a new profile or merges the
 * incoming settings into the instance already stored, so references held elsewhere stay valid
 * across reloads.
 */
package com.syratec.acd.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profiles {
    private final Logger log = LoggerFactory.getLogger(Profiles.class);

    private Map<Long, Profile> allProfiles = new ConcurrentHashMap<>();

    public Map<Long, Profile> getAllProfiles() {
        return allProfiles;
    }

    public void setAllProfiles(Map<Long, Profile> allProfiles) {
        this.allProfiles = allProfiles;
    }
    
    public int getProfilesCount() {
        return this.allProfiles.size();
    }
    
    public Profile getProfile(Long profileId) {
        return this.allProfiles.get(profileId);
    }

	/**
	 * Another thread may insert the same id between containsKey and putIfAbsent. In that case
	 * putIfAbsent returns the winner and the incoming profile is merged into it rather than
	 * overwriting it. In both branches the first stored instance stays in the map.
	 */
	public void addProfile(Profile profile) {
        if(allProfiles.containsKey(profile.getId())){
            log.trace("Updating tenantId[{}]  profileId[{}]", profile.getTenantId(), profile.getId());
            Profile existing = allProfiles.get(profile.getId());
            if(existing != null) {
                existing.update(profile);
            }
        }
        else {
            log.trace("Adding tenantId[{}]  profileId[{}]", profile.getTenantId(), profile.getId());
            Profile existing = allProfiles.putIfAbsent(profile.getId(), profile);
            if (existing != null) {
                existing.update(profile);
            }
		}
	}
}
