/*
 * Keeps the in-memory routing state for unassigned interactions: a master map keyed by item id, a
 * priority queue per group for each of chat, email, social and case, and maps of the interactions
 * currently offered to agents. Interactions come in through status-change messages or database
 * loads and are pulled out of the group queues by getNextInteraction when an agent can take work.
 * From there they leave memory on acceptance, termination or cherry-pick, or go back into their
 * group queue on rejection, offer timeout or agent logout. A group counts as loaded only after
 * initQueues, and groups reported inactive for long enough are dropped by clearInactiveQueues.
 */
package com.syratec.acd.model;

import com.syratec.acd.handler.TenantEventsHandler;
import com.syratec.acd.metrics.MetricMonitorRegistry;
import com.syratec.acd.service.DataService;
import com.syratec.acd.service.MessagingService;
import com.syratec.acd.service.TenantsService;
import com.syratec.acd.util.ACDUtil;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.google.common.base.Strings;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class Interactions {
	private static final Logger LOGGER = LoggerFactory.getLogger(Interaction.class);
	/**
	 * These services are looked up once, when the class is initialized, and are shared by every
	 * instance.
	 */
	private static final MessagingService messagingSrv = SccAppContextUtil.getService(MessagingService.class);
	private static final DataService dataSrv = SccAppContextUtil.getService(DataService.class);
	private static final TenantsService tenantsSrv = SccAppContextUtil.getService(TenantsService.class);

	/**
	 * Every interaction held in memory, keyed by item id. An interaction stays here while it is
	 * offered and leaves only on acceptance, termination, cherry-pick or inactive-group clearing,
	 * so this map is a superset of what the group queues hold.
	 */
	private Map<String, Interaction> allInteractions = new ConcurrentHashMap<>();
	/**
	 * Interactions currently offered to some agent, keyed by item id. An offered interaction sits
	 * in no group queue until it is put back.
	 */
	private Map<String, Interaction> offeredInteractions = new HashMap<>();
	/**
	 * Per-group queues for each media type; all are PriorityQueueDistinct instances ordered by
	 * priorityComparator, which setPriority relies on when it casts.
	 */
	private Map<Long, Queue<Interaction>> chatQueuesByGroupId = new ConcurrentHashMap<>();
	private Map<Long, Queue<Interaction>> emailQueuesByGroupId = new ConcurrentHashMap<>();
	private Map<Long, Queue<Interaction>> socialQueuesByGroupId = new ConcurrentHashMap<>();
	private Map<Long, Queue<Interaction>> caseQueuesByGroupId = new ConcurrentHashMap<>();
	/**
	 * Groups whose queues have been set up by initQueues; isLoadInteractionRequiredForGroup is
	 * true for any group not in this set.
	 */
	private Set<Long> loadedGroups = new HashSet<>();
	/**
	 * Loaded groups last reported inactive, mapped to the instant they were first seen inactive;
	 * that first instant is kept until the group turns active again.
	 */
	private Map<Long, Instant> inactiveGroupsToBeCleared = new HashMap<>();

	/**
	 * Measured in whole days by clearInactiveQueues; defaults to 72 when the property is absent.
	 */
	private int clearInactiveQueuesMaxDelay = SccAppContextUtil.getService(Environment.class)
			.getProperty("app.services.acd.clearInactiveQueuesMaxDelay", Integer.class, 72);

	/**
	 * Agent id to that agent's offered interactions by item id; kept in step with
	 * offeredInteractions by the add and remove methods below.
	 */
	private Map<Long, Map<String, Interaction>> agentsOfferedInteractions = new HashMap<>();

	private Stats stats = new Stats();

	/**
	 * Registers the live allInteractions map with the metric registry, so the gauge follows every
	 * later put and remove without further calls.
	 */
	public void initMetrics(long tenantId) {
		MetricMonitorRegistry registry = SccAppContextUtil.getService(MetricMonitorRegistry.class);

		registry.initQueueMetrics("interactions", tenantId, allInteractions,
				"Total unassigned interactions - these interactions are yet to be assigned to an agent");
	}

	public int getAllInteractionsCount() {
		return allInteractions.size();
	}

	public Stats getStats() {
		return stats;
	}

	/**
	 * Returns the map's live values view, not a snapshot, so later changes to the map show through
	 * it.
	 */
	public Collection<Interaction> getAllInteractionsList() {
		return allInteractions.values();
	}

	/**
	 * Counts only the offers recorded for this agent whose media type matches; gives 0 for a null
	 * agent id or an agent with no offers.
	 */
	public int countOfferedInteractions(Long agentId, int mediaType) {
		Map<String, Interaction> lvMyInteractions = getAgentsOfferedInteractions(agentId);
		if (lvMyInteractions == null) {
			return 0;
		}
		int lvCount = 0;
		for (Interaction lvCurrentInteraction: lvMyInteractions.values()) {
			if (lvCurrentInteraction.getMediaType() == mediaType) {
				lvCount++;
			}
		}
		return lvCount;
	}

	private Map<String, Interaction> getAgentsOfferedInteractions(Long agentId) {
		if (agentId == null) {
			return null;
		}
		try {
			return agentsOfferedInteractions.get(agentId);
		} catch (Exception e) {
			LOGGER.error("sendAgentsOfferedInteraction() - Exception: ", e);
			return null;
		}
	}

	/**
	 * Passes the agent's offered map as is; it is null when the agent has no entry. Messaging
	 * failures are logged, not thrown.
	 */
	public void sendAgentsOfferedInteraction(Long tenantId, String userEmail, Long agentId) {
		if (agentId == null) {
			return;
		}
		try {
			messagingSrv.sendAgentsOfferedInteraction(tenantId, userEmail, agentId,
					agentsOfferedInteractions.get(agentId));
		} catch (Exception e) {
			LOGGER.error("sendAgentsOfferedInteraction() - Exception: ", e);
		}
	}

	/**
	 * Stamps the offer time, which isOfferExpired later checks, then records the interaction both
	 * globally and under the agent, creating the agent's map on first use. It does not take the
	 * interaction out of its group queue; the selection path has already polled it out.
	 */
	public void addInteractionToOfferedQueue(Long agentId, Interaction interaction) {
		if (interaction == null) {
			return;
		}
		try {
			LOGGER.info("Interactions::addInteractionToOfferedQueue() Adding item to agent queue agentId[{}] - mediaType [{}]", agentId, interaction.getMediaType());

			interaction.setOfferTime();
			offeredInteractions.put(interaction.getItemId(), interaction);
			Map<String,Interaction> lvMapOfAgentItems = agentsOfferedInteractions.get(agentId);
			if (lvMapOfAgentItems == null) {
				lvMapOfAgentItems = new HashMap<String,Interaction>();
				agentsOfferedInteractions.put(agentId,lvMapOfAgentItems);
			}
			lvMapOfAgentItems.put(interaction.getItemId(), interaction);
			LOGGER.info("Interactions::addInteractionToOfferedQueue() Adding item to agent queue agentId[{}] mediaType[{}] queue size[{}]"
					, agentId, interaction.getMediaType(), lvMapOfAgentItems.size());
		} catch (Exception e) {
			LOGGER.error("addInteractionToOfferedQueue() - Exception: ", e);
		}
	}

	/**
	 * Used when the item id is no longer in allInteractions. It drops the id from the global
	 * offered map and, if the agent's map still holds the interaction, also removes it from its
	 * group queue before removing it from the agent's map.
	 */
	private void clearInteractionFromAllQueues(Long agentId, String interactionId) {
		try {
			offeredInteractions.remove(interactionId);
			Map<String, Interaction> lvMapOfAgentItems = agentsOfferedInteractions.get(agentId);
			if (lvMapOfAgentItems == null) {
				LOGGER.info("Removing item from agent queue - NOT FOUND");
				return;
			}

			if (lvMapOfAgentItems.containsKey(interactionId)) {
				removeInteractionFromQueue(lvMapOfAgentItems.get(interactionId));
				lvMapOfAgentItems.remove(interactionId);
			}

			LOGGER.info("Removing item from agent queue - size[{}]", lvMapOfAgentItems.size());
		} catch (Exception e) {
			LOGGER.error("Error while removing interaction from offered queue", e);
		}
	}

	private void removeInteractionFromOfferedQueue(Long agentId, Interaction interaction) {
		if (interaction == null) {
			return;
		}
		try {
			LOGGER.info("Removing item  from agent queue agentId[{}] mediaType[{}]", agentId, interaction.getMediaType());

			offeredInteractions.remove(interaction.getItemId());
			Map<String, Interaction> lvMapOfAgentItems = agentsOfferedInteractions.get(agentId);
			if (lvMapOfAgentItems == null) {
				LOGGER.info("Removing item from agent queue agentId[{}] mediaType[{}] queue size[0] NOT FOUND", agentId, interaction.getMediaType());
				return;
			}
			lvMapOfAgentItems.remove(interaction.getItemId());
			LOGGER.info("Removing item from agent queue agentId[{}] mediaType[{}] queue size[{}]", agentId, interaction.getMediaType(), lvMapOfAgentItems.size());
		} catch (Exception e) {
			LOGGER.error("Error while removing interaction from offered queue", e);
		}
	}

	/**
	 * Fully forgets an interaction: clears its offer (agent id -1 when no agent is assigned, which
	 * normally finds no agent map), drops it from the master map, lowers the stats count and
	 * removes it from its group queue.
	 */
	private void removeInteraction(Interaction interaction) {
		if (interaction == null) {
			return;
		}

		Long lvAgentId = -1L;
		Agent lvAgent = interaction.getAssignedAgent();
		if (lvAgent != null) {
			lvAgentId = lvAgent.getId();
		}

		removeInteractionFromOfferedQueue(lvAgentId, interaction);
		allInteractions.remove(interaction.getItemId());
		stats.decrementCount(interaction.getGroupId(), interaction.getMediaType(), interaction.getSubMediaType());

		removeInteractionFromQueue(interaction);
	}

	/**
	 * Touches only the master map and stats, not the queue; clearQueue relies on this because it
	 * iterates the queue while calling it and then discards the whole queue.
	 */
	public void removeInteractionEx(Interaction interaction) {
		allInteractions.remove(interaction.getItemId());
		stats.decrementCount(interaction.getGroupId(), interaction.getMediaType(), interaction.getSubMediaType());
	}

	private void removeInteractionFromQueue(Interaction interaction) {
		if (interaction == null) {
			return;
		}

		LOGGER.debug("Removing interaction from Mediatype[{}] - groupId[{}]", interaction.getMediaType(), interaction.getGroupId());

		// Unknown media types give a null queue here, so such interactions are simply left alone.
		Queue<Interaction> queue = getInteractionQueue(interaction.getMediaType(), interaction.getGroupId());
		if (queue != null && !queue.isEmpty()) {
			queue.remove(interaction);
		}
	}

	/**
	 * Orders the head of the queue first: higher priority wins, then the earlier start time, then
	 * item id order, and null sorts last. For example priority 100 beats 50; at equal priority,
	 * start time 1000 comes before 2000.
	 */
	private static final Comparator<Interaction> priorityComparator = new Comparator<Interaction>() {
		@Override
		public int compare(Interaction interaction1, Interaction interaction2) {
			if (interaction1 == null) {
				return 1;
			} else if (interaction2 == null) {
				return -1;
			} else if (interaction1.getPriority() < interaction2.getPriority()) {
				return 1;
			} else if (interaction1.getPriority() > interaction2.getPriority()) {
				return -1;
			} else if (interaction1.getStartTime() < interaction2.getStartTime()) {
				return -1;
			} else if (interaction1.getStartTime() > interaction2.getStartTime()) {
				return 1;
			} else {
				return interaction1.getItemId().compareTo(interaction2.getItemId());
			}
		}
	};

	/**
	 * Routes by media type to the group's queue, creating the queue if absent. Adding an
	 * interaction already queued is a no-op because of PriorityQueueDistinct. Any other media type
	 * is logged and not queued, although it may still be in allInteractions.
	 */
	private void addInteractionToQueues(Interaction interaction) {
		LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interaction.getItemId());
		LOGGER.debug("Add interaction for Mediatype[{}] - groupId[{}]", interaction.getMediaType(),
				interaction.getGroupId());
		switch (interaction.getMediaType()) {
		case MediaType.MEDIA_TYPE_CHAT:
			chatQueuesByGroupId
					.computeIfAbsent(interaction.getGroupId(), it -> new PriorityQueueDistinct<>(priorityComparator))
					.add(interaction);
			break;

		case MediaType.MEDIA_TYPE_EMAIL:
			emailQueuesByGroupId
					.computeIfAbsent(interaction.getGroupId(), it -> new PriorityQueueDistinct<>(priorityComparator))
					.add(interaction);
			break;

		case MediaType.MEDIA_TYPE_SOCIAL:
			socialQueuesByGroupId
					.computeIfAbsent(interaction.getGroupId(), it -> new PriorityQueueDistinct<>(priorityComparator))
					.add(interaction);
			break;

		case MediaType.MEDIA_TYPE_CASE:
			caseQueuesByGroupId
					.computeIfAbsent(interaction.getGroupId(), it -> new PriorityQueueDistinct<>(priorityComparator))
					.add(interaction);
			break;

		default:
			LOGGER.error("Unknown Interaction mediatype: {}", interaction.getMediaType());
		}
		LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
	}

	public boolean isLoadInteractionRequiredForGroup(Long groupId) {
		return !loadedGroups.contains(groupId);
	}
	
	/**
	 * Marks the group loaded, cancels any pending clear for it, and makes sure all four media
	 * queues exist; existing queues and their contents are kept.
	 */
	public void initQueues(Long groupId) {
		loadedGroups.add(groupId);
		inactiveGroupsToBeCleared.remove( groupId );
		chatQueuesByGroupId.computeIfAbsent(groupId, it -> new PriorityQueueDistinct<>(priorityComparator));
		emailQueuesByGroupId.computeIfAbsent(groupId, it -> new PriorityQueueDistinct<>(priorityComparator));
		socialQueuesByGroupId.computeIfAbsent(groupId, it -> new PriorityQueueDistinct<>(priorityComparator));
		caseQueuesByGroupId.computeIfAbsent(groupId, it -> new PriorityQueueDistinct<>(priorityComparator));
	}

	/**
	 * Loaded groups missing from the active set get a timestamp only the first time, so repeated
	 * calls do not restart their countdown. Loaded groups present in the set lose any pending
	 * timestamp. Groups never loaded are ignored.
	 */
	public void updateInactiveQueues(final Set<Long> activeGroupIds) {
		loadedGroups.stream()
				.filter(groupId -> !activeGroupIds.contains(groupId))
				.forEach(id -> inactiveGroupsToBeCleared.computeIfAbsent(id, it -> Instant.now()));
		loadedGroups.stream()
		.filter(activeGroupIds::contains)
		.forEach(inactiveGroupsToBeCleared::remove);
	}

	/**
	 * Every queued interaction is dropped from the master map and stats before the queue itself is
	 * discarded; offered interactions, which sit in no queue, are not touched.
	 */
	private void clearQueue( Map<Long, Queue<Interaction>> queues, Long groupId ) {
		Queue<Interaction> queue = queues.get(groupId);
		if (queue != null) {
			queue.forEach(this::removeInteractionEx);
			queues.remove(groupId);
		}
	}

	/**
	 * Duration.toDays truncates, so with the default of 72 a group inactive for 72 days and 23
	 * hours gives 72, which is not greater than 72, and it is kept until a full 73 days pass. A
	 * cleared group is removed from loadedGroups, so it will need loading again.
	 */
	public void clearInactiveQueues() {
		Iterator<Map.Entry<Long, Instant>> iterator = inactiveGroupsToBeCleared.entrySet().iterator();
		while ( iterator.hasNext() ) {
			Map.Entry<Long, Instant> entry = iterator.next();
			Long groupId = entry.getKey();
			// The iterator's own remove is used below so the map can shrink during the loop
			// without a concurrent modification error.
			if ( groupId != null && Duration.between(entry.getValue(), Instant.now()).toDays() > clearInactiveQueuesMaxDelay) {
				LOGGER.debug("Clearing interactions for groupId[{}]", groupId);
				clearQueue(chatQueuesByGroupId, groupId);
				clearQueue(emailQueuesByGroupId, groupId);
				clearQueue(socialQueuesByGroupId, groupId);
				clearQueue(caseQueuesByGroupId, groupId);
				iterator.remove();
				loadedGroups.remove( groupId );
			}
		}
	}

	/**
	 * Gives 0 both for an unknown media type and for a group with no queue.
	 */
	public int getQueueSize( int type, long groupId ) {
		Queue<Interaction> queue = getInteractionQueue( type, groupId );
		return queue!=null ? queue.size() : 0;
	}
	private Queue<Interaction> getInteractionQueue( int type, long groupId ) {
		switch (type) {
			case MediaType.MEDIA_TYPE_CHAT:
				return chatQueuesByGroupId.get(groupId);
			case MediaType.MEDIA_TYPE_EMAIL:
				return emailQueuesByGroupId.get(groupId);
			case MediaType.MEDIA_TYPE_SOCIAL:
				return socialQueuesByGroupId.get(groupId);
			case MediaType.MEDIA_TYPE_CASE:
				return caseQueuesByGroupId.get(groupId);
			default:
				LOGGER.error("Unknown Interaction mediatype: {}", type);
		}
		return null;
	}

	// Returns the interaction with the highest priority; on a tie interaction1, unless useStartTime picks the longer waiting one
	private Interaction selectBestInteraction(Interaction interaction1, Interaction interaction2, boolean useStartTime) {

		if (interaction1.getPriority() > interaction2.getPriority()) {
			return interaction1;
		} else if (interaction1.getPriority() < interaction2.getPriority()) {
			return interaction2;
		} else if (useStartTime) {
			if (interaction1.getStartTime() < interaction2.getStartTime()) {
				return interaction1;
			} else if (interaction1.getStartTime() > interaction2.getStartTime()) {
				return interaction2;
			} else {
				return interaction1;
			}
		}
		return interaction1;
	}

	/**
	 * An agent with a non-empty external user id that fails the isSfUserId format may only take
	 * items whose id starts with "RN-". A missing agent, an empty external id or an id in that
	 * format puts no restriction. For example, external id "abc" allows "RN-12" but not "X-12".
	 */
	private boolean canSelectInteractionForAgent(Interaction lvInteraction, Long agentId) {
		boolean canSelect = true;
		Agent lvAgent = tenantsSrv.getAgent(lvInteraction.getTenantId(), agentId);
		if (lvAgent != null && !Strings.isNullOrEmpty(lvAgent.getExternalUserId()) && !isSfUserId(lvAgent.getExternalUserId())) {
			if (lvInteraction.getItemId().startsWith("RN-")) {
				canSelect = true;
			} else {
				LOGGER.debug("Interactions::canSelectInteractionForAgent cannot select non CRM(RN/SF) interaction[{}] for CRM(RN/SF) agent[{}]", lvInteraction.getItemId(), agentId);
				canSelect = false;
			}
		}
		return canSelect;
	}

	/**
	 * True only for a non-empty id of exactly 18 characters beginning with "005".
	 */
	private boolean isSfUserId(final String userId) {
		final int SF_USER_ID_LENGTH = 18;
		final String SF_USER_OBJECT_PREFIX = "005";
		return !Strings.isNullOrEmpty(userId) && userId.length() == SF_USER_ID_LENGTH
				&& userId.startsWith(SF_USER_OBJECT_PREFIX);
	}

	/**
	 * Takes the best eligible candidate out of each selected group's queue, ranks those candidates
	 * in a temporary queue, and keeps the top one. The others go back into their own group queues
	 * through addInteractionToQueues, so only the returned interaction stays out of its queue. A
	 * null group set returns null.
	 */
	private Interaction getNextInteraction(Set<Long> selectedGroupIds , Long agentId, boolean video, int mediaType) {		
		LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
		Interaction selectedInteraction = null;
		Queue<Interaction> temporaryQueue = new PriorityQueueDistinct<>(priorityComparator);
		if (selectedGroupIds != null) {
			for ( Long groupId : selectedGroupIds ) {
				Queue<Interaction> queue = getInteractionQueue( mediaType, groupId );
				if ( queue!=null && !queue.isEmpty() ) {

					LOGGER.debug("Selecting interaction for group[{}] - video[{}] - mediaType[{}] - queue size[{}]", groupId, video, mediaType, queue.size());
					Interaction interaction = getNextInteractionByGroupId(queue, agentId, video, mediaType);
					if ( interaction!=null ) {
						temporaryQueue.add(interaction);
					}
				}
			}
			selectedInteraction = temporaryQueue.poll();
			temporaryQueue.forEach(this::addInteractionToQueues);
		}
		return selectedInteraction;
	}

	/**
	 * Polls in priority order until one interaction passes every check. Each skipped interaction
	 * is kept aside and re-added after the loop; without that, polling would drop them from the
	 * queue. The returned interaction is not re-added.
	 */
	private Interaction getNextInteractionByGroupId(Queue<Interaction> queue, Long agentId, boolean video, int mediaType) {
		Interaction lvSelectedInteraction = null;
		LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
		List<Interaction> notSelectedInteractions = new ArrayList<>();
		while (lvSelectedInteraction == null) {
			Interaction lvInteraction = queue.poll();
			if (lvInteraction == null) {
				break;
			}
			LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, lvInteraction.getItemId());
			LOGGER.trace("parkedId[{}] - groupId[{}] - mediaType[{}] - isVideoChat[{}]",
						lvInteraction.getParkedForAgentId(),
						lvInteraction.getGroupId(),
						mediaType,
						lvInteraction.isVideoChat());

			// Don't allow to return a video on a agent that can't accept video chat
			if (MediaType.MEDIA_TYPE_CHAT == mediaType && lvInteraction.isVideoChat() && !video) {
				notSelectedInteractions.add(lvInteraction);
				continue;
			}
			// Park expiry times are compared as epoch milliseconds against this single reading of
			// the clock.
			long now = System.currentTimeMillis();
			LOGGER.debug("parkedId[{}] - groupId[{}] - mediaType[{}] ExiprationTime[{}-{}={}]",
					lvInteraction.getParkedForAgentId(),
					lvInteraction.getGroupId(),
					mediaType,
					now / 1000 , lvInteraction.getParkForAgentExiprationTime() /1000, (lvInteraction.getParkForAgentExiprationTime() - now) /1000);

			// A park whose agent can no longer be parked for is cleared here, so the checks below
			// treat the interaction as unparked.
			if (lvInteraction.getParkedForAgentId() != 0 &&
				!TenantEventsHandler.canParkInteractionForAgent( tenantsSrv.getAgent(lvInteraction.getTenantId(), lvInteraction.getParkedForAgentId()), lvInteraction)) {
				LOGGER.debug("Interaction::getNextInteraction interaction can no longer continue to be parked for agent: {} - mediaType[{}]",
						lvInteraction.getParkedForAgentId(),
						mediaType);
				lvInteraction.setParkedForAgentId(0L);
				lvInteraction.setParkForAgentExiprationTime(0L);
			}

			// if interaction is still parked for another agent
			if (lvInteraction.getParkedForAgentId() != 0 && !lvInteraction.getParkedForAgentId().equals(agentId) &&
					now <=lvInteraction.getParkForAgentExiprationTime()) {
				notSelectedInteractions.add(lvInteraction);
				continue;
			}
			// Social and case interactions skip the external-user check.
			if ((MediaType.MEDIA_TYPE_CHAT == mediaType || MediaType.MEDIA_TYPE_EMAIL == mediaType) && !canSelectInteractionForAgent(lvInteraction, agentId)) {
				notSelectedInteractions.add(lvInteraction);
				continue;
			}

			lvSelectedInteraction = lvInteraction;
		}
		LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
		if ( notSelectedInteractions!=null && !notSelectedInteractions.isEmpty() ) {
			notSelectedInteractions.forEach(queue::add);
		}
		return lvSelectedInteraction;
	}

	/**
	 * Pulls one candidate per media type the agent accepts, then keeps the best by priority alone
	 * (useStartTime is false). On a priority tie the earlier media type in the order chat, email,
	 * social, case wins; for example chat 50 and email 60 picks email, while chat 50 and email 50
	 * keeps chat.
	 */
	public Interaction getNextInteraction(Agent agent, TenantParams tenantParams) {
		boolean canAcceptChat = agent.canAcceptChatInteractions(agent.getTenantId(), tenantParams.getAllowChatsOnCall());
		boolean canAcceptEmail = agent.canAcceptEmailInteractions(agent.getTenantId(), tenantParams.getAllowEmailsOnCall());
		boolean canAcceptSocial = agent.canAcceptSocialInteractions(agent.getTenantId());
		boolean canAcceptCase = agent.canAcceptCaseInteractions(agent.getTenantId());
		boolean canAcceptVideo = agent.canAcceptVideoInteractions(agent.getTenantId());
		
		// Returns null, taking nothing from any queue, when the agent has no groups or accepts
		// none of the four media types.
		if (agent.getGroups() == null || !(canAcceptChat || canAcceptEmail || canAcceptSocial || canAcceptCase)) {
			return null;
		}

		List<Interaction> notSelectedInteractions = new ArrayList<>();

		Interaction lvSelectedInteraction = canAcceptChat ? getNextInteraction(agent.getGroups().keySet(), agent.getId(), canAcceptVideo, MediaType.MEDIA_TYPE_CHAT) : null;
		if (lvSelectedInteraction != null) {
			notSelectedInteractions.add(lvSelectedInteraction);
		}

		if (canAcceptEmail) {
			Interaction lvEmailInteraction = getNextInteraction(agent.getGroups().keySet(), agent.getId(), canAcceptVideo, MediaType.MEDIA_TYPE_EMAIL);
			if (lvEmailInteraction != null) {
				notSelectedInteractions.add(lvEmailInteraction);
				lvSelectedInteraction = lvSelectedInteraction == null ? lvEmailInteraction
						: selectBestInteraction(lvSelectedInteraction, lvEmailInteraction, false);
			}
		}

		if (canAcceptSocial) {
			Interaction lvSocialInteraction = getNextInteraction(agent.getGroups().keySet(), agent.getId(), canAcceptVideo, MediaType.MEDIA_TYPE_SOCIAL);
			if (lvSocialInteraction != null) {
				notSelectedInteractions.add(lvSocialInteraction);
				lvSelectedInteraction = lvSelectedInteraction == null ? lvSocialInteraction
						: selectBestInteraction(lvSelectedInteraction, lvSocialInteraction, false);
			}
		}

		if (canAcceptCase) {
			Interaction lvCaseInteraction = getNextInteraction(agent.getGroups().keySet(), agent.getId(), canAcceptVideo, MediaType.MEDIA_TYPE_CASE);
			if (lvCaseInteraction != null) {
				notSelectedInteractions.add(lvCaseInteraction);
				lvSelectedInteraction = lvSelectedInteraction == null ? lvCaseInteraction
						: selectBestInteraction(lvSelectedInteraction, lvCaseInteraction, false);
			}
		}
		
		// Every losing candidate was already polled out of its group queue, so each must be queued
		// again or it would drop out of routing. The item id check keeps the selected one out.
		if ( lvSelectedInteraction != null ) {
			notSelectedInteractions.remove(lvSelectedInteraction);
			final String itemId = lvSelectedInteraction.getItemId();
			notSelectedInteractions.forEach( interaction -> {
				if ( !itemId.equalsIgnoreCase(interaction.getItemId()) ) {
					addInteractionToQueues(interaction);		
				}
			});
		}
			    
		return lvSelectedInteraction;
	}

	public boolean haveInteractions() {
		return (!allInteractions.isEmpty());
	}

	/**
	 * Returns null for an unknown id or a priority already at 100 or more. Otherwise it returns
	 * the interaction, raising its priority only when the computed value is higher; it never
	 * lowers it. Because setPriority works only on queued interactions, an offered one keeps its
	 * priority.
	 */
	public Interaction interactionIncreasePriority(String interactionId) {
		Interaction lvInteraction = allInteractions.get(interactionId);
		if (lvInteraction == null) {
			return null;
		}
		if (lvInteraction.getPriority() >= 100) {
			return null;
		}
		int expectedPriority = ACDUtil.computePriority(lvInteraction.getMediaType(), lvInteraction.getStartTime(),
				lvInteraction.getOriginalPriority(), tenantsSrv.getProfile(lvInteraction.getTenantId(), lvInteraction.getProfileId()));
		LOGGER.debug("Increasing priority from [{}] for interaction - expectedPriority [{}]", lvInteraction.getPriority(), expectedPriority);
		if (expectedPriority > lvInteraction.getPriority()) {
			setPriority(lvInteraction, expectedPriority);
		}
		return lvInteraction;
	}

	/**
	 * Adds an interaction loaded from DB to the queues, returns false if it is already in memory
	 */
	public boolean addNewInteractionFromDB(Interaction interaction) {
		Interaction lvInteraction = allInteractions.get(interaction.getItemId());
		if (lvInteraction != null) {
			// Already added in memory
			LOGGER.info("IGNORE ALREADY RECEIVED");
			return false;
		}
		allInteractions.put(interaction.getItemId(), interaction);
		stats.incrementCount(interaction.getGroupId(), interaction.getMediaType(), interaction.getSubMediaType());
		addInteractionToQueues(interaction);
		return true;
	}

	/**
	 * A positive newPriority is applied to the in-memory copy before the status is checked, so it
	 * takes effect even when the call later returns false for a duplicate NEW. Assigned returns
	 * true with no change. Any other unhandled status returns false.
	 */
	public boolean interactionStatusChange(Interaction interaction, int newPriority) {
		if (interaction == null) {
			return false;
		}

		LOGGER.debug("Status: {}", interaction.getStatus());
		Interaction lvInteraction = allInteractions.get(interaction.getItemId());
		if (newPriority > 0) {
			if (lvInteraction != null) {
				LOGGER.info("Change priority to: {}", newPriority);
				setPriority(lvInteraction, newPriority);
			} else {
				LOGGER.info("Renew with current priority: {}", interaction.getPriority());
			}
		}

		if (interaction.getStatus() == Interaction.STATUS_NEW) {
			LOGGER.info("STATUS_NEW  groupId: {}", interaction.getGroupId());
			if (lvInteraction != null) {
				// Already a message for interaction in memory . Ignore
				LOGGER.info("STATUS_NEW  IGNORE ALREADY RECEIVED");
				return false;
			}
			// The incoming object, not a copy, becomes the stored instance for this item id.
			allInteractions.put(interaction.getItemId(), interaction);
			stats.incrementCount(interaction.getGroupId(), interaction.getMediaType(), interaction.getSubMediaType());
			addInteractionToQueues(interaction);
			if(interaction.getMediaType() == MediaType.MEDIA_TYPE_CHAT) {
				interaction.sendEstimatedWaitTime();
			}
			return true;
		} else if (interaction.getStatus() == Interaction.STATUS_ASSIGNED) {
			return true;
		} else if (interaction.getStatus() == Interaction.STATUS_TERMINATED) {
			LOGGER.info("STATUS_TERMINATED");
			if (lvInteraction == null) {
				// Interaction never received. Just ignore
				LOGGER.info("STATUS_TERMINATED IGNORE NEVER RECEIVED");
				return false;
			}
			// The in-memory instance is used here, not the message object, since that is the one
			// held in the queues and maps.
			lvInteraction.releaseInteraction();
			removeInteraction(lvInteraction);
			return true;
		}
		return false;
	}

	/**
	 * Matches first and changes afterwards, because removeInteractionFromOfferedQueue removes from
	 * offeredInteractions, which the first loop iterates.
	 */
	public void removeAgentsInteractions(Long userId) {
		List<Interaction> lvRemoveList = new LinkedList<>();
		for (Interaction interaction : offeredInteractions.values()) {
			LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interaction.getItemId());
			if (interaction.isAssignedToAgent(userId)) {
				// The agent link is cleared before removal, so the removal below passes userId
				// explicitly rather than reading it back from the interaction.
				interaction.setAssignedAgent(null);
				lvRemoveList.add(interaction);
			}
			LOGGER.debug("Remove interaction from logged-out agent");
		}
		LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
		if (lvRemoveList.isEmpty()) {
			return;
		}

		for (Interaction interaction : lvRemoveList) {
			LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interaction.getItemId());
			try {
				// A failure for one interaction is logged and the loop continues with the rest.
				removeInteractionFromOfferedQueue(userId, interaction);
				LOGGER.debug("Put interaction back in queue groupId: {}", interaction.getGroupId());
				interaction.releaseInteraction();
				interaction.setAssignedToAgent(false);
				addInteractionToQueues(interaction);
			} catch (Exception e) {
				LOGGER.error("Error while putting interaction back in queue", e);
			}
		}
		LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
	}

	/**
	 * Two passes for the same reason as removeAgentsInteractions: removing entries from
	 * offeredInteractions while iterating its values would break the first loop.
	 */
	public void checkTimerOnOfferedInteractions() {
		List<Interaction> lvRemoveList = new LinkedList<>();
		Agent lvAgent = null;
		for (Interaction lvInteraction : offeredInteractions.values()) {
			LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, lvInteraction.getItemId());
			if (lvInteraction.isOfferExpired()) {
				lvRemoveList.add(lvInteraction);
				LOGGER.info("Offered Interaction has expired");

				MetricMonitorRegistry registry = SccAppContextUtil.getService(MetricMonitorRegistry.class);
				registry.incInteractionTimeoutCounters(new MetricMonitorRegistry.CampaignKey(
						lvInteraction.getProfileId(),
						lvInteraction.getTenantId(),
						lvInteraction.getMediaType()));

				lvAgent = lvInteraction.getAssignedAgent();
				if (lvAgent != null) {
					// Sends refuse code 3 for a timeout here, while the other refusals in this
					// class use 0 or the reason they were given.
					lvInteraction.sendRefuseAssignmentInteraction(lvAgent.getId(), lvAgent.getEmail(), 3);
				}
			}
		}
		LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);

		for (Interaction lvInteraction : lvRemoveList) {
			LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, lvInteraction.getItemId());
			try {
				Long agentId;
				// The assigned agent is read again; when there is none, -1 is used and only the
				// global offered entry can be removed.
				lvAgent = lvInteraction.getAssignedAgent();
				if (lvAgent != null) {
					agentId = lvAgent.getId();
				} else {
					agentId = Long.valueOf(-1);
				}
				removeInteractionFromOfferedQueue(agentId, lvInteraction);
				LOGGER.debug("Interactions::checkTimerOnOfferedInteractions put interaction back in queue groupId: {}",
						lvInteraction.getGroupId());
				lvInteraction.releaseInteraction();
				lvInteraction.setAssignedToAgent(false);
				// The interaction goes back into its group queue with the priority it had when it
				// was offered.
				addInteractionToQueues(lvInteraction);
			} catch (Exception e) {
				LOGGER.error("checkTimerOnOfferedInteractions() - Exception: ", e);
			}
		}
		LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
	}

	/**
	 * Refuses with code 0 when the interaction was never offered or is offered to someone else.
	 * The counter raised is on the agent fetched from the tenants service, not the instance held
	 * by the interaction. SMS counts here even though SMS has no group queue.
	 */
	public void interactionOfferAccepted(Long tenantId, String interactionId, Long userId, String userEmail) {
		LOGGER.info("userEmail: {}", userEmail);
		Interaction lvInteraction = allInteractions.get(interactionId);
		if (lvInteraction == null) {
			LOGGER.warn("Interaction not found, CLEAR QUEUES");
			clearInteractionFromAllQueues(userId, interactionId);
			return;
		}

		Agent lvAgent = lvInteraction.getAssignedAgent();
		if (lvAgent == null) {
			LOGGER.warn("Interaction never assigned to Agent, IGNORE MESSAGE");
			lvInteraction.sendRefuseAssignmentInteraction(userId, userEmail, 0);
			return;
		}
		if (!lvInteraction.isAssignedToAgent(userId)) {
			LOGGER.warn("Interaction already back in queue or assigned to another user");
			lvInteraction.sendRefuseAssignmentInteraction(userId, userEmail, 0);
			return;
		}
		lvAgent = tenantsSrv.getAgent(tenantId, userId);
		if (lvAgent == null) {
			LOGGER.warn("Agent not found");
			lvInteraction.sendRefuseAssignmentInteraction(userId, userEmail, 0);
			return;
		}

		if (lvInteraction.getMediaType() == MediaType.MEDIA_TYPE_CHAT) {
			lvAgent.increaseCurrentChat();
			LOGGER.info("Sending assign interaction INCREASE CURRENT CHAT TO: {}", lvAgent.getCurrentChat());
		}
		if (lvInteraction.getMediaType() == MediaType.MEDIA_TYPE_EMAIL) {
			lvAgent.increaseCurrentEmail();
			LOGGER.info("Sending assign interaction INCREASE CURRENT EMAIL TO: {}", lvAgent.getCurrentEmail());
		}
		if (lvInteraction.getMediaType() == MediaType.MEDIA_TYPE_SOCIAL) {
			lvAgent.increaseCurrentSocial();
			LOGGER.info("Sending assign interaction INCREASE CURRENT SOCIAL TO: {}", lvAgent.getCurrentSocial());
		}
		if (lvInteraction.getMediaType() == MediaType.MEDIA_TYPE_CASE) {
			lvAgent.increaseCurrentCase();
			LOGGER.info("Sending assign interaction INCREASE CURRENT Case TO: {}", lvAgent.getCurrentCase());
		}
		if (lvInteraction.getMediaType() == MediaType.MEDIA_TYPE_SMS) {
			lvAgent.increaseCurrentSMS();
			LOGGER.info("Sending assign interaction INCREASE CURRENT SMS TO: {}", lvAgent.getCurrentSMS());
		}
		lvAgent.updateLastOfferedInteraction();
		LOGGER.info("Sending assign interaction");
		lvInteraction.sendAssignInteraction(lvAgent.getId(), lvAgent.getEmail());
		// Runs after the assign message is sent and removes the interaction from memory, the offer
		// maps, stats and any queue.
		removeInteraction(lvInteraction);
	}

	/**
	 * The rejection metric is counted before the lookup, so rejections of unknown ids are counted
	 * too.
	 */
	public void interactionOfferRejected(Long tenantId, String interactionId, Long userId, String userEmail, int reason) {
		LOGGER.info("Offer rejected reason []{}]", reason);
		
		MetricMonitorRegistry registry = SccAppContextUtil.getService(MetricMonitorRegistry.class);
		registry.incInteractionRejectedCounters(tenantId);
		
		Interaction lvInteraction = allInteractions.get(interactionId);
		if (lvInteraction == null) {
			LOGGER.warn("Interaction not found, CLEAR QUEUES");
			clearInteractionFromAllQueues(userId, interactionId);
			return;
		}

		// Raises the priority to 100 only if the interaction is still in its group queue; this
		// happens before the ownership checks, so it applies even when the rejection is then
		// ignored.
		setPriority(lvInteraction, 100);

		Agent lvAgent = lvInteraction.getAssignedAgent();
		if (lvAgent == null) {
			LOGGER.warn("Interaction never assigned to Agent, IGNORE MESSAGE");
			return;
		}

		if (!lvInteraction.isAssignedToAgent(userId)) {
			LOGGER.info("Interaction already back in queue or assigned to another user");
			return;
		}
		removeInteractionFromOfferedQueue(userId, lvInteraction);
		lvInteraction.sendRefuseAssignmentInteraction(userId, userEmail, reason);
		lvInteraction.releaseInteraction();
		lvInteraction.setAssignedToAgent(false);

		LOGGER.info("put interaction back in queue: {}", lvInteraction.getGroupId());
		// Out of every queue while offered, so setPriority above left it as it was.
		lvInteraction.setPriority(100);
		addInteractionToQueues(lvInteraction);
	}

	/**
	 * Works only when the interaction is in its group queue; otherwise nothing changes, including
	 * the interaction's own priority field. The remove-and-re-add in changePriority keeps the heap
	 * ordered.
	 */
	public void setPriority(Interaction lvInteraction, int priority) {
		Queue<Interaction> queue = getInteractionQueue(lvInteraction.getMediaType(), lvInteraction.getGroupId());
		if (queue != null && !queue.isEmpty()) {
			((PriorityQueueDistinct<Interaction>)queue).changePriority(lvInteraction, priority);
		}
	}

	/**
	 * Forwards to the messaging service; any failure is logged, not thrown.
	 */
	public void removeFromCherryPicking(Long tenantId, String itemId, Long five9userId) {
		try {
			messagingSrv.removeFromCherryPicking(tenantId, itemId, five9userId);
		} catch (Exception e) {
			LOGGER.error("removeFromCherryPicking() - Exception: ", e);
		}
	}

	public boolean interactionExist(final String itemId) {
		return allInteractions.get( itemId ) != null;
	}

	private int cherryPickAssignItem(Long tenantId, String itemId, Long userId) {
		return dataSrv.cherryPickAssignItem( tenantId, itemId, userId);
	}

	/**
	 * A positive count from the data service means the item was locked for this user, so any
	 * in-memory copy is removed entirely. -1 is reported as an internal service error. Any other
	 * count is reported along with an id taken from the agent the item is currently offered to, or
	 * null when it is not offered.
	 */
	public void cherryPickItem(Long tenantId, String itemId, Long userId, JSONObject lvMessage) {
		LOGGER.debug("Assigning cherry pick item");
		int lockedItemsCount = cherryPickAssignItem( tenantId, itemId, userId);
		if (lockedItemsCount > 0) {
			// Update memory if found
			Interaction lvInteraction = allInteractions.get(itemId);
			if (lvInteraction != null) {
				LOGGER.debug("Agent Cherry Pick Item item[{}] Remove from all queues", itemId);
				removeInteraction(lvInteraction);
			}
			messagingSrv.cherryPickItemSuccess(tenantId, lvMessage);
		} else {
			MetricMonitorRegistry registry = SccAppContextUtil.getService(MetricMonitorRegistry.class);
			registry.incCherryPickInteractionFailedCounters(tenantId);
			
			boolean serviceInternalError = (lockedItemsCount == -1);
			Long offeredToId = null;
			if (!serviceInternalError) {
				Interaction lvInteraction = allInteractions.get(itemId);
				if (lvInteraction != null) {
					Agent lvAgent = lvInteraction.getAssignedAgent();
					if (lvAgent != null) {
						offeredToId = lvAgent.getFive9Id();
					}
				}
			}
			messagingSrv.cherryPickItemFailed(tenantId, lvMessage, serviceInternalError, offeredToId);
		}
	}

	/**
	 * org.json getters throw when a key is missing or not convertible; that exception, like any
	 * from the assignment, is logged and swallowed.
	 */
	public void cherryPickItem(JSONObject lvMessage) {
		try {
			Long tenantId = lvMessage.getLong("tenantId");
			String itemId = lvMessage.getString("itemId");
			Long userId = lvMessage.getLong("userId");
			cherryPickItem(tenantId, itemId, userId, lvMessage);
		} catch (Exception e) {
			LOGGER.error("Error assigning cherry pick item", e);
		}
	}

	/**
	 * A priority queue that rejects elements already present, tracking membership in a HashSet by
	 * the element's equals and hashCode. The overridden add, remove and poll keep the set and the
	 * heap in step.
	 */
	private class PriorityQueueDistinct<E> extends PriorityQueue<E> {

		private Set<E> elements = new HashSet<>();

		private PriorityQueueDistinct( Comparator<E> comparator ) {
			super(comparator);
		}

		@Override
		public synchronized boolean add(E e) {
			// A duplicate returns false without touching the heap, which is what lets
			// addInteractionToQueues be called again for an interaction already queued.
			if ( elements.contains(e) ) {
				return false;
			}
			boolean added = super.add(e);
			if ( added ) {
				elements.add(e);
			}
			return added;
		}

		@Override
		public synchronized boolean remove(Object o) {
			boolean removed = super.remove(o);
			if ( removed ) {
				elements.remove(o);
			}
			return removed;
		}

		@Override
		public synchronized E poll() {
			E value = super.poll();
			if ( value!=null ) {
				elements.remove(value);
			}
			return value;
		}

		/**
		 * The element is removed before its priority changes, because changing a key while it sits
		 * in the heap would leave it in the wrong place. An element not in this queue keeps its
		 * old priority.
		 */
		private synchronized void changePriority( Interaction item, int priority ) {
			boolean removed = remove(item);
			if ( removed ) {
				item.setPriority( priority );
				add((E)item);
			}
		}
	}
}
