package com.belrorel.core.task;

import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import com.belrorel.core.lock.LockManager;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's scheduled task: a named job that runs {@link #runTask()},
 * counts its progress against a size, and can be asked to stop. A task that is not concurrent runs
 * holding the lock of its name.
 */
public abstract class Task implements Runnable {

	protected Logger log = LoggerFactory.getLogger(Task.class);

	@Autowired
	protected ContextProperties config;

	@Autowired
	protected LockManager lockManager;

	@Autowired
	protected UserDAO userDao;

	private String name;

	protected long size = 0;

	private long progress = 0;

	protected boolean interruptRequested = false;

	private boolean running = false;

	/**
	 * Identifier of the current run, that holds the task's lock
	 */
	protected String transactionId = UUID.randomUUID().toString();

	private String lastReport;

	protected Task(String name) {
		this.name = name;
	}

	/**
	 * The configuration: the one given to the task, otherwise the one of the Spring context
	 */
	public ContextProperties getConfig() {
		return config != null ? config : Context.get().getConfig();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	/**
	 * One more step done
	 */
	public void next() {
		progress++;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Asks the running task to stop
	 */
	public synchronized void interrupt() {
		interruptRequested = true;
	}

	public abstract boolean isIndeterminate();

	public abstract boolean isConcurrent();

	protected abstract void runTask() throws TaskException;

	/**
	 * The report of the last run, in the given language
	 */
	protected String prepareReport(Locale locale) {
		return null;
	}

	public String getLastReport() {
		return lastReport;
	}

	@Override
	public void run() {
		if (running)
			return;
		transactionId = UUID.randomUUID().toString();
		if (!isConcurrent() && lockManager != null && !lockManager.get(name, transactionId)) {
			log.info("Task {} is already running", name);
			return;
		}
		running = true;
		interruptRequested = false;
		size = 0;
		progress = 0;
		try {
			log.info("Task {} started", name);
			runTask();
			lastReport = prepareReport(Locale.ENGLISH);
			log.info("Task {} ended", name);
		} catch (Exception e) {
			log.error("Task {} failed: {}", name, e.getMessage(), e);
		} finally {
			running = false;
			if (lockManager != null)
				lockManager.release(name, transactionId);
		}
	}
}
