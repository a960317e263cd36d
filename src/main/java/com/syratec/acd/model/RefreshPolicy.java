/*
 * Decides when periodic jobs are due, using a current time that the caller supplies. Each cycle
 * the caller sets currentTime and then asks the isTimeTo checks. A true answer also records
 * currentTime as the last run, so each due interval is reported only once. Tenant and email times
 * are only stored and read here; no check uses them.
 */
package com.syratec.acd.model;

public final class RefreshPolicy {

	private Long lastTenantsLoadTime;
	private Long lastStatusLoadTime;
	private Long lastAssignInterXTime;

	private Long lastEmailsLoadTime;
	private Long lastProfileLoadTime;
	private Long currentTime;

	/**
	 * All last-run times start at 0 while currentTime starts at the construction time in epoch
	 * millis, so the first check of each kind returns true.
	 */
	public RefreshPolicy() {
		Long now = System.currentTimeMillis();
		this.lastTenantsLoadTime = 0L;
		this.lastStatusLoadTime = 0L;
		this.lastEmailsLoadTime = 0L;
		this.lastProfileLoadTime = 0L;
		this.lastAssignInterXTime = 0L;
		this.currentTime = now;
	}

	public Long getLastTenantsLoadTime() {
		return lastTenantsLoadTime;
	}

	public void setLastTenantsLoadTime(Long lastTenantsLoadTime) {
		this.lastTenantsLoadTime = lastTenantsLoadTime;
	}

	public Long getLastEmailsLoadTime() {
		return lastEmailsLoadTime;
	}

	public void setLastEmailsLoadTime(Long lastEmailsLoadTime) {
		this.lastEmailsLoadTime = lastEmailsLoadTime;
	}

	public Long getLastProfileLoadTime() {
		return lastProfileLoadTime;
	}

	public void setLastProfileLoadTime(Long lastProfileLoadTime) {
		this.lastProfileLoadTime = lastProfileLoadTime;
	}

	public Long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(Long currentTime) {
		this.currentTime = currentTime;
	}

	/**
	 * The comparison is strictly greater. Example: with the last load at 100000, a currentTime of
	 * 160000 gives 60000, which is false; 160001 gives true and moves the last load to 160001. A
	 * second call in the same cycle then returns false.
	 */
	public boolean isTimeToReloadStatus() {
		if ((currentTime - lastStatusLoadTime) > RefreshInfo.STATUS_RELOAD_INT) {
			lastStatusLoadTime = currentTime;
			return true;
		}
		return false;
	}

	public boolean isTimeToReloadProfiles() {
		if ((currentTime - lastProfileLoadTime) > RefreshInfo.PROFILES_RELOAD_INT) {
			lastProfileLoadTime = currentTime;
			return true;
		}
		return false;
	}

	/**
	 * lastAssignInterXTime has no accessor, so this check alone moves it; it fires about every
	 * 4000 ms of supplied time.
	 */
	public boolean isTimeToAssignInterX() {
		if ((currentTime - lastAssignInterXTime) > RefreshInfo.ASSIGN_INTERX_INT) {
			lastAssignInterXTime = currentTime;
			return true;
		}
		return false;
	}

}
