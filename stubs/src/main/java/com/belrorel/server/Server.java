package com.belrorel.server;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.time.Duration;
import java.time.Instant;

import javax.sql.DataSource;

import jakarta.jws.WebService;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

import com.belrorel.core.task.Task;
import com.belrorel.enterprise.cleaner.Cleaner;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginRegistry;

/**
 * The stand-in of the document server, the host program that loads the plug-ins. It reads its
 * settings from the configuration file (the system property belrorel.config, default
 * conf/context.properties): server.port (8080), server.datadir (data), server.apikey (the API key
 * of the administrator), server.password (his password), conf.importdir and conf.exportdir (the
 * archives' folders, in the data folder by default). Then it installs every plug-in on the class
 * path, boots the stand-in core with the plug-ins' Spring configurations, creates the default
 * tenant, the users admin and _importfolder and the root folder when missing, serves the plug-ins'
 * servlets, the download servlet and the SOAP services ({@link WebServices}) on 127.0.0.1, runs
 * their scheduled tasks as their schedule.* properties say, and once a day the database
 * maintenance: every {@link Cleaner} bean of the plug-ins.
 */
public class Server {

	private static final Logger log = LoggerFactory.getLogger(Server.class);

	public static final String PORT = "server.port";

	public static final String DATADIR = "server.datadir";

	public static final String APIKEY = "server.apikey";

	public static final String PASSWORD = "server.password";

	private AnnotationConfigApplicationContext context;

	private org.eclipse.jetty.server.Server jetty;

	private ThreadPoolTaskScheduler scheduler;

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.jetty.join();
	}

	/**
	 * Boots the core, the plug-ins, the web server and the scheduler
	 */
	public void start() throws Exception {
		ContextProperties config = new ContextProperties();
		File dataDir = new File(config.getProperty(DATADIR, "data"));
		// The folders of the archives, in the data folder unless set
		config.putIfAbsent("conf.importdir", new File(dataDir, "impex/in").getPath());
		config.putIfAbsent("conf.exportdir", new File(dataDir, "impex/out").getPath());
		config.write();
		PluginRegistry.getInstance().init(new File(dataDir, "plugins"));

		context = new AnnotationConfigApplicationContext(ServerConfig.class);
		Bootstrap.initialize();

		startWeb(config.getInt(PORT, 8080));
		startScheduler();
		log.info("Server started on http://127.0.0.1:{}", config.getInt(PORT, 8080));
	}

	private void startWeb(int port) throws Exception {
		jetty = new org.eclipse.jetty.server.Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		jetty.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/");
		handler.addServlet(new ServletHolder("Login", LoginServlet.class), "/login");
		handler.addServlet(new ServletHolder("Download", DownloadServlet.class), "/download");
		WebServices.publish(handler, context.getBeansWithAnnotation(WebService.class).values());
		for (BelroRelPlugin plugin : PluginRegistry.getInstance().getPlugins())
			for (BelroRelPlugin.ServletMapping servlet : plugin.getServlets())
				handler.addServlet(new ServletHolder(servlet.name(), servlet.servletClass()), servlet.mapping());
		jetty.setHandler(handler);
		jetty.start();
	}

	/**
	 * Schedules the plug-ins' tasks: in mode simple every schedule.interval.NAME milliseconds after
	 * schedule.delay.NAME, otherwise as the expression schedule.cron.NAME says; only when
	 * schedule.enabled.NAME is true. Settings that are missing get the server's defaults (simple,
	 * every minute, disabled) and are written to the configuration.
	 */
	private void startScheduler() throws IOException {
		ContextProperties config = context.getBean(ContextProperties.class);
		scheduler = new ThreadPoolTaskScheduler();
		scheduler.setPoolSize(4);
		scheduler.setThreadNamePrefix("scheduler-");
		scheduler.initialize();
		for (BelroRelPlugin plugin : PluginRegistry.getInstance().getPlugins())
			for (String name : plugin.getSchedulings()) {
				// The server's defaults where none are set
				config.putIfAbsent("schedule.mode." + name, "simple");
				config.putIfAbsent("schedule.delay." + name, "0");
				config.putIfAbsent("schedule.interval." + name, "60000");
				config.putIfAbsent("schedule.enabled." + name, "false");
				if (!"true".equals(config.getProperty("schedule.enabled." + name)))
					continue;
				Task task = context.getBean(name, Task.class);
				if ("simple".equals(config.getProperty("schedule.mode." + name)))
					scheduler.scheduleWithFixedDelay(task,
							Instant.now().plusMillis(Long.parseLong(config.getProperty("schedule.delay." + name))),
							Duration.ofMillis(Long.parseLong(config.getProperty("schedule.interval." + name))));
				else
					scheduler.schedule(task, new CronTrigger(config.getProperty("schedule.cron." + name)));
				log.info("Scheduled the task {}", name);
			}
		config.write();
		scheduler.scheduleWithFixedDelay(this::clean, Instant.now().plus(Duration.ofDays(1)), Duration.ofDays(1));
	}

	/**
	 * The database maintenance: runs every cleaner of the plug-ins
	 */
	public void clean() {
		for (Cleaner cleaner : context.getBeansOfType(Cleaner.class).values())
			try (Connection connection = context.getBean(DataSource.class).getConnection()) {
				cleaner.clean(connection);
			} catch (Exception e) {
				log.error("Cleaner {} failed: {}", cleaner.getClass().getSimpleName(), e.getMessage(), e);
			}
	}

	public void stop() {
		try {
			if (scheduler != null)
				scheduler.shutdown();
			if (jetty != null)
				jetty.stop();
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
		if (context != null)
			context.close();
	}

	public int getPort() {
		return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}
}
