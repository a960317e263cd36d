/*
 * Stand-in for the maker's database library, which no registry serves: the connection-pool meters
 * (hikaricp.* and jdbc.connections.*) on the application's MeterRegistry.
 */
package com.syratec.db.metrics;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

public class DBMetricMonitorRegistry {

	private final MeterRegistry meterRegistry;

	public DBMetricMonitorRegistry(MeterRegistry meterRegistry) {
		this.meterRegistry = meterRegistry;
	}

	public void removeMetrics() {
		for (Meter meter : meterRegistry.getMeters()) {
			String name = meter.getId().getName();
			if (name.startsWith("hikaricp.") || name.startsWith("jdbc.connections.")) {
				meterRegistry.remove(meter);
			}
		}
	}
}
