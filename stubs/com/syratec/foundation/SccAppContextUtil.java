/*
 * Stand-in for the maker's foundation library, which no registry serves: static access to the
 * Spring beans for the classes that the service builds itself (tenant handlers, agents, items).
 */
package com.syratec.foundation;

import com.syratec.db.DBAccessService;

import org.springframework.context.ApplicationContext;

public final class SccAppContextUtil {

	private static ApplicationContext applicationContext;

	private SccAppContextUtil() {
	}

	static void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static <T> T getService(Class<T> serviceClass) {
		return applicationContext.getBean(serviceClass);
	}

	public static DBAccessService getDBAccessService() {
		return getService(DBAccessService.class);
	}
}
