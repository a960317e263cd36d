/*
 * Holds one agent's routing state and decides whether the agent may take another interaction of a
 * given medium. The state covers status, plus the current load, maximum load and ACD mode for each
 * of chat, email, social, case and SMS. Each canAccept check first requires a ready status,
 * rejects a mode of 1, and treats a maximum of -1 as unlimited. Otherwise it adds the current
 * count to the offers the shared TenantsService reports for this agent and compares the sum with
 * the maximum. updateAgent overwrites the loaded state, and the increase methods add one to a
 * current count. updateLastOfferedInteraction and canOfferInteraction space offers out by a
 * configured interval.
 */
package com.syratec.acd.model;

import com.syratec.acd.service.TenantsService;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class Agent {


    private final Logger log = LoggerFactory.getLogger(Agent.class);
    /**
     * Fetched through SccAppContextUtil once, when the class is initialized, and shared by all
     * agents; every capacity count goes through it.
     */
    private static final TenantsService tenantsSrv = SccAppContextUtil.getService(TenantsService.class);

    private Long id;
    private String email;
    private Long tenantId;
    private Long statusId;
    private int currentChat;
    private int currentEmail;
    private int currentSocial;
    private int currentCase;
    private int currentSMS;
    private int maxChat;
    private int maxEmail;
    private int maxSocial;
    private int maxCase;
    private int maxSMS;
    private int acdChatMode;
    private int acdEmailMode;
    private int acdSocialMode;
    private int acdCaseMode;
    private int acdSMSMode;
    /**
     * A value of 0 means no offer has been made yet, so canOfferInteraction returns true until the
     * first stamp.
     */
    private long lastOfferedInteraction = 0L;
    private String externalUserId;

    /**
     * -1 until setFive9Id is called; updateAgent leaves it unchanged.
     */
    private Long five9id = -1L;

    /**
     * Replaces statusId in the not-ready test when statusACDReady is called with its on-call flag;
     * a value above 0 means not ready.
     */
    private int manualStatus;
    private boolean isBusyOnCall;

    /**
     * The caller's map is stored as it is, so later changes to that map show through getGroups.
     */
    private Map<Long, Long> groups;
    /**
     * This is a wait in milliseconds between offers, app.services.acd.offerInterval, 3000 unless set.
     */
    private int lastOfferedInteractionDuration = SccAppContextUtil.getService(Environment.class)
            .getProperty("app.services.acd.offerInterval", Integer.class, 3000);

    /**
     * Delegates to updateAgent, so creating an agent and refreshing one share a single path,
     * including the social cap.
     */
    public Agent(Long id, String email, Long tenantId, Long statusId, int currentChat, int currentEmail, int currentSocial,
            int currentCase, int currentSMS, int maxChat, int maxEmail, int maxSocial, int maxCase, int maxSMS, int acdChatMode, int acdEmailMode,
            int acdSocialMode, int acdCaseMode, int acdSMSMode,
            Map<Long, Long> groups, String externalUserId) {
        updateAgent(id, email, tenantId, statusId, currentChat, currentEmail, currentSocial, currentCase, currentSMS, maxChat, maxEmail, maxSocial,
                maxCase, maxSMS, acdChatMode, acdEmailMode, acdSocialMode, acdCaseMode, acdSMSMode, groups, externalUserId);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Agent [id=");
        builder.append(id);
        builder.append(", email=");
        builder.append(email);
        builder.append(", tenantId=");
        builder.append(tenantId);
        builder.append(", statusId=");
        builder.append(statusId);
        builder.append(", currentChat=");
        builder.append(currentChat);
        builder.append(", currentEmail=");
        builder.append(currentEmail);
        builder.append(", currentSocial=");
        builder.append(currentSocial);
        builder.append(", currentCase=");
        builder.append(currentCase);
        builder.append(", currentSMS=");
        builder.append(currentSMS);
        builder.append(", maxChat=");
        builder.append(maxChat);
        builder.append(", maxEmail=");
        builder.append(maxEmail);
        builder.append(", maxSocial=");
        builder.append(maxSocial);
        builder.append(", maxCase=");
        builder.append(maxCase);
        builder.append(", maxSMS=");
        builder.append(maxSMS);
        builder.append(", acdChatMode=");
        builder.append(acdChatMode);
        builder.append(", acdEmailMode=");
        builder.append(acdEmailMode);
        builder.append(", acdSocialMode=");
        builder.append(acdSocialMode);
        builder.append(", acdCaseMode=");
        builder.append(acdCaseMode);
        builder.append(", acdSMSMode=");
        builder.append(acdSMSMode);
        builder.append(", lastOfferedInteraction=");
        builder.append(lastOfferedInteraction);
        builder.append(", externalUserId=");
        builder.append(externalUserId);
        builder.append(", five9id=");
        builder.append(five9id);
        builder.append(", manualStatus=");
        builder.append(manualStatus);
        builder.append(", isBusyOnCall=");
        builder.append(isBusyOnCall);
        builder.append(", groups=");
        builder.append(groups);
        builder.append("]");
        return builder.toString();
    }

    /**
     * <p>updateAgent.</p>
     */
    public void updateAgent(Long id, String email, Long tenantId, Long statusId, int currentChat, int currentEmail, int currentSocial,
            int currentCase, int currentSMS, int maxChat, int maxEmail, int maxSocial, int maxCase, int maxSMS, int acdChatMode, int acdEmailMode,
            int acdSocialMode, int acdCaseMode, int acdSMSMode,
            Map<Long, Long> groups, String externalUserId) {
        // Overwrites only the passed fields; lastOfferedInteraction, five9id, manualStatus and
        // isBusyOnCall keep their earlier values.
        this.id = id;
        this.email = email;
        this.tenantId = tenantId;
        this.statusId = statusId;
        this.currentChat = currentChat;
        this.currentEmail = currentEmail;
        this.currentSocial = currentSocial;
        this.currentCase = currentCase;
        this.currentSMS = currentSMS;
        this.maxChat = maxChat;
        this.maxEmail = maxEmail;
        this.maxSocial = maxSocial;
        this.maxCase = maxCase;
        this.maxSMS = maxSMS;
        this.externalUserId = externalUserId;

        // an unlimited social capacity is capped at 10
        if (this.maxSocial == -1) {
            // Other maximums keep -1 as unlimited. Because maxSocial has no setter,
            // canAcceptSocialInteractions never sees -1 for agents loaded through this path.
            this.maxSocial = 10;
        }
        this.acdChatMode = acdChatMode;
        this.acdEmailMode = acdEmailMode;
        this.acdSocialMode = acdSocialMode;
        this.acdCaseMode = acdCaseMode;
        this.acdSMSMode = acdSMSMode;

        this.groups = groups;
    }

    /**
     * <p>updateLastOfferedInteraction.</p>
     */
    void updateLastOfferedInteraction() {
        // Paired with canOfferInteraction, which measures the gap from this stamp.
        lastOfferedInteraction = System.currentTimeMillis();
    }

    public long getLastOfferedInteraction() {
        return lastOfferedInteraction;
    }

    /**
     * The test is strict. With an interval of 3000 and a last offer at 10000 ms, it is false at
     * 13000 and true at 13001.
     */
    boolean canOfferInteraction() {
        long now = System.currentTimeMillis();
        return now - lastOfferedInteraction > lastOfferedInteractionDuration;
    }

    /**
     * <p>Setter for the field <code>currentChat</code>.</p>
     *
     * @param currentChat a int.
     */
    public void setCurrentChat(int currentChat) {
        // Sets the value directly, with no check against maxChat.
        this.currentChat = currentChat;
    }

    /**
     * <p>Setter for the field <code>currentEmail</code>.</p>
     *
     * @param currentEmail a int.
     */
    public void setCurrentEmail(int currentEmail) {
        this.currentEmail = currentEmail;
    }

    /**
     * <p>Setter for the field <code>currentSocial</code>.</p>
     *
     * @param currentSocial a int.
     */
    public void setCurrentSocial(int currentSocial) {
        this.currentSocial = currentSocial;
    }

    /**
     * <p>increaseCurrentChat.</p>
     */
    void increaseCurrentChat() {
        // Adds one without checking capacity; the matching canAccept check is what keeps the count
        // at or below the maximum.
        this.currentChat++;
    }

    /**
     * <p>increaseCurrentEmail.</p>
     */
    void increaseCurrentEmail() {
        this.currentEmail++;
    }

    /**
     * <p>increaseCurrentSocial.</p>
     */
    void increaseCurrentSocial() {
        this.currentSocial++;
    }

    /**
     * <p>increaseCurrentCase.</p>
     */
    void increaseCurrentCase() {
        this.currentCase++;
    }

    /**
     * <p>increaseCurrentSMS.</p>
     */
    void increaseCurrentSMS() {
        this.currentSMS++;
    }

    /**
     * Method that checks that the agent can handle an interaction based on
     * its media type
     *
     * @param tenantId current tenant
     * @return True or False
     */
    boolean canAcceptInteractions(Long tenantId, boolean allowChatsOnCall, boolean allowEmailsOnCall) {
        // The checks short-circuit in the order social, case, SMS, email, chat, so evaluation
        // stops at the first medium that accepts and later service counts are skipped. Only email
        // and chat use the on-call flags, and video is not included.
        return this.canAcceptSocialInteractions(tenantId) || this.canAcceptCaseInteractions(tenantId) ||
                this.canAcceptSMSInteractions(tenantId) ||
                this.canAcceptEmailInteractions(tenantId, allowEmailsOnCall) ||
                this.canAcceptChatInteractions(tenantId, allowChatsOnCall);
    }

    /**
     * check if the agent status is ready for the given interaction
     *
     * @param allowStatusOnCall when true, the manual status is checked instead of the status id
     * @return true if the agent is ready
     */
    private boolean statusACDReady(boolean allowStatusOnCall) {
        // With allowStatusOnCall true, manualStatus 0 and statusId 5, notReady is false, so the
        // agent is ready unless statusId is one of the four listed values. The same agent with the
        // flag false is not ready, because 5 > 0.
        boolean notReady = allowStatusOnCall ? this.manualStatus > 0 : this.statusId > 0;
        return !notReady && this.statusId != -5000L
                && this.statusId != -1020L
                && this.statusId != -1000L
                && this.statusId != -6000L;
    }

    /**
     * Like chat, but it always tests statusId, ignoring the manual status. It shares acdChatMode
     * and the chat capacity.
     */
    boolean canAcceptVideoInteractions(Long tenantId) {
        if (!this.statusACDReady(false)) {
            return false;
        }
        // A mode of 1 blocks the medium whatever the capacity; the int is widened to long for the
        // comparison.
        if (this.acdChatMode == 1L) {
            return false;
        }
        // An unlimited maximum returns before the service call, so no offered count is fetched.
        if (this.maxChat == -1) {
            return true;
        }
        // video is counted against the chat capacity
        int lvCurrentOfferedChatInteractions = countOfferedInteractions(tenantId, MediaType.MEDIA_TYPE_CHAT);
        // Pending offers reserve capacity. With currentChat 2, 1 offered and maxChat 4, the sum 3
        // < 4 accepts; with 2 offered, 4 < 4 fails.
        if ((this.currentChat + lvCurrentOfferedChatInteractions) < this.maxChat) {
            return true;
        }

        log.debug("Agent cannot handle more video chat: current offered[{}] max chats[{}]", lvCurrentOfferedChatInteractions, this.maxChat);
        return false;
    }

    /**
     * <p>canAcceptChatInteractions.</p>
     *
     * @return a boolean.
     */
    boolean canAcceptChatInteractions(Long tenantId, boolean allowChatsOnCall) {
        // When allowChatsOnCall is true, readiness comes from manualStatus rather than statusId.
        if (!this.statusACDReady(allowChatsOnCall)) {
            return false;
        }
        if (this.acdChatMode == 1L) {
            return false;
        }
        if (this.maxChat == -1) {
            return true;
        }
        int lvCurrentOfferedChatInteractions = countOfferedInteractions(tenantId, MediaType.MEDIA_TYPE_CHAT);
        if ((this.currentChat + lvCurrentOfferedChatInteractions) < this.maxChat) {
            return true;
        }

        log.debug("Agent cannot handle more chats: current offered[{}] max chats[{}]", lvCurrentOfferedChatInteractions, this.maxChat);
        return false;
    }

    /**
     * <p>canAcceptEmailInteractions.</p>
     *
     * @return a boolean.
     */
    boolean canAcceptEmailInteractions(Long tenantId, boolean allowEmailsOnCall) {
        // When allowEmailsOnCall is true, readiness comes from manualStatus rather than statusId.
        if (!this.statusACDReady(allowEmailsOnCall)) {
            return false;
        }
        if (this.acdEmailMode == 1L) {
            return false;
        }
        if (this.maxEmail == -1) {
            return true;
        }
        int lvCurrentOfferedEmailInteractions = countOfferedInteractions(tenantId, MediaType.MEDIA_TYPE_EMAIL);
        if ((this.currentEmail + lvCurrentOfferedEmailInteractions) < this.maxEmail) {
            return true;
        }

        log.debug("Agent cannot handle more emails: current offered[{}] max emails[{}]", lvCurrentOfferedEmailInteractions, this.maxEmail);
        return false;
    }

    /**
     * Always uses statusId for readiness; maxSocial was capped to 10 in updateAgent when it was
     * -1.
     */
    boolean canAcceptSocialInteractions(Long tenantId) {
        if (!this.statusACDReady(false)) {
            return false;
        }
        if (this.acdSocialMode == 1L) {
            return false;
        }
        if (this.maxSocial == -1) {
            return true;
        }

        int lvCurrentOfferedSocialInteractions = countOfferedInteractions(tenantId, MediaType.MEDIA_TYPE_SOCIAL);

        if ((this.currentSocial + lvCurrentOfferedSocialInteractions) < this.maxSocial) {
            return true;
        }
        log.debug("Agent cannot handle more socials: current offered[{}] max socials[{}]", lvCurrentOfferedSocialInteractions, this.maxSocial);
        return false;
    }

    /**
     * Always uses statusId for readiness, with the same mode, unlimited and capacity steps as the
     * other media.
     */
    boolean canAcceptCaseInteractions(Long tenantId) {
        if (!this.statusACDReady(false)) {
            return false;
        }
        if (this.acdCaseMode == 1L) {
            return false;
        }
        if (this.maxCase == -1) {
            return true;
        }

        int lvCurrentOfferedCaseInteractions = countOfferedInteractions(tenantId, MediaType.MEDIA_TYPE_CASE);

        if ((this.currentCase + lvCurrentOfferedCaseInteractions) < this.maxCase) {
            return true;
        }
        log.debug("Agent cannot handle more maxCases: current offered[{}] max maxCases[{}]", lvCurrentOfferedCaseInteractions, this.maxCase);
        return false;
    }

    /**
     * Private, so SMS is reachable only through canAcceptInteractions.
     */
    private boolean canAcceptSMSInteractions(Long tenantId){
        if (!this.statusACDReady(false)) {
            return false;
        }
        if (this.acdSMSMode == 1L) {
            return false;
        }
        if (this.maxSMS == -1) {
            return true;
        }

        int lvCurrentOfferedSMSInteractions = countOfferedInteractions(tenantId, MediaType.MEDIA_TYPE_SMS);

        if ((this.currentSMS + lvCurrentOfferedSMSInteractions) < this.maxSMS) {
            return true;
        }
        log.debug("Agent cannot handle more maxSMSs: current offered[{}] max maxSMSs[{}]", lvCurrentOfferedSMSInteractions, this.maxSMS);
        return false;

    }

    /**
     * Asks the service about this agent's id within the passed tenantId, not the agent's own
     * tenantId field.
     */
    private int countOfferedInteractions(Long tenantId, int mediaType) {
        return tenantsSrv.countOfferedInteractions(tenantId, this.id, mediaType);
    }

    public void setFive9Id(Long five9id) {
        this.five9id = five9id;
    }

    public Long getFive9Id() {
        return five9id;
    }

    /**
     * <p>Getter for the field <code>id</code>.</p>
     *
     * @return a {@link java.lang.Long} object.
     */
    public Long getId() {
        return id;
    }

    /**
     * <p>Getter for the field <code>email</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getEmail() {
        return email;
    }

    /**
     * <p>Getter for the field <code>tenantId</code>.</p>
     *
     * @return a {@link java.lang.Long} object.
     */
    public Long getTenantId() {
        return tenantId;
    }

    /**
     * <p>Getter for the field <code>statusId</code>.</p>
     *
     * @return a {@link java.lang.Long} object.
     */
    public Long getStatusId() {
        return statusId;
    }

    /**
     * <p>Getter for the field <code>currentChat</code>.</p>
     *
     * @return a int.
     */
    public int getCurrentChat() {
        return currentChat;
    }

    /**
     * <p>Getter for the field <code>currentEmail</code>.</p>
     *
     * @return a int.
     */
    public int getCurrentEmail() {
        return currentEmail;
    }

    /**
     * <p>Getter for the field <code>currentSocial</code>.</p>
     *
     * @return a int.
     */
    public int getCurrentSocial() {
        return currentSocial;
    }

    /**
     * <p>Getter for the field <code>currentCase</code>.</p>
     *
     * @return a int.
     */
    public int getCurrentCase() {
        return currentCase;
    }

    public int getCurrentSMS() {
        return currentSMS;
    }

    public int getMaxChat() {
        return maxChat;
    }

    /**
     * <p>Getter for the field <code>maxEmail</code>.</p>
     *
     * @return a int.
     */
    public int getMaxEmail() {
        return maxEmail;
    }

    /**
     * <p>Getter for the field <code>maxSocial</code>.</p>
     *
     * @return a int.
     */
    public int getMaxSocial() {
        return maxSocial;
    }

    /**
     * <p>Getter for the field <code>maxCase</code>.</p>
     *
     * @return a int.
     */
    public int getMaxCase() {
        return maxCase;
    }

    public int getMaxSMS() {
        return maxSMS;
    }

    /**
     * <p>Getter for the field <code>acdChatMode</code>.</p>
     *
     * @return a int.
     */
    public int getAcdChatMode() {
        return acdChatMode;
    }

    /**
     * <p>Getter for the field <code>acdEmailMode</code>.</p>
     *
     * @return a int.
     */
    public int getAcdEmailMode() {
        return acdEmailMode;
    }

    public int getAcdSocialMode() {
        return acdSocialMode;
    }

    /**
     * <p>Getter for the field <code>acdCaseMode</code>.</p>
     *
     * @return a int.
     */
    public int getAcdCaseMode() {
        return acdCaseMode;
    }

    public int getAcdSMSMode() {
        return acdSMSMode;
    }

    /**
     * <p>Getter for the field <code>groups</code>.</p>
     *
     * @return a {@link java.util.Map} object.
     */
    public Map<Long, Long> getGroups() {
        return groups;
    }

    /**
     * Get external user Id
     *
     * @return a {@link java.lang.String} object.
     */
    public String getExternalUserId() {
        return externalUserId;
    }

    /**
     * Set external user Id
     */
    public void setExternalUserId(String externalUserId) {
        this.externalUserId = externalUserId;
    }
    
    public int getManualStatus() {
        return manualStatus;
    }

    /**
     * Read by statusACDReady when a caller allows chats or emails on a call.
     */
    public void setManualStatus(int manualStatus) {
        this.manualStatus = manualStatus;
    }

    public boolean isBusyOnCall() {
        return isBusyOnCall;
    }

    /**
     * Stored only; no check shown here reads it.
     */
    public void setBusyOnCall(boolean isBusyOnCall) {
        this.isBusyOnCall = isBusyOnCall;
    }

}
