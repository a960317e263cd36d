/*
 * Keeps one tenant's routing state (agents, queued and offered interactions, profiles and groups)
 * and updates it from JSON events passed to handleEvent. Each event is timed and tagged in the
 * logging context, then dispatched by message id to agent-status, item-status, offer
 * accept/reject, cherry-pick or priority-timer handling; messages with both a header and a body
 * take a separate path. A recurring background-task message assigns queued items to free agents,
 * checks offer timeouts and reloads profiles, groups and average wait times from the database.
 * Starvation timers keep raising a waiting interaction's priority until it reaches 100. initialize
 * loads the profiles and groups that item handling later looks up.
 */
package com.syratec.acd.handler;

import com.syratec.acd.db.model.ACDItem;
import com.syratec.acd.db.model.AverageWaitTime;
import com.syratec.acd.metrics.MetricMonitorRegistry;
import com.syratec.acd.model.Agent;
import com.syratec.acd.model.Agents;
import com.syratec.acd.model.Five9Task;
import com.syratec.acd.model.Group;
import com.syratec.acd.model.Groups;
import com.syratec.acd.model.Interaction;
import com.syratec.acd.model.Interactions;
import com.syratec.acd.model.MediaType;
import com.syratec.acd.model.Profile;
import com.syratec.acd.model.Profiles;
import com.syratec.acd.model.RefreshPolicy;
import com.syratec.acd.model.Stats;
import com.syratec.acd.model.TenantParams;
import com.syratec.acd.service.DataService;
import com.syratec.acd.service.Five9Timer;
import com.syratec.acd.service.MessagingService;
import com.syratec.acd.util.ACDUtil;
import com.syratec.acd.util.MessageFlowTimerUtil;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.MessageType;
import com.syratec.text.common.SubMediaType;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tenant handler: canHandleEvent accepts every event, so all of this tenant's messages go
 * through handleEvent.
 */
