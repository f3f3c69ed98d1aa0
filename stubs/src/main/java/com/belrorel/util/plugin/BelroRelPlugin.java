package com.belrorel.util.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jakarta.servlet.Servlet;

/**
 * Stand-in for the document server's base of the plug-ins. {@link #install()} declares what the
 * plug-in adds to the server (scheduled tasks, loggers, servlets); the {@link PluginRegistry}
 * reads those declarations and serves them. Each plug-in has a data folder of its own.
 */
public abstract class BelroRelPlugin {

	protected Logger log = LoggerFactory.getLogger(BelroRelPlugin.class);

	private String id;

	private File dataFolder;

	private final List<String> schedulings = new ArrayList<>();

	private final Map<String, String> loggers = new LinkedHashMap<>();

	private final List<ServletMapping> servlets = new ArrayList<>();

	private boolean restartRequired = false;

	void init(String id, File dataFolder) {
		this.id = id;
		this.dataFolder = dataFolder;
		log = LoggerFactory.getLogger(getClass());
	}

	/**
	 * Declares what the plug-in adds to the server
	 */
	public void install() throws PluginException {
		log.info("Install the plug-in {}", id);
	}

	public String getId() {
		return id;
	}

	/**
	 * A file or folder in the data folder of the plug-in
	 */
	public File resolveDataPath(String path) {
		dataFolder.mkdirs();
		return new File(dataFolder, path);
	}

	/**
	 * Declares a scheduled task: the Spring bean with that name, run as the schedule.*.NAME
	 * properties say
	 */
	protected void addScheduling(String taskName) {
		schedulings.add(taskName);
	}

	/**
	 * Declares a log of its own for a logger
	 */
	protected void addLogger(String loggerName, String appenderName) {
		loggers.put(loggerName, appenderName);
	}

	protected void addServlet(String name, Class<? extends Servlet> servletClass, String mapping) {
		servlets.add(new ServletMapping(name, servletClass, mapping));
	}

	protected void setRestartRequired() {
		restartRequired = true;
	}

	public List<String> getSchedulings() {
		return schedulings;
	}

	public Map<String, String> getLoggers() {
		return loggers;
	}

	public List<ServletMapping> getServlets() {
		return servlets;
	}

	public boolean isRestartRequired() {
		return restartRequired;
	}

	/**
	 * A servlet that a plug-in declares
	 */
	public record ServletMapping(String name, Class<? extends Servlet> servletClass, String mapping) {
	}
}
