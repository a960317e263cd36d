/*
 * JDBC access for ACD. Tenant discovery and tenant flags come from the main database. Item
 * claiming, streamed item loading, profiles, groups and average wait times come from each tenant's
 * customer database. Claiming relies on conditional UPDATEs on socialitems.workedById: a row
 * changes only if it is still in the expected state, so the returned row count tells the caller
 * whether its claim won. Most methods log failures and return a fallback (empty collection, null,
 * false, 0 or -1); loadACDItems catches nothing, so its exceptions reach the caller.
 */
package com.syratec.acd.service;

import com.syratec.acd.db.mapper.ACDItemRowMapper;
import com.syratec.acd.db.mapper.AverageWaitTimeRowMapper;
import com.syratec.acd.db.mapper.TenantGroupRowMapper;
import com.syratec.acd.db.mapper.TenantProfileRowMapper;
import com.syratec.acd.db.model.ACDItem;
import com.syratec.acd.db.model.AverageWaitTime;
import com.syratec.acd.model.Group;
import com.syratec.acd.model.Profile;
import com.syratec.acd.model.TenantParams;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

@Service
public class DataService
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DataService.class);

	/**
	 * Time budget for a single loadACDItems scan, 25 seconds unless configured.
	 */
	@Value("${app.services.acd.load_items_max_iteration_length_in_seconds:25}")
	private int loadItemsMaxIterationLengthInSeconds;

	/**
	 * Uses the main DAO with UNKNOWN_TENANT because the query spans all tenants rather than one.
	 */
	Set<Long> getAssignedTenants(Long serverId)
	{
		try (F9JdbcDao mainDao = SccAppContextUtil.getDBAccessService()
				.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) 
		{
			// Keeps tenants whose type-1 resource row names this server as current, that are not
			// deleted and have freedomEnabled = 1.
			return mainDao.query("SELECT tr.tenantid FROM tenant_resources tr "
					+ "LEFT JOIN tenants t ON t.id = tr.tenantid "
					+ "WHERE t.deletionTime = 0 and t.freedomEnabled = 1 and tr.resource_type = 1 and tr.current_server = ?", 
					new Object[] {serverId}, 
					(ResultSetExtractor<Set<Long>>) rs ->
					{
						// A HashSet, so a tenant returned by several rows appears only once.
						Set<Long> tenants = new HashSet<>();

						while (rs.next()) 
						{
							tenants.add(rs.getLong("tenantid"));
						}
						return tenants;
					});
		}
		catch (Exception e)
		{
			LOGGER.error("Failed to retrieve ACD assigned tenants", e);
		}
		
		// Reached only after a logged failure, so callers cannot tell a failed lookup from a
		// server with no tenants.
		return Collections.emptySet();
	}

	/**
	 * Returns null on any exception, including when no matching non-deleted tenant row is found,
	 * so callers must check for null.
	 */
	public TenantParams loadTenantParams(Long tenantId) {
		try(F9JdbcDao mainDao = SccAppContextUtil.getDBAccessService()
				.getSccMainDao(tenantId, DBConnType.READ_CONN)) 
		{
			// Each flag becomes true only when the column equals 1; any other value maps to false.
			return mainDao.queryForObject("SELECT id, allowEmailsOnCall, allowChatsOnCall, allowCallsOnChat FROM tenants WHERE id = ? and deletionTime = 0", 
					new Object[] { tenantId }, 
					(rs, rowNum) -> 
					new TenantParams(rs.getString("id"), 
						rs.getInt("allowEmailsOnCall") == 1,
					rs.getInt("allowChatsOnCall") == 1,
					rs.getInt("allowCallsOnChat") == 1)
					);
		} 
		catch (Exception e) 
		{
			LOGGER.error("DataService::loadTenantParams() - Exception - tenantId[{}]", tenantId, e);
		}
		return null;
	}

	/**
	 * The WHERE clause only matches while workedById is 0, so of two concurrent callers at most
	 * one sees rows > 0 and gets true.
	 */
	public boolean reserveInteraction(Long tenantId, String itemId) 
	{
		boolean status = false;
		try(F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) 
		{
			int rows = dao.update("UPDATE socialitems SET workedById = 1 WHERE id = ? AND workedById = 0", new Object[] {itemId});
				
			LOGGER.debug("Item reserved Successfully rows[{}]", rows);
			// Also false when the item is already taken, so a missing item and a lost race look
			// the same.
			status = rows > 0;
		} 
		catch (Exception e) 
		{
			LOGGER.error("Failed to reserve Item", e);
		}
		return status;
	}

	/**
	 * Mirror of reserveInteraction: only an item still at workedById = 1 is reset to 0, so an item
	 * given to an agent through cherryPickAssignItem is left unchanged.
	 */
	public boolean releaseInteraction(Long tenantId, String itemId) 
	{
		boolean status = false;
		try(F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) 
		{
			int rows = dao.update("UPDATE socialitems SET workedById = 0 WHERE id = ? AND workedById = 1", new Object[] {itemId});
				
			LOGGER.debug("Item released Successfully rows[{}]", rows);
			status = rows > 0;
		} 
		catch (Exception e) 
		{
			LOGGER.error("Failed to release Item", e);
		}
		return status;
	}

	/**
	 * Resets every item of the tenant still at workedById = 1 and returns how many changed; a
	 * failure also returns 0.
	 */
	public int releaseReservedInteractions(Long tenantId)
	{
		try(F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) 
		{
			return dao.update("UPDATE socialitems SET workedById = 0 WHERE tenantId = ? AND workedById = 1", new Object[] {tenantId});
		} 
		catch (Exception e) 
		{
			LOGGER.error("Failed to release Item", e);
		}
		return 0;
	}
	
	/**
	 * Returns 1 when the agent got the item, 0 when it was already claimed, reserved or missing,
	 * and -1 on a database error.
	 */
	public int cherryPickAssignItem(Long tenantId, String itemId, Long userId) 
	{
		LOGGER.debug("Trying to grant itemId[{}] for agent[{}]", itemId, userId);
		try(F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) 
		{
			// assignedTime is stored in epoch seconds (milliseconds / 1000); the workedById = 0
			// guard keeps a second agent from taking an item already granted.
			int rows = dao.update("UPDATE socialitems SET workedById = ?, assignedTime = ? WHERE id = ? AND workedById = 0", new Object[] {userId, System.currentTimeMillis() / 1000, itemId});
				
			LOGGER.debug("Item granted Successfully rows[{}]", rows);
			return rows;
		} 
		catch (Exception e) 
		{
			LOGGER.error("Failed to grant Item", e);
		}
		return -1;
	}

	/**
	 * Streams open, unclaimed items at or after startTime in ascending start order and passes
	 * those in groupIds to interactionsConsumer. It reports newer start times through
	 * updateStartTime and stops once the configured time budget is spent.
	 */
	public void loadACDItems(Long tenantId, Set<Long> groupIds, long startTime, Consumer<ACDItem> interactionsConsumer, Consumer<Long> updateStartTime) {
		String query =
				"SELECT relevancy,id,startTime,datePublished,mediaType,socialItemId,profileId,submediaType,groupId,initialVideo,socialitems_ext.lastAgentId FROM socialitems left join socialitems_ext on socialitems_ext.socialitems_id = socialitems.id " +
				" WHERE socialitems.tenantId = ? AND wasResponded = 0 AND workedById = 0 AND startTime >= ? ORDER BY startTime ASC";
		try (F9JdbcDao readDao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			readDao.execute((Connection connection) -> {
				try (PreparedStatement statement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY)) {
					// With the MySQL driver, Integer.MIN_VALUE on a forward-only, read-only
					// statement streams rows one at a time instead of loading the whole result
					// into memory.
					statement.setFetchSize(Integer.MIN_VALUE);
					statement.setLong(1, tenantId);
					statement.setLong(2, startTime);
					//get nanosecond time frame of whole iteration
					long queryStartTime = System.nanoTime();
					long firstRowTime = 0;
					try (ResultSet r = statement.executeQuery()) {
						ACDItemRowMapper mapper = new ACDItemRowMapper(tenantId);
						//get nanosecond time frame of iteration since first entry
						long iterationStartTime = System.nanoTime();
						while (r.next()) {
							if (firstRowTime == 0) {
								//get nanosecond time frame after query executed and first entity returned
								firstRowTime = System.nanoTime();
								LOGGER.debug("Loading items query time = {}", (firstRowTime - queryStartTime)/1000000);
							}
							Long recordStartTime = r.getLong("startTime");
							// Also called for rows whose group is skipped. Since rows come in
							// ascending order, the values only grow: with startTime 100 and rows
							// at 100, 105, 110 it receives 105, then 110.
							if (recordStartTime > startTime) {
								updateStartTime.accept(recordStartTime);
							}
							Long groupId = r.getLong("groupId");
							// Group filtering happens in Java rather than SQL, so rows from other
							// groups are still read and counted against the time budget.
							if (groupIds.contains(groupId)) {
								ACDItem interaction = mapper.mapRow(r, 0);
								interactionsConsumer.accept(interaction);
							}
							//stop iterating once the configured maximum iteration length is exceeded
							if (System.nanoTime() - iterationStartTime > loadItemsMaxIterationLengthInSeconds * 1000000000L) {
								break;
							}
						}
					}
				}
				return null;
			});
		}
	}


	/**
	 * Empty list on failure, indistinguishable from a tenant without profiles.
	 */
	public List<Profile> getTenantProfiles(Long tenantId) {
		try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.READ_CONN)) 
		{
			return dao.query("SELECT profiles.Id,profiles.name,profiles.tenantId,profiles.ASenable,profiles.AShistoricalAgeForAgentMatchInDays, "
					+ "profiles.ASbackToQueueTimeInMinutesForChat, profiles.ASbackToQueueTimeInMinutesForEmail,"
					+ "profiles.ASbackToQueueTimeInMinutesForSocial, "
					+ " profiles.groupId,profiles.emailStarvation,profiles.chatStarvation,profiles.socialStarvation  FROM profiles "+
    " WHERE (profiles.tenantId = ?) AND (deletionTime=0)", new Object[] {tenantId}, new TenantProfileRowMapper(tenantId));

		}
		catch (Exception e)
		{
			LOGGER.error("Failed to retrieve tenant profiles", e);
		}

		return Collections.emptyList();

	}
	
  public List<Group> getTenantGroups(Long tenantId) {

		try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.READ_CONN)) 
		{
			// The backticks are needed because groups is a reserved word in MySQL.
			return dao.query("SELECT id, tenantId, name, five9id FROM `groups` WHERE (tenantid = ?) AND (deletionTime=0)", new Object[] {tenantId}, new TenantGroupRowMapper(tenantId));

		} catch (Exception e) {
			LOGGER.error("Failed to retrieve tenant groups", e);
		}

		return Collections.emptyList();

  }


	/**
	 * Per group, counts items of mediatype 1000 that started after startTime and have an
	 * assignedTime and a workedById above 10, and averages assignedTime − startTime in the same
	 * units as those columns.
	 */
	public List<AverageWaitTime> getGroupsAverageWaitTime(Long tenantId, long startTime) {
		try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
			return dao.query("SELECT groupid, mediatype, count(*) as count, AVG( (assignedTime - startTime)) as waittime from socialitems  where tenantId = ? AND mediatype = 1000 and assignedTime > 0 and startTime > ? and WorkedById > 10 group by groupid, mediatype order by groupid, mediatype desc",
					new Object[]{tenantId, startTime},
					new AverageWaitTimeRowMapper(tenantId, true));
		} catch (Exception e) {
			LOGGER.error("Failed to retrieve tenant's average wait time for group", e);
		}

		return Collections.emptyList();

	}

}
