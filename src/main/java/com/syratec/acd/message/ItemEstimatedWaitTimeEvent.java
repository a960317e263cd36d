/*
 * Holds an estimated wait time for a queued item, together with its tenant, item, profile and
 * social item ids. It is a mutable bean whose message type and sender type are fixed when it is
 * built.
 */
package com.syratec.acd.message;

import com.syratec.text.common.MessageType;

public class ItemEstimatedWaitTimeEvent {
	
	/**
	 * Defaults to the estimated-wait-time id from MessageType. The constructor leaves it
	 * untouched, so only setMsgType changes it.
	 */
	private int msgType = MessageType.ACD_SEND_FROM_ESTIMATED_WAIT_TIME.getMsgId();
    private Long tenantId;
    private String itemId;
    private Long waitTime;
    private Long profileId;
    private String socialItemId;
    private int senderType;
	
    
	/**
	 * waitTime is a Long stored as given and may be null; no unit is applied or checked here.
	 * senderType is fixed at 1.
	 */
	public ItemEstimatedWaitTimeEvent(Long tenantId, String itemId, Long waitTime, Long profileId,
			String socialItemId) {
		super();
		this.tenantId = tenantId;
		this.itemId = itemId;
		this.waitTime = waitTime;
		this.profileId = profileId;
		this.socialItemId = socialItemId;
		this.senderType = 1;
	}
	

	public int getSenderType() {
		return senderType;
	}
	public void setSenderType(int senderType) {
		this.senderType = senderType;
	}
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public Long getTenantId() {
		return tenantId;
	}
	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public Long getWaitTime() {
		return waitTime;
	}
	public void setWaitTime(Long waitTime) {
		this.waitTime = waitTime;
	}
	public Long getProfileId() {
		return profileId;
	}
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}
	public String getSocialItemId() {
		return socialItemId;
	}
	public void setSocialItemId(String socialItemId) {
		this.socialItemId = socialItemId;
	}

	/**
	 * Like ItemAssignEvent's summary, this omits senderType; null fields print as null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ItemEstimatedWaitTimeEvent [msgType=");
		builder.append(msgType);
		builder.append(", tenantId=");
		builder.append(tenantId);
		builder.append(", itemId=");
		builder.append(itemId);
		builder.append(", waitTime=");
		builder.append(waitTime);
		builder.append(", profileId=");
		builder.append(profileId);
		builder.append(", socialItemId=");
		builder.append(socialItemId);
		builder.append("]");
		return builder.toString();
	}
}
