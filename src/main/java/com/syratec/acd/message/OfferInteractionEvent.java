/*
 * Fixes the item, its profile and group, and the target agent's id and email at construction, with
 * no setters. senderType is always 1.
 */
package com.syratec.acd.message;

import com.syratec.text.common.MessageType;

/**
 * Outgoing ACD message offering one item to one agent. msgType always starts as the
 * ACD_SEND_FROM_OFFER_ITEM id.
 */
public class OfferInteractionEvent {

	private int msgType = MessageType.ACD_SEND_FROM_OFFER_ITEM.getMsgId();
	private Long tenantId;
	private String itemId;
	private Long profileId;
	private Long userId;
	private String userEmail;
	private Long groupId;
	private int senderType;

	/**
	 * Arguments are stored as given; any of the Long ids or the email may be null, and nothing
	 * here checks them.
	 */
	public OfferInteractionEvent(Long tenantId, String itemId, Long profileId, Long userId, String userEmail,
			Long groupId) {
		super();
		this.tenantId = tenantId;
		this.itemId = itemId;
		this.profileId = profileId;
		this.userId = userId;
		this.userEmail = userEmail;
		this.groupId = groupId;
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
	public Long getProfileId() {
		return profileId;
	}
	public Long getUserId() {
		return userId;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public Long getGroupId() {
		return groupId;
	}

	@Override
	public String toString() {
		// Includes the agent's email along with all ids and leaves out only senderType.
		StringBuilder builder = new StringBuilder();
		builder.append("OfferInteractionEvent [msgType=");
		builder.append(msgType);
		builder.append(", tenantId=");
		builder.append(tenantId);
		builder.append(", itemId=");
		builder.append(itemId);
		builder.append(", profileId=");
		builder.append(profileId);
		builder.append(", userId=");
		builder.append(userId);
		builder.append(", userEmail=");
		builder.append(userEmail);
		builder.append(", groupId=");
		builder.append(groupId);
		builder.append("]");
		return builder.toString();
	}
}
