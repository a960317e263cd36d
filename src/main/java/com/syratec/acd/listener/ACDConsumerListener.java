/*
 * Takes JSON messages from a queue consumer and passes each one to a single tenant event handler.
 * Log output is tagged with that handler's tenant id for the length of the call.
 */
package com.syratec.acd.listener;

import com.syratec.acd.handler.TenantEventsHandler;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.rmq.ConsumerListener;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACDConsumerListener extends ConsumerListener<JSONObject> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ACDConsumerListener.class);
	
	private TenantEventsHandler tenantEventsHandler;
	
	private final Object processMessagingLock = new Object();
	
	public ACDConsumerListener(TenantEventsHandler tenantEventsHandler) {
		this.tenantEventsHandler = tenantEventsHandler;
	}

	@Override
	public void processMessage(final JSONObject textEvent) {
		
		// The tenant id is set before the lock is taken. clearAllContext in the finally block
		// wipes it, so each call sets it again.
		LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantEventsHandler.getTenantId());
		
		// messages are handled one at a time
		synchronized(processMessagingLock) {
			try {
				tenantEventsHandler.handleEvent(textEvent);
			}
			catch (Exception ex) {
				LOGGER.error("Failed to process message", ex);
			} finally {
			    LoggingContext.clearAllContext();
			}
		}		
	}
}
