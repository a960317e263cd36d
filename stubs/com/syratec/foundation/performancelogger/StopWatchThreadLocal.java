/*
 * Stand-in for the maker's foundation library, which no registry serves: one stopwatch per thread,
 * whose elapsed time is logged at debug level on this class's logger.
 */
package com.syratec.foundation.performancelogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StopWatchThreadLocal {

	private static final Logger LOGGER = LoggerFactory.getLogger(StopWatchThreadLocal.class);

	private static final ThreadLocal<String> NAME = new ThreadLocal<>();
	private static final ThreadLocal<Long> START = new ThreadLocal<>();

	private StopWatchThreadLocal() {
	}

	public static void startAndLog(String name) {
		NAME.set(name);
		START.set(System.nanoTime());
		LOGGER.debug("[{}] started", name);
	}

	/**
	 * Does nothing when no stopwatch runs on this thread.
	 */
	public static void stopAndLog() {
		Long start = START.get();
		if (start == null) {
			return;
		}
		LOGGER.debug("[{}] took {} ms", NAME.get(), (System.nanoTime() - start) / 1_000_000);
		NAME.remove();
		START.remove();
	}
}
