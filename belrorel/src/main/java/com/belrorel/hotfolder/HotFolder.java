/*
 * Runs the hot folder as a standalone process controlled by a pid file. start writes the current
 * pid, starts a watchdog thread, builds the Spring context from /context.xml, then keeps the main
 * thread asleep. stop only deletes the pid file. The watchdog of the running process notices the
 * missing file within about two seconds and calls shutdown, which ends the process. restart waits
 * for the old process to die and then starts again in the current process.
 */
package com.belrorel.hotfolder;

import com.belrorel.core.runtime.RunLevel;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.webservice.soap.client.SoapAuthClient;
import com.belrorel.webservice.soap.client.SoapSystemClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class HotFolder {

	private static final Logger log = LoggerFactory.getLogger(HotFolder.class);

	protected ApplicationContext context;

	protected SoapSystemClient systemClient;

	protected SoapAuthClient authClient;

	private static HotFolder instance;

	private static File pidFile = new File("pid");

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static HotFolder get() {
		if (instance == null)
			instance = new HotFolder();
		return instance;
	}

	public static void main(String[] args) {
		initializeLogging();

		try {
			// start blocks in its sleep loop, so this call does not return while the process runs.
			if (args == null || args.length == 0)
				get().start();

			if ("start".equals(args[0]))
				get().start();
			else if ("stop".equals(args[0]))
				get().stop();
			else if ("restart".equals(args[0])) {
				// The old process, read from the pid file before the soft shutdown removes it
				Optional<ProcessHandle> old = pidFile.exists()
						? ProcessHandle.of(Long.parseLong(FileUtils.readFileToString(pidFile, "UTF-8").trim()))
						: Optional.empty();

				// Perform the soft shutdown
				get().stop();

				/*
				 * Wait for the old process to exit
				 */
				while (old.map(ProcessHandle::isAlive).orElse(false)) {
					try {
						// Polls every two seconds until the old process is no longer alive; when
						// there was no pid file the Optional is empty and the loop does not run.
						Thread.sleep(2000);
					} catch (Throwable e) {
						// Nothing to do
					}
				}

				// Start the new process
				get().start();
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Tries /log.xml and then log.xml on the class path, and URL-decodes the path so escapes such
	 * as %20 become spaces; if neither is found, getPath throws, and initializeLogging prints the
	 * error.
	 */
	private static String getLogConfigFilePath() throws UnsupportedEncodingException {
		URL configFile = null;
		try {
			configFile = HotFolder.class.getClassLoader().getResource("/log.xml");
		} catch (Exception e) {
			// Nothing to do
		}
		if (configFile == null)
			configFile = HotFolder.class.getClassLoader().getResource("log.xml");

		return URLDecoder.decode(configFile.getPath(), "UTF-8");
	}

	/**
	 * Any failure, including a null logger context, is only printed to standard error and startup
	 * goes on.
	 */
	private static void initializeLogging() {
		String log4jPath = null;

		try {
			log4jPath = getLogConfigFilePath();
			System.out.println(String.format("Taking log configuration from %s", log4jPath));

			LoggerContext loggerContext = Configurator.initialize(null, log4jPath);
			if (loggerContext == null)
				throw new IOException("Null logger context");
		} catch (Exception e) {
			System.err.println(String.format("Cannot initialize the log: %s", e.getMessage()));
		}
	}

	/**
	 * Signals a running instance to end by removing the pid file its watchdog polls; forceDelete
	 * is a second attempt if the plain delete left the file.
	 */
	public void stop() throws Exception {
		pidFile.delete();
		if (pidFile.exists())
			FileUtils.forceDelete(pidFile);
	}

	/**
	 * Each cleanup step swallows its own errors, so the later steps and the final System.exit(0)
	 * still run.
	 */
	private void shutdown() {
		log.info("HotFolder terminated");
		System.out.println("Shutting down");

		try {
			DMS.get().logout();
		} catch (Throwable e) {
			// Nothign to do
		}
		
		try {
			((AbstractApplicationContext) context).close();
		} catch (Throwable e) {
			// Nothing to do
		}

		// Stops threads named Scheduler_ and the abandoned connection cleanup thread, never the
		// current thread for the latter.
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
		for (Thread t : threadArray) {
			synchronized (t) {
				if ((t.getName().startsWith("Scheduler_"))
						|| ((t.getName().startsWith("Abandoned connection cleanup") && !Thread.currentThread().equals(t))))
					try {
						t.stop();
					} catch (Throwable e) {
						// Nothing to do
					}
			}
		}
		System.out.println("HotFolder terminated");
		log.info("HotFolder terminated");
		System.exit(0);
	}

	/**
	 * The pid is written before the watchdog starts, because the watchdog shuts down as soon as
	 * the file is missing.
	 */
	public void start() throws Exception {
		writePid();

		Thread watchdog = new Thread() {
			public void run() {
				while (pidFile.exists()) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// Nothign to do
					}
				}

				// If we arrive here means that the pid file has been deleted so
				// we need to die
				try {
					shutdown();
				} catch (Throwable e) {
					// Nothing to do
				}
			}
		};

		// Start the watchdog
		watchdog.start();

		new ContextProperties();

		// Builds the Spring's application context
		context = new ClassPathXmlApplicationContext("/context.xml");

		log.info("HotFolder started");
		log.info("runlevel: {}, aspects: {}", RunLevel.current(), RunLevel.current().getAspects());
		
		// Keeps the main thread alive; the process ends through the watchdog's shutdown.
		while (true) {
			try {
				Thread.sleep(60000);
			} catch (Throwable e) {
				// Nothing to do
			}
		}
	}

	/**
	 * The runtime MXBean name has the form pid@host, so 12345@server yields 12345; failures are
	 * swallowed and null may be returned.
	 */
	private String writePid() {
		FileWriter fw = null;
		String pid = null;
		try {
			pid = ManagementFactory.getRuntimeMXBean().getName();
			pid = pid.substring(0, pid.indexOf("@"));
			fw = new FileWriter(pidFile, false);
			fw.write(pid);
			fw.flush();
		} catch (Throwable e) {
			// Nothing to do
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
				// Nothing to do
			}
		}
		return pid;
	}
}
