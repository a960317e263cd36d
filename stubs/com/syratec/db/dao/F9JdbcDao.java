/*
 * Stand-in for the maker's database library, which no registry serves: a JdbcTemplate that can
 * be used in try-with-resources. Each call takes a pooled connection and gives it back, so close
 * has nothing left to release.
 */
package com.syratec.db.dao;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class F9JdbcDao extends JdbcTemplate implements AutoCloseable {

	/**
	 * The tenant id for queries that belong to no tenant.
	 */
	public static final Long UNKNOWN_TENANT = 0L;

	public F9JdbcDao(DataSource dataSource) {
		super(dataSource);
	}

	@Override
	public void close() {
	}
}
