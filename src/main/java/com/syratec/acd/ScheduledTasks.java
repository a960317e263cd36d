/*
 * Runs two background jobs, a periodic tenant reload and a once-per-second push of agent statuses,
 * and both delegate to the tenants service. Each job uses a fixed delay, so a new run starts only
 * after the previous run of that job finishes. The two-thread pool lets the two jobs run at the
 * same time instead of queueing behind each other.
 */
package com.syratec.acd;

import com.syratec.acd.model.RefreshInfo;
import com.syratec.acd.service.TenantsService;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTasks implements SchedulingConfigurer {
	private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledTasks.class);

	private final TenantsService tenantsService;

	@Autowired
	public ScheduledTasks(TenantsService tenantsService) {
		this.tenantsService = tenantsService;
	}

	@Override
	public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
		taskRegistrar.setScheduler(taskScheduler());
	}

	@Bean(destroyMethod = "shutdown")
	public Executor taskScheduler() {
		// Two threads, one per job, because Spring's default scheduler runs every task on a single
		// thread.
		return Executors.newScheduledThreadPool(2);
	}

	@Scheduled(fixedDelay = RefreshInfo.TENANTS_RELOAD_INT)
	public void updateTenants() {
		LOGGER.trace("Running updateTenants started...");
		tenantsService.loadTenants();
		LOGGER.trace("Running updateTenants ended");
	}

	@Scheduled(fixedDelay = 1_000)
	public void sendAgentStatusesToAgent() {
		LOGGER.trace("Send agent statuses started...");
		tenantsService.sendAgentStatuses();
		LOGGER.trace("Send agent statuses ended");
	}
}
