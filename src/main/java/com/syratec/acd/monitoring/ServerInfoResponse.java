package com.syratec.acd.monitoring;

/**
 * The id of this ACD server, as configured.
 */
public class ServerInfoResponse {
	private int serverId;

	public ServerInfoResponse(int serverId) {
		this.serverId = serverId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
}
