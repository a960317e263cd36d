/*
 * Carries the data of an item-to-agent assignment: tenant, item, media type, profile, assigned
 * user and group. A message type and a sender type are fixed at construction. Every field is
 * exposed as a mutable bean property, and toString gives a one-line summary for logs.
 */
package com.syratec.acd.message;

import com.syratec.text.common.MessageType;

public class ItemAssignEvent {
	    	
	/**
	 * Defaults to the assign-item id from MessageType and is not a constructor parameter.
	 * setMsgType is the only way to change it.
	 */
	private int msgType =  MessageType.ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT.getMsgId();	
	private Long tenantId;
	private String itemId;
	private int mediaType;
	private Long profileId;
	private Long userId;
	private String userEmail;
	private Long groupId;
	private String socialItemId;
	/**
	 * The constructor always sets this to 1; callers change it only through setSenderType.
	 */
	private int senderType;
	
	/**
	 * All eight arguments are stored as given, with no null checks. mediaType is a primitive int
	 * and so always has a value, while the Long and String ids may be null.
	 */
	public ItemAssignEvent(Long tenantId, String itemId, int mediaType, Long profileId, Long userId, String userEmail,
			Long groupId, String socialItemId) {
		super();
		this.tenantId = tenantId;
		this.itemId = itemId;
		this.mediaType = mediaType;
		this.profileId = profileId;
		this.userId = userId;
		this.userEmail = userEmail;
		this.groupId = groupId;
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
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	public Long getProfileId() {
		return profileId;
	}
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	public Long getGroupId() {
		return groupId;
	}
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	public String getSocialItemId() {
		return socialItemId;
	}
	public void setSocialItemId(String socialItemId) {
		this.socialItemId = socialItemId;
	}

	/**
	 * Lists every field except senderType. A null id prints as the text null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ItemAssignEvent [msgType=");
		builder.append(msgType);
		builder.append(", tenantId=");
		builder.append(tenantId);
		builder.append(", itemId=");
		builder.append(itemId);
		builder.append(", mediaType=");
		builder.append(mediaType);
		builder.append(", profileId=");
		builder.append(profileId);
		builder.append(", userId=");
		builder.append(userId);
		builder.append(", userEmail=");
		builder.append(userEmail);
		builder.append(", groupId=");
		builder.append(groupId);
		builder.append(", socialItemId=");
		builder.append(socialItemId);
		builder.append("]");
		return builder.toString();
	}
	
}
