/*
 * Builds a broadcast interaction-terminate message for one interaction within a tenant. A Header
 * holds the routing context: tenant, event and message ids, timestamp, broadcast flag and excluded
 * users. A Body holds the interaction id and status. The constructors fill both with fixed
 * defaults, so a caller usually supplies only the tenant, the interaction and any users to
 * exclude.
 */
package com.syratec.acd.message;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.syratec.text.common.EventType;
import com.syratec.text.common.MessageType;

import java.util.LinkedList;
import java.util.List;

/**
 * NON_NULL makes Jackson drop null properties of this class, such as context or payLoad.
 * senderType is a primitive and is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RemoveFromCherryPickingEvent {
	
	/**
	 * The constructor creates context and payLoad, so they are non-null unless replaced through
	 * their setters. toString dereferences both.
	 */
	private Header context;
	private Body payLoad;
	private int senderType;
	
	public static class Header {
		    	
		private String tenantId;
		private EventType eventId;
		private int messageId;
		private String userId;
		private String userName;
		private Long timeStamp;
		private int eventReason;
		private String correlationId;
		private boolean broadCast;
		private List<String> excludedUsers;
		
		/**
		 * Every header field except tenantId gets a fixed default: the interaction event type, the
		 * terminate message id, user id "1", an empty user name and correlation id, reason 1,
		 * broadcast on, and the creation time in epoch milliseconds.
		 */
		public Header(String tenantId) {
			super();
			this.tenantId = tenantId;
			this.eventId = EventType.INTERACTION_EVENTS;
			this.messageId = MessageType.MSG_INTERACTION_TERMINATE.getMsgId();
			this.userId = "1";
			this.userName = "";
			this.timeStamp = System.currentTimeMillis();
			this.eventReason = 1;
			this.correlationId = "";
			this.broadCast = true;
			// Starts as an empty mutable list, so addExcludedUser can append without a null check.
			this.excludedUsers = new LinkedList<>();
		}
		
		public String getTenantId() {
			return tenantId;
		}
		public void setTenantId(String tenantId) {
			this.tenantId = tenantId;
		}
		public EventType getEventId() {
			return eventId;
		}
		public void setEventId(EventType eventId) {
			this.eventId = eventId;
		}
		public int getMessageId() {
			return messageId;
		}
		public void setMessageId(int messageId) {
			this.messageId = messageId;
		}
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public Long getTimeStamp() {
			return timeStamp;
		}
		public void setTimeStamp(Long timeStamp) {
			this.timeStamp = timeStamp;
		}
		public int getEventReason() {
			return eventReason;
		}
		public void setEventReason(int eventReason) {
			this.eventReason = eventReason;
		}
		public String getCorrelationId() {
			return correlationId;
		}
		public void setCorrelationId(String correlationId) {
			this.correlationId = correlationId;
		}
		public boolean isBroadCast() {
			return broadCast;
		}
		public void setBroadCast(boolean broadCast) {
			this.broadCast = broadCast;
		}
		public List<String> getExcludedUsers() {
			return excludedUsers;
		}
		public void setExcludedUsers(List<String> excludedUsers) {
			this.excludedUsers = excludedUsers;
		}
		
		/**
		 * Stores the id as its decimal string; a null userId throws NullPointerException.
		 * Duplicates are kept: adding 42 twice gives ["42","42"].
		 */
		public void addExcludedUser(Long  userId) {
			this.excludedUsers.add(userId.toString());
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Header [tenantId=");
			builder.append(tenantId);
			builder.append(", eventId=");
			builder.append(eventId);
			builder.append(", messageId=");
			builder.append(messageId);
			builder.append(", userId=");
			builder.append(userId);
			builder.append(", userName=");
			builder.append(userName);
			builder.append(", timeStamp=");
			builder.append(timeStamp);
			builder.append(", eventReason=");
			builder.append(eventReason);
			builder.append(", correlationId=");
			builder.append(correlationId);
			builder.append(", broadCast=");
			builder.append(broadCast);
			builder.append(", excludedUsers=");
			builder.append(excludedUsers);
			builder.append("]");
			return builder.toString();
		}
		
		
	}

	
	public static class Body {
		
		private int status;
		private int messageId;
		private String interactionId;
		
		
		/**
		 * status is fixed at 1, and messageId repeats the header's terminate id, so both parts
		 * carry the same message type.
		 */
		public Body(String interactionId) {
			super();
			this.status = 1;
			this.messageId = MessageType.MSG_INTERACTION_TERMINATE.getMsgId();
			this.interactionId = interactionId;
		}
		
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public int getMessageId() {
			return messageId;
		}
		public void setMessageId(int messageId) {
			this.messageId = messageId;
		}
		public String getInteractionId() {
			return interactionId;
		}
		public void setInteractionId(String interactionId) {
			this.interactionId = interactionId;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Body [status=");
			builder.append(status);
			builder.append(", messageId=");
			builder.append(messageId);
			builder.append(", interactionId=");
			builder.append(interactionId);
			builder.append("]");
			return builder.toString();
		}
		
		
		
	}
	
	/**
	 * tenantId must be non-null because it is converted to a String for the header. The
	 * interaction id goes into the body as given, and senderType is fixed at 1.
	 */
	public RemoveFromCherryPickingEvent(Long tenantId, String interactionId) {
		super();
		this.context = new Header(tenantId.toString());
		this.payLoad = new Body(interactionId);
		this.senderType = 1;
	}

	
	
	public int getSenderType() {
		return senderType;
	}

	public void setSenderType(int senderType) {
		this.senderType = senderType;
	}

	/**
	 * Delegates to the list in the current header, so after setContext or setExcludedUsers the
	 * exclusion goes to the replacement list.
	 */
	public void addExcludedUser(Long  userId) {
		this.context.addExcludedUser(userId);
	}

	public Header getContext() {
		return context;
	}


	public void setContext(Header context) {
		this.context = context;
	}


	public Body getPayLoad() {
		return payLoad;
	}


	public void setPayLoad(Body payLoad) {
		this.payLoad = payLoad;
	}


	/**
	 * Calls toString on context and payLoad directly, so both must be non-null at this point.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RemoveFromCherryPickingEvent [context=");
		builder.append(context.toString());
		builder.append(", payLoad=");
		builder.append(payLoad.toString());
		builder.append("]");
		return builder.toString();
	}


	
	
	
}
