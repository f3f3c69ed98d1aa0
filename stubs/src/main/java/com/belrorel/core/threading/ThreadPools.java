package com.belrorel.core.threading;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.belrorel.util.config.ContextProperties;

import jakarta.annotation.PreDestroy;

/**
 * Stand-in for the document server's named thread pools: each pool has at most the threads that
 * the property threadpool.NAME.max says (default 2).
 */
@Component("threadPools")
public class ThreadPools {

	@Autowired
	private ContextProperties config;

	private final Map<String, ScheduledExecutorService> pools = new ConcurrentHashMap<>();

	/**
	 * Runs the task in the named pool after the delay, in milliseconds
	 */
	public <T> ScheduledFuture<T> schedule(Callable<T> task, String poolName, long delay) {
		return getPool(poolName).schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	public ScheduledExecutorService getPool(String poolName) {
		return pools.computeIfAbsent(poolName, name -> Executors
				.newScheduledThreadPool(config != null ? config.getInt("threadpool.%s.max".formatted(name), 2) : 2));
	}

	@PreDestroy
	public void shutdown() {
		pools.values().forEach(ScheduledExecutorService::shutdownNow);
	}
}
