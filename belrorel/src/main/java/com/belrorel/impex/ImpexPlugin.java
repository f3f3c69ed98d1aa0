/*
 * Installs the impex plugin on top of the base installation by registering scheduling entries,
 * loggers and servlets for the archive builder, importer and incremental archive creator.
 */
package com.belrorel.impex;

import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginException;

import java.io.IOException;

/**
 * Exposes the plugin's functionalities
 */
public class ImpexPlugin extends BelroRelPlugin {
	@Override
	public void install() throws PluginException {
		super.install();

		addScheduling("ArchiveBuilder");
		addScheduling(ArchiveImporter.NAME);
		addScheduling(IncrementalArchiveCreator.NAME);

		try {
			ContextProperties pbean = new ContextProperties();
			// Only the importer and incremental creator get schedule.enabled set to false here,
			// while ArchiveBuilder is registered for scheduling with no such property written.
			pbean.setProperty("schedule.enabled.%s".formatted(ArchiveImporter.NAME), "false");
			pbean.setProperty("schedule.enabled.%s".formatted(IncrementalArchiveCreator.NAME), "false");
			pbean.write();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		addLogger(ArchiveBuilder.class.getName(), "ArchiveBuilder");
		addLogger(ArchiveImporter.class.getName(), "ArchiveImporter");
		addLogger(IncrementalArchiveCreator.class.getName(), "IncrementalArchiveCreator");

		addServlet("ImpexService", ImpexServiceImpl.class, "/frontend/archive");
		addServlet("ArchivesData", ArchivesDataServlet.class, "/data/archives.xml");
		addServlet("IncrementalArchivesData", IncrementalArchivesDataServlet.class,
				"/data/incrementalarchives.xml");
		addServlet("ImpexFoldersData", ImpexFoldersDataServlet.class,
				"/data/impexfolders.xml");

		setRestartRequired();
	}
}
