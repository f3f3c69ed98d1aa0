/*
 * Gives out one cache per import folder, each rooted in a subdirectory named by the folder id
 * under the import folder plugin's "cache" data directory.
 */
package com.belrorel.importfolder;

import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginRegistry;
import com.belrorel.util.spring.Context;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The main singleton that manages all cache files.
 * 
 */
@Component("importFolderCacheManager")
public class ImportFolderCacheManager {

	private static final Logger log = LoggerFactory.getLogger(ImportFolderCacheManager.class);

	public static ImportFolderCacheManager get() {
		return Context.get(ImportFolderCacheManager.class);
	}

	/**
	 * Each call builds a new ImportFolderCache, so the last-folder entries loaded by one returned
	 * cache are not seen by another.
	 */
	public ImportFolderCache getCache(long importFolderId) {
		File root = new File(getCacheDirectory(), Long.toString(importFolderId));
		return new ImportFolderCache(root);
	}

	public void deleteCache(long importFolderId) {
		File root = new File(getCacheDirectory(), Long.toString(importFolderId));
		new ImportFolderCache(root).empty();
	}

	/**
	 * Falls back to a relative "cache" directory if the plugin lookup throws; mkdir creates only
	 * the last level.
	 */
	protected File getCacheDirectory() {
		File file = new File("cache");
		try {
			BelroRelPlugin importFolderPlugin = PluginRegistry.getInstance().getManager()
					.getPlugin("belrorel-importfolder");
			file = importFolderPlugin.resolveDataPath("cache");
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		if (!file.exists())
			file.mkdir();
		return file;
	}
}
