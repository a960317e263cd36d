/*
 * Stand-in for the maker's foundation library, which no registry serves: the application's
 * settings, read from the Spring environment (application.properties, command line, environment).
 */
package com.syratec.foundation;

import org.springframework.core.env.Environment;

public class SccAppConfigService {

	private final Environment environment;

	public SccAppConfigService(Environment environment) {
		this.environment = environment;
	}

	/**
	 * The settings of one service, under app.services.&lt;name&gt;.
	 */
	public SccAppConfig getAppSvcSetting(String name) {
		return new SccAppConfig(environment, "app.services." + name + ".");
	}

	/**
	 * The settings under app.
	 */
	public SccAppConfig getAppSettings() {
		return new SccAppConfig(environment, "app.");
	}
}
