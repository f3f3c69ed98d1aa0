package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportFolderCacheTest {

	@TempDir
	Path dir;

	@Test
	void keepsTheEntriesOfEachFolder() throws Exception {
		ImportFolderCache cache = new ImportFolderCache(dir.toFile());
		cache.put(new ImportFolderCache.CacheEntry("a/one.txt", new Date(), 1L));
		assertEquals(1L, cache.get("a/one.txt").getDocId());

		// A put in another folder, then a lookup back in the first one
		cache.put(new ImportFolderCache.CacheEntry("/b/two.txt", new Date(), 2L));
		assertEquals(1L, cache.get("a/one.txt").getDocId());
		assertEquals(2L, cache.get("b/two.txt").getDocId());
		assertNull(cache.get("a/three.txt"));

		// Entries survive in the files
		assertEquals(2L, new ImportFolderCache(dir.toFile()).get("b/two.txt").getDocId());
		cache.empty();
		assertNull(new ImportFolderCache(dir.toFile()).get("a/one.txt"));
	}
}
