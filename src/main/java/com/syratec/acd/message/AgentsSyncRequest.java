package com.syratec.acd.message;

import com.syratec.text.common.MessageType;

/**
 * Outgoing ACD message asking for the statuses of all of a tenant's agents again. msgType always
 * starts as the ACD_SEND_AGENTS_SYNC_REQUEST id.
 */
public class AgentsSyncRequest {

	private int msgType = MessageType.ACD_SEND_AGENTS_SYNC_REQUEST.getMsgId();
	private Long tenantId;
	private int senderType;

	public AgentsSyncRequest(Long tenantId) {
		super();
		this.tenantId = tenantId;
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

	@Override
	public String toString() {
		return "AgentsSyncRequest [msgType=" + msgType + ", tenantId=" + tenantId + "]";
	}
}
