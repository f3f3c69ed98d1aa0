/*
 * Gives the inherited import-folder cache logic a directory taken from a configurable path string.
 */
package com.belrorel.hotfolder;

import com.belrorel.importfolder.ImportFolderCacheManager;

import java.io.File;

public class CacheManager extends ImportFolderCacheManager {

	private String cachePath;

	@Override
	protected File getCacheDirectory() {
		// Needs setCachePath called first, since a null path makes the File constructor throw.
		return new File(this.cachePath);
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}
}
