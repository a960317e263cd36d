/*
 * Builds the list of items currently offered to one agent and turns it into a JSON message. The
 * constructor takes a snapshot of each offered Interaction as an OfferedItem, holding its item id,
 * the seconds since the offer and its sub-media type. toJSON then writes these items together with
 * the agent's tenant, email, user id, message type and sender type.
 */
package com.syratec.acd.message;

import com.syratec.acd.model.Interaction;
import com.syratec.text.common.MessageType;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferedInteractionEvent {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(OfferedInteractionEvent.class);
	
	private int msgType = MessageType.ACD_SEND_FROM_GET_OFFER_ITEMS.getMsgId();
    private Long tenantId;
    private String userEmail;
    private Long userId;
    private List<OfferedItem> itemsList;
    private int senderType;
    
    
    /**
     * Its fields are set only in the constructor and are read directly by toJSON and toString.
     */
    private class OfferedItem {

        private String itemId;
        private Long timeElapsed;
        private int subMediaType;

        public OfferedItem(String itemIdParam,Long timeElapsedParam,int subMediaTypeParam) {
            itemId = itemIdParam;
            timeElapsed = timeElapsedParam;
            subMediaType = subMediaTypeParam;
        }

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("OfferedItem [itemId=");
			builder.append(itemId);
			builder.append(", timeElapsed=");
			builder.append(timeElapsed);
			builder.append(", subMediaType=");
			builder.append(subMediaType);
			builder.append("]");
			return builder.toString();
		}

    }

    /**
     * A null map leaves itemsList empty rather than null, so toJSON and toString still work. Item
     * order follows the map's values() iteration.
     */
    public OfferedInteractionEvent(Long tenantId, String userEmail, Long userId, Map<String,Interaction> agentOfferedInteractions) {
		super();
		this.tenantId = tenantId;
		this.userEmail = userEmail;
		this.userId = userId;
		this.itemsList =  new LinkedList<>();
		if(agentOfferedInteractions != null) {
			for (Interaction lvCurrentInteraction : agentOfferedInteractions.values()) {
				// Elapsed seconds are the current epoch milliseconds divided by 1000, minus the
				// offer time, so the offer time must be in epoch seconds. Example: at 5,000,500 ms
				// the current time is 5,000 s, and an offer time of 4,940 gives 60.
				Long timeElapsed = (System.currentTimeMillis()/1000)-  lvCurrentInteraction.getOfferTime();
				this.itemsList.add(new OfferedItem(lvCurrentInteraction.getItemId(), timeElapsed,lvCurrentInteraction.getSubMediaType()));
			}
		}
		this.senderType = 1;
	}

	/**
	 * Any exception is logged and whatever was already put is still returned. A failure inside the
	 * item loop therefore yields "{}", because the top-level keys are added only after the array
	 * is complete.
	 */
	public String toJSON() {
		JSONObject json = new JSONObject();
		try {
			JSONArray jsonList = new JSONArray();
			for (OfferedItem item : this.itemsList) {
				 JSONObject jsonItem = new JSONObject();
		           
				 jsonItem.put("itemId", item.itemId);
				 jsonItem.put("timeElapsed", item.timeElapsed);
				 jsonItem.put("subMediaType", item.subMediaType);
				 jsonList.put(jsonItem);
			}
			// org.json's put removes a key whose value is null, so a null tenantId, userEmail or
			// userId is simply absent from the output.
			json.put("msgType", msgType);
			json.put("tenantId", tenantId);
			json.put("userEmail", userEmail);
			json.put("userId", userId);
			json.put("itemsList", jsonList);
			json.put("senderType", senderType);
		} catch (Exception e) {
			LOGGER.error( "Sending OfferedInteractionEvent message - Exception", e);
		}
		return json.toString();
	}
	
	public int getSenderType() {
		return senderType;
	}

	public void setSenderType(int senderType) {
		this.senderType = senderType;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}


	public List<OfferedItem> getItemsList() {
		return itemsList;
	}

	public void setItemsList(List<OfferedItem> itemsList) {
		this.itemsList = itemsList;
	}

	/**
	 * itemsList must be non-null here, because its toString is called directly.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OfferedInteractionEvent [msgType=");
		builder.append(msgType);
		builder.append(", tenantId=");
		builder.append(tenantId);
		builder.append(", userEmail=");
		builder.append(userEmail);
		builder.append(", userId=");
		builder.append(userId);
		builder.append(", itemsList=");
		builder.append(itemsList.toString());
		builder.append("]");
		return builder.toString();
	}
}
