/*
 * Holds SQL statements as constants whose ? placeholders are bound in order by JDBC, and the
 * private constructor blocks instantiation. The socialitems updates share one prefix, and each one
 * also filters on the current workedById. As a result, a row changes only from the expected state,
 * and the affected-row count tells the caller whether the change took place.
 */
package com.syratec.acd.db;

public class ACDQueries {
	private static final String UPDATE_SOCIALITEMS_SET_WORKED_BY_ID = "UPDATE socialitems SET workedById = ";
	public static final String QRY_ACD_ASSIGNED_TENANTS = "SELECT tr.tenantid FROM tenant_resources tr LEFT JOIN tenants t ON t.id = tr.tenantid WHERE t.deletionTime = 0 and t.freedomEnabled = 1 and tr.resource_type = 1 and tr.current_server = ?";
	public static final String QRY_LOAD_TENANT_PARAMS = "SELECT id, allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat FROM tenants WHERE id = ? and deletionTime = 0";
	/**
	 * Reserves an item by moving workedById from 0 to 1 in one statement, and if the item was
	 * already taken, zero rows change.
	 */
	public static final String QRY_ACD_RESERVE_ITEM = UPDATE_SOCIALITEMS_SET_WORKED_BY_ID + "1 WHERE id = ? AND workedById = 0";
	public static final String QRY_ACD_RELEASE_ITEM = UPDATE_SOCIALITEMS_SET_WORKED_BY_ID + "0 WHERE id = ? AND workedById = 1";
	public static final String QRY_ACD_RELEASE_RESERVED_ITEMS = UPDATE_SOCIALITEMS_SET_WORKED_BY_ID + "0 WHERE tenantId = ? AND workedById = 1";
	/**
	 * Parameters bind in the order new workedById, assignedTime, item id, and the update only
	 * grants an item still at 0, not one held at 1.
	 */
	public static final String QRY_ACD_GRANT_FREE_ITEM = UPDATE_SOCIALITEMS_SET_WORKED_BY_ID + "?, assignedTime = ? WHERE id = ? AND workedById = 0";
	public static final String QRY_ACD_TENANT_PROFILES = "SELECT profiles.Id,profiles.name,profiles.tenantId,profiles.ASenable,profiles.AShistoricalAgeForAgentMatchInDays, "
			+ "profiles.ASbackToQueueTimeInMinutesForChat, profiles.ASbackToQueueTimeInMinutesForEmail,"
			+ "profiles.ASbackToQueueTimeInMinutesForSocial,  profiles.groupId,"
			+ "profiles.emailStarvation,profiles.chatStarvation,profiles.socialStarvation "
			+ " FROM profiles "
			+ " WHERE (profiles.tenantId = ?) AND (deletionTime=0)";
	public static final String QRY_ACD_TENANT_GROUPS = "SELECT id, tenantId, name, five9id FROM `groups` WHERE (tenantid = ?) AND (deletionTime=0)";
	/**
	 * Averages assignedTime minus startTime per group for media type 1000 items with startTime
	 * after the bound. Rows carry groupid but no profileid column, matching the row mapper's
	 * by-groups mode.
	 */
	public static final String QRY_ACD_GROUPS_AVERAGE_WAIT_TIME = 
			"SELECT groupid, mediatype, count(*) as count, AVG( (assignedTime - startTime)) as waittime "
			+ "from socialitems " 
			+ " where tenantId = ? "
			+ "AND mediatype = 1000 and assignedTime > 0 and startTime > ? and WorkedById > 10 "
			+ "group by groupid, mediatype order by groupid, mediatype desc";

	private ACDQueries(){
	}
}
