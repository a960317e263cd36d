/*
 * Stand-in for the maker's messaging library, which no registry serves: the msgType ids of the
 * messages that the ACD receives (ACD_RECV_*, MSG_* from the agent desktop), sends (ACD_SEND_*,
 * MSG_INTERACTION_TERMINATE) and sends itself (ACD_INTERNAL_*, *_TASK).
 */
package com.syratec.text.common;

import com.syratec.foundation.logging.LoggingContext;

public enum MessageType {
	ACD_RECV_AGENT_STATUS(1001),
	ACD_RECV_ITEM_STATUS(1002),
	ACD_RECV_CHERRY_PICK_ITEM(1003),
	ACD_RECV_OFFER_ITEM_ACCEPT(1004),
	ACD_RECV_OFFER_ITEM_REJECT(1005),
	ACD_RECV_GET_OFFER_ITEMS(1006),
	ACD_SEND_FROM_OFFER_ITEM(1101),
	ACD_SEND_FROM_ASSIGN_ITEM_TO_AGENT(1102),
	ACD_SEND_FROM_REFUSE_ITEM_ASSIGNMENT(1103),
	ACD_SEND_FROM_ESTIMATED_WAIT_TIME(1104),
	ACD_SEND_FROM_GET_OFFER_ITEMS(1105),
	ACD_SEND_FROM_ITEM_TIMEOUT(1106),
	ACD_SEND_CHERRY_PICK_ITEM_SUCCESS(1107),
	ACD_SEND_CHERRY_PICK_ITEM_FAILED(1108),
	ACD_SEND_AGENTS_SYNC_REQUEST(1109),
	ACD_INTERNAL_RUN_BACKGROUND_TASK(1201),
	INTERACTION_PRIORITY_REQUEUE_TASK(1202),
	MSG_AGENT_LOCK_INTERACTION(2001),
	MSG_PREVIEW_ASSIGN_ITEM(2002),
	MSG_INTERACTION_TERMINATE(2003);

	private final int msgId;

	MessageType(int msgId) {
		this.msgId = msgId;
	}

	public int getMsgId() {
		return msgId;
	}

	/**
	 * Null for an id that no type has.
	 */
	public static MessageType fromMsgId(int msgId) {
		for (MessageType type : values()) {
			if (type.msgId == msgId) {
				return type;
			}
		}
		return null;
	}

	public void addLoggingContext() {
		LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, this);
	}
}
