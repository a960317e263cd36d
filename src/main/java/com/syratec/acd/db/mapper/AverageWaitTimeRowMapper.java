/*
 * Maps one aggregated wait-time row to an AverageWaitTime for a fixed tenant. The constructor flag
 * chooses whether the row is keyed by group or by profile.
 */
package com.syratec.acd.db.mapper;

import com.syratec.acd.db.model.AverageWaitTime;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class AverageWaitTimeRowMapper implements RowMapper<AverageWaitTime> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AverageWaitTime.class);
	private Long tenantId;
	private boolean byGroups;

	public AverageWaitTimeRowMapper(Long tenantId, boolean byGroups) {
		this.tenantId = tenantId;
		this.byGroups = byGroups;
	}

	@Override
	public AverageWaitTime mapRow(ResultSet resultSet, int rowNum) throws SQLException {
		AverageWaitTime averageWaitTime = null;

		try {
			averageWaitTime = new AverageWaitTime(tenantId);


			averageWaitTime.setMediaType(resultSet.getInt("mediatype"));
			averageWaitTime.setWaittime(resultSet.getLong("waittime"));
			averageWaitTime.setCount(resultSet.getInt("count"));
			// The key column must match the query: with byGroups false the row needs a profileid
			// column. Otherwise the read throws, the error is logged, and the object comes back
			// without its key.
			if (byGroups) {
				averageWaitTime.setGroupId(resultSet.getLong("groupid"));
			} else {
				averageWaitTime.setProfileId(resultSet.getLong("profileid"));
			}
		}

		catch (Exception e) {
			LOGGER.error("Processing result set Exception", e);
		}

		return averageWaitTime;
	}
}
