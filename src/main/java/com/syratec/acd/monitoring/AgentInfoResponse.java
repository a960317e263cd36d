/*
 * Plain data holder for monitoring one agent: a status id, per-media current counts next to
 * per-media maximums and mode values, the time of the last offered interaction, external ids and a
 * list of group strings. The constructor sets only id and email and starts an empty group list, so
 * addGroupInfo can append right away. All other numeric fields stay 0 and the object fields stay
 * null until a setter is called.
 */
package com.syratec.acd.monitoring;

import java.util.LinkedList;
import java.util.List;

public class AgentInfoResponse {
	private Long id;
	private String email;
	private Long statusId;
	/**
	 * The current* counts pair with the max* fields of the same media (chat, email, social, case);
	 * nothing here checks that a current count stays at or below its maximum.
	 */
	private int currentChat;
	private int currentEmail;
	private int currentSocial;
	private int currentCase;
	private int maxChat;
	private int maxEmail;
	private int maxSocial;
	private int maxCase;
	private int acdChatMode;
	private int acdEmailMode;
	private int acdSocialMode;
	private int acdCaseMode;
	/**
	 * Primitive long, so it reads 0 rather than null when never set.
	 */
	private long lastOfferedInteraction;
	private String externalUserId;
	private Long five9id;
	private List<String> groups;

	public AgentInfoResponse(Long id, String email) {
		this.id = id;
		this.email = email;
		// A fresh mutable list per instance, so appends on one response never show up in another.
		this.groups = new LinkedList<String>();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Long getStatusId() {
		return statusId;
	}

	public void setStatusId(Long statusId) {
		this.statusId = statusId;
	}

	public int getCurrentChat() {
		return currentChat;
	}

	public void setCurrentChat(int currentChat) {
		this.currentChat = currentChat;
	}

	public int getCurrentEmail() {
		return currentEmail;
	}

	public void setCurrentEmail(int currentEmail) {
		this.currentEmail = currentEmail;
	}

	public int getCurrentSocial() {
		return currentSocial;
	}

	public void setCurrentSocial(int currentSocial) {
		this.currentSocial = currentSocial;
	}

	public int getCurrentCase() {
		return currentCase;
	}

	public void setCurrentCase(int currentCase) {
		this.currentCase = currentCase;
	}

	public int getMaxChat() {
		return maxChat;
	}

	public void setMaxChat(int maxChat) {
		this.maxChat = maxChat;
	}

	public int getMaxEmail() {
		return maxEmail;
	}

	public void setMaxEmail(int maxEmail) {
		this.maxEmail = maxEmail;
	}

	public int getMaxSocial() {
		return maxSocial;
	}

	public void setMaxSocial(int maxSocial) {
		this.maxSocial = maxSocial;
	}

	public int getMaxCase() {
		return maxCase;
	}

	public void setMaxCase(int maxCase) {
		this.maxCase = maxCase;
	}

	public int getAcdChatMode() {
		return acdChatMode;
	}

	public void setAcdChatMode(int acdChatMode) {
		this.acdChatMode = acdChatMode;
	}

	public int getAcdEmailMode() {
		return acdEmailMode;
	}

	public void setAcdEmailMode(int acdEmailMode) {
		this.acdEmailMode = acdEmailMode;
	}

	public int getAcdSocialMode() {
		return acdSocialMode;
	}

	public void setAcdSocialMode(int acdSocialMode) {
		this.acdSocialMode = acdSocialMode;
	}

	public int getAcdCaseMode() {
		return acdCaseMode;
	}

	public void setAcdCaseMode(int acdCaseMode) {
		this.acdCaseMode = acdCaseMode;
	}

	public long getLastOfferedInteraction() {
		return lastOfferedInteraction;
	}

	public void setLastOfferedInteraction(long lastOfferredInteraction) {
		this.lastOfferedInteraction = lastOfferredInteraction;
	}

	public String getExternalUserId() {
		return externalUserId;
	}

	public void setExternalUserId(String externalUserId) {
		this.externalUserId = externalUserId;
	}

	public Long getFive9id() {
		return five9id;
	}

	public void setFive9id(Long five9id) {
		this.five9id = five9id;
	}

	public List<String> getGroups() {
		return groups;
	}

	/**
	 * Replaces the list reference itself; later addGroupInfo calls append to the caller's list,
	 * and passing null makes addGroupInfo throw NullPointerException.
	 */
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}
	
	/**
	 * Appends without a duplicate check, so adding the same group string twice lists it twice.
	 */
	public void addGroupInfo(String groupInfo) {
		this.groups.add(groupInfo);
	}

}
