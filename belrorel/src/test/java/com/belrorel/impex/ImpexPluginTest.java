/*
 * Checks what the impex plug-in sets up when the server starts: its servlet mappings, the
 * scheduling properties it writes into the configuration, and the beans of its scheduled tasks.
 * The second test writes a user's change to the stored configuration and runs the registry's
 * initialisation again on the data directory's plugins folder. It then checks that the change
 * survives and that the plug-in still has three schedulings, and it writes false back at the end
 * for the tests that follow.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.server.Server;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginRegistry;
import com.belrorel.util.spring.Context;

class ImpexPluginTest {

	@Test
	void installsServletsAndTasks() throws Exception {
		ServerTestSupport.start();
		BelroRelPlugin plugin = PluginRegistry.getInstance().getPlugin("belrorel-impex");

		// The lists are compared in order, so the plug-in must register its servlets in exactly
		// this order for the test to pass.
		assertEquals(List.of("/frontend/archive", "/data/archives.xml", "/data/incrementalarchives.xml",
				"/data/impexfolders.xml"), plugin.getServlets().stream().map(BelroRelPlugin.ServletMapping::mapping).toList());
		// After installation the archive importer is off: the plug-in writes false into its
		// enabled property.
		assertEquals("false", Context.get().getConfig().getProperty("schedule.enabled.ArchiveImporter"));
		// The server's defaults for a task the plug-in sets nothing for
		assertEquals("simple", Context.get().getConfig().getProperty("schedule.mode.ArchiveBuilder"));
		// Each scheduled task is a bean under the name the plug-in schedules
		assertTrue(Context.get().getBean("ArchiveBuilder") instanceof ArchiveBuilder);
		assertTrue(Context.get().getBean("ArchiveImporter") instanceof ArchiveImporter);
		assertTrue(Context.get().getBean("IncrementalArchiveCreator") instanceof IncrementalArchiveCreator);
	}

	@Test
	void keepsTheSettingsTheUserChangedAtTheNextStart() throws Exception {
		ServerTestSupport.start();
		// A new ContextProperties reads the configuration as stored, and write saves it, so the
		// change is on disk before the registry runs again.
		ContextProperties config = new ContextProperties();
		config.setProperty("schedule.enabled.IncrementalArchiveCreator", "true");
		config.write();

		// What a second start does with the plug-ins
		PluginRegistry.getInstance().init(new File(config.getProperty(Server.DATADIR), "plugins"));
		// A fresh ContextProperties is read here so that the assertion sees what the second
		// initialisation left on disk, not the object changed above.
		assertEquals("true", new ContextProperties().getProperty("schedule.enabled.IncrementalArchiveCreator"));
		assertEquals(3, PluginRegistry.getInstance().getPlugin("belrorel-impex").getSchedulings().size());
		// The property is written back as false so that later tests start from that value.
		config.setProperty("schedule.enabled.IncrementalArchiveCreator", "false");
		config.write();
	}
}
