/*
 * Fixes every field in the constructor and offers no setters, so an instance cannot change after
 * it is built. senderType is always 1.
 */
package com.syratec.acd.message;

import com.syratec.text.common.MessageType;

/**
 * Outgoing ACD message telling the agent that an offer of an externally routed item timed out.
 * msgType always starts as the ACD_SEND_FROM_ITEM_TIMEOUT id.
 */
public class ItemTimeoutEvent {

	private int msgType = MessageType.ACD_SEND_FROM_ITEM_TIMEOUT.getMsgId();
	private Long tenantId;
	private String itemId;
	private int mediaType;
	private int subMediaType;
	private Long userId;
	private int senderType;

	public ItemTimeoutEvent(Long tenantId, String itemId, int mediaType, int subMediaType, Long userId) {
		super();
		this.tenantId = tenantId;
		this.itemId = itemId;
		this.mediaType = mediaType;
		this.subMediaType = subMediaType;
		this.userId = userId;
		// Set here and never changed; each outgoing ACD message in this package uses the same
		// value.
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
	public int getSubMediaType() {
		return subMediaType;
	}
	public Long getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		// Names every field except senderType, so the log shows which agent's offer of which item
		// timed out.
		StringBuilder builder = new StringBuilder();
		builder.append("ItemTimeoutEvent [msgType=");
		builder.append(msgType);
		builder.append(", tenantId=");
		builder.append(tenantId);
		builder.append(", itemId=");
		builder.append(itemId);
		builder.append(", mediaType=");
		builder.append(mediaType);
		builder.append(", subMediaType=");
		builder.append(subMediaType);
		builder.append(", userId=");
		builder.append(userId);
		builder.append("]");
		return builder.toString();
	}
}
