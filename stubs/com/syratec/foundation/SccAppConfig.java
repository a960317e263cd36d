/*
 * Stand-in for the maker's foundation library, which no registry serves: one group of settings,
 * the keys read under a common prefix.
 */
package com.syratec.foundation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.core.env.Environment;

public class SccAppConfig {

	private final Environment environment;
	private final String prefix;

	SccAppConfig(Environment environment, String prefix) {
		this.environment = environment;
		this.prefix = prefix;
	}

	/**
	 * Throws IllegalStateException when the setting is missing.
	 */
	public int getInt(String key) {
		return environment.getRequiredProperty(prefix + key, Integer.class);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return environment.getProperty(prefix + key, Boolean.class, defaultValue);
	}

	/**
	 * A comma-separated setting, each entry trimmed.
	 */
	public List<String> getStringList(String key, List<String> defaultValue) {
		String value = environment.getProperty(prefix + key);
		if (value == null) {
			return defaultValue;
		}
		return Arrays.stream(value.split(",")).map(String::trim).filter(entry -> !entry.isEmpty())
				.collect(Collectors.toList());
	}
}
