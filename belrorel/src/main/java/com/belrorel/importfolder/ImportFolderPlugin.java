/*
 * Installs the import folder job: registers its scheduling, writes default schedule, history and
 * thread pool settings, adds a dedicated logger and three servlets for the web interface, and
 * marks that a restart is needed.
 */
package com.belrorel.importfolder;

import com.belrorel.importfolder.web.ImportFolderHistoriesDataServlet;
import com.belrorel.importfolder.web.ImportFolderServiceImpl;
import com.belrorel.importfolder.web.ImportFoldersDataServlet;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginException;

import jakarta.servlet.Servlet;

import java.io.IOException;

/**
 * Plugin to define additional Job descriptor, Logger and servlets
 */
public class ImportFolderPlugin extends BelroRelPlugin {

	@Override
	public void install() throws PluginException {
		// The job is registered under the same name that keys every schedule.* and threadpool.*
		// property below.
		addScheduling(ImportFolderCrawler.NAME);

		try {
			ContextProperties pbean = new ContextProperties();

			// Both a cron expression (second 0, minute 0, every fifth hour) and simple-mode
			// timings are written; the mode is simple, with an interval of 1800000 ms (30 minutes)
			// and a delay of 1810000 ms (30 minutes 10 seconds).
			pbean.setProperty("schedule.cron.%s".formatted(ImportFolderCrawler.NAME), "00 00 0/5 * * ?");
			pbean.setProperty("schedule.length.%s".formatted(ImportFolderCrawler.NAME), "3600");
			pbean.setProperty("schedule.mode.%s".formatted(ImportFolderCrawler.NAME), "simple");
			pbean.setProperty("schedule.interval.%s".formatted(ImportFolderCrawler.NAME), "1800000");
			pbean.setProperty("schedule.delay.%s".formatted(ImportFolderCrawler.NAME), "1810000");
			pbean.setProperty("schedule.enabled.%s".formatted(ImportFolderCrawler.NAME), "true");
			pbean.setProperty("history.importfolder.ttl", "-1");
			// At most two threads in this job's pool.
			pbean.setProperty("threadpool.%s.max".formatted(ImportFolderCrawler.NAME), "2");
			pbean.setProperty("threadpool.%s.type".formatted(ImportFolderCrawler.NAME), "default");

			pbean.write();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		// Logger
		addLogger(ImportFolderCrawler.class.getName(), "ImportFolderCrawler");

		// The double cast through the raw Class type lets the compiler accept each class as
		// Class<? extends Servlet>.
		addServlet("ImportFolderService", (Class<? extends Servlet>) (Class) ImportFolderServiceImpl.class,
				"/frontend/importfolders");
		addServlet("ImportFoldersData", (Class<? extends Servlet>) (Class) ImportFoldersDataServlet.class,
				"/data/importfolders.xml");
		addServlet("ImportFolderHistoriesData",
				(Class<? extends Servlet>) (Class) ImportFolderHistoriesDataServlet.class,
				"/data/importfolderhistories.xml");

		setRestartRequired();
	}

}
