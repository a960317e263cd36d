/*
 * MessagingService keeps one consumer per tenant in a concurrent map, built lazily by
 * getMessagingQueues, used by processInternalMessage to hand JSON messages to that tenant's
 * listener, and dropped by stopListeningToQueue, which also unsubscribes the tenant's consume
 * exchange. The remaining methods build an event object and publish it through RabbitMqService.
 * All of them use "five9.AgentRequests_" plus the tenant id, except removeFromCherryPicking, which
 * uses "five9.TenantRequests." plus the tenant id. Every publishing method catches and logs any
 * exception, so callers get no signal that a send failed.
 */
package com.syratec.acd.service;

import com.syratec.acd.handler.TenantEventsHandler;
import com.syratec.acd.listener.ACDConsumerListener;
import com.syratec.acd.message.AgentsSyncRequest;
import com.syratec.acd.message.CherryPickItemResult;
import com.syratec.acd.message.ItemAssignEvent;
import com.syratec.acd.message.ItemEstimatedWaitTimeEvent;
import com.syratec.acd.message.ItemTimeoutEvent;
import com.syratec.acd.message.OfferInteractionEvent;
import com.syratec.acd.message.OfferedInteractionEvent;
import com.syratec.acd.message.RefuseItemAssignmentEvent;
import com.syratec.acd.message.RemoveFromCherryPickingEvent;
import com.syratec.acd.model.Interaction;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.foundation.rmq.RabbitMqService;
import com.syratec.text.common.MessageType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@PerformanceLogger
@Service
public class MessagingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessagingService.class);

    /**
     * Keyed by tenant id. getMessagingQueues adds entries and stopListeningToQueue removes them,
     * so a tenant has a consumer only between those two calls.
     */
    private Map<Long, Consumer<JSONObject>> messagingQueues = new ConcurrentHashMap<>();

    private static final String PUBLISH_QUEUE = "five9.AgentRequests_";
    /**
     * Package-private so other classes in this package can build the same per-tenant name; for
     * tenant 42 the name is "five9.ACDRequests_42".
     */
    static final String CONSUME_QUEUE = "five9.ACDRequests_";


    /**
     * The message runs through the tenant's listener on the calling thread. If the tenant has no
     * registered consumer, or was stopped, the message is silently dropped.
     */
    void processInternalMessage(Long tenantId, JSONObject message){
        Consumer<JSONObject> tenantQueue = this.messagingQueues.get(tenantId);
        if(tenantQueue != null){
            tenantQueue.accept(message);
        }
    }

    Consumer<JSONObject> getMessagingQueues(TenantEventsHandler tenant) {
        try {
            // Built here only for the debug log below; subscription itself is not done in this
            // method.
            final String exchange = CONSUME_QUEUE +tenant.getTenantId();
            LOGGER.trace("Building messaging queue");

            // Reuses an existing listener, so repeated calls for one tenant return the same
            // consumer instance and only the first call creates one.
            Consumer<JSONObject> queue = this.messagingQueues.get(tenant.getTenantId());
            if( null == queue) {
                queue = new ACDConsumerListener(tenant);
                
                this.messagingQueues.put(tenant.getTenantId(), queue);
                LOGGER.debug("Prepared consumer queue for exchange [{}]", exchange);
            }
            return queue;

        } catch (Exception e) {
            LOGGER.error("Error while preparing consumer queue", e);
            // Unlike the send methods, failures are rethrown after logging, so the caller sees
            // that the consumer could not be prepared.
            throw e;
        }
    }

    /**
     * Call this to stop listening on queue_tenantID
     */
    void stopListeningToQueue(Long tenantId){
        try {
            final String exchange= CONSUME_QUEUE+tenantId;
            LOGGER.debug("STOP receving messages for tenantId[{}]", tenantId);
            // The map entry goes before the unsubscribe, so processInternalMessage stops
            // delivering to this tenant even if unsubscribe throws; that exception is only logged.
            this.messagingQueues.remove(tenantId);
            RabbitMqService.unsubscribe(exchange);
        } catch (Exception e) {
            LOGGER.error("stopListeningToQueue - Exception", e);
        }
    }


    /* ======================================================================================================
      Sent Messaging
    ====================================================================================================== */


    public void sendOfferInteraction(Long tenantId, String itemId, Long profileId, Long groupId, Long userId, String userEmail){
        try {
            // For tenant 42 this is "five9.AgentRequests_42", the same per-tenant exchange used by
            // most send methods below.
            final String exchangeName = PUBLISH_QUEUE + tenantId;
            // The constructor takes userId and userEmail before groupId, which is a different
            // order from this method's parameters.
            final OfferInteractionEvent message = new OfferInteractionEvent(tenantId,itemId, profileId, userId, userEmail, groupId);
            LOGGER.debug("Sending OfferInteractionEvent message to queue [{}], msg [{}]", exchangeName, message);
            RabbitMqService.sendMessage(exchangeName, message);
        } catch (Exception e) {
            LOGGER.error("Sending OfferInteractionEvent message - Exception", e);
        }
    }
    public void sendAssignInteraction(Long tenantId, String itemId, Long profileId, Long groupId, Long userId, String userEmail, int mediaType, String socialItemId){
        try {
            final String exchangeName = PUBLISH_QUEUE + tenantId;
            // Here mediaType comes right after itemId and socialItemId is last, so keep this
            // argument order when changing either signature.
            final ItemAssignEvent message = new ItemAssignEvent(tenantId,itemId, mediaType, profileId, userId, userEmail, groupId, socialItemId);
            LOGGER.debug("Sending AssignInteractionEvent message to queue [{}], msg [{}]", exchangeName, message);
            RabbitMqService.sendMessage(exchangeName, message);
        } catch (Exception e) {
            LOGGER.error("Sending AssignInteractionEvent message - Exception", e);
        }
    }

    public void sendRefuseAssignmentInteraction(Long tenantId, String itemId, Long profileId, Long userId, String userEmail, int mediaType, int reason){
        try {
            final String exchangeName = PUBLISH_QUEUE + tenantId;
            // reason is passed through unchanged as an int, with no check on its range.
            final RefuseItemAssignmentEvent message = new RefuseItemAssignmentEvent(tenantId,itemId, mediaType, profileId, userId, userEmail, reason);
            LOGGER.debug("Sending RefuseItemAssignmentEvent message to queue [{}], msg [{}]", exchangeName, message);
            RabbitMqService.sendMessage(exchangeName, message);
        } catch (Exception e) {
            LOGGER.error("Sending RefuseItemAssignmentEvent message - Exception", e);
        }
    }

    public void sendEstimatedWaitTime(Long tenantId, String itemId, Long profileId, Long waitTime, String socialItemId){
        try {
            final String exchangeName = PUBLISH_QUEUE + tenantId;
            // waitTime is forwarded as given, with no unit conversion or null check in this
            // method.
            final ItemEstimatedWaitTimeEvent message = new ItemEstimatedWaitTimeEvent(tenantId,itemId, waitTime, profileId, socialItemId);
            LOGGER.debug("Sending EstimatedWaitTimeEvent message to queue [{}], msg [{}]", exchangeName, message);
            RabbitMqService.sendMessage(exchangeName, message);
        } catch (Exception e) {
            LOGGER.error("Sending EstimatedWaitTimeEvent message - Exception", e);
        }
    }

    public void sendAgentsOfferedInteraction(Long tenantId, String userEmail, Long agentId, Map<String, Interaction> agentOfferedInteractions){
        try {
            final String exchangeName = PUBLISH_QUEUE + tenantId;
            final OfferedInteractionEvent message = new OfferedInteractionEvent(tenantId,userEmail, agentId, agentOfferedInteractions);
            LOGGER.debug("Sending OfferedInteractionEvent message to queue [{}], msg [{}]", exchangeName, message);
            // Unlike the other senders, this event is serialized with toJSON and published as a
            // string through sendMessageString.
            RabbitMqService.sendMessageString(exchangeName, message.toJSON());
        } catch (Exception e) {
            LOGGER.error("Sending OfferedInteractionEvent message - Exception", e);
        }
    }

    public void sendInteractionTimeout(Long tenantId, Long userId, String itemId, int mediaType, int subMediaType){
        try {
            final String exchangeName = PUBLISH_QUEUE + tenantId;
            // The event gets userId last, after both media type values.
            final ItemTimeoutEvent message = new ItemTimeoutEvent(tenantId,itemId, mediaType, subMediaType, userId);
            LOGGER.debug("Sending ItemTimeoutEvent message to queue [{}], msg [{}]", exchangeName, message);
            RabbitMqService.sendMessage(exchangeName, message);
        } catch (Exception e) {
            LOGGER.error("Sending ItemTimeoutEvent message - Exception", e);
        }
    }

    public void removeFromCherryPicking(Long tenantId, String itemId, Long five9userId){
        try {
            // This goes to a different exchange from the other senders, with a dot separator; for
            // tenant 42 it is "five9.TenantRequests.42".
            final String exchangeName = "five9.TenantRequests." + tenantId;
            final RemoveFromCherryPickingEvent message = new RemoveFromCherryPickingEvent(tenantId,itemId);
            // A null user id means no user is excluded, so the removal applies to every user.
            if(null != five9userId){
                message.addExcludedUser(five9userId);
            }
            LOGGER.debug("Sending RemoveFromCherryPickingEvent message to queue [{}], msg [{}]", exchangeName, message);
            RabbitMqService.sendMessage(exchangeName, message);
        } catch (Exception e) {
            LOGGER.error("Sending RemoveFromCherryPickingEvent message - Exception", e);
        }
    }

    public void cherryPickItemSuccess(Long tenantId, JSONObject request){
        try {
            final String exchangeName = PUBLISH_QUEUE + tenantId;
            // The success and failure replies share CherryPickItemResult and differ only in the
            // message type id, plus the extra fields set on failure.
            final CherryPickItemResult message = new CherryPickItemResult(MessageType.ACD_SEND_CHERRY_PICK_ITEM_SUCCESS.getMsgId(), request);
            LOGGER.debug("Sending cherryPickItemSuccess message to queue [{}], msg [{}]", exchangeName, message);
            RabbitMqService.sendMessage(exchangeName, message);
        } catch (Exception e) {
            LOGGER.error("Sending CherryPickItemResult message - Exception", e);
        }
    } 

    public void cherryPickItemFailed(Long tenantId, JSONObject request, boolean serviceInternalError, Long offeredToId){
        try {
            final String exchangeName = PUBLISH_QUEUE + tenantId;
            final CherryPickItemResult message = new CherryPickItemResult(MessageType.ACD_SEND_CHERRY_PICK_ITEM_FAILED.getMsgId(), request);
            // The internal-error flag is always set, false included. offeredToId is added only
            // when it is non-null, so its absence carries meaning for the receiver.
            message.setInternalError(serviceInternalError);
            if(offeredToId != null){
                message.setOfferedToId(offeredToId);
            }
            LOGGER.debug("Sending cherryPickItemFailed message to queue [{}], msg [{}]", exchangeName, message);
            RabbitMqService.sendMessage(exchangeName, message);
        } catch (Exception e) {
            LOGGER.error("Sending CherryPickItemResult message - Exception", e);
        }

    }

    public void sendResyncAgents(Long tenantId){
        try {
            final String exchangeName = PUBLISH_QUEUE + tenantId;
            // The request carries only the tenant id and goes to the same per-tenant publish
            // exchange as the other agent-facing messages.
            final AgentsSyncRequest message = new AgentsSyncRequest(tenantId);
            LOGGER.debug("Sending message to queue [{}], msg [{}]", exchangeName, message);
            RabbitMqService.sendMessage(exchangeName, message);
        } catch (Exception e) {
            LOGGER.error("Sending AgentsSyncRequest message - Exception", e);
        }
    }
}
