/*
 * Keeps the tenants this server serves as a concurrent map from tenant id to event handler, and
 * routes per-tenant calls to that handler. loadTenants syncs the map with the ids assigned to this
 * server. Handlers of dropped tenants stop listening and are removed. New handlers are initialized
 * through ACDService and subscribed to their queues only after every initialization has finished.
 * MonitoringService reads this same live map, and sendAgentStatuses keeps at most one pending
 * status request per tenant.
 */
package com.syratec.acd.service;

import com.syratec.acd.handler.TenantEventsHandler;
import com.syratec.acd.metrics.MetricMonitorRegistry;
import com.syratec.acd.model.Agent;
import com.syratec.acd.model.Interaction;
import com.syratec.acd.model.Profile;
import com.syratec.acd.model.TenantParams;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.foundation.rmq.RabbitMqService;
import com.syratec.foundation.utility.JSONUtil;
import com.syratec.text.common.MessageType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@PerformanceLogger
@Service
public class TenantsService {

	private final static Logger LOGGER = LoggerFactory.getLogger(TenantsService.class);

	private Map<Long, TenantEventsHandler> tenants = new ConcurrentHashMap<>();

	/*
	 * Used for keeping track of per tenant futures returned by
	 * sending agent status requests
	 */
	private Map<Long, Future<Void>> tenantFutures = new ConcurrentHashMap<>();

	@Autowired
	private MetricMonitorRegistry registry;

    @Autowired
    private ACDService acdSrv;

    @Autowired
    private DataService dataSrv;
    
	@Autowired
	private SccAppConfigService appCfgSvc;
	
    @Autowired
    private MessagingService messagingSrv;

    @PostConstruct
    private void initMetrics() {
    	registry.initQueueMetricsWithoutTenantId("tenants", tenants,"Total tenants assigned to this Instance");
    }

	/**
	 * These lookups delegate to the tenant's handler. For an id not in the map they return null or
	 * 0, or do nothing, instead of throwing.
	 */
	public Profile getProfile(Long tenantId, Long profileId) {
		TenantEventsHandler lvTenant = tenants.get(tenantId);
		if (lvTenant == null) {
			return null;
		}
		return lvTenant.getProfile(profileId);
	}

	public Agent getAgent(Long tenantId, Long agentId) {
		TenantEventsHandler lvTenant = tenants.get(tenantId);
		if (lvTenant == null) {
			return null;
		}

		return lvTenant.getAgent( agentId);
	}

	public Interaction getNextInteraction(Long tenantId, Agent agent, TenantParams tenantParams) {

		TenantEventsHandler lvTenant = tenants.get(tenantId);
		if (lvTenant == null) {
			// ??? TODO log error
			return null;
		}

		return lvTenant.getNextInteraction(agent, tenantParams);
	}

	public int countOfferedInteractions(Long tenantId, Long agentId, int mediaType) {

		TenantEventsHandler lvTenant = tenants.get(tenantId);
		if (lvTenant == null) {
			// ??? TODO log error
			return 0;
		}

		return lvTenant.countOfferedInteractions( agentId,  mediaType);
	}

	public void addInteractionToOfferedQueue(Long tenantId, Long agentId, Interaction interaction) {

		if( interaction == null ) {
			return;
		}
		
		TenantEventsHandler lvTenant = tenants.get(tenantId);
		if (lvTenant == null) {
			// ??? TODO log error
			return;
		}

		lvTenant.addInteractionToOfferedQueue(agentId, interaction);
	}

	/**
	 * Sets tenant, message type and interaction id on the logging context before the handler runs
	 * the action, then clears all context in finally so none carries over to the next task on this
	 * thread. A message without an int action throws inside the try and is only logged.
	 */
	void processTimer(Long lvTenantId, JSONObject message) {
		try {
			TenantEventsHandler lvTenant = tenants.get(lvTenantId);
			if (lvTenant == null) {
				// ??? TODO log error
				return;
			}
			LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, lvTenantId);
			Integer msgType = JSONUtil.getInteger(message, "msgType", null, true);
			MessageType.fromMsgId(msgType).addLoggingContext();
			
			String lvInteractionId = JSONUtil.getString(message, "interactionId", null, true);
			LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, lvInteractionId);
			
			int action = message.getInt("action");
			
