/*
 * Represents one queued customer item waiting to be offered to and assigned to an agent. It
 * carries routing data such as media type, group, priority and parking fields, and tracks the
 * offer time and the assigned agent. Its send methods forward events to MessagingService and its
 * reserve and release methods call DataService; each catches any exception and logs it, and
 * reserve and release then return false. Two interactions are equal when their item ids match,
 * whatever their other fields.
 */
package com.syratec.acd.model;

import com.syratec.acd.service.DataService;
import com.syratec.acd.service.MessagingService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.text.common.SubMediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Interaction
{

	private static final Logger LOGGER = LoggerFactory.getLogger(Interaction.class);

	/**
	 * Status codes passed in through the constructor; this class stores status but never changes
	 * it.
	 */
	public static final int STATUS_NEW = 1;
	public static final int STATUS_ASSIGNED = 2;
	public static final int STATUS_TERMINATED = 3;


	private String itemId;
	private Long startTime;
	private int mediaType;
	private Long groupId;
	private int status;
	private Long tenantId;
	private Agent assignedAgent;
	private boolean assignedToAgent;
	private long offerTime;
	/**
	 * Kept only when longer than two characters; otherwise it stays null and messaging is sent an
	 * empty string instead.
	 */
	private String socialItemId = null;
	private Long profileId;
	private Long parkedForAgentId = 0L;
	/**
	 * -1 until setWaitTime is called.
	 */
	private long waitTime = -1;
	/**
	 * volatile so a priority changed on one thread is seen on others; originalPriority keeps the
	 * constructor value.
	 */
	private volatile int priority = 2;
	private int subMediaType = SubMediaType.NOT_DEFINED.getId();
	private Long parkForAgentExiprationTime = 0L;
	private boolean videoChat;
	private Long lastAgentId;

	private final int originalPriority;

	public Interaction(String itemId, Long startTime, int mediaType, Long groupId, int status, Long tenantId,
			String socialItemId, Long profileId, int priority, int subMediaType, boolean videoChat)
	{
		this.itemId = itemId;
		this.startTime = startTime;
		this.mediaType = mediaType;
		this.groupId = groupId;
		this.status = status;
		this.tenantId = tenantId;
		this.assignedAgent = null;
		this.assignedToAgent = false;
		this.offerTime = 0l;
		this.profileId = profileId;
		this.priority = priority;
		this.subMediaType = subMediaType;
		this.videoChat = videoChat;

		this.originalPriority = priority;

		if (socialItemId != null && socialItemId.length() > 2)
			this.socialItemId = socialItemId;
	}

	public Long getLastAgentId()
	{
		return lastAgentId;
	}

	public void setLastAgentId(Long lastAgentId)
	{
		this.lastAgentId = lastAgentId;
	}

	void setOfferTime()
	{
		// Whole seconds since the epoch, the same unit isOfferExpired compares against.
		this.offerTime = (System.currentTimeMillis() / 1000);
	}

	public long getOfferTime()
	{
		return this.offerTime;
	}

	/**
	 * An offer expires once more than 120 seconds have passed since setOfferTime; at exactly 120
	 * it has not. Example: offered at 1000 and checked at 1121 gives 121, so true. Before
	 * setOfferTime runs, offerTime is 0, so any current clock exceeds the limit.
	 */
	public boolean isOfferExpired()
	{
		long lvNow = System.currentTimeMillis() / 1000;
		if ((lvNow - this.offerTime) > 120)
		{
			if (this.subMediaType != SubMediaType.SALESFORCE_CHAT.getId()) // for external routing
				return true;

			// For the SALESFORCE_CHAT sub media type the clock restarts, the assigned agent, if
			// any, is sent a timeout notice, and false is returned.
			this.offerTime = lvNow;
			LOGGER.debug("Interaction::isOfferExpired() - External Routing Item. Check with the gateway and extend for another 60 seconds");

			Agent lvAgent = getAssignedAgent();
			if (lvAgent != null)
			{
				this.sendInteractionTimeout(lvAgent.getId());
			}
		}
		return false;
	}

	/**
	 * True only when the assigned flag is set, an agent object is stored, and that agent's id
	 * equals userId.
	 */
	boolean isAssignedToAgent(Long userId)
	{
		LOGGER.info("Interaction::isAssignedToAgent() agentId[{}] ", userId);

		if (!this.assignedToAgent)
		{
			LOGGER.info("Interaction::isAssignedToAgent() No Agent Assigned FALSE agentId[{}] ", userId);
			return false;
		}

		if (assignedAgent == null)
		{
			LOGGER.info("Interaction::isAssignedToAgent() No Agent Object Assigned: {}", userId);
			return false;
		}

		// Compares long values, so two distinct Long objects holding the same id still match.
		if (assignedAgent.getId().longValue() != userId.longValue())
		{
			LOGGER.info("Interaction::isAssignedToAgent() agentId[{}] UserId is different[{}]", userId, assignedAgent.getId());
			return false;
		}
		return true;
	}

	public void setAssignedToAgent(boolean assignedToAgent)
	{
		this.assignedToAgent = assignedToAgent;
	}

	public Agent getAssignedAgent()
	{
		return assignedAgent;
	}

	/**
	 * Also sets the assigned flag even for a null agent; isAssignedToAgent still returns false
	 * then, because it checks the agent object too.
	 */
	public void setAssignedAgent(Agent assignedAgent)
	{
		this.assignedAgent = assignedAgent;
		this.assignedToAgent = true;
	}

	public String getItemId()
	{
		return itemId;
	}

	public Long getStartTime()
	{
		return startTime;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public Long getGroupId()
	{
		return groupId;
	}

	public int getStatus()
	{
		return status;
	}

	public Long getTenantId()
	{
		return tenantId;
	}

	public long getWaitTime()
	{
		return waitTime;
	}

	public void setWaitTime(long waitTime)
	{
		this.waitTime = waitTime;
	}

	public int getOriginalPriority()
	{
		return originalPriority;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getSubMediaType()
	{
		return subMediaType;
	}

	public void setSubMediaType(int subMediaType)
	{
		this.subMediaType = subMediaType;
	}

	public boolean isVideoChat()
	{
		return videoChat;
	}

	public void setVideoChat(boolean videoChat)
	{
		this.videoChat = videoChat;
	}

	public Long getParkedForAgentId()
	{
		return parkedForAgentId;
	}

	public void setParkedForAgentId(Long parkedForAgentId)
	{
		this.parkedForAgentId = parkedForAgentId;
	}

	public Long getParkForAgentExiprationTime()
	{
		return parkForAgentExiprationTime;
	}

	public void setParkForAgentExiprationTime(Long parkForAgentExiprationTime)
	{
		this.parkForAgentExiprationTime = parkForAgentExiprationTime;
	}

	public Long getProfileId()
	{
		return profileId;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only itemId is compared, matching hashCode, so collections treat interactions with the
		// same item id as one.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Interaction other = (Interaction) obj;
		if (itemId == null)
		{
			if (other.itemId != null)
				return false;
		}
		else
		{
			if (!itemId.equals(other.itemId))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		return result;
	}

	/**
	 * Messaging errors are logged and swallowed, so callers such as
	 * Agents.assignItemsToAvailableAgents carry on and record the assignment even when the offer
	 * was not sent.
	 */
	void sendOfferInteraction(Long userId, String userEmail)
	{
		try
		{
			MessagingService msgSrv = SccAppContextUtil.getService(MessagingService.class);
			msgSrv.sendOfferInteraction(this.tenantId,
					this.itemId, this.profileId,
					this.groupId, userId, userEmail);
		}
		catch (Exception e)
		{
			LOGGER.error("sendOfferInteraction() - Exception", e);
		}
	}

	private void sendInteractionTimeout(Long userId)
	{
		try
		{
			MessagingService msgSrv = SccAppContextUtil.getService(MessagingService.class);
			msgSrv.sendInteractionTimeout(this.tenantId, userId,
					this.itemId, this.mediaType, this.subMediaType);
		}
		catch (Exception e)
		{
			LOGGER.error("sendInteractionTimeout() - Exception", e);
		}
	}

	void sendAssignInteraction(Long userId, String userEmail)
	{
		try
		{
			MessagingService msgSrv = SccAppContextUtil.getService(MessagingService.class);
			// A missing social item id is sent as an empty string.
			msgSrv.sendAssignInteraction(this.tenantId, this.itemId, this.profileId,
					this.groupId, userId, userEmail, this.mediaType, socialItemId != null ? socialItemId : "");
		}
		catch (Exception e)
		{
			LOGGER.error("sendAssignInteraction() - Exception", e);
		}
	}

	void sendRefuseAssignmentInteraction(Long userId, String userEmail, int reason)
	{
		try
		{
			MessagingService msgSrv = SccAppContextUtil.getService(MessagingService.class);
			msgSrv.sendRefuseAssignmentInteraction(this.tenantId, this.itemId, this.profileId,
					userId, userEmail, this.mediaType, reason);
		}
		catch (Exception e)
		{
			LOGGER.error("sendRefuseAssignmentInteraction() - Exception", e);
		}
	}

	void sendEstimatedWaitTime()
	{
		try
		{
			MessagingService msgSrv = SccAppContextUtil.getService(MessagingService.class);
			msgSrv.sendEstimatedWaitTime(this.tenantId, this.itemId, this.profileId,
					this.waitTime, socialItemId != null ? socialItemId : "");
		}
		catch (Exception e)
		{
			LOGGER.error("sendEstimatedWaitTime() - Exception", e);
		}
	}

	/**
	 * Returns DataService's answer; any exception is logged and reported as false, the same as a
	 * refused reservation.
	 */
	public boolean reserveInteraction()
	{
		try
		{
			DataService dataSrv = SccAppContextUtil.getService(DataService.class);
			return dataSrv.reserveInteraction(this.tenantId, this.itemId);
		}
		catch (Exception e)
		{
			LOGGER.error("reserveInteraction() - Exception", e);
		}

		return false;
	}

	/**
	 * Same contract as reserveInteraction: false on refusal or on any exception.
	 */
	boolean releaseInteraction()
	{
		try
		{
			DataService dataSrv = SccAppContextUtil.getService(DataService.class);
			return dataSrv.releaseInteraction(this.tenantId, this.itemId);
		}
		catch (Exception e)
		{
			LOGGER.error("releaseInteraction() - Exception", e);
		}

		return false;
	}
}
