/*
 * Fixes every field in the constructor and has no setters, so the reason travels unchanged from
 * the caller to the getter. senderType is always 1.
 */
package com.syratec.acd.message;

import com.syratec.text.common.MessageType;

/**
 * Outgoing ACD message withdrawing an item from an agent, with the reason: the agent's own reject
 * reason, 0 when the accept could not be granted, 3 when the offer expired. msgType always starts
 * as the ACD_SEND_FROM_REFUSE_ITEM_ASSIGNMENT id.
 */
public class RefuseItemAssignmentEvent {

	private int msgType = MessageType.ACD_SEND_FROM_REFUSE_ITEM_ASSIGNMENT.getMsgId();
	private Long tenantId;
	private String itemId;
	private int mediaType;
	private Long profileId;
	private Long userId;
	private String userEmail;
	/**
	 * A plain int that is stored as passed; nothing here restricts it to the listed codes.
	 */
	private int reason;
	private int senderType;

	/**
	 * mediaType is an int here, while the ids and the email stay boxed and may be null.
	 */
	public RefuseItemAssignmentEvent(Long tenantId, String itemId, int mediaType, Long profileId, Long userId,
			String userEmail, int reason) {
		super();
		this.tenantId = tenantId;
		this.itemId = itemId;
		this.mediaType = mediaType;
		this.profileId = profileId;
		this.userId = userId;
		this.userEmail = userEmail;
		this.reason = reason;
		this.senderType = 1;
	}

	public int getSenderType() {
		return senderType;
	}
	public int getMsgType() {
		return msgType;
	}
	public Long getTenantId() {
		return tenantId;
	}
	public String getItemId() {
		return itemId;
	}
	public int getMediaType() {
		return mediaType;
	}
	public Long getProfileId() {
		return profileId;
	}
	public Long getUserId() {
		return userId;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public int getReason() {
		return reason;
	}

	@Override
	public String toString() {
		// Includes the reason and the agent's email, so a log line shows why the item was taken
		// back; senderType is left out.
		StringBuilder builder = new StringBuilder();
		builder.append("RefuseItemAssignmentEvent [msgType=");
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
		builder.append(", reason=");
		builder.append(reason);
		builder.append("]");
		return builder.toString();
	}
}
