/*
 * Holds one routing profile's settings: the stickiness flag, per-media stickiness wait times, the
 * stickiness max age, the group, per-media starvation values, and a concurrent map of queue info
 * keyed by media type. Profiles stores these by id. When a profile with a known id arrives,
 * Profiles calls update on the stored instance instead of replacing it, so anyone holding that
 * reference sees the new settings. Identity, tenant and queue info survive an update.
 */
package com.syratec.acd.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Profile {

	private Long id;
	private Long tenantId;
	private String name;
	private boolean agentStickiness;

	private int stickinessChatWaitTime;
	private int stickinessEmailWaitTime;
	private int stickinessSocialWaitTime;

	private long stickinessMaxAge;
	private Long groupId;

	/**
	 * Keyed by media type code. setAllQueueInfo can swap in any Map implementation, so concurrent
	 * access depends on what the caller passes.
	 */
	private Map<Integer, QueueInfo> allQueueInfo = new ConcurrentHashMap<>();

	private int emailStarvation;
	private int chatStarvation;
	private int socialStarvation;

	/**
	 * Package-private and called from Profiles.addProfile. It copies the configurable fields from
	 * the incoming copy but leaves id, tenantId and allQueueInfo untouched, so accumulated queue
	 * info is kept across reloads. The fields are assigned one at a time.
	 */
	void update(Profile copy) {
		this.name = copy.getName();
		this.agentStickiness = copy.isAgentStickiness();
		this.stickinessChatWaitTime = copy.getStickinessChatWaitTime();
		this.stickinessEmailWaitTime = copy.getStickinessEmailWaitTime();
		this.stickinessSocialWaitTime = copy.getStickinessSocialWaitTime();
		this.stickinessMaxAge = copy.getStickinessMaxAge();
		this.groupId = copy.getGroupId();
		this.emailStarvation = copy.getEmailStarvation();
		this.chatStarvation = copy.getChatStarvation();
		this.socialStarvation = copy.getSocialStarvation();
	}

	public int getEmailStarvation() {
		return emailStarvation;
	}

	public void setEmailStarvation(int emailStarvation) {
		this.emailStarvation = emailStarvation;
	}

	public int getChatStarvation() {
		return chatStarvation;
	}

	public void setChatStarvation(int chatStarvation) {
		this.chatStarvation = chatStarvation;
	}

	public int getSocialStarvation() {
		return socialStarvation;
	}

	public void setSocialStarvation(int socialStarvation) {
		this.socialStarvation = socialStarvation;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isAgentStickiness() {
		return agentStickiness;
	}

	public void setAgentStickiness(boolean agentStickiness) {
		this.agentStickiness = agentStickiness;
	}

	public int getStickinessChatWaitTime() {
		return stickinessChatWaitTime;
	}

	public void setStickinessChatWaitTime(int stickinessChatWaitTime) {
		this.stickinessChatWaitTime = stickinessChatWaitTime;
	}

	public int getStickinessEmailWaitTime() {
		return stickinessEmailWaitTime;
	}

	public void setStickinessEmailWaitTime(int stickinessEmailWaitTime) {
		this.stickinessEmailWaitTime = stickinessEmailWaitTime;
	}

	public int getStickinessSocialWaitTime() {
		return stickinessSocialWaitTime;
	}

	public void setStickinessSocialWaitTime(int stickinessSocialWaitTime) {
		this.stickinessSocialWaitTime = stickinessSocialWaitTime;
	}

	public long getStickinessMaxAge() {
		return stickinessMaxAge;
	}

	public void setStickinessMaxAge(long stickinessMaxAge) {
		this.stickinessMaxAge = stickinessMaxAge;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live map rather than a copy, so callers that put entries into it change this
	 * profile's state directly.
	 */
	public Map<Integer, QueueInfo> getAllQueueInfo() {
		return allQueueInfo;
	}

	public void setAllQueueInfo(Map<Integer, QueueInfo> allQueueInfo) {
		this.allQueueInfo = allQueueInfo;
	}

	/**
	 * The int is boxed for the lookup. It returns null when no queue info has been stored for that
	 * media type, so callers must check before use.
	 */
	public QueueInfo getQueueInfo(int mediaType) {
		return allQueueInfo.get(mediaType);
	}


}
