/*
 * Maps one groups row to a Group, taking the tenant id from the constructor rather than from the
 * row's tenantId column.
 */
package com.syratec.acd.db.mapper;

import com.syratec.acd.model.Group;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class TenantGroupRowMapper implements RowMapper<Group>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TenantGroupRowMapper.class);

	private Long tenantId;

	public TenantGroupRowMapper(Long tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public Group mapRow(ResultSet resultSet, int rowNum) throws SQLException {
		Group group = null;

		// Exceptions while reading columns are logged, and the group is returned with whatever
		// fields were set before the failure.
		try {

			group = new Group();

			group.setTenantId(tenantId);
			group.setId(resultSet.getLong("id"));
			group.setName(resultSet.getString("name"));
			group.setFive9id(resultSet.getLong("five9id"));
		}

		catch (Exception e) {
			LOGGER.error("Processing result set Exception", e);
		}

		return group;
	}
}