public class TenantEventsHandler implements BaseMessageHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(TenantEventsHandler.class);

	// Constants for the messages
	public static final String MSG_TYPE = "msgType";
	public static final String MEDIA_TYPE = "mediaType";
	public static final String USER_EMAIL = "userEmail";
	public static final String PROFILE_ID = "profileId";
	public static final String STATUS = "status";
	public static final String TENANT_ID = "tenantId";
	public static final String USER_ID = "userId";
	public static final String GROUP_ID = "groupId";

	//freedom messages tokens
	public static final String HEADER = "header";
	public static final String BODY = "body";

	public static final String INTERACTION_ID = "interactionId";
	public static final String ITEM_ID = "itemId";

	/**
	 * Services are looked up once, when the class loads, and are shared by every tenant handler
	 * instance.
	 */
	private static final MessagingService messagingSrv = SccAppContextUtil.getService(MessagingService.class);
	private static final Five9Timer five9TimerSrv = SccAppContextUtil.getService(Five9Timer.class);
	private static final DataService dataSrv = SccAppContextUtil.getService(DataService.class);
	private static final MetricMonitorRegistry registry = SccAppContextUtil.getService(MetricMonitorRegistry.class);

	public static final String LAST_AGENT_ID = "lastAgentId";

	private Long tenantId;

	private Agents agents;

	private Interactions interactions;

	private Profiles profiles;

	private Groups mGroups;

	/**
	 * Guards initialize so that its loads and the release of reserved interactions run at most
	 * once per handler.
	 */
	private boolean isInitialized = false;

	/**
	 * Receives the current time in runBackgroundTasks and decides from it whether assignment or a
	 * reload is due.
	 */
	private RefreshPolicy refreshPolicy = null;

	/**
	 * Set by the first background task, so the agent resync request is sent once per handler.
	 */
	private boolean isStarted = false;

	/**
	 * Retry budget for the paged loads of one loadInteractionsForGroup(Set) call: reset to 5 at
	 * its start and decremented on each failed page, including recursive retries.
	 */
	private int numberOfRetries = 5;
	
	public TenantEventsHandler(Long tenantId) {

		this.tenantId = tenantId;
		this.agents = new Agents();
		this.interactions = new Interactions();
		this.profiles = new Profiles();
		this.mGroups = new Groups();
		this.refreshPolicy = new RefreshPolicy();
		// Runs last because initMetricsForQueues calls into the agents and interactions
		// collections created just above.
		initMetricsForQueues(tenantId);
	}

	/*
	 * Loads profiles, groups and average wait times, and releases interactions reserved earlier
	 */
	public void initialize() {
		// Order matters. Profiles and groups load first, then average wait times, which add a bare
		// Group for any id not already loaded. Reserved interactions are released last.
		if (isInitialized) {
			return;
		}
		LOGGER.debug("Initializing...");
		loadTenantProfilesFromDatabase();
		loadTenantGroupsFromDatabase();
		// 3600 is subtracted from the current epoch seconds, so the averages cover roughly the
		// last hour.
		loadGroupsAverageWaitTimeFromDatabase(3600L);
		releaseReservedInteractions();
		isInitialized = true;
	}

	public boolean hasInitialized() {
		return isInitialized;
	}

	@Override
	public boolean canHandleEvent(JSONObject textEvent) {
		return true;
	}

	@Override
	public void handleEvent(JSONObject textEvent) {
		// The finally block uses this start time for the elapsed time. That block runs on every
		// path, including the early return for header/body messages and any exception.
		Long start = System.currentTimeMillis();
		MessageType msgType = null;
		try {
			// Yields 0 when the message carries no transmission time, and updateRMQMetric ignores
			// that value.
			double delayTime = getReceiveDelayTimestamp(textEvent);
			updateRMQMetric(delayTime);
			int msgId = getEventType(textEvent);
			msgType = MessageType.fromMsgId(msgId);
			msgType.addLoggingContext();
			// The user id comes from "userId", falling back to "id" (the key handleAgentStatus
			// reads). The interaction id comes from "itemId", falling back to "interactionId".
			// Here both only feed the logging context.
			Long userId = JSONUtil.getLong(textEvent, USER_ID, null, true);
			if (userId == null) {
				userId = JSONUtil.getLong(textEvent, "id", null, true);
			}
			LoggingContext.setLogContext(LoggingContext.Field.USER_ID, userId);
			String interactionId = JSONUtil.getString(textEvent, ITEM_ID, null, true);
			if (interactionId == null) {
				interactionId = JSONUtil.getString(textEvent, INTERACTION_ID, null, true);
			}
			LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);
			MessageFlowTimerUtil.startMsgFlowTimer(msgType);
			//handle freedom messages
			if (textEvent.has(HEADER) && textEvent.has(BODY)) {
				// freedom style message
				handleFreedomMessages(textEvent);
				return;
			}
			// Background-task messages log at trace and all others at debug, both here and in the
			// finally block.
			if (MessageType.ACD_INTERNAL_RUN_BACKGROUND_TASK.equals(msgType)) {
				LOGGER.trace("Starting to process message: {}", textEvent);
			} else {
				LOGGER.debug("Starting to process message: {}", textEvent);
			}
			switch (msgType) {
			case INTERACTION_PRIORITY_REQUEUE_TASK:
				// processTimer acts only on action 1, and startTimer always puts 1 into the timer
				// message.
				int action = textEvent.getInt("action");
				this.processTimer(action, textEvent);
				break;
			case ACD_INTERNAL_RUN_BACKGROUND_TASK:
				this.runBackgroundTasks();
				break;
			case ACD_RECV_AGENT_STATUS:
				this.handleAgentStatus(textEvent);
				break;
			case ACD_RECV_ITEM_STATUS:
				this.handleItemStatus(textEvent);
				break;
			case ACD_RECV_CHERRY_PICK_ITEM:
				this.interactions.cherryPickItem(textEvent);
				break;
			case ACD_RECV_OFFER_ITEM_ACCEPT:
				this.interactions.interactionOfferAccepted(tenantId, textEvent.getString("itemId"),
						textEvent.getLong("userId"), textEvent.getString("userEmail"));
				break;
			case ACD_RECV_OFFER_ITEM_REJECT:
				this.interactions.interactionOfferRejected(tenantId, textEvent.getString("itemId"),
						textEvent.getLong("userId"), textEvent.getString("userEmail"), textEvent.getInt("reason"));
				break;
			case ACD_RECV_GET_OFFER_ITEMS:
				this.interactions.sendAgentsOfferedInteraction(tenantId, textEvent.getString("userEmail"),
						textEvent.getLong("userId"));
				break;
			default:
				LOGGER.warn("Ignoring unexpected msgId [{}]", msgId);
				break;
			}
		} catch (Exception e) {
			// Any exception, such as a missing required key in the org.json
			// getString/getLong/getInt calls above, is logged and the event is dropped.
			LOGGER.error("Error while handling message", e);
		} finally {
			Long elapsedTime = System.currentTimeMillis() - start;
			LoggingContext.setLogContext(LoggingContext.Field.ELAPSED_TIME, elapsedTime);
			MessageFlowTimerUtil.stopMsgFlowTimer();
			if (MessageType.ACD_INTERNAL_RUN_BACKGROUND_TASK.equals(msgType)) {
				LOGGER.trace("Finished handling event");
			} else {
				LOGGER.debug("Finished handling event");
			}
		}
	}

	/**
	 * Catching here keeps a registry failure from aborting handleEvent, since that method calls
	 * this before its dispatch.
	 */
	private void updateRMQMetric(double delayTime) {
		try {
			// missing or non-positive delays are ignored
			if (delayTime > 0.0) {
				registry.updateRMQTransmissionTime(delayTime);
			}
		} catch (Exception e) {
			LOGGER.error("Error while handling message", e);
		}
	}

	private void initMetricsForQueues(Long tenantId){
		agents.initMetrics(tenantId);
		interactions.initMetrics(tenantId);
	}

	public Agents getAgents() {
		return agents;
	}

	public Interactions getInteractions() {
		return interactions;
	}

	public Profiles getProfiles() {
		return profiles;
	}

	public Groups getGroups() {
		return mGroups;
	}

	public Stats getStats() {
		return interactions.getStats();
	}

	/**
	 * Each piece of work is checked against refreshPolicy using the current time, so frequent
	 * calls do work only when the policy says it is due. Offer timeouts are checked only on
	 * assignment ticks, and inactive queues are cleared only after a reload.
	 */
	private void runBackgroundTasks() {
		try {
			if (!isStarted) {
				isStarted = true;
				sendResyncAgents();
			}
			refreshPolicy.setCurrentTime(System.currentTimeMillis());
			if (getRefreshPolicy().isTimeToAssignInterX()) {
				assignInteractions();
				checkTimerOnOfferedInteractions();
			}
			if (getRefreshPolicy().isTimeToReloadProfiles()) {
				this.loadTenantProfilesFromDatabase();
				this.loadTenantGroupsFromDatabase();
				this.loadGroupsAverageWaitTimeFromDatabase(3600L);
				interactions.clearInactiveQueues();
			}
		} catch (Exception e) {
			LOGGER.error("Error while processing background tasks", e);
		}
	}

	/**
	 * Only removes the agent's interactions through the interactions collection. The Agent entry
	 * in agents is not touched here.
	 */
	public void logoutAgent(Long agentId) {
		this.interactions.removeAgentsInteractions(agentId);
	}

	public Long getTenantId() {
		return tenantId;
	}

	/**
	 * Pulls candidates until one can be reserved. A candidate that fails reserveInteraction is
	 * dropped from its queue with removeInteractionEx and the next is tried. A reserved item is
	 * withdrawn from cherry picking for this agent's Five9 id. Example: with three queued items
	 * where the first two fail to reserve, both are removed and the third is returned. Returns
	 * null once the queues yield nothing.
	 */
	public Interaction getNextInteraction(Agent agent, TenantParams tenantParams) {
		Interaction item = null;
		boolean reserved = false;
		do {
			// Cleared on each pass so that a rejected candidate's id does not linger in the
			// logging context.
			LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
			item = interactions.getNextInteraction(agent, tenantParams);
			if (item != null) {
				LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, item.getItemId());
				reserved = item.reserveInteraction();
				if (!reserved) {
					// not able to reserve interaction - remove interaction from the queue and move on to the
					// next one
					interactions.removeInteractionEx(item);
				} else {
					interactions.removeFromCherryPicking(tenantId, item.getItemId(), agent.getFive9Id());
				}
			}
		} while (item != null && !reserved); // repeat until an item is reserved or the queues are empty
		return item;
	}

	public int countOfferedInteractions(Long agentId, int mediaType) {
		return interactions.countOfferedInteractions(agentId, mediaType);
	}

	public void addInteractionToOfferedQueue(Long agentId, Interaction interaction) {
		this.interactions.addInteractionToOfferedQueue(agentId, interaction);
	}
	/**
	 * Assigns queued interactions to available agents when there are both interactions and free agents.
	 */
	private void assignInteractions() {
		// Returns early unless there are both queued interactions and free agents. Only then does
		// the branch below reach assignItemsToAvailableAgents.
		if (!interactions.haveInteractions() || !agents.haveFreeAgents()) {
			LOGGER.trace("Tenant::assignInteractions() have no interactions and have no agents");
			return;
		}
		LOGGER.trace("Tenant::assignInteractions() Start");
		if (!interactions.haveInteractions()) {
			if (agents.haveFreeAgents()) {
				LOGGER.debug("Tenant::assignInteractions() have no interactions but have agents");
			} else {
				LOGGER.debug("Tenant::assignInteractions() have no interactions and have no agents");
			}
		} else {
			if (agents.haveFreeAgents()) {
				LOGGER.debug("Tenant::assignInteractions() have agents start assignItemsToAvailableAgents()");
				agents.assignItemsToAvailableAgents(tenantId);
			} else {
				LOGGER.debug("Tenant::assignInteractions() no free agents");
			}

		}
		LOGGER.trace("Tenant::assignInteractions() Complete");
	}
	/**
	 * Runs as a background task to check whether offered interactions exceeded the allowed offer time.
	 */
	private void checkTimerOnOfferedInteractions() {
		try {
			this.interactions.checkTimerOnOfferedInteractions();
		} catch (Exception e) {
			LOGGER.error("checkTimerOnOfferedInteractions Exception", e);
		}
	}
	/**
	 * Lock-interaction and preview-assign messages both go to handleAcceptInteraction. Any other
	 * header type is only logged.
	 */
	private void handleFreedomMessages(JSONObject message) {
		JSONObject header = JSONUtil.getJSONObject(message, HEADER);
		JSONObject body = JSONUtil.getJSONObject(message, BODY);
		LOGGER.debug("header [{}]", header);
		LOGGER.debug("body [{}]", body);
		int msgId = JSONUtil.getInt(header, "msgType");
		MessageType msgType = MessageType.fromMsgId(msgId);
		switch (msgType) {
		case MSG_AGENT_LOCK_INTERACTION:
		case MSG_PREVIEW_ASSIGN_ITEM:
			this.handleAcceptInteraction(header, body);
			break;
		default:
			LOGGER.warn("Unknown freedom message type received [{}]", msgId);
		}
	}
	/**
	 * The body's "type" selects the flow. 2 accepts a previously offered item. 3, and every other
	 * value including the default -1 when absent, cherry-picks the item for the user with a reply
	 * object holding tenant, item, user, email, media type and profile id.
	 */
	private void handleAcceptInteraction(JSONObject header, JSONObject body) {
		try {
			int type = JSONUtil.getInt(body, "type", -1, true);
			int mediaType = JSONUtil.getInt(body,MEDIA_TYPE,-1,true);
			int profileId = JSONUtil.getInt(body,PROFILE_ID, -1, true);
			String userId = JSONUtil.getString(header, USER_ID, null, true);
			// A missing userId gives null, and Long.parseLong then throws NumberFormatException,
			// which the catch below logs.
			Long sccUserId = Long.parseLong(userId);
			String sccEmail = JSONUtil.getString(header, "email", "", true);
			String interactionId = JSONUtil.getString(body, "interactionId");
			LOGGER.debug("Start handling accept interaction");
			if (type == 2) {
				//this is aid mode
				LOGGER.debug("AID mode");
				this.interactions.interactionOfferAccepted(tenantId,interactionId,sccUserId,sccEmail);
			} else {
				if (type == 3) {
					LOGGER.debug("ACD Agent Locking Item mode");
				} else {
					//cherry picking mode
					LOGGER.debug("Cherry picking mode");
				}
				JSONObject replyMessage = new JSONObject();
				replyMessage.put(TENANT_ID,tenantId);
				replyMessage.put(ITEM_ID,interactionId);
				replyMessage.put(USER_ID,sccUserId);
				replyMessage.put(USER_EMAIL,sccEmail);
				replyMessage.put(MEDIA_TYPE,mediaType);
				replyMessage.put(PROFILE_ID,profileId);
				this.interactions.cherryPickItem(tenantId,interactionId,sccUserId,replyMessage);
			}
		} catch (Exception e) {
			LOGGER.error("Tenant::handleAcceptInteraction() - Exception: ", e);
		}
	}

	/**
	 * Reads "_msgTransmissionTimeMs". An absent or unreadable value yields 0.
	 */
	private Long getReceiveDelayTimestamp(JSONObject message) {

		try {
			if (message.has("_msgTransmissionTimeMs")) {
				return JSONUtil.getLong(message, "_msgTransmissionTimeMs");
			}

		} catch (Exception e) {
			LOGGER.error("_msgTransmissionTimeMs not available for message: ", e);
		}

		return 0L;
	}

	/**
	 * Builds an Interaction from the status message. Only items not already tracked get a wait
	 * time, stickiness parking and a starvation timer, but interactionStatusChange is called for
	 * every item, new or known.
	 */
	private void handleItemStatus(JSONObject message) {
		try {
			String itemId = JSONUtil.getString(message, ITEM_ID,null,true);
			Long startTime = message.getLong("startTime");
			int mediaType =  message.getInt("mediaType");
			Long groupId =  message.getLong("groupId");
			int status =  message.getInt("status");
			Long lastAgentId = message.getLong("lastAgentId");
			String socialItemId = JSONUtil.getString(message, "socialItemId",null,true);
			Long profileId = JSONUtil.getLong(message, PROFILE_ID, -1L, true);
			int priority = JSONUtil.getInt(message, "priority",50, true);
			// Priorities 0 to 10 are mapped to the top of the range: 1 becomes 100, 10 becomes 91,
			// and 0 or a negative becomes 100. The next line keeps 11 to 100 unchanged and turns
			// anything above 100 into 50, so 150 becomes 50. An absent priority starts at 50.
			if (priority < 11) {
				priority = 100 - (priority > 0? priority - 1 : 0);
			}
			priority = (priority >= 11) ? ((priority <= 100) ? priority: 50) : 50;
			int subMediaType = JSONUtil.getInt(message, "subMediaType",SubMediaType.NOT_DEFINED.getId(), true);
			int initialVideo = JSONUtil.getInt(message, "initialVideo",0,true);
			Interaction interaction = new Interaction(itemId,startTime,mediaType,groupId,status,tenantId,socialItemId,profileId,priority, subMediaType, initialVideo == 1);
			interaction.setLastAgentId(lastAgentId);
			if (!interactions.interactionExist(interaction.getItemId())) {
				if (status == Interaction.STATUS_NEW) {
					// The wait time comes from the group's queue info for this media type. It is
					// set only for new items, and only when both the group and its queue info
					// exist.
					if (mGroups.getGroup(groupId) != null && mGroups.getGroup(groupId).getQueueInfo(mediaType) != null) {
						interaction.setWaitTime(mGroups.getGroup(groupId).getQueueInfo(mediaType).getWaittTime());
					}
				}
				if (interaction.getStatus() == Interaction.STATUS_NEW && profiles.getProfile(profileId) != null && profiles.getProfile(interaction.getProfileId()).isAgentStickiness()) {
					loadWorkedByIdForInteraction(interaction);
				}
				// Below 100 the timer is started with adjustPriority true, so time already waited
				// raises the priority immediately.
				if (interaction.getPriority() < 100) {
					startStarvationTimer(interaction, true);
				}
			}
			interactions.interactionStatusChange(interaction,priority);
		} catch (Exception e) {
			LOGGER.error("Tenants::handleItemStatus() - Exception: ", e);
		}
	}

	public Profile getProfile(Long profileId) {
		return profiles.getProfile(profileId);
	}

	public Agent getAgent(Long agentId) {
		return agents.getAgent(agentId);
	}

	/**
	 * Creates or updates the Agent from the status message, with absent limits, counters and modes
	 * defaulting to 0. A new agent always gets manualStatus. An existing agent gets it only when
	 * manualStatusChange is true or absent.
	 */
	private void handleAgentStatus(JSONObject message) {
		Agent agent;
		try {
			Long agentId = message.getLong("id");
			String email = JSONUtil.getString(message, USER_EMAIL,null,true);
			int maxChat = JSONUtil.getInt(message,"maxChat",0,true);
			int maxEmail = JSONUtil.getInt(message,"maxEmail",0,true);
			int maxSocial = JSONUtil.getInt(message, "maxSocial", 0, true);
			int maxCase = JSONUtil.getInt(message, "maxCase", 0, true);
			int maxSMS = JSONUtil.getInt(message, "maxSMS", 0, true);
			int currentChat = JSONUtil.getInt(message, "currentChats", 0, true);
			int currentEmail = JSONUtil.getInt(message, "currentEmails", 0, true);
			int currentSocial = JSONUtil.getInt(message,"currentSocial", 0, true);
			int currentCase = JSONUtil.getInt(message, "currentCase", 0, true);
			int currentSMS = JSONUtil.getInt(message, "currentSMS", 0, true);
			Long statusId = JSONUtil.getLong(message, "currentStatus", 0L, true);
			int acdChatMode = JSONUtil.getInt(message, "acdChats", 0, true);
			int acdEmailMode = JSONUtil.getInt(message, "acdEmails", 0, true);
			int acdSocialMode = JSONUtil.getInt(message, "acdSocial", 0, true);
			int acdCaseMode = JSONUtil.getInt(message, "acdCase", 0, true);
			int acdSMSMode = JSONUtil.getInt(message, "acdSMS", 0, true);
			Long five9id = JSONUtil.getLong(message, "five9id", 0L, true);
			String externalUserId = JSONUtil.getString(message, "externalUserId", null, true);
			int manualStatus = JSONUtil.getInt(message,"manualStatus",0,true);
			boolean manualStatusChange = JSONUtil.getBoolean(message,"manualStatusChange",true,true);
			int isBusyOnCall = JSONUtil.getInt(message,"isBusyOnCall", 0, true);
			Map<Long, Long> groups = JSONUtil.getJSONArrayAsMapOfLong(message, "groups");
			agent = agents.getAgent(agentId);
			// True for a new agent. For a known agent it becomes true only when the set of group
			// ids differs from the stored one; the Set comparison ignores order.
			boolean agentChangedSkills = true;
			if (agent == null) {
				// need to create agent object
				agent = new Agent(agentId, email, tenantId,
						statusId, currentChat, currentEmail,currentSocial, currentCase, currentSMS,
						maxChat, maxEmail, maxSocial, maxCase, maxSMS,
						acdChatMode , acdEmailMode, acdSocialMode, acdCaseMode, acdSMSMode,
						groups, externalUserId);
				agent.setFive9Id(five9id);
				agent.setManualStatus(manualStatus);
				agents.addAgent(agent);
				LOGGER.debug("Added new agent: {}", agent);
			} else {
				agentChangedSkills = !groups.keySet().equals(agent.getGroups().keySet());
				if (agentChangedSkills) {
					LOGGER.debug("Agent changed skills from[{}] to[{}]", agent.getGroups().keySet(), groups.keySet());
				}
				agent.updateAgent(agentId, email, tenantId, statusId,
						currentChat, currentEmail, currentSocial,
						currentCase, currentSMS,
						maxChat, maxEmail, maxSocial, maxCase, maxSMS,
						acdChatMode ,acdEmailMode, acdSocialMode, acdCaseMode, acdSMSMode,
						groups, externalUserId
				);
				if (manualStatusChange) {
					agent.setManualStatus(manualStatus);
				}
				LOGGER.debug("Updated existing agent: {}", agent);
			}
			agent.setBusyOnCall(isBusyOnCall == 1);
			agents.agentStatusChange(tenantId, agent);
			// Only a skill change that also changes the active groups triggers loading
			// interactions for active groups that need it. That load runs before
			// updateInactiveQueues.
			if (agentChangedSkills && this.agents.updateActiveGroups()) {
				LOGGER.debug("Active groups changed activate/deactivate skill queues [{}]", agents.getActiveGroups());
				loadInteractionsForGroup(this.agents.getActiveGroups().stream().filter(groupId -> interactions.isLoadInteractionRequiredForGroup(groupId)).collect(Collectors.toSet()));
				interactions.updateInactiveQueues(this.agents.getActiveGroups());
			}
		} catch (Exception e) {
			LOGGER.error("Error while handling agent status message", e);
		} finally {
			// The user id set by handleEvent is cleared here, even when handling fails.
			LoggingContext.clearContext(LoggingContext.Field.USER_ID);
		}
	}

	private void sendResyncAgents() {
		try {
			messagingSrv.sendResyncAgents(tenantId);
		} catch (Exception e) {
			LOGGER.error("Failed during resync agents", e);
		}
	}

	/**
	 * Action 1 raises the priority through interactionIncreasePriority and, while it is still
	 * under 100, arms the next timer without adjusting it again. Other actions do nothing. The
	 * interaction id is cleared from the logging context even after a failure.
	 */
	public void processTimer(int action, JSONObject parameters) {
		try {
			Interaction interaction;
			// action 1: increase the interaction priority
			if (action == 1) {
				interaction = this.interactions.interactionIncreasePriority(parameters.getString("interactionId"));
				if (interaction != null && interaction.getPriority() < 100) {
					startStarvationTimer(interaction, false); // start another timer
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error while processing timer", e);
		}
		LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
	}

	/**
	 * A timeout of 0 or less starts no timer. The task carries a priority-requeue message with
	 * action 1 that returns through handleEvent to processTimer, and the timer is keyed by the
	 * interaction id.
	 */
	private void startTimer(Long tenantId, String interactionId, int timeout) {
		try {
			if (timeout > 0) {
				JSONObject parameters = new JSONObject();
				parameters.put(INTERACTION_ID, interactionId);
				parameters.put(TENANT_ID, tenantId);
				parameters.put("msgType", MessageType.INTERACTION_PRIORITY_REQUEUE_TASK.getMsgId());
				parameters.put("action", 1);
				Five9Task task = new Five9Task(tenantId, parameters);
				five9TimerSrv.startTimer(interactionId, task, timeout, true);
			}
		} catch (Exception e) {
			LOGGER.error("Error while starting timer", e);
		}
	}

	/**
	 * Cancels this interaction's existing timer first, so only one starvation timer per
	 * interaction is pending from here. The threshold is taken from the profile for chat, email or
	 * social. Other media types keep 0 and start no timer, and a missing profile stops after the
	 * cancel.
	 */
	private void startStarvationTimer(Interaction interaction, boolean adjustPriority) {
		LOGGER.debug("Change priority:  current priority[{}] ", interaction.getPriority());
		try {
			five9TimerSrv.cancelTimer(interaction.getItemId());
			if (interaction.getPriority() >= 100) {
				return;
			}
			Profile profile = profiles.getProfile(interaction.getProfileId());
			if (profile != null) {
				int starvationThreshold = 0;
				if (interaction.getMediaType() == MediaType.MEDIA_TYPE_CHAT) {
					starvationThreshold = profile.getChatStarvation();
				}
				if (interaction.getMediaType() == MediaType.MEDIA_TYPE_EMAIL) {
					starvationThreshold = profile.getEmailStarvation();
				}
				if (interaction.getMediaType() == MediaType.MEDIA_TYPE_SOCIAL) {
					starvationThreshold = profile.getSocialStarvation();
				}
				// Epoch seconds, compared directly with the interaction's start time.
				Long now = System.currentTimeMillis() / 1000;
				LOGGER.debug("Change priority - starvationThreshold[{}]", starvationThreshold);
				// Example: priority 60, now minus start equals 250, threshold 100 gives 60 + 250 /
				// 100 = 62. A result above 100 is capped at 100 and the method ends there.
				if (adjustPriority && starvationThreshold != 0) {
					int newPriority = interaction.getPriority()
							+ (int) ((now - interaction.getStartTime()) / starvationThreshold);
					LOGGER.debug("Change priority - new priority[{}]", newPriority);
					interactions.setPriority(interaction, (newPriority < 100 ? newPriority : 100));
					if (interaction.getPriority() >= 100) {
						return;
					}
				}
				// Time left until the next multiple of the threshold since start. With now minus
				// start equal to 250 and a threshold of 100, timeout = 100 - 50 = 50.
				int timeout = (starvationThreshold != 0)?
						(starvationThreshold - (((int) (now - interaction.getStartTime())) % starvationThreshold)): 0;
				LOGGER.debug("Next timeout [{} - {} = {}]", now, interaction.getStartTime(), timeout);
				startTimer(interaction.getTenantId(), interaction.getItemId(), timeout);
			}
		} catch (Exception e) {
			LOGGER.error("Error while starting starvation timer", e);
		} finally {
			LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
		}
	}

	/**
	 * Builds a NEW interaction from a database row. For ids not yet tracked it takes the wait time
	 * from the profile's queue info, applies stickiness parking and arms a starvation timer.
	 * Returns null if the constructor throws; a later failure is logged and the built interaction
	 * is still returned.
	 */
	private Interaction createInteraction(ACDItem item, int mediaType, int priority) {
		Interaction interaction = null;
		try {
			interaction = new Interaction(item.getItemId(), item.getStartTime(), mediaType, item.getGroupId(), Interaction.STATUS_NEW, item.getTenantId(), item.getSocialItemId(), item.getProfileId(), priority,
					item.getSubMediaType(), item.isVideoChat());
			interaction.setLastAgentId(item.getLastAgentId());
			if (!interactions.interactionExist(interaction.getItemId())) {
				if (profiles.getProfile(interaction.getProfileId()) != null
						&& profiles.getProfile(interaction.getProfileId()).getQueueInfo(mediaType) != null) {
					interaction.setWaitTime(profiles.getProfile(interaction.getProfileId()).getQueueInfo(mediaType).getWaittTime());
				}
				if (interaction.getStatus() == Interaction.STATUS_NEW
						&& profiles.getProfile(interaction.getProfileId()) != null
						&& profiles.getProfile(interaction.getProfileId()).isAgentStickiness()) {
					loadWorkedByIdForInteraction(interaction);
				}
				if (interaction.getPriority() < 100) {
                    // adjustPriority is false because the loader has already passed this priority
                    // through computePriority.
                    startStarvationTimer(interaction, false);
                }
			}
		} catch (Exception e) {
			LOGGER.error("Error while loading interaction from DB", e);
		}
		return interaction;
	}

	// Handling Interactions
	private void releaseReservedInteractions() {
		try {
			LOGGER.debug("Release all previously interaction reserved by ACD");
			int count = dataSrv.releaseReservedInteractions(tenantId);
			LOGGER.debug("Number of items released successfully [{}]", count);
		} catch (Exception e) {
			LOGGER.error("Error while releasing reserved interactions", e);
		}
	}
	/**
	 * Same range rule as in handleItemStatus: 11 to 100 are kept and anything else becomes 50.
	 */
	private int adjustPriority(int priority) {
		return (priority >= 11)? ((priority <= 100) ? priority: 50) : 50;
	}

	private void logLoadedQueue(Long groupId) {
		   LOGGER.debug("Loading items complete for groupId[{}] - chats[{}] - emails[{}] - socials[{}] - cases[{}]",
		   groupId,
		   interactions.getQueueSize(MediaType.MEDIA_TYPE_CHAT,groupId),
		   interactions.getQueueSize(MediaType.MEDIA_TYPE_EMAIL,groupId),
		   interactions.getQueueSize(MediaType.MEDIA_TYPE_SOCIAL,groupId),
		   interactions.getQueueSize(MediaType.MEDIA_TYPE_CASE,groupId));
	   }

	/**
	 * Loads page after page until a page returns 0; each page resumes from the start time recorded
	 * by the previous one. If the retry budget runs out, the rethrown exception ends loading here,
	 * and queue sizes are still logged for every group. An empty set returns without touching the
	 * queues.
	 */
	private void loadInteractionsForGroup(Set<Long> groupIds) {
		if (groupIds.isEmpty()) {
			return;
		}
		LOGGER.debug("Loading items started for groupId[{}]", groupIds);
		try {
			numberOfRetries = 5;
			long startTime = loadInteractionsForGroup(groupIds, 0L);
			while (startTime > 0L) {
				startTime = loadInteractionsForGroup(groupIds, startTime);
			}
		} catch (Exception e) {
			LOGGER.error("Error while loading interactions", e);
		}
		groupIds.forEach(this::logLoadedQueue);
	}

	private long loadInteractionsForGroup(Set<Long> groupIds, long startTime) {
		AtomicLong lastLoadedItemStartTime = new AtomicLong(0L);
		// Queues are initialised before loading, so every requested group has queues even when no
		// rows come back.
		groupIds.forEach(interactions::initQueues);
		try {
			// The first callback handles each row. The second stores the value the data service
			// hands it, and that value is returned as the resume point.
			dataSrv.loadACDItems(tenantId, groupIds, startTime, item -> {
				int mediaType = MediaType.getACDMediaType(item.getMediaType());
				// Rows whose ACD media type is not positive, or whose id is already tracked, are
				// skipped, so a page read twice adds no duplicates.
				if (mediaType > 0 && !interactions.interactionExist(item.getItemId())) {
					LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, item.getItemId());
					int priority = item.getPriority();
					// Same 0-to-10 mapping and range rule as in handleItemStatus, then
					// computePriority with the row's profile, which may be null.
					if (priority < 11)
						priority = 100 - (priority > 0 ? priority - 1 : 0);
					priority = adjustPriority(priority);
					priority = ACDUtil.computePriority(mediaType, item.getStartTime(), priority,
							profiles.getProfile(item.getProfileId()));
					LOGGER.trace("id[{}] priority[{}]", item.getItemId(), priority);
					Interaction interaction = createInteraction(item, mediaType, priority);
					if (interaction != null) {
						interactions.addNewInteractionFromDB(interaction);
					}
				}
			}, lastLoadedItemStartTime::set);
		} catch (Exception e) {
			// After a failed page, whatever start time was recorded before the failure is
			// returned, so a later failure resumes from that item. A failure before any item
			// reads the same page again.
			numberOfRetries--;
			if (numberOfRetries == 0) {
				throw e;
			}
			LOGGER.warn("Exception while loading items - numberOfRetries={}", numberOfRetries, e);
			if (lastLoadedItemStartTime.get() == 0L) {
				// Retries the same page recursively. Each retry spends from the same budget, so
				// five failures in total end the load.
				return loadInteractionsForGroup(groupIds, startTime);
			}
		} finally {
			LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID);
		}
		LOGGER.debug("Loading items for groupIds[{}] stage: lastLoadedItemStartTime={}", groupIds, lastLoadedItemStartTime);
		return lastLoadedItemStartTime.get();
	}

	/**
	 * Adds every returned profile to the collection and builds an id list such as "4 - 7 - 9" only
	 * for trace logging. On failure, profiles already added stay.
	 */
	private void loadTenantProfilesFromDatabase() {
		try {
			LOGGER.trace("Start loading tenant profiles from DB");
			int count = 0;
			StringBuilder listOfProfiles = new StringBuilder();
			List<Profile> entries = dataSrv.getTenantProfiles(tenantId);
			for (Profile profile : entries) {
				profiles.addProfile(profile);
				if (++count == 1) {
					listOfProfiles.append(profile.getId());
				} else {
					listOfProfiles.append(" - ").append(profile.getId());
				}
			}
			LOGGER.info("Number of profiles loaded: {}", count);
			if (count > 0) {
				LOGGER.trace("Profiles: {}", listOfProfiles);
			}
		} catch (Exception e) {
			LOGGER.error("Error while loading tenant profiles", e);
		}
	}

	/**
	 * Same pattern as the profile load: groups are added one by one, the id list is only for trace
	 * logging, and a failure keeps groups already added.
	 */
	private void loadTenantGroupsFromDatabase() {
		try {
			LOGGER.trace("Start loading tenant groups from DB");
			int count = 0;
			StringBuilder listOfGroups = new StringBuilder();
			List<Group> entries = dataSrv.getTenantGroups(tenantId);
			for (Group group : entries) {
				mGroups.addGroup(group);
				if (++count == 1) {
					listOfGroups.append(group.getId());
				} else {
					listOfGroups.append(" - ").append(group.getId());
				}
			}
			LOGGER.info("Number of groups loaded: {}", count);
			if (count > 0) {
				LOGGER.trace("Groups: {}", listOfGroups);
			}
		} catch (Exception e) {
			LOGGER.error("Error while loading tenant groups from DB", e);
		}
	}

	/**
	 * Parks the interaction for its last agent when the profile enables stickiness, a non-zero
	 * last agent is known and canParkInteractionForAgent agrees. The expiry is the current time in
	 * milliseconds plus the media's stickiness wait: 30000 parks it for 30 seconds, matching the
	 * log's division by 1000. Case and other media types get 0 and are not parked.
	 */
	private void loadWorkedByIdForInteraction(Interaction interaction) {
		try {
			LOGGER.debug("Start loading agent assignments for Interaction");
			Profile profile = profiles.getProfile(interaction.getProfileId());
			if (profile != null && profile.isAgentStickiness() && interaction.getLastAgentId() != null && interaction.getLastAgentId() != 0L) {
				LOGGER.trace("isAgentStickiness Enabled");
				Long stickinessMaxAge = interaction.getStartTime() - profile.getStickinessMaxAge();
				LOGGER.trace("isAgentStickiness stickinessMaxAge[{}] - agentId[{}]", stickinessMaxAge, interaction.getLastAgentId());
				if (canParkInteractionForAgent(agents.getAgent(interaction.getLastAgentId()), interaction)) {
					LOGGER.trace("isAgentStickiness canParkInteractionForAgent() true");
					int expirationTime = 0;
					switch (interaction.getMediaType()) {
					case MediaType.MEDIA_TYPE_CHAT:
						expirationTime = profile.getStickinessChatWaitTime();
						break;
					case MediaType.MEDIA_TYPE_EMAIL:
						expirationTime = profile.getStickinessEmailWaitTime();
						break;
					case MediaType.MEDIA_TYPE_SOCIAL:
						expirationTime = profile.getStickinessSocialWaitTime();
						break;
					default:
						break;
					}
					if (expirationTime > 0) {
						LOGGER.info("isAgentStickiness canParkInteractionForAgent() expirationTime[{}]",
								expirationTime);
						Long now = new Date().getTime();
						interaction.setParkedForAgentId(interaction.getLastAgentId());
						interaction.setParkForAgentExiprationTime(now + expirationTime);
						LOGGER.info("Parked for Agent[{}] and stickiness will expire in [{}] seconds at [{}]",
								interaction.getLastAgentId(), expirationTime / 1000, now + expirationTime);
					}
				} else {
					LOGGER.trace("isAgentStickiness canParkInteractionForAgent() false");
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error while loading agent assignments for Interaction", e);
		}
	}

	/**
	 * The agent must exist and belong to the interaction's group. For the interaction's own media
	 * type among chat, email, social and case, the agent also needs a limit of at least 1 and a
	 * mode other than 1. Example: a chat item with maxChat 2 and acdChatMode 0 gives true; with
	 * acdChatMode 1 it gives false. Other media types need only group membership.
	 */
	public static boolean canParkInteractionForAgent(Agent agent, Interaction interaction) {
		if (agent != null && agent.getGroups().get(interaction.getGroupId()) != null) {
			if (agent.getMaxChat() >= 1 && (agent.getAcdChatMode() != 1)
					|| interaction.getMediaType() != MediaType.MEDIA_TYPE_CHAT) {
				if (agent.getMaxEmail() >= 1 && (agent.getAcdEmailMode() != 1)
						|| interaction.getMediaType() != MediaType.MEDIA_TYPE_EMAIL) {
					if (agent.getMaxSocial() >= 1 && (agent.getAcdSocialMode() != 1)
							|| interaction.getMediaType() != MediaType.MEDIA_TYPE_SOCIAL) {
						if (agent.getMaxCase() >= 1 && (agent.getAcdCaseMode() != 1)
								|| interaction.getMediaType() != MediaType.MEDIA_TYPE_CASE) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void loadGroupsAverageWaitTimeFromDatabase(long interval) {
		try {
			LOGGER.trace("interval: {}", interval);
			// Averages are requested from (current epoch seconds minus interval). A group id not
			// yet known gets a bare Group with only its id and tenant, so every average has a
			// place to be stored.
			List<AverageWaitTime> averages = dataSrv.getGroupsAverageWaitTime(tenantId, System.currentTimeMillis() / 1000 - interval);

			for (AverageWaitTime average : averages) {
				Group group = mGroups.getGroup(average.getGroupId());
				if (group == null) {
					group = new Group();
					group.setId(average.getGroupId());
					group.setTenantId(tenantId);
					mGroups.addGroup(group);
				}
				int mediaType = MediaType.getACDMediaType(average.getMediaType());
				LOGGER.info("groupid[{}] mediatype[{}] count[{}] waittime[{}]", average.getGroupId(), mediaType,
						average.getCount(), average.getWaittime());
				group.setAvgWaitTime(mediaType, average.getCount(), average.getWaittime());
			}
		} catch (Exception e) {
			LOGGER.error("Error while loading groups average wait time from DB", e);
		}
	}

	public RefreshPolicy getRefreshPolicy() {
		return refreshPolicy;
	}
}
