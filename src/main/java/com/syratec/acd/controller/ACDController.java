/*
 * Exposes monitoring endpoints under /api that return server, tenant, agent, interaction, profile,
 * group and statistics data. Each endpoint makes a single call to the monitoring service and
 * returns its result as the response body. Tenant-scoped endpoints pass the tenant id from the
 * path unchanged as a string. Two PUT endpoints act on the metric registry instead, either closing
 * metrics or stopping campaign metrics. The controller keeps no state of its own beyond the two
 * injected collaborators.
 */
package com.syratec.acd.controller;

import com.syratec.acd.metrics.MetricMonitorRegistry;
import com.syratec.acd.model.Group;
import com.syratec.acd.model.Profile;
import com.syratec.acd.model.Stats;
import com.syratec.acd.monitoring.AgentInfoResponse;
import com.syratec.acd.monitoring.InteractionInfoResponse;
import com.syratec.acd.monitoring.ServerInfoResponse;
import com.syratec.acd.monitoring.TenantInfoResponse;
import com.syratec.acd.service.MonitoringService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api")
public class ACDController {

	@Autowired
	MonitoringService monitoringSvc;

	@Autowired
	MetricMonitorRegistry meterRegistry;

	@GetMapping("/serverinfo")
	public ServerInfoResponse getServerInfo(HttpServletRequest request) {
		return monitoringSvc.getServerInfo();
	}

	@GetMapping("/tenants")
	public List<TenantInfoResponse> getTenantsInfo() {
		return monitoringSvc.getTenantsInfo();
	}

	/**
	 * The tenant id reaches the service as raw path text, so any parsing or checking of it happens
	 * there, if at all.
	 */
	@GetMapping("/tenants/{tenantId}")
	public TenantInfoResponse getTenantInfo(@PathVariable("tenantId") String tenantId) {
		return monitoringSvc.getTenantInfo(tenantId);
	}

	@GetMapping("/tenants/{tenantId}/agents")
	public Collection<AgentInfoResponse> getAgentsInfo(@PathVariable("tenantId") String tenantId) {
		return monitoringSvc.getAgentsInfo(tenantId);
	}

	@GetMapping("/tenants/{tenantId}/interactions")
	public List<InteractionInfoResponse> getInteractionsInfo(@PathVariable("tenantId") String tenantId) {
		return monitoringSvc.getInteractionsInfo(tenantId);
	}

	@GetMapping("/tenants/{tenantId}/profiles")
	public Collection<Profile> getProfilesInfo(@PathVariable("tenantId") String tenantId) {
		return monitoringSvc.getProfilesInfo(tenantId);
	}

	@GetMapping("/tenants/{tenantId}/groups")
	public Collection<Group> getGroupsInfo(@PathVariable("tenantId") String tenantId) {
		return monitoringSvc.getGroupsInfo(tenantId);
	}

	/**
	 * Queue statistics and agent statistics sit on separate paths under /stats and are backed by
	 * distinct service calls with different result shapes.
	 */
	@GetMapping("/tenants/{tenantId}/stats/queues")
	public Stats getStats(@PathVariable("tenantId") String tenantId) {
		return monitoringSvc.getStats(tenantId);
	}
	
	@GetMapping("/tenants/{tenantId}/stats/agents")
	public Map<String, Integer> getAgentsStats(@PathVariable("tenantId") String tenantId) {
		return monitoringSvc.getAgentsStats(tenantId);
	}

	/**
	 * PUT with no body, and the registry call takes no tenant or other argument, so it is not
	 * scoped to the caller's tenant.
	 */
	@PutMapping("/unregister")
	public void closeMetrics(HttpServletRequest request) {
		meterRegistry.closeMetrics();
	}

	/**
	 * Stops only the campaign metrics, unlike /unregister, which calls closeMetrics.
	 */
	@PutMapping("/unregister/campaign")
	public void stopCampaignMetrics(HttpServletRequest request) {
		meterRegistry.stopCampaignMetrics();
	}
}
