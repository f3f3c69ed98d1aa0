package com.belrorel.importfolder.helper;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.importfolder.Crawler;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.importfolder.helper.fs.FSHelper;
import com.belrorel.importfolder.helper.ftp.FTPHelper;
import com.belrorel.importfolder.helper.sftp.SFTPHelper;
import com.belrorel.importfolder.helper.smb.SMBHelper;
import com.belrorel.importfolder.helper.smb3.SMB3Helper;
import com.belrorel.util.TagUtil;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Common interface for all classes that are capable of open/connect a remote
 * field system, get the files/folders hierarchy and get the files content for
 * import purposes.
 * 
 */
public abstract class CrawlerHelper {
	private static final Logger log = LoggerFactory.getLogger(CrawlerHelper.class);

	protected ImportFolder importFolder;

	protected Crawler crawler;

	protected DocumentManager documentManager;

	protected DocumentDAO documentDao;

	protected Tenant tenant;

	/**
	 * Maps the folder's provider string to a helper: "smb2" and "smb3" share SMB3Helper, and "ftp"
	 * and "ftps" share FTPHelper. An unknown or null provider returns null, so callers must check
	 * the result.
	 */
	public static final CrawlerHelper getInstance(ImportFolder importFolder, Crawler crawler)
			throws PersistenceException {
		if ("smb".equals(importFolder.getProvider()))
			return new SMBHelper(importFolder, crawler);
		if ("smb2".equals(importFolder.getProvider()) || "smb3".equals(importFolder.getProvider()))
			return new SMB3Helper(importFolder, crawler);
		else if ("ftp".equals(importFolder.getProvider()) || "ftps".equals(importFolder.getProvider()))
			return new FTPHelper(importFolder, crawler);
		else if ("sftp".equals(importFolder.getProvider()))
			return new SFTPHelper(importFolder, crawler);
		else if ("file".equals(importFolder.getProvider()))
			return new FSHelper(importFolder, crawler);
		return null;
	}

	/**
	 * Every subclass goes through here, so tenant, DAOs and document manager are set before any
	 * listing or import runs. The tenant is loaded from the import folder's tenant ID.
	 */
	protected CrawlerHelper(ImportFolder importFolder, Crawler crawler) throws PersistenceException {
		this.importFolder = importFolder;
		this.crawler = crawler;
		this.documentDao = DocumentDAO.get();
		this.documentManager = DocumentManager.get();
		this.tenant = TenantDAO.get().findById(importFolder.getTenantId(), true);
	}

	/**
	 * Templates are keyed by name. If two templates share a name, the one iterated later replaces
	 * the earlier. The list is initialized first, so the returned templates can be used outside
	 * the loading session.
	 */
	protected Map<String, Template> prepareTemplates() throws PersistenceException {
		// Prepare templates cache
		List<Template> allTemplates = TemplateDAO.get().findAll(tenant.getId());
		Map<String, Template> templates = new HashMap<>();
		// Initialize before passing the templates to the detached the session
		for (Template t : TemplateDAO.get().initialize(allTemplates))
			templates.put(t.getName(), t);
		return templates;
	}

	/**
	 * Checks if the connection and login are fine
	 * 
	 */
	public abstract boolean testConnection();

