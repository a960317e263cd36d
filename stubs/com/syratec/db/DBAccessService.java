/*
 * Stand-in for the maker's database library, which no registry serves: hands out DAOs over the
 * configured DataSource. The main and the customer tables live in that one database here.
 */
package com.syratec.db;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

import javax.sql.DataSource;

public class DBAccessService {

	private final DataSource dataSource;

	public DBAccessService(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public F9JdbcDao getSccMainDao(Long tenantId, DBConnType connType) {
		return new F9JdbcDao(dataSource);
	}

	public F9JdbcDao getSccCustomerDao(Long tenantId, DBConnType connType) {
		return new F9JdbcDao(dataSource);
	}
}
