/*
 * Picks and supports the provider-specific helpers that read an import folder's remote storage and
 * turn its files into documents. getInstance chooses a subclass from the folder's provider, and
 * the constructor loads the document beans and the folder's tenant for the subclasses to share.
 * Subclasses supply listing, paths, names, dates, downloads and deletion. The base class uses
 * those methods to decide, against the folder cache, whether a file is new or changed. It also
 * checks in a downloaded file as a new version and copies the remote dates onto the document.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.document.Version;
import com.belrorel.core.document.dao.DocumentDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.User;
import com.belrorel.core.security.dao.TenantDAO;
import com.belrorel.importfolder.fs.FSHelper;
import com.belrorel.importfolder.ftp.FTPHelper;
import com.belrorel.importfolder.sftp.SFTPHelper;
import com.belrorel.importfolder.smb.SMBHelper;
import com.belrorel.importfolder.smb3.SMB3Helper;
import com.belrorel.util.Context;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Helper to access Import folder.
 * 
 */
public abstract class CrawlerHelper {

	protected static Logger log = LoggerFactory.getLogger(CrawlerHelper.class);

	protected ImportFolder importFolder;

	protected DocumentManager documentManager;

	protected DocumentDAO documentDao;

	protected Tenant tenant;

	/**
	 * SMB2 and SMB3 share one helper, as do FTP and FTPS; any other provider gives null, so
	 * callers must check the result before use.
	 */
	public static final CrawlerHelper getInstance(ImportFolder importFolder) throws PersistenceException {
		if (ImportFolder.PROVIDER_SMB.equals(importFolder.getProvider()))
			return new SMBHelper(importFolder);
		else if (ImportFolder.PROVIDER_SMB2.equals(importFolder.getProvider()) || ImportFolder.PROVIDER_SMB3.equals(importFolder.getProvider()))
			return new SMB3Helper(importFolder);
		else if (ImportFolder.PROVIDER_FTP.equals(importFolder.getProvider()) || ImportFolder.PROVIDER_FTPS.equals(importFolder.getProvider()))
			return new FTPHelper(importFolder);
		else if (ImportFolder.PROVIDER_SFTP.equals(importFolder.getProvider()))
			return new SFTPHelper(importFolder);
		else if (ImportFolder.PROVIDER_FILE.equals(importFolder.getProvider()))
			return new FSHelper(importFolder);
		else
			return null;
	}

	/**
	 * The beans and the tenant are resolved once here from the folder's tenant id; the constructor
	 * declares PersistenceException, so getInstance passes it on to its caller.
	 */
	protected CrawlerHelper(ImportFolder importFolder) throws PersistenceException {
		this.importFolder = importFolder;
		documentDao = Context.get().getBean(DocumentDAO.class);
		documentManager = Context.get().getBean(DocumentManager.class);

		TenantDAO tenantDao = Context.get().getBean(TenantDAO.class);
		tenant = tenantDao.findById(importFolder.getTenantId());
	}

	public abstract boolean testConnection();

	public abstract void list(Object parentFolder, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache foldersCache) throws Exception;

	public abstract Document importFile(Object remoteFile, Folder dbFolder, User loggedUser, boolean timestamp) throws Exception;

	public abstract void checkinFile(Object remoteFile, long docId, User loggedUser) throws Exception;

	public abstract String getPath(Object remoteFile) throws Exception;

	public abstract String getName(Object remoteFile) throws Exception;

	public abstract Date getLastModified(Object remoteFile);

	public abstract Date getCreationDate(Object remoteFile);

	public abstract boolean deleteFile(Object remoteFile);

	public abstract Object getFile(String remoteFilePath);

	public abstract File getContentFile(String remoteFilePath);

	/**
	 * A file is to be imported when the cache has no entry for its full path, or when the cached
	 * date is strictly before the file's last modification: cached 10:00 and file 10:05 give true,
	 * while equal dates give false.
	 */
	public boolean toBeImported(Object remoteFile, ImportFolderCache folderCache) throws Exception {
		String fullPath = getPath(remoteFile);
		Date fileDate = getLastModified(remoteFile);
		ImportFolderCache.CacheEntry entry = folderCache.get(fullPath);
		if (entry == null)
			return true;

		return entry.getDate().before(fileDate);
	}

	/**
	 * Check in the localFile into the document with the given docId.
	 */
	protected void checkin(Object remoteFile, long docId, User loggedUser, String filename, String filePath, File localFile) throws Exception {
		// A missing or zero-length local file counts as a failed download, so an exception is
		// raised and no empty version is checked in.
		if (localFile.exists() && localFile.length() > 0) {
			DocumentHistory transaction = new DocumentHistory();
			transaction.setEvent(DocumentEvent.CHECKEDIN.toString());
			transaction.setComment("remote file changed");
			transaction.setUser(loggedUser);

			Version transVersion = new Version();
			documentManager.checkin(docId, localFile, filename, true, transVersion, transaction);
			log.info("Updated document from file {}", filePath);

			// The document is reloaded and initialized after the check-in, and then its date and
			// creation are set from the remote file before it is stored again, so both follow the
			// remote file.
			Document doc = documentDao.findById(docId);

			/*
			 * Set also the date of change with the one of the remote file
			 */
			documentDao.initialize(doc);
			doc.setDate(getLastModified(remoteFile));
			doc.setCreation(getCreationDate(remoteFile));
			documentDao.store(doc);
		} else
			throw new Exception("Unable to download remote file");
	}

	public abstract void importUsingIndex(ImportFolderCrawler importFolderCrawler) throws Exception;

	public abstract int importDocumentsCount() throws Exception;
}
