/*
 * Builds a cherry-pick answer by copying each field the request JSON carries; a missing key leaves
 * the field null, so Jackson drops it. The caller picks the success or failure id and may then set
 * internalError and offeredToId. senderType is always 1.
 */
package com.syratec.acd.message;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.json.JSONObject;

/**
 * Outgoing ACD answer to a cherry pick: the success or failure id, the request's fields as far as
 * it has them, whether the failure was the service's own, and the five9 id of the agent the item
 * is offered to. Null properties are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CherryPickItemResult {

	private int msgType;
	private Long tenantId;
	private String itemId;
	private Long userId;
	private String userEmail;
	private Integer mediaType;
	private Long profileId;
	private boolean internalError;
	/**
	 * Null unless setOfferedToId runs, so a granted answer carries no offeredToId key at all.
	 */
	private Long offeredToId;
	private int senderType;

	/**
	 * Missing keys become null. getLong and getInt throw a JSONException when a present value is
	 * not a number.
	 */
	public CherryPickItemResult(int msgType, JSONObject request) {
		super();
		this.msgType = msgType;
		this.tenantId = request.has("tenantId") ? request.getLong("tenantId") : null;
		// Any JSON value is turned to text, so a number 42 becomes "42" and JSONObject.NULL, for
		// which has() is true, becomes "null".
		this.itemId = request.has("itemId") ? request.get("itemId").toString() : null;
		this.userId = request.has("userId") ? request.getLong("userId") : null;
		// optString with a null default leaves the field null when the key is absent.
		this.userEmail = request.optString("userEmail", null);
		// The conditional's type is Integer, so the absent case yields null without unboxing.
		this.mediaType = request.has("mediaType") ? request.getInt("mediaType") : null;
		this.profileId = request.has("profileId") ? request.getLong("profileId") : null;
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
	public Long getUserId() {
		return userId;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public Integer getMediaType() {
		return mediaType;
	}
	public Long getProfileId() {
		return profileId;
	}
	public boolean isInternalError() {
		return internalError;
	}
	public void setInternalError(boolean internalError) {
		this.internalError = internalError;
	}
	public Long getOfferedToId() {
		return offeredToId;
	}
	public void setOfferedToId(Long offeredToId) {
		this.offeredToId = offeredToId;
	}

	@Override
	public String toString() {
		// Lists only the ids, internalError and offeredToId; userEmail, mediaType, profileId and
		// senderType are left out of the log text.
		StringBuilder builder = new StringBuilder();
		builder.append("CherryPickItemResult [msgType=");
		builder.append(msgType);
		builder.append(", tenantId=");
		builder.append(tenantId);
		builder.append(", itemId=");
		builder.append(itemId);
		builder.append(", userId=");
		builder.append(userId);
		builder.append(", internalError=");
		builder.append(internalError);
		builder.append(", offeredToId=");
		builder.append(offeredToId);
		builder.append("]");
		return builder.toString();
	}
}
