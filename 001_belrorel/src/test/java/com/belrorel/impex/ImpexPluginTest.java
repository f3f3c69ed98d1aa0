package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginRegistry;
import com.belrorel.util.spring.Context;

class ImpexPluginTest {

	@Test
	void installsServletsAndTasks() throws Exception {
		ServerTestSupport.start();
		BelroRelPlugin plugin = PluginRegistry.getInstance().getPlugin("belrorel-impex");

		assertEquals(List.of("/frontend/archive", "/data/archives.xml", "/data/incrementalarchives.xml",
				"/data/impexfolders.xml"), plugin.getServlets().stream().map(BelroRelPlugin.ServletMapping::mapping).toList());
		assertEquals("false", Context.get().getConfig().getProperty("schedule.enabled.ArchiveImporter"));
		// Each scheduled task is a bean under the name the plug-in schedules
		assertTrue(Context.get().getBean("ArchiveBuilder") instanceof ArchiveBuilder);
		assertTrue(Context.get().getBean("ArchiveImporter") instanceof ArchiveImporter);
		assertTrue(Context.get().getBean("IncrementalArchiveCreator") instanceof IncrementalArchiveCreator);
	}
}
