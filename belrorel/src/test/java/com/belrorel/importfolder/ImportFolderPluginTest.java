package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginRegistry;
import com.belrorel.util.spring.Context;

class ImportFolderPluginTest {

	@Test
	void installsServletsSchedulingAndSettings() throws Exception {
		ServerTestSupport.start();
		BelroRelPlugin plugin = PluginRegistry.getInstance().getPlugin("belrorel-importfolder");

		assertEquals(List.of("ImportFolderCrawler"), plugin.getSchedulings());
		assertEquals(List.of("/frontend/importfolders", "/data/importfolders.xml", "/data/importfolderhistories.xml"),
				plugin.getServlets().stream().map(BelroRelPlugin.ServletMapping::mapping).toList());
		ContextProperties config = Context.get().getConfig();
		assertEquals("simple", config.getProperty("schedule.mode.ImportFolderCrawler"));
		assertEquals("2", config.getProperty("threadpool.ImportFolderCrawler.max"));
		assertTrue(Context.get().getBean(ImportFolderCrawler.NAME) instanceof ImportFolderCrawler);
	}
}
