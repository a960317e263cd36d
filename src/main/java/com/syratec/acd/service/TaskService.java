/*
 * Runs background work on one shared pool of 5 to 50 threads; threads beyond the core five end
 * after 500 ms idle. init must run before execute. TenantsService collects the futures that
 * execute returns and blocks on them through waitForCompletion. The custom queue makes the pool
 * add threads before it queues much work, and the rejection handler queues any work beyond 50
 * threads instead of refusing it.
 */
package com.syratec.acd.service;

import com.syratec.acd.metrics.MetricMonitorRegistry;
import com.syratec.foundation.performancelogger.PerformanceLogger;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@PerformanceLogger
@Service
public class TaskService {

	@Autowired
	private MetricMonitorRegistry registry;
	
	private final static Logger LOGGER = LoggerFactory.getLogger(TaskService.class);
	private final static int MAX_THREADS = 50;
	private final static int MIN_THREADS = 5;
	private final static long THREAD_KEEP_ALIVE = 500;

	private ThreadPoolExecutor service = null;

	@PostConstruct
	public void init() {
		service = newService();
	}

	@PreDestroy
	public void shutdown() {
		service.shutdown();
	}
	
	Future<Void> execute(Runnable task) {
		return service.submit(task, null);
	}

	/**
	 * Blocks on each future in turn. A failed task is logged and the loop moves on; an interrupt
	 * re-sets this thread's interrupt flag.
	 */
	static void waitForCompletion(List<Future<?>> futures) {

		for (Future<?> future : futures) {
			try {
				future.get();
			} catch (InterruptedException ie) {
				LOGGER.debug("Task was interrupted", ie);
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				LOGGER.error("Failed to process background task", e);
			}
		}
	}

	private ThreadPoolExecutor newService() {

		ThreadPoolExecutor executor = new ThreadPoolExecutor(MIN_THREADS, MAX_THREADS, THREAD_KEEP_ALIVE, TimeUnit.MILLISECONDS, new TaskQueue(), new DefaultThreadFactory());

		registry.initMetrics(executor, "acdtaskservice", "Handles tenants initialization tasks and agent status tasks");

		// Once 50 threads are running, the executor rejects the task. This handler then puts it on
		// the queue directly, bypassing the size check in offer, so the work waits instead of
		// failing. After shutdown the task is not queued.
		executor.setRejectedExecutionHandler((task, pool) -> {
			try {
				if (!pool.isShutdown()) {
					pool.getQueue().put(task);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});

		return executor;
	}

	private class TaskQueue extends LinkedBlockingQueue<Runnable> {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean offer(Runnable e) {
			// Refusing the offer once two tasks are waiting makes ThreadPoolExecutor start a new
			// thread. With 5 core threads busy and 2 tasks queued, the next submit is refused here
			// and a 6th thread starts.
			return size() <= 1 ? super.offer(e) : false;
		}
	}

	private class DefaultThreadFactory implements ThreadFactory {
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;

		DefaultThreadFactory() {
			SecurityManager securityManager = System.getSecurityManager();
			this.group = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
			this.namePrefix = "AID_ASYNC_";
		}

		@Override
		public Thread newThread(Runnable runnable) {
			// Names run from AID_ASYNC_1 to AID_ASYNC_50 and then restart at 1, so thread names
			// can repeat.
			if (threadNumber.get() > MAX_THREADS) {
				threadNumber.set(1);
			}

			StringBuilder sb = new StringBuilder(namePrefix);
			sb.append(threadNumber.getAndIncrement());

			// A stack size of 0 leaves the choice to the JVM. The daemon flag and priority are
			// reset below because a new thread inherits them from the thread that creates it.
			Thread thread = new Thread(group, runnable, sb.toString(), 0L);

			if (thread.isDaemon()) {
				thread.setDaemon(false);
			}

			if (thread.getPriority() != Thread.NORM_PRIORITY) {
				thread.setPriority(Thread.NORM_PRIORITY);
			}
			return thread;
		}
	}
}
