/*
 * Times a message flow by starting a StopWatchThreadLocal watch named after the flow type, then
 * stopping and logging it.
 */
package com.syratec.acd.util;

import com.syratec.foundation.performancelogger.StopWatchThreadLocal;
import com.syratec.text.common.MessageType;

public class MessageFlowTimerUtil {

	private MessageFlowTimerUtil() {

	}

	public static void startMsgFlowTimer(MessageType flowType) {
		// A null flowType throws NullPointerException here, before any timer starts.
		StopWatchThreadLocal.startAndLog(flowType.name());
	}

	public static void stopMsgFlowTimer() {
		StopWatchThreadLocal.stopAndLog();
	}

}
