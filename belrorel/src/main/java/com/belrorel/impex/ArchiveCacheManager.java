package com.belrorel.impex;

import com.belrorel.util.plugin.BelroRelPlugin;
import com.belrorel.util.plugin.PluginRegistry;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Manager for archive caches.
 */
@Component("archiveCacheManager")
public class ArchiveCacheManager {

	private static final Logger log = LoggerFactory.getLogger(ArchiveCacheManager.class);

	/**
	 * Retrieves the cache for a given archive. If such cache does not exist, it is automatically
	 * created.
	 * 
	 * @param archive the archive
	 * 
	 * @return the cache
	 * 
	 * @throws IOException an I/O error occurred
	 */
	public ArchiveCache getCache(Archive archive) throws IOException {
		// There is one cache file per archive id, for example cache-42.txt. Touching creates it
		// empty when missing, so ArchiveCache always receives an existing file.
		File cacheFile = new File(getCacheDirectory(), "cache-%d.txt".formatted(archive.getId()));
		FileUtils.touch(cacheFile);
		return new ArchiveCache(cacheFile);
	}

	/**
	 * Deletes a cache if it exists for a given archive.
	 * 
	 * @param archive the archive
	 * 
	 * @throws IOException an I/O error occurred
	 */
	public void deleteCache(Archive archive) throws IOException {
		File cacheFile = new File(getCacheDirectory(), "cache-%d.txt".formatted(archive.getId()));
		if (cacheFile.exists())
			FileUtils.forceDelete(cacheFile);
	}

	/**
	 * Retrieves the directory where the caches files must be put
	 * 
	 * @return the cache directory
	 */
	private File getCacheDirectory() {
		// Lookup failures are logged, not thrown, and the initial file is returned.
		File file = new File("");
		try {
			BelroRelPlugin impexPlugin = PluginRegistry.getInstance().getManager()
					.getPlugin("belrorel-impex");
			file = impexPlugin.resolveDataPath("cache");

			// mkdir creates only the last level, so the plugin data path must already exist.
			if (!file.exists())
				file.mkdir();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return file;
	}
}
