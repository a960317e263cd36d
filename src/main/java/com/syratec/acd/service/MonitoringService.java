/*
 * Builds read-only monitoring snapshots of the tenants this server holds, all read from the live
 * map that TenantsService.getTenants returns. Each public method looks up a tenant by its id given
 * as a numeric string and copies counts or per-item fields into response objects. No method
 * throws: any exception is logged, and the method returns what it had built so far, an empty
 * collection, a zero-filled map or null. No state is kept between calls, so the methods can be
 * called in any order.
 */
package com.syratec.acd.service;

import com.syratec.acd.handler.TenantEventsHandler;
import com.syratec.acd.model.Agent;
import com.syratec.acd.model.Agents;
import com.syratec.acd.model.Group;
import com.syratec.acd.model.Groups;
import com.syratec.acd.model.Interaction;
import com.syratec.acd.model.Interactions;
import com.syratec.acd.model.Profile;
import com.syratec.acd.model.Profiles;
import com.syratec.acd.model.Stats;
import com.syratec.acd.monitoring.AgentInfoResponse;
import com.syratec.acd.monitoring.InteractionInfoResponse;
import com.syratec.acd.monitoring.ServerInfoResponse;
import com.syratec.acd.monitoring.TenantInfoResponse;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.performancelogger.PerformanceLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@PerformanceLogger
@Service
public class MonitoringService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringService.class);

	/**
	 * Keys of the map returned by getAgentsStats; callers read the counts by these exact strings.
	 */
	private static final String AGENTS_ON_CHAT = "agentsOnChat";
	private static final String AGENTS_ON_EMAIL = "agentsOnEmail";
	private static final String AGENTS_ON_SOCIAL = "agentsOnSocial";
	private static final String AGENTS_ON_CASE = "agentsOnCase";

	@Autowired
	private SccAppConfigService appCfgSvc;
	
	@Autowired
	private TenantsService tenantsService;

	/**
	 * Reads serverId from the app settings. If that lookup or its int conversion throws, the error
	 * is logged and the response built with -1 is returned unchanged, so callers get a response
	 * object in every case.
	 */
	public ServerInfoResponse getServerInfo() {
		ServerInfoResponse response = new ServerInfoResponse(-1);
		
		try {
			response.setServerId(appCfgSvc.getAppSettings().getInt("serverId"));
		} catch (Exception e) {
			LOGGER.error("Failed to getServer()", e);
		}
		
		return response;
	}

	/**
	 * One entry per tenant, in the map's iteration order. A single try wraps the whole loop, so an
	 * exception from any tenant ends the loop, and the list returned holds only the tenants
	 * handled before it.
	 */
	public List<TenantInfoResponse> getTenantsInfo() {

		List<TenantInfoResponse> tenants = new LinkedList<>();
		
		try {
			Map<Long, TenantEventsHandler> tenantsMap = tenantsService.getTenants();

			for (TenantEventsHandler tenant : tenantsMap.values()) {
				TenantInfoResponse tenantInfoResponse = new TenantInfoResponse(tenant.getTenantId());

				Agents agents = tenant.getAgents();
				tenantInfoResponse.setNbAgent(agents.getAllAgentsCount());

				Interactions interactions = tenant.getInteractions();
				tenantInfoResponse.setNbInteractions(interactions.getAllInteractionsCount());

				Profiles profiles = tenant.getProfiles();
				tenantInfoResponse.setNbProfiles(profiles.getProfilesCount());

				Groups groups = tenant.getGroups();
				tenantInfoResponse.setNbGroups(groups.getGroupsCount());

				tenantInfoResponse.setInitialized(tenant.hasInitialized());

				Long lastRefreshTime = tenant.getRefreshPolicy().getCurrentTime();
				Long now = System.currentTimeMillis();

				// Heartbeat is whole seconds since the refresh policy's recorded time, plus one. A
				// refresh 2500 ms ago gives 2500/1000 = 2 by long division, then 3; a refresh 400
				// ms ago gives 0 + 1 = 1. The Long values are unboxed here, so a null time throws
				// and is handled by the catch.
				tenantInfoResponse.setHeartbeet((now - lastRefreshTime)/1000 + 1);

				tenants.add(tenantInfoResponse);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to getTenantsInfo()", e);
		}

		return tenants;
	}

	/**
	 * Same figures as getTenantsInfo for one tenant. Returns null when the id is not in the map or
	 * is not a valid long (Long.valueOf throws NumberFormatException, which the catch logs). If a
	 * later step throws, the partly filled response is returned.
	 */
	public TenantInfoResponse getTenantInfo(String tenantId) {

		TenantInfoResponse tenantInfoResponse = null;
		
		try {
			Map<Long, TenantEventsHandler> tenantsMap = tenantsService.getTenants();

			TenantEventsHandler tenant = tenantsMap.get(Long.valueOf(tenantId));
			
			if(null != tenant){
				tenantInfoResponse = new TenantInfoResponse(tenant.getTenantId());

				Agents agents = tenant.getAgents();
				tenantInfoResponse.setNbAgent(agents.getAllAgentsCount());

				Interactions interactions = tenant.getInteractions();
				tenantInfoResponse.setNbInteractions(interactions.getAllInteractionsCount());

				Profiles profiles = tenant.getProfiles();
				tenantInfoResponse.setNbProfiles(profiles.getProfilesCount());

				Groups groups = tenant.getGroups();
				tenantInfoResponse.setNbGroups(groups.getGroupsCount());

				tenantInfoResponse.setInitialized(tenant.hasInitialized());

				Long lastRefreshTime = tenant.getRefreshPolicy().getCurrentTime();
				Long now = System.currentTimeMillis();

				tenantInfoResponse.setHeartbeet((now - lastRefreshTime)/1000 + 1);
			}

		} catch (Exception e) {
			LOGGER.error("Failed to getTenantsInfo()", e);
		}

		return tenantInfoResponse;
	}

	/**
	 * An unknown tenant, an unparsable id or a null agents container gives an empty list.
	 */
	public List<AgentInfoResponse> getAgentsInfo(String tenantId) {

		List<AgentInfoResponse> agents = new LinkedList<>();

		try {
			Map<Long, TenantEventsHandler> tenantsMap = tenantsService.getTenants();

			TenantEventsHandler tenant = tenantsMap.get(Long.valueOf(tenantId));

			if (null != tenant) {
				Agents agentsContainer = tenant.getAgents();

				if (null != agentsContainer) {

					Collection<Agent> agentsCollection = agentsContainer.getAllAgentsList();

					for (Agent agent : agentsCollection) {
						AgentInfoResponse agentInfoResponse = new AgentInfoResponse(agent.getId(), agent.getEmail());

						agentInfoResponse.setStatusId(agent.getStatusId());
						agentInfoResponse.setLastOfferedInteraction(agent.getLastOfferedInteraction());
						agentInfoResponse.setExternalUserId(agent.getExternalUserId());
						agentInfoResponse.setFive9id(agent.getFive9Id());

						agentInfoResponse.setCurrentChat(agent.getCurrentChat());
						agentInfoResponse.setCurrentEmail(agent.getCurrentEmail());
						agentInfoResponse.setCurrentSocial(agent.getCurrentSocial());
						agentInfoResponse.setCurrentCase(agent.getCurrentCase());

						agentInfoResponse.setMaxChat(agent.getMaxChat());
						agentInfoResponse.setMaxEmail(agent.getMaxEmail());
						agentInfoResponse.setMaxSocial(agent.getMaxSocial());
						agentInfoResponse.setMaxCase(agent.getMaxCase());

						agentInfoResponse.setAcdChatMode(agent.getAcdChatMode());
						agentInfoResponse.setAcdEmailMode(agent.getAcdEmailMode());
						agentInfoResponse.setAcdSocialMode(agent.getAcdSocialMode());
						agentInfoResponse.setAcdCaseMode(agent.getAcdCaseMode());
						
						// The values of the agent's group map are group ids. Each one is resolved
						// against the tenant's groups and added as name:id, so group Sales with id
						// 12 becomes "Sales:12". Ids with no matching group are skipped, so the
						// list can be shorter than the agent's group map.
						for (Long groupId : agent.getGroups().values()) {
							Group group = tenant.getGroups().getGroup(groupId);
							if (group != null) {
								StringBuilder grp = new StringBuilder();
								grp.append(group.getName()).append(":").append(group.getId());
								agentInfoResponse.addGroupInfo(grp.toString());
							}
						}

						agents.add(agentInfoResponse);
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error("Failed to getAgentsInfo()", e);
		}

		return agents;
	}

	/**
	 * Counts agents, not items. An agent is counted once for each media type in which it currently
	 * holds at least one item, so an agent with 3 chats and 1 email adds 1 to chat and 1 to email.
	 * The four keys are seeded with 0 so that all of them are present even for an unknown tenant,
	 * and so that get(...) + 1 never unboxes null.
	 */
	public Map<String, Integer> getAgentsStats(String tenantId) {

		Map<String, Integer> agentsStats = new HashMap<>();
		agentsStats.put(AGENTS_ON_CHAT, 0);
		agentsStats.put(AGENTS_ON_EMAIL, 0);
		agentsStats.put(AGENTS_ON_SOCIAL, 0);
		agentsStats.put(AGENTS_ON_CASE, 0);

		try {
			Map<Long, TenantEventsHandler> tenantsMap = tenantsService.getTenants();

			TenantEventsHandler tenant = tenantsMap.get(Long.valueOf(tenantId));

			if (null != tenant) {
				Agents agentsContainer = tenant.getAgents();

				if (null != agentsContainer) {

					Collection<Agent> agentsCollection = agentsContainer.getAllAgentsList();

					for (Agent agent : agentsCollection) {
						if (agent.getCurrentChat() > 0) {
							agentsStats.put(AGENTS_ON_CHAT, agentsStats.get(AGENTS_ON_CHAT) + 1);
						}

						if (agent.getCurrentEmail() > 0) {
							agentsStats.put(AGENTS_ON_EMAIL, agentsStats.get(AGENTS_ON_EMAIL) + 1);
						}

						if (agent.getCurrentSocial() > 0) {
							agentsStats.put(AGENTS_ON_SOCIAL, agentsStats.get(AGENTS_ON_SOCIAL) + 1);
						}

						if (agent.getCurrentCase() > 0) {
							agentsStats.put(AGENTS_ON_CASE, agentsStats.get(AGENTS_ON_CASE) + 1);
						}
					}					
				}
			}

		} catch (Exception e) {
			LOGGER.error("Failed to getAgentsStats()", e);
		}

		return agentsStats;
	}
	
	public List<InteractionInfoResponse> getInteractionsInfo(String tenantId) {

		List<InteractionInfoResponse> interactions = new LinkedList<>();

		try {
			Map<Long, TenantEventsHandler> tenantsMap = tenantsService.getTenants();

			TenantEventsHandler tenant = tenantsMap.get(Long.valueOf(tenantId));

			if (null != tenant) {
				Interactions interactionsContainer = tenant.getInteractions();

				if (null != interactionsContainer) {

					Collection<Interaction> interactionsCollection = interactionsContainer.getAllInteractionsList();

					for (Interaction interaction : interactionsCollection) {
						InteractionInfoResponse interactionInfoResponse = new InteractionInfoResponse(interaction.getItemId());
						
						interactionInfoResponse.setStartTime(interaction.getStartTime());
						interactionInfoResponse.setMediaType(interaction.getMediaType());
						
						interactionInfoResponse.setGroupId(interaction.getGroupId());
						// The group name falls back to the id as text when the id is not among the
						// tenant's groups, so id 42 gives "42". With no id, or with a null groups
						// container, the name is not set.
						if (interactionInfoResponse.getGroupId() != null) {
							Groups groupsContainer = tenant.getGroups();
							if (null != groupsContainer) {
								Group group = groupsContainer.getGroup(interactionInfoResponse.getGroupId());
								interactionInfoResponse.setGroupName(group != null ? group.getName() : interactionInfoResponse.getGroupId().toString());
							}
						}
						
						interactionInfoResponse.setStatus(interaction.getStatus());
						
						// Without an assigned agent, only the flag is set to false; the agent id
						// and name are left as the response constructor set them.
						Agent agent = interaction.getAssignedAgent();
						if (agent != null) {
							interactionInfoResponse.setAssignedAgentId(agent.getId());
							interactionInfoResponse.setAssignedAgentName(agent.getEmail());
							interactionInfoResponse.setAssignedToAgent(true);
						} else {
							interactionInfoResponse.setAssignedToAgent(false);
						}
						
						interactionInfoResponse.setOfferTime(interaction.getOfferTime());
						
						interactionInfoResponse.setProfileId(interaction.getProfileId());
						// The profile name follows the same rule as the group name: the profile's
						// name, else the id as text, else unset.
						if (interactionInfoResponse.getProfileId() != null) {
							Profiles profilesContainer = tenant.getProfiles();
							if (null != profilesContainer) {
								Profile profile = profilesContainer.getProfile(interactionInfoResponse.getProfileId());
								interactionInfoResponse.setProfileName(profile != null ? profile.getName() : interactionInfoResponse.getProfileId().toString());
							}
						}
						
						interactionInfoResponse.setWaitTime(interaction.getWaitTime());
						interactionInfoResponse.setPriority(interaction.getPriority());
						interactionInfoResponse.setSubMediaType(interaction.getSubMediaType());
						interactionInfoResponse.setParkedForAgentId(interaction.getParkedForAgentId());
						interactionInfoResponse.setParkForAgentExiprationTime(interaction.getParkForAgentExiprationTime());
						
						interactions.add(interactionInfoResponse);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to getInteractionsInfo()", e);
		}

		return interactions;
	}
	
	/**
	 * Returns the values() view of the map from getAllProfiles rather than a new list. The empty
	 * LinkedList is returned only when the tenant or the container is missing, or the lookup
	 * throws.
	 */
	public Collection<Profile> getProfilesInfo(String tenantId) {

		Collection<Profile> profiles = new LinkedList<>();

		try {
			Map<Long, TenantEventsHandler> tenantsMap = tenantsService.getTenants();

			TenantEventsHandler tenant = tenantsMap.get(Long.valueOf(tenantId));

			if (null != tenant) {
				Profiles profilesContainer = tenant.getProfiles();

				if (null != profilesContainer) {
					profiles = profilesContainer.getAllProfiles().values();
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to getProfilesInfo()", e);
		}

		return profiles;
	}
	
	public Collection<Group> getGroupsInfo(String tenantId) {

		Collection<Group> groups = new LinkedList<>();

		try {
			Map<Long, TenantEventsHandler> tenantsMap = tenantsService.getTenants();

			TenantEventsHandler tenant = tenantsMap.get(Long.valueOf(tenantId));

			if (null != tenant) {
				Groups groupsContainer = tenant.getGroups();

				if (null != groupsContainer) {
					groups = groupsContainer.getAllGroups().values();
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to getGroupsInfo()", e);
		}

		return groups;
	}
	
	/**
	 * Returns the tenant's own Stats object, not a copy, or null for an unknown or unparsable id.
	 */
	public Stats getStats(String tenantId) {

		Stats stats = null;
		
		try {
			Map<Long, TenantEventsHandler> tenantsMap = tenantsService.getTenants();

			TenantEventsHandler tenant = tenantsMap.get(Long.valueOf(tenantId));

			if (null != tenant) {
				stats = tenant.getStats();
			}

		} catch (Exception e) {
			LOGGER.error("Failed to getStats()", e);
		}

		return stats;
	}
}
