/*
 * Interval constants; RefreshPolicy compares elapsed milliseconds against the status, profile and
 * assignment ones.
 */
package com.syratec.acd.model;

public final class RefreshInfo {

	public static final int TENANTS_RELOAD_INT = 15000;
	public static final int STATUS_RELOAD_INT = 60000; // ms
	public static final int PROFILES_RELOAD_INT = 180000; // ms
	public static final int ASSIGN_INTERX_INT = 4000; // ms
	
}
