package com.syratec.acd.service;

import com.syratec.acd.metrics.MetricMonitorRegistry;
import com.syratec.acd.model.Five9Task;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Five9Timer {
    private static final Logger LOGGER = LoggerFactory.getLogger(Five9Timer.class);

    /**
     * A single scheduler thread runs every expiry in turn, so a slow processTimer call delays all
     * other timers.
     */
    private ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1);
    /**
     * Maps the caller's key to its pending future so cancelTimer can find it; a later startTimer
     * with the same key replaces the stored reference.
     */
    private Map<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    @Autowired
    private MetricMonitorRegistry registry;

    @PostConstruct
    public void initMetrics(){
        // register the timer's executor with the metrics registry
        registry.initMetrics((ScheduledThreadPoolExecutor) scheduledThreadPool, "five9timer", "Keeps track of interaction's starvation timer");
    }

    @PreDestroy
    public void shutdown(){
        scheduledThreadPool.shutdownNow();
    }


    /**
     * Job run when a timer expires: hands the task's message to the tenants service and drops the timer.
     */
    private class WorkerThread implements Runnable {
        private String key;
        private Five9Task task;
        private volatile ScheduledFuture<?> future;
        /**
         * Looked up each time a worker is built, on the thread calling startTimer.
         */
        private final TenantsService tenantsSrv = SccAppContextUtil.getService(TenantsService.class);

        private WorkerThread(String key, Five9Task task) {
            this.key = key;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                tenantsSrv.processTimer(task.getTenantId(), task.getMessage());
                // The entry is removed only when processTimer returns normally; if it throws, the
                // key stays until cancelTimer. A newer timer stored under the key stays.
                clearTimer(key, future);

            } catch (Exception e) {
                LOGGER.error("Unexpected error", e);
            }
        }
    }

    /**
     * Start timer with required timeout and associate to task object.
     */
    public void startTimer(String key, Five9Task task, int timeout, boolean clearExisting){
        LOGGER.debug("Five9Timer::startTimer() tenantId[{}] key[{}] timeout[{}] clearExisting[{}]", task.getTenantId(), key, timeout, clearExisting ? "Yes": "No");
        try {
            if (clearExisting) {
                cancelTimer(key);
            }
            WorkerThread worker = new WorkerThread(key, task);

            // The timeout is in seconds: 30 fires 30 s later. A scheduling failure is logged and
            // swallowed, and no key is stored.
            final ScheduledFuture<?> scheduledFuture = scheduledThreadPool.schedule(worker, timeout, TimeUnit.SECONDS);
            worker.future = scheduledFuture;
            scheduledTasks.put(key, scheduledFuture);
        } catch (Exception e) {
            LOGGER.error("Error while starting timer", e);
        }
    }

    /**
     * Removes timer from scheduled tasks
     */
    private void clearTimer(String key, ScheduledFuture<?> future){
        LOGGER.debug("Five9Timer::clearTimer() key[{}]", key);
        scheduledTasks.remove(key, future);
    }

    /**
     * Cancel and remove scheduled task for parameterized key.
     */
    public void cancelTimer(String key){
        try {
            ScheduledFuture<?> scheduledFuture = scheduledTasks.get(key);
            if( null != scheduledFuture){
                // Passing false lets a job that has already started run to completion.
                scheduledFuture.cancel(false);
                scheduledTasks.remove(key);
                LOGGER.debug("Five9Timer::cancelTimer() key[{}] Canceled", key);
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
        }
    }
}
