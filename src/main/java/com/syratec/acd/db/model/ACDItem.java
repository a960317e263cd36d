/*
 * Plain holder for one waiting item's routing attributes. The constructor fixes the tenant and
 * item ids, which have no setters. Every other field is filled by its own setter afterwards, so a
 * field never set reads 0, false or null according to its type.
 */
package com.syratec.acd.db.model;

/**
 * One waiting socialitems row, as ACDItemRowMapper reads it. startTime holds the row's
 * datePublished, in epoch seconds.
 */
public class ACDItem {

	private Long tenantId;
	private String itemId;
	private int mediaType;
	private int subMediaType;
	/**
	 * Boxed, unlike the int fields, so it stays null until setStartTime runs instead of reading 0.
	 */
	private Long startTime;
	private Long groupId;
	private String socialItemId;
	private Long profileId;
	/**
	 * A plain int, so an item whose priority setter never ran ranks as priority 0.
	 */
	private int priority;
	private boolean videoChat;
	/**
	 * Stays null until set; nothing here derives it from the other fields.
	 */
	private Long lastAgentId;

	public ACDItem(Long tenantId, String itemId) {
		this.tenantId = tenantId;
		this.itemId = itemId;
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

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getSubMediaType() {
		return subMediaType;
	}

	public void setSubMediaType(int subMediaType) {
		this.subMediaType = subMediaType;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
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

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isVideoChat() {
		return videoChat;
	}

	public void setVideoChat(boolean videoChat) {
		this.videoChat = videoChat;
	}

	public Long getLastAgentId() {
		return lastAgentId;
	}

	public void setLastAgentId(Long lastAgentId) {
		this.lastAgentId = lastAgentId;
	}
}
