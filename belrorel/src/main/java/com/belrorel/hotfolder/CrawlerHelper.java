/*
 * Abstract base for crawlers over one import folder: subclasses list candidate files, report each
 * file's path and dates, and import, check in or delete them. The only concrete method,
 * toBeImported, checks an import-folder cache keyed by path to decide whether a file needs
 * importing.
 */
package com.belrorel.hotfolder;

import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.model.WSFolder;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CrawlerHelper {

	private static final Logger log = LoggerFactory.getLogger(CrawlerHelper.class);

	protected ImportFolder importFolder;

	public CrawlerHelper(ImportFolder importFolder, String newSessionSid) {
		this.importFolder = importFolder;
	}

	public abstract void list(Object folder, int depth, List<Object> files, long max, ImportFolderCache cache)
			throws Exception;

	public abstract WSDocument importFile(Object file, long folderId) throws Exception;

	public abstract void checkinFile(Object file, long docId) throws Exception;

	public abstract String getPath(Object file) throws Exception;

	public abstract Date getLastModified(Object file) throws Exception;

	public abstract Date getCreationDate(Object file);

	/**
	 * Returns true when the file has no cache entry, or when it was modified strictly after its
	 * cached date. A file cached at 10:00 and modified at 10:05 is imported, but one modified at
	 * 10:00 is not.
	 */
	public boolean toBeImported(Object file, ImportFolderCache cache) throws Exception {
		String relativePath = getPath(file);
		Date lastModified = getLastModified(file);
		ImportFolderCache.CacheEntry entry = cache.get(relativePath);
		if (entry == null)
			return true;
		else
			return (entry.getDate().before(lastModified));
	}

	public abstract boolean importUsingIndex(HotFolderCrawler crawler, WSFolder rootFolder) throws Exception;

	public abstract int importDocumentsCount() throws Exception;

	public abstract boolean deleteFile(Object file);
}
