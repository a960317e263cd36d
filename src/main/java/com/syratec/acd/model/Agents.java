/*
 * Tracks one tenant's logged-in agents and routes waiting interactions to those free to take them.
 * agentStatusChange is the entry point for status updates: it files each agent into allAgents,
 * into availableAgents plus the FIFO queue, or into busyAgents, and on logout drops it from all of
 * them. assignItemsToAvailableAgents walks the FIFO queue, asks TenantsService for the next
 * interaction for each agent that can take an offer, sends the offer, and rotates served agents to
 * the back. The four AvailableCount fields hold per-group counts of available agents per media
 * type; they are rebuilt on each assignment pass and adjusted as agents enter or leave the
 * available set.
 */
package com.syratec.acd.model;

import com.syratec.acd.handler.TenantEventsHandler;
import com.syratec.acd.metrics.MetricMonitorRegistry;
import com.syratec.acd.service.DataService;
import com.syratec.acd.service.TenantsService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Agents
{
	private static final Logger LOGGER = LoggerFactory.getLogger(Agents.class);
	/**
	 * Resolved once at class load and shared by every Agents instance.
	 */
	private final static TenantsService tenantsSrv = SccAppContextUtil.getService(TenantsService.class);

	/**
	 * Union of the group ids of all logged-in agents; updateActiveGroups replaces it wholesale
	 * rather than changing it in place, so readers of the volatile field see either the old set or
	 * the new one.
	 */
	private volatile Set<Long> activeGroups = new HashSet<>();

	/**
	 * Every logged-in agent by id, whatever its state; within this class only the logout path
	 * removes entries.
	 */
	private Map<Long, Agent> allAgents = new ConcurrentHashMap<>();
	/**
	 * Agents whose last status change left them unable to accept interactions.
	 */
	private Map<Long, Agent> busyAgents = new ConcurrentHashMap<>();

	/**
	 * Agents that could accept interactions at their last status change, keyed by id; kept in step
	 * with fifoAvailableAgents, which holds them in offer order.
	 */
	private Map<Long, Agent> availableAgents = new ConcurrentHashMap<>();
	/**
	 * Offer order: assignItemsToAvailableAgents walks it from the head and moves served agents to
	 * the tail, which spreads work round-robin.
	 */
	private BlockingQueue<Agent> fifoAvailableAgents = new LinkedBlockingQueue<>();
	/**
	 * Per-group counts of agents whose chat ACD mode is 2; the email, social and case counters
	 * below work the same way for their modes.
	 */
	private AvailableCount availableChatAgents = new AvailableCount();
	private AvailableCount availableEmailAgents = new AvailableCount();
	private AvailableCount availableSocialAgents = new AvailableCount();
	private AvailableCount availableCaseAgents = new AvailableCount();


	/**
	 * Hands the live allAgents map itself, not a copy, to the metric registry under the name
	 * agents for this tenant.
	 */
	public void initMetrics(long tenantId)
	{
		MetricMonitorRegistry registry = SccAppContextUtil.getService(MetricMonitorRegistry.class);
		registry.initQueueMetrics("agents", tenantId, this.allAgents, "Total available agents online - includes agents with busy, max capacity, not ready");
	}

	public int getAllAgentsCount()
	{
		return this.allAgents.size();
	}

	public Collection<Agent> getAllAgentsList()
	{
		// A live view of the map's values, not a copy; it changes as agents log in or out.
		return this.allAgents.values();
	}

	public Set<Long> getActiveGroups()
	{
		// Copied so callers cannot change the shared set.
		return new HashSet<>(this.activeGroups);
	}

	/**
	 * Recomputes the set of groups held by any logged-in agent and reports whether it differs from
	 * the stored one. Example: agents in groups {1,2} and {2,3} give {1,2,3}; if the stored set
	 * was {1,2}, it is replaced and true is returned.
	 */
	public boolean updateActiveGroups()
	{
		Set<Long> newActiveGroups = new HashSet<>();

		boolean activeGroupsChange = false;

		for (Agent agent : this.allAgents.values())
		{
			for (Long groupId : agent.getGroups().keySet())
			{
				newActiveGroups.add(groupId);
			}
		}
		// Set equality ignores order, so only gaining or losing a group id counts as a change.
		activeGroupsChange = !newActiveGroups.equals(this.activeGroups);

		if (activeGroupsChange)
		{
			this.activeGroups = newActiveGroups;
		}

		return activeGroupsChange;
	}

	/**
	 * Builds a parenthesized, comma-separated list of the distinct groups of available agents that
	 * can accept interactions, such as "(4, 9)"; returns null when no such agent belongs to any
	 * group.
	 */
	public String getAllGroups()
	{
		String groups = null;
		try
		{
			Map<Long, Long> allGroups = new HashMap<Long, Long>();

			for (Agent lvAgent : availableAgents.values())
			{
				// Tags log lines from canAcceptInteractions with the agent being checked; the
				// finally block clears the tag once, after the loop.
				LoggingContext.setLogContext(LoggingContext.Field.USER_ID, lvAgent.getId());

				if (lvAgent.canAcceptInteractions(lvAgent.getTenantId(), true, true))
				{
					for (Long groupId : lvAgent.getGroups().keySet())
					{
						// allGroups serves only as a seen-set, so each group id appears once in
						// the string.
						if (allGroups.get(groupId) == null)
						{
							allGroups.put(groupId, groupId);
							if (groups == null)
								groups = "(" + groupId;
							else
								groups += ", " + groupId;
						}
					}
				}
			}
			if (groups != null)
				groups += ")";
		}
		catch (Exception e)
		{
			LOGGER.error("Error while preparing agent assigned groups", e);
		} finally
		{
			LoggingContext.clearContext(LoggingContext.Field.USER_ID);
		}

		return groups;
	}

	public Agent getAgent(Long agentId)
	{
		return this.allAgents.get(agentId);
	}

	public void addAgent(Agent agent)
	{
		// Adding an agent whose id is already present replaces the stored instance.
		this.allAgents.put(agent.getId(), agent);
	}

	private void removeAgent(Agent agent)
	{
		this.allAgents.remove(agent.getId());
	}

	public AvailableCount getAvailableChatAgents()
	{
		return availableChatAgents;
	}

	public AvailableCount getAvailableEmailAgents()
	{
		return availableEmailAgents;
	}

	public AvailableCount getAvailableSocialAgents()
	{
		return availableSocialAgents;
	}

	public AvailableCount getAvailableCaseAgents()
	{
		return availableCaseAgents;
	}

	public boolean haveFreeAgents()
	{
		// True when any agent is queued, even if none of them can currently take an offer.
		return !this.fifoAvailableAgents.isEmpty();
	}

	/**
	 * Moves an agent into the available set: it undoes the counts of any stored instance, stores
	 * the new one, queues it only when the queue does not already contain it, and counts it for
	 * each media type it is available on.
	 */
	private void addAvailableAgent(Agent agent)
	{
		if (agent == null)
			return;

		// Passing false leaves the queue alone; only the old instance's counters and map entry are
		// cleared, so the agent is not counted twice.
		removeAvailableAgent(agent,false);
		availableAgents.put(agent.getId(), agent);
		if (!this.fifoAvailableAgents.contains(agent))
		{
			LOGGER.debug("Add agent to fifoAvailableAgents");

			if (!this.fifoAvailableAgents.offer(agent))
			{
				LOGGER.error("Failed to add agent to fifoAvailableAgents");
			}
		}
		updateAvailableAgents(agent);
	}

	// ACD mode 2 means the agent is available for that media type
	private void updateAvailableAgents(Agent agent)
	{
		if (agent == null)
			return;

		// Each matching mode adds one to every group the agent belongs to; an agent with chat and
		// email both at 2 in groups 1 and 2 raises four counts by one.
		if (agent.getAcdChatMode() == 2L)
			this.availableChatAgents.addAvailableCount(agent.getGroups());
		if (agent.getAcdEmailMode() == 2L)
			this.availableEmailAgents.addAvailableCount(agent.getGroups());
		if (agent.getAcdSocialMode() == 2L)
			this.availableSocialAgents.addAvailableCount(agent.getGroups());
		if (agent.getAcdCaseMode() == 2L)
			this.availableCaseAgents.addAvailableCount(agent.getGroups());
	}

	//availableAgents.size() != AvailableChat+AvailableEmail+AvailableSocial
	private void removeAvailableAgent(Agent agent, boolean removeFromFifo)
	{
		if (agent == null)
			return;

		// The stored instance's modes and groups decide which counters are decremented.
		Agent lvAgent = availableAgents.get(agent.getId());
		// An agent not in the available map only has a no-op remove done below; nothing is
		// decremented or dequeued.
		if (lvAgent != null)
		{
			if (lvAgent.getAcdChatMode() == 2L)
				this.availableChatAgents.removeAvailableCount(lvAgent.getGroups());
			if (lvAgent.getAcdEmailMode() == 2L)
				this.availableEmailAgents.removeAvailableCount(lvAgent.getGroups());
			if (lvAgent.getAcdSocialMode() == 2L)
				this.availableSocialAgents.removeAvailableCount(lvAgent.getGroups());
			if (lvAgent.getAcdCaseMode() == 2L)
				this.availableCaseAgents.removeAvailableCount(lvAgent.getGroups());

			if(removeFromFifo)
			{
				LOGGER.debug("Remove agent from fifoAvailableAgents");

				// A miss here is only logged; the map entry is still removed below.
				if (!this.fifoAvailableAgents.remove(lvAgent))
				{
					LOGGER.error("Failed to remove agent from fifoAvailableAgents");
				}
			}
		}
		availableAgents.remove(agent.getId());
	}


	/**
	 * Go through all the Available Agents and try and assign work
	 *
	 * @param tenantId
	 */

	public void assignItemsToAvailableAgents(Long tenantId)
	{
		Agent lvSelectedAgent;

		/**
		 * Start afresh for building on what the list of available agents are
		 * for chat, email, social, case agents
		 */
		this.availableChatAgents.reset();
		this.availableEmailAgents.reset();
		this.availableSocialAgents.reset();
		this.availableCaseAgents.reset();

		List<Agent> servedAgents = new LinkedList<Agent>();

		final DataService dataService = SccAppContextUtil.getService(DataService.class);
		// Tenant parameters are loaded once per pass and shared by every getNextInteraction call
		// below.
		TenantParams tenantParams = dataService.loadTenantParams(tenantId);

		/**
		 * Go through all the available agents in fifo and assign work
		 * for all media type
		 */
		for(Agent currentAgent: this.fifoAvailableAgents)
		{
			// The queued entry may be an older instance, so the current one is fetched from
			// allAgents; agents missing from it are skipped but stay in the queue.
			lvSelectedAgent = allAgents.get(currentAgent.getId());

			if(lvSelectedAgent == null)
			{
				LoggingContext.clearContext(LoggingContext.Field.USER_ID);
				continue;
			}

			LoggingContext.setLogContext(LoggingContext.Field.USER_ID, lvSelectedAgent.getId());

			LOGGER.debug("Agents::assignItemsToAvailableAgents() - AgentInfo[{}]", lvSelectedAgent);

			// Agents that cannot take an offer now stay queued but are left out of the counters
			// rebuilt in this pass.
			if(!lvSelectedAgent.canOfferInteraction())
			{
				LoggingContext.clearContext(LoggingContext.Field.USER_ID);
				continue;
			}

			// Counters are rebuilt from every agent that can take an offer, whether or not an
			// interaction is then found for it.
			this.updateAvailableAgents(lvSelectedAgent);

			// Each visit makes at most one offer to the agent.
			Interaction lvInteraction = tenantsSrv.getNextInteraction(tenantId, lvSelectedAgent, tenantParams);
			if (lvInteraction != null)
			{
				LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, lvInteraction.getItemId());

				lvInteraction.sendOfferInteraction(lvSelectedAgent.getId(), lvSelectedAgent.getEmail());
				lvInteraction.setAssignedAgent(lvSelectedAgent);

				tenantsSrv.addInteractionToOfferedQueue(tenantId, lvSelectedAgent.getId(), lvInteraction);

				// The queue's own instance is recorded, so the remove below matches that element.
				servedAgents.add(currentAgent);

				LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
			}
			LoggingContext.clearContext(LoggingContext.Field.USER_ID);
		}

		/**
		 * Go through list of served agents, remove them from fifoAvailableAgents and add them again to the end of the list
		 */
		for(Agent agent: servedAgents)
		{
			// All served agents are removed before any is re-added, so they reach the tail in the
			// order they were served. Example: queue [A, B, C] with A and C served becomes [B, A,
			// C].
			if (!this.fifoAvailableAgents.remove(agent))
			{
				LOGGER.error("Failed to remove agent from fifoAvailableAgents");
			}
		}

		for(Agent agent: servedAgents)
		{
			if (!this.fifoAvailableAgents.offer(agent))
			{
				LOGGER.error("Failed to add agent to fifoAvailableAgents");
			}
		}

		servedAgents.clear();
	}

	/**
	 * Applies a status change: logout removes the agent from every collection and tells the tenant
	 * handler; otherwise canAcceptInteractions decides between the available and busy sets.
	 */
	public void agentStatusChange(Long tenantId, Agent agent)
	{
		if (agent == null)
			return;

		// -1020 is the logout status
		if (agent.getStatusId().longValue() == -1020L)
		{
			LOGGER.debug("Agent logout: email [{}]", agent.getEmail());

			removeAvailableAgent(agent, true);
			this.busyAgents.remove(agent.getId());
			removeAgent(agent);
			TenantEventsHandler tenant = tenantsSrv.getTenant(tenantId);
			// An unknown tenant is skipped; the agent has already been removed locally.
			if (tenant != null)
				tenant.logoutAgent(agent.getId());

			return;
		}

		if (agent.canAcceptInteractions(tenantId, true, true))
		{
			// addAvailableAgent clears any earlier available entry first, so repeat status changes
			// do not double the counters.
			addAvailableAgent(agent);
			this.busyAgents.remove(agent.getId());
			LOGGER.info("Agent can handle interactions: agent email [{}], Current status [{}]", agent.getEmail(), agent.getStatusId());
		} else
		{
			LOGGER.info("Agent cannot handle interactions: agent email [{}], Current status [{}]", agent.getEmail(), agent.getStatusId());

			// true also takes the agent out of the FIFO queue, so the next assignment pass cannot
			// offer it work.
			removeAvailableAgent(agent, true);
			this.busyAgents.put(agent.getId(), agent);
		}
	}

}
