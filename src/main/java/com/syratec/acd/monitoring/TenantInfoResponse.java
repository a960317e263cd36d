/*
 * Plain data holder for monitoring one tenant: counts of agents, interactions, profiles and
 * groups, an initialized flag and a heartbeet value. Only the tenant id comes from the
 * constructor; every other field starts at zero or false until set.
 */
package com.syratec.acd.monitoring;

public class TenantInfoResponse {
	private Long tenantId;
	private int nbAgent = 0;
	private int nbInteractions = 0;
	private int nbProfiles = 0;
	private int nbGroups = 0;
	private boolean isInitialized = false;
	/**
	 * Boxed but initialised to 0L, so the getter returns 0 rather than null unless
	 * setHeartbeet(null) is called.
	 */
	private Long heartbeet = 0L;

	public TenantInfoResponse(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public int getNbAgent() {
		return nbAgent;
	}

	public void setNbAgent(int nbAgent) {
		this.nbAgent = nbAgent;
	}

	public int getNbInteractions() {
		return nbInteractions;
	}

	public void setNbInteractions(int nbInteractions) {
		this.nbInteractions = nbInteractions;
	}

	public int getNbProfiles() {
		return nbProfiles;
	}

	public void setNbProfiles(int nbProfiles) {
		this.nbProfiles = nbProfiles;
	}

	public int getNbGroups() {
		return nbGroups;
	}

	public void setNbGroups(int nbGroups) {
		this.nbGroups = nbGroups;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

	public Long getHeartbeet() {
		return heartbeet;
	}

	public void setHeartbeet(Long heartbeet) {
		this.heartbeet = heartbeet;
	}
}
