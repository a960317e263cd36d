/*
 * Hands tenant work to TaskService as Runnables and returns the Futures it gives back. One task
 * initializes a TenantEventsHandler. The other builds a JSON message carrying the tenant id and
 * the background-task message id and feeds it to MessagingService.processInternalMessage. Each
 * task puts the tenant id into LoggingContext before working, logs and swallows any exception, and
 * clears the context in finally.
 */
package com.syratec.acd.service;

import com.syratec.acd.handler.TenantEventsHandler;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.text.common.MessageType;

import java.util.concurrent.Future;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@PerformanceLogger
@Service
public class ACDService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ACDService.class);

	@Autowired
	private TaskService taskSrv;

	@Autowired
	private MessagingService messagingService;

	/**
	 * Package-private; the TenantEventsHandler is captured by the task and used later on whatever
	 * thread TaskService runs it on.
	 */
	Future<Void> initializeTenant(TenantEventsHandler tenant) 
	{
		return taskSrv.execute(new TenantInitializeTask(tenant));
	}

	Future<Void> sendAgentStatuses(TenantEventsHandler tenant) 
	{
		return taskSrv.execute(new AgentStatusesTask(messagingService, tenant));
	}

	/**
	 * Static nested class, so it holds only the handler it is given and no reference to the
	 * enclosing service.
	 */
	private static class TenantInitializeTask implements Runnable 
	{
		private TenantEventsHandler tenant;

		public TenantInitializeTask(TenantEventsHandler tenant) 
		{
			this.tenant = tenant;
		}

		@Override
		public void run() 
		{
			try 
			{
				// Set before initialize() so log lines written during initialization carry the
				// tenant id.
				LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenant.getTenantId());

				tenant.initialize();
			}
			catch (Exception ex)
			{
				// Exceptions stop here and are only logged; they never reach run's caller.
				LOGGER.error("Exception in initializing", ex);
			}
			finally 
			{
				// Runs on success and on failure, so the tenant id does not stay in the logging
				// context of the thread for whatever it runs next.
				LoggingContext.clearAllContext();
			}
		}
	}

	/**
	 * Gets the MessagingService through its constructor because a static nested class cannot read
	 * the enclosing service's injected field.
	 */
	private static class AgentStatusesTask implements Runnable 
	{
		private MessagingService messagingSvc;
		private TenantEventsHandler tenant;

		public AgentStatusesTask(MessagingService messagingSvc, TenantEventsHandler tenant) 
		{
			this.messagingSvc = messagingSvc;
			this.tenant = tenant;
		}

		@Override
		public void run() 
		{
			try 
			{
				LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenant.getTenantId());
				LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, MessageType.ACD_INTERNAL_RUN_BACKGROUND_TASK);

				LOGGER.trace("Run BackgroundTask");

				JSONObject parameters = new JSONObject();
				// The tenant id goes both in the payload and as the first argument of
				// processInternalMessage.
				parameters.put("tenantId", tenant.getTenantId());
				parameters.put("msgType", MessageType.ACD_INTERNAL_RUN_BACKGROUND_TASK.getMsgId());

				messagingSvc.processInternalMessage(tenant.getTenantId(), parameters);
			}
			catch (Exception ex)
			{
				LOGGER.error("Exception in run BackgroundTask", ex);
			}
			finally 
			{
				LoggingContext.clearAllContext();
			}
		}
	}
}
