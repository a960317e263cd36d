/*
 * Maps one result row to an ACDItem tagged with the tenant passed to the constructor rather than a
 * tenant read from the row.
 */
package com.syratec.acd.db.mapper;

import com.syratec.acd.db.model.ACDItem;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ACDItemRowMapper implements RowMapper<ACDItem>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ACDItem.class);
	private Long tenantId;

	public ACDItemRowMapper(Long tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public ACDItem mapRow(ResultSet resultSet, int rowNum) throws SQLException {
		ACDItem acdItem = null;

		// Any failure is logged and swallowed. A failure at construction yields null, and a later
		// failure yields a partly filled item, so callers may receive either.
		try {

			acdItem = new ACDItem(tenantId, resultSet.getString("id"));

			acdItem.setMediaType(resultSet.getInt("mediaType"));
			acdItem.setSubMediaType(resultSet.getInt("subMediaType"));
			acdItem.setStartTime(resultSet.getLong("datePublished"));
			acdItem.setGroupId(resultSet.getLong("groupId"));
			acdItem.setSocialItemId(resultSet.getString("socialItemId"));
			acdItem.setProfileId(resultSet.getLong("profileId"));

			// Relevancy is truncated toward zero by the cast, so 3.7 becomes priority 3 and -1.5
			// becomes -1.
			acdItem.setPriority((int)resultSet.getDouble("relevancy"));
			acdItem.setVideoChat(resultSet.getInt("initialVideo") == 1);
			acdItem.setLastAgentId(resultSet.getLong("lastAgentId"));
		}

		catch (Exception e) {
			LOGGER.error("Processing result set Exception", e);
		}

		return acdItem;
	}
}
