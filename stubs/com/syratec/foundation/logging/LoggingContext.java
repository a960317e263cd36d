/*
 * Stand-in for the maker's foundation library, which no registry serves: the fields that log
 * lines carry, kept in SLF4J's MDC of the current thread.
 */
package com.syratec.foundation.logging;

import org.slf4j.MDC;

public final class LoggingContext {

	public enum Field {
		TENANT_ID, MSG_ID, USER_ID, INTERACTION_ID, ELAPSED_TIME
	}

	private LoggingContext() {
	}

	/**
	 * A null value clears the field.
	 */
	public static void setLogContext(Field field, Object value) {
		if (value == null) {
			clearContext(field);
		} else {
			MDC.put(field.name(), value.toString());
		}
	}

	public static void clearContext(Field field) {
		MDC.remove(field.name());
	}

	public static void clearAllContext() {
		MDC.clear();
	}
}
