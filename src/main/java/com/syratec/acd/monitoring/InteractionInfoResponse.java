/*
 * Mutable view of one interaction that the monitoring API returns, filled field by field through
 * setters after construction. The interactions list that the tests read, for example each item's
 * priority, is built from these objects. Only itemId lacks a setter.
 */
package com.syratec.acd.monitoring;

/**
 * Snapshot of one interaction for monitoring. Only the item id is set on construction; names fall
 * back to the ids as text when the group or profile is not known.
 */
public class InteractionInfoResponse {
	private String itemId;
	private Long startTime;
	private int mediaType;
	private Long groupId;
	private String groupName;
	private int status;
	/**
	 * Kept apart from assignedToAgent; each has its own setter, and nothing here keeps the two in
	 * step.
	 */
	private Long assignedAgentId;
	private String assignedAgentName;
	private boolean assignedToAgent;
	/**
	 * A primitive long, so it reads 0 when no offer time was set.
	 */
	private long offerTime;
	private Long profileId;
	private String profileName;
	/**
	 * Also primitive, so an unset wait time reads 0, unlike the boxed startTime, which reads null.
	 */
	private long waitTime;
	private int priority;
	private int subMediaType;
	/**
	 * Boxed so that both parking fields can be null when the item is not parked for an agent.
	 */
	private Long parkedForAgentId;
	/**
	 * The field name is spelled this way and forms the JSON key the getter exposes, so renaming it
	 * changes the response.
	 */
	private Long parkForAgentExiprationTime;

	/**
	 * Every field other than itemId keeps its default until a setter runs.
	 */
	public InteractionInfoResponse(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Long getAssignedAgentId() {
		return assignedAgentId;
	}

	public void setAssignedAgentId(Long assignedAgentId) {
		this.assignedAgentId = assignedAgentId;
	}

	public String getAssignedAgentName() {
		return assignedAgentName;
	}

	public void setAssignedAgentName(String assignedAgentName) {
		this.assignedAgentName = assignedAgentName;
	}

	public boolean isAssignedToAgent() {
		return assignedToAgent;
	}

	public void setAssignedToAgent(boolean assignedToAgent) {
		this.assignedToAgent = assignedToAgent;
	}

	public long getOfferTime() {
		return offerTime;
	}

	public void setOfferTime(long offerTime) {
		this.offerTime = offerTime;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getSubMediaType() {
		return subMediaType;
	}

	public void setSubMediaType(int subMediaType) {
		this.subMediaType = subMediaType;
	}

	public Long getParkedForAgentId() {
		return parkedForAgentId;
	}

	public void setParkedForAgentId(Long parkedForAgentId) {
		this.parkedForAgentId = parkedForAgentId;
	}

	public Long getParkForAgentExiprationTime() {
		return parkForAgentExiprationTime;
	}

	public void setParkForAgentExiprationTime(Long parkForAgentExiprationTime) {
		this.parkForAgentExiprationTime = parkForAgentExiprationTime;
	}
}