			lvTenant.processTimer(action, message);
			  
		} catch(Exception e ) {
			LOGGER.error("processTimer() - Exception", e);
			
		} finally {

			LoggingContext.clearAllContext();
		}
	}

	
	/**
	 * Stops listening before it removes each dropped tenant. If stopping throws, the entry stays
	 * in the map and is tried again on the next loadTenants. tenantId is declared outside the try
	 * so the catch can log it.
	 */
	private void removeReassignedTenants(Set<Long> latestTenants) {

		Long tenantId = -1L;

		Iterator<Map.Entry<Long, TenantEventsHandler>> entries = tenants.entrySet().iterator();

		while (entries.hasNext()) {

			try {

				Map.Entry<Long, TenantEventsHandler> entry = entries.next();

				tenantId = entry.getKey();

				if (!latestTenants.contains(tenantId)) {

					messagingSrv.stopListeningToQueue(tenantId);

					entries.remove();
					LOGGER.info("Tenant no longer assigned to server:  tenantId [{}]", tenantId);
				}

			} catch (Exception e) {
				LOGGER.error("Failed to stop listening for messages for tenant [{}]", tenantId, e);
			}
		}
	}
	
	private void initializeNewTenants(Set<Long> latestTenants) {

		Map<String, Consumer<JSONObject>> listeners = new ConcurrentHashMap<>();
		List<Future<?>> futures = new ArrayList<>();

		// The handler enters the map right after its initialization is submitted, so it is
		// visible, with hasInitialized false, before that work ends. An exception before
		// tenants.put leaves the id out of the map, so the next loadTenants tries it again.
		latestTenants.stream().filter(tenantId -> !tenants.containsKey(tenantId)).forEach(tenantId -> {

			try {
				TenantEventsHandler handler = new TenantEventsHandler(tenantId);

				Consumer<JSONObject> messagingQueue = messagingSrv.getMessagingQueues(handler);

				futures.add(acdSrv.initializeTenant(handler));

				listeners.put("five9.ACDRequests_" + tenantId, messagingQueue);

				tenants.put(tenantId, handler);
				LOGGER.info("Tenant now assigned to server: tenantId [{}]", tenantId);
				
			} catch (Exception e) {
				LOGGER.error("Failed to assign tenant [{}] to server", tenantId, e);
			}
		});

		if (!futures.isEmpty()) {
			TaskService.waitForCompletion(futures);
		}
		
		// Subscribe to the queues only after the initialization has completed
		if (!listeners.isEmpty()) {
			RabbitMqService.subscribeMultipleQueues(listeners);
		}
	}
    
	public void loadTenants() {

		try {
			// The serverId setting selects which tenant assignments this instance loads. Removal
			// runs before initialization.
			long myServerId = appCfgSvc.getAppSvcSetting("acdserver").getInt("serverId");

			Set<Long> latestTenants = dataSrv.getAssignedTenants(myServerId);

			if (tenants.size() != latestTenants.size()) {
				LOGGER.debug("New number of tenants assigned to serverId [{}]:  {}", myServerId, latestTenants.size());
			}

			this.removeReassignedTenants(latestTenants);
			
			this.initializeNewTenants(latestTenants);

		} catch (Exception e) {
			LOGGER.error("Error while refreshing assigned tenant list", e);
		} finally {

			LoggingContext.clearAllContext();
		}
	}

	/**
	 * Scans every handler and compares each handler's own id rather than the map key; returns null
	 * if none matches.
	 */
	public TenantEventsHandler getTenant(Long tenantId) {
		//WARNING: USING THIS METHOD IS SLOW: NEEDS TO ITERATE THROUGH LIST OF TENANTS TO FIND THEN RETURN
		for(TenantEventsHandler tenant : tenants.values()) {
			if(tenant.getTenantId().equals(tenantId)) {
				return tenant;
			}
		}
		
		return null;
	}

	public Map<Long, TenantEventsHandler> getTenants() {
		return tenants;
	}
	
	public void sendAgentStatuses() {
		
		for (TenantEventsHandler tenant : tenants.values()) {
			
			// Tenants not yet initialized are skipped. compute runs atomically for each tenant id,
			// so a request still in flight is kept and no second one starts. A missing or finished
			// future is replaced by a new request from ACDService.
			if (tenant.hasInitialized() == true) {
				// If the future for the tenant exists and has not completed yet, do nothing
				// as the previous request is still being processed
				// If the future either doesn't exist or has completed, request new agent statuses
				// for the tenant
				tenantFutures.compute(tenant.getTenantId(), (k, v) -> (v != null && !v.isDone()) ? v : acdSrv.sendAgentStatuses(tenant));
			}
		}
	}
}
