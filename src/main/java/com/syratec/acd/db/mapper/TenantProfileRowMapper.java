/*
 * Maps one profiles row to a Profile for a fixed tenant, converting the stored stickiness settings
 * from minutes and days into the units the model uses.
 */
package com.syratec.acd.db.mapper;

import com.syratec.acd.model.Profile;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class TenantProfileRowMapper implements RowMapper<Profile>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TenantProfileRowMapper.class);

	private Long tenantId;

	public TenantProfileRowMapper(Long tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public Profile mapRow(ResultSet resultSet, int rowNum) throws SQLException {
		Profile profile = null;

		// Any read failure is logged, and a partly filled profile is returned instead of the error
		// being propagated.
		try {

			profile = new Profile();

			profile.setTenantId(tenantId);
			profile.setId(resultSet.getLong("Id"));
			profile.setName(resultSet.getString("name"));
			profile.setGroupId(resultSet.getLong("groupId"));
			profile.setAgentStickiness(resultSet.getBoolean("ASenable"));
			// Minutes become milliseconds, so 1.5 becomes 90000. Values above about 35791 minutes
			// clamp at Integer.MAX_VALUE under the int cast.
			profile.setStickinessChatWaitTime((int) (resultSet.getDouble("ASbackToQueueTimeInMinutesForChat") * 60 * 1000));
			profile.setStickinessEmailWaitTime((int) (resultSet.getDouble("ASbackToQueueTimeInMinutesForEmail") * 60 * 1000));
			profile.setStickinessSocialWaitTime((int) (resultSet.getDouble("ASbackToQueueTimeInMinutesForSocial") * 60 * 1000));
			// Days become seconds, not milliseconds: 2 days become 2*24*3600 = 172800.
			profile.setStickinessMaxAge((long) (resultSet.getDouble("AShistoricalAgeForAgentMatchInDays") * 24 * 3600));
			profile.setEmailStarvation(resultSet.getInt("emailStarvation"));
			profile.setChatStarvation(resultSet.getInt("chatStarvation"));
			profile.setSocialStarvation(resultSet.getInt("socialStarvation"));
		}

		catch (Exception e) {
			LOGGER.error("Processing result set Exception", e);
		}

		return profile;
	}
}
