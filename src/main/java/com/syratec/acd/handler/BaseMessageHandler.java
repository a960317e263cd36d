/*
 * Declares the contract for message handlers: canHandleEvent reports whether a handler accepts a
 * JSON event, and handleEvent processes it. getEventType gives handlers a shared way to read the
 * numeric type, checking a nested header first, then a top-level msgType, then eventType.
 */
package com.syratec.acd.handler;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BaseMessageHandler {

    static final String HEADER = "header";
    static final String EVENT_TYPE = "eventType";
    static final String MSG_TYPE = "msgType";
    static final String EXCEPTION_MSG = "Error while handling message";

    static final Logger LOGGER = LoggerFactory.getLogger(BaseMessageHandler.class);

    public boolean canHandleEvent(JSONObject textEvent);

    public void handleEvent(JSONObject textEvent);

    /**
     * When a header object exists, only its msgType is read and the top-level keys are ignored, so
     * {"header":{}, "msgType":5} yields null. A non-integer value makes getInt throw; that is
     * logged and null is returned.
     */
    public default Integer getEventType(JSONObject textEvent) {
        
        try {
            if (textEvent.has(HEADER)) {
                JSONObject header = textEvent.getJSONObject(HEADER);
                if (header.has(MSG_TYPE)) {
                    return header.getInt(MSG_TYPE);
                }
                return null;
            } 
            
            if (textEvent.has(MSG_TYPE)) {
                return textEvent.getInt(MSG_TYPE);
            } 
            
            if (textEvent.has(EVENT_TYPE)) {
                return textEvent.getInt(EVENT_TYPE);
            } 
            
            return null;
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            return null;
        }

    }
}