	/**
	 * Performs a listing and gets all folders and files paths.
	 * 
	 * @param parent the parent object coming from the last invocations. Can be
	 *        null for starting the listing
	 * @param depth the number of levels or space to listfolders in depth
	 * @param folders this list should be filled with the paths of all folders
	 * @param files this list should be filled with the paths of all files
	 * @param max the max number of file paths to be retrieved. When zero or a
	 *        negative number it means no limit on files number
	 * @param cache optional cache with the files to be imported
	 * 
	 * @throws IOException in case of I/O error
	 */
	public abstract void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) throws IOException;

	/**
	 * Imports a file from the remote system to the local one
	 * 
	 * @param file the link to the remote resource
	 * @param folder the parent folder
	 * @param owner who commits the operation
	 * @param timestamp flag to enable the timestamp
	 * 
	 * @return the new document
	 * 
	 * @throws IOException in case of I/O error
	 * @throws PersistenceException error at database level
	 */
	public abstract Document importFile(Object file, Folder folder, User owner, boolean timestamp)
			throws PersistenceException, IOException;

	/**
	 * Checks-in a document when an update for that document is detected
	 * 
	 * @param file the link to the remote resource
	 * @param docId the ID of the updates document
	 * @param owner who commits the operation
	 * 
	 * @throws IOException in case of I/O error
	 * @throws PersistenceException error at database level
	 */
	public abstract void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException;

	/**
	 * Gets the relative path of a resource
	 * 
	 * @param file the link to the remote resource
	 * 
	 * @return the relative path of the resource
	 * 
	 * @throws IOException in case of I/O error
	 */
	public abstract String getPath(Object file) throws IOException;

	/**
	 * Gets the file name of a resource
	 * 
	 * @param file the link to the remote resource
	 * 
	 * @return the file name of the resource
	 */
	public abstract String getName(Object file);

	/**
	 * Gets the last modification data of a resource
	 * 
	 * @param file the link to the remote resource
	 * 
	 * @return the last modification data of the resource
	 */
	public abstract Date getLastModified(Object file);

	/**
	 * Gets the creation data of a resource
	 * 
	 * @param file the link to the remote resource
	 * 
	 * @return the creation data of the resource
	 */
	public abstract Date getCreationDate(Object file);

	/**
	 * Checks if the given file has already been imported or it has the last
	 * modified more recent than the date of the last import.
	 * 
	 * @param file the link to the resource
	 * @param cache the dates map
	 * 
	 * @return true if the document has never been imported or it was explicitly
	 *         modified
	 * 
	 * @throws IOException error on converting the file in canonical path
	 */
	public boolean toBeImported(Object file, ImportFolderCache cache) throws IOException {
		// The cache is keyed by this relative path, so getPath must return the same string for a
		// file on every run.
		String path = getPath(file);
		Date lastModified = getLastModified(file);

		ImportFolderCache.CacheEntry entry = cache.get(path);

		if (entry == null) {
			log.debug("Path {} not in cache so it should be imported", path);
			/*
			 * Was never imported
			 */
			return true;
		} else {
			// The comparison is strict. A file whose last modified date equals the cached date is
			// not imported again; only a strictly newer date triggers a re-import.
			boolean toImport = entry.getDate().before(lastModified);
			if (toImport)
				log.debug("Path {} already in cache but last modified is newer so it should be imported", path);
			else
				log.debug("Path {} already in cache and with a newer date so it should not be imported", path);

			return toImport;
		}
	}

	protected Document create(Object file, Folder folder, User owner, boolean timestamp, String remoteFileName,
			String remoteFilePath, File localFile) throws PersistenceException, IOException {
		/*
		 * Normalize the meta-data
		 */
		Set<String> tags = null;
		// Tags are only parsed when the import folder defines some. Otherwise tags stays null and
		// is passed to the document as-is.
		if (StringUtils.isNotEmpty(importFolder.getTags()))
			tags = TagUtil.extractTags(tenant.getName(), importFolder.getTags());

		// Prepare the identity transaction log entry
		DocumentHistory transaction = new DocumentHistory();
		transaction.setTenantId(folder.getTenantId());
		transaction.setEvent(DocumentEvent.STORED);
		transaction.setComment("");
		transaction.setUser(owner);

		// Prepare the document's metadata bean
		Document doc = new Document();
		doc.setTenantId(folder.getTenantId());
		doc.setFileName(remoteFileName);
		doc.setFolder(folder);
		doc.setLocale(importFolder.getLocale());
		doc.setTemplateId(importFolder.getTemplateId());
		doc.setFillerId(importFolder.getFillerId());

		// The document keeps its own default fill mode unless the import folder sets one.
		if (importFolder.getFillMode() != null)
			doc.setFillMode(importFolder.getFillMode());

		doc.setDate(getLastModified(file));
		doc.setCreation(getCreationDate(file));
		doc.setTagsFromWords(tags);

		// Add a timestamp if enabled
		if (timestamp) {
			// A timestamp is appended to the base name and the extension is re-added. For example,
			// "report.pdf" becomes "report_yyyyMMdd_HHmmss.pdf". A name without an extension, such
			// as "notes", gets no trailing dot.
			DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String title = "%s_%s".formatted(FileUtil.getBaseName(remoteFileName), df.format(new Date()));
			String extension = FileUtil.getExtension(remoteFileName);
			doc.setFileName("%s%s".formatted(title, StringUtils.isNotEmpty(extension) ? (".%s".formatted(extension))
					: ""));
		}

		// The relative source path goes into pathOld before the before-import hook, so the hook
		// can identify the remote file.
		String path = getPath(file);
		transaction.setDocument(doc);
		transaction.setPathOld(path);
		Crawler.beforeDocumentImported(importFolder, transaction);

		// Archive the file
		doc = documentManager.create(localFile, doc, transaction).getDocument();
		log.info("Imported new file {} into document {}", path, doc.getFileName());
		// pathOld is set again so afterDocumentImported always receives the source path, whatever
		// create did with the transaction.
		transaction.setPathOld(path);
		crawler.afterDocumentImported(importFolder, transaction);
		return doc;
	}

	/**
	 * A missing or zero-length local copy counts as a failed download. It raises IOException and
	 * no check-in is attempted.
	 */
	protected void checkin(Object remoteFile, long docId, User owner, String remoteFileName, String remoteFilePath,
			File localFile) throws IOException, PersistenceException {
		// Check if the file contains something
		if (localFile.exists() && localFile.length() > 0) {
			/*
			 * Alright the file exists, replace it with the more recent version
			 */
			DocumentHistory transaction = new DocumentHistory();
			transaction.setEvent(DocumentEvent.CHECKEDIN);
			transaction.setComment("remote file changed");
			transaction.setUser(owner);

			// The current document is loaded only so the before-import hook sees it attached to
			// the transaction.
			Document doc = documentDao.findById(docId, true);

			String path = getPath(remoteFile);
			transaction.setDocument(doc);
			transaction.setPathOld(path);
			Crawler.beforeDocumentImported(importFolder, transaction);

			// Archive the file
			documentManager.checkin(docId, localFile, remoteFileName, true, new Document(), transaction);
			log.info("Updated document from file {}", path);

			// The document is reloaded after the check-in. Its dates are then overwritten with the
			// remote file's dates and stored, before the after-import hook runs.
			doc = documentDao.findById(docId, true);

			doc.setDate(getLastModified(remoteFile));
			doc.setCreation(getCreationDate(remoteFile));

			documentDao.store(doc);
			crawler.afterDocumentImported(importFolder, transaction);
		} else
			throw new IOException("Unable to download remote file");
	}

	public abstract void importUsingIndex(Crawler crawler) throws PersistenceException, IOException,
			ParserConfigurationException, SAXException;

	public abstract int importDocumentsCount() throws IOException, PersistenceException, ParserConfigurationException,
			SAXException;

	/**
	 * Deletes a remote file
	 * 
	 * @param file the file to delete
	 * 
	 * @return true if deleted successfully
	 */
	public abstract boolean deleteFile(Object file);

	/**
	 * Retrieves a file given its relative path. If no matching file is found
	 * null will be returned.
	 * 
	 * @param path relative resource path
	 * 
	 * @return the corresponding file
	 */
	public abstract Object getFile(String path);

	/**
	 * Retrieves the file corresponding to a given relative path.
	 * 
	 * @param path the relative path
	 * 
	 * @return the actual file
	 */
	public abstract File getContentFile(String path);
}
