/*
 * Crawls a list of import folders one after another in a single call, bringing new or changed
 * source files into the document store and tallying results in one shared CrawlStats. For each
 * folder, processImportFolder checks the import-folder quota. crawlImportFolder then picks a
 * provider helper and either imports from an index file, or lists the files, creates the folder
 * skeleton and checks each file against the folder's cache. Helpers call back into
 * afterDocumentImported and beforeDocumentImported, and failures go to onError; these update
 * counters, history rows and automation scripts. The interrupt flag and the batch size stop the
 * loops early, and afterCrawlingCompleted passes the imports and errors gathered for the folder to
 * the end automation.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.automation.Automation;
import com.belrorel.core.automation.AutomationException;
import com.belrorel.core.document.AbstractDocument;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentStatus;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.folder.FolderHistory;
import com.belrorel.core.security.authorization.PermissionException;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.enterprise.QuotaUtil;
import com.belrorel.importfolder.ImportFolderCache.CacheEntry;
import com.belrorel.importfolder.helper.CrawlerHelper;
import com.belrorel.util.exception.SkipException;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.time.Pause;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * This thread crawl some import folders to extract contents and metadata.
 */
public class Crawler implements Callable<CrawlStats> {

	/**
	 * Username of the account that owns every import and folder creation done here;
	 * crawlImportFolder and prepareFolder each look it up again.
	 */
	public static final String IMPORTFOLDER_USERNAME = "_importfolder";

	private static final String IMPORT_FOLDER = "importFolder";

	/**
	 * Name of the sequence that is advanced once per imported or updated document, kept separately
	 * for each import folder and tenant.
	 */
	public static final String COUNTER_SEQUENCE = "ifcounter";

	private Logger log;

	private List<ImportFolder> importFolders = new ArrayList<>();

	/**
	 * Shared by all folders of this call: the imported, updated and error counts keep growing,
	 * while the per-folder import and error lists are cleared at the start of each folder.
	 */
	private CrawlStats stats = new CrawlStats();

	/**
	 * Set by interrupt() and checked between folders, between source files and between skeleton
	 * folders, so the file being processed finishes before the stop takes effect.
	 */
	private boolean interrupt = false;

	private ImportFolderCacheManager cacheManager;

	private DocumentDAO documentDao;

	private SequenceDAO sequenceDao;

	private ImportFolderHistoryDAO importFolderHistoryDao;

	private UserDAO userDao;

	private ImportFolderCrawler importFolderCrawler;

	/**
	 * Takes the folders to crawl and the crawler to notify; the DAOs and the cache manager come
	 * from their static accessors at construction time.
	 */
	public Crawler(List<ImportFolder> importFolders, ImportFolderCrawler crawler, Logger log) {
		this.importFolders = importFolders;
		this.log = log;
		this.importFolderCrawler = crawler;
		
		userDao = UserDAO.get();
		cacheManager = ImportFolderCacheManager.get();
		documentDao = DocumentDAO.get();
		sequenceDao = SequenceDAO.get();
		importFolderHistoryDao = ImportFolderHistoryDAO.get();
	}

	@Override
	public CrawlStats call() throws Exception {
		log.info("Crawling {} import folders", importFolders.size());
		// Folders are handled in list order; once interrupted, the remaining ones are not started,
		// but the stats gathered so far are still returned.
		for (ImportFolder importFolder : importFolders) {
			if (interrupt)
				break;

			processImportFolder(importFolder);
		}

		log.info("Completed");

		return stats;
	}

	public boolean isInterrupt() {
		return interrupt;
	}

	public Logger getLog() {
		return log;
	}

	public CrawlStats getStats() {
		return stats;
	}
	
	public void interrupt() {
		interrupt = true;
	}

	private void processImportFolder(ImportFolder importFolder) {
		log.info("Process folder {}", importFolder.getDisplayUrl());

		try {

			// Passing false counts no new record, so the folder is stopped only when the existing
			// count already exceeds a quota; the quota exception lands in the catch below.
			HibernateImportFolderDAO.validateCount(QuotaUtil.retrieveTenant(importFolder.getTenantId()), false);

			crawlImportFolder(importFolder);
			
			afterCrawlingCompleted(importFolder);
		} catch (Exception e) {
			log.error("Unable to process folder {}", importFolder.getDisplayUrl());
			log.error(e.getMessage(), e);
		} finally {
			// Runs whether crawling succeeded or failed, so the listener hears about every folder
			// that was started.
			importFolderCrawler.onImportFolderCompleted(stats, importFolder);
		}
	}

	/**
	 * Performs a crawling of one import folder
	 */
	private void crawlImportFolder(ImportFolder importFolder) throws IOException, PersistenceException {
		// Clearing here keeps the lists handed to the end automation limited to this folder.
		stats.getImportFolderErrors().clear();
		stats.getImportFolderImports().clear();

		CrawlerHelper helper = CrawlerHelper.getInstance(importFolder, this);
		// With no helper for the provider nothing is imported, but the method returns normally, so
		// processImportFolder still runs the end automation.
		if (helper == null) {
			log.error("Implementation not found for provider {}", importFolder.getProvider());
			return;
		}

		// The user that performs the imports
		User owner = userDao.findByUsername(IMPORTFOLDER_USERNAME);

		// Check the presence of the index file
		boolean importFromIndex = checkExistenceIndexFile(helper);
		// With an index file the helper drives the whole import itself, and the cache, the listing
		// and the folder skeleton are not used.
		if (importFromIndex) {
			try {
				// If an index file is found then use it
				helper.importUsingIndex(this);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} else {
			ImportFolderCache cache = cacheManager.getCache(importFolder.getId());
			List<Object> sourceFiles = new ArrayList<>();
			List<Object> sourceFolders = new ArrayList<>();
			try {
				// List all files into the source root folder
				helper.list(null, importFolder.getDepth(), sourceFolders, sourceFiles, importFolder.getBatch(), cache);
				log.info("Listed {} files inside the tree {}", sourceFiles.size(), importFolder.getPath());
			} catch (Exception t) {
				log.error(t.getMessage(), t);
			}

			createFoldersSkeleton(importFolder, helper, importFromIndex, sourceFolders);

			processSourceFiles(sourceFiles, importFolder, helper, owner, cache);
		}
	}

	private void processSourceFiles(List<Object> sourceFiles, ImportFolder importFolder, CrawlerHelper helper,
			User owner, ImportFolderCache cache) {
		// Import all discovered entries
		for (Object sourceFile : sourceFiles) {
			// The limit is compared with the imported count of the shared stats, which includes
			// documents imported from earlier folders in this call; updates don't count toward it.
			if (interrupt || stats.getImported() >= importFolder.getBatch()) {
				log.info("Reached {} processed entries in import folder {}", importFolder.getBatch(),
						importFolder.getDisplayUrl());
				break;
			}

			// A failure on one file is logged and the loop moves on to the next.
			try {
				log.debug("Inspecting file {}", sourceFile);
				processSourceFile(sourceFile, importFolder, helper, owner, cache);
			} catch (Exception t) {
				log.error(t.getMessage(), t);
			}
		}
	}

	/**
	 * Both the import and the update counter notify the crawler through onFileImported; errors
	 * don't.
	 */
	private void increaseImported() {
		stats.setImported(stats.getImported() + 1);
		importFolderCrawler.onFileImported();
	}

	private void increaseUpdated() {
		stats.setUpdated(stats.getUpdated() + 1);
		importFolderCrawler.onFileImported();
	}

	private void increaseErrors() {
		stats.setErrors(stats.getErrors() + 1);
	}

	private void processSourceFile(Object sourceFile, ImportFolder importFolder, CrawlerHelper helper, User owner,
			ImportFolderCache cache) throws PersistenceException, IOException {
		String sourceRelativePath = helper.getPath(sourceFile); // This is the short path of the documents imported from
																// the import folder
		Folder parentFolder = prepareDocumentTargetFolder(importFolder, sourceRelativePath);

		// Check if the file is already in the cache
		if (cache.get(sourceRelativePath) != null) {
			CacheEntry entry = cache.get(sourceRelativePath);
			Date lastImported = entry.getDate();
			// The file is reimported only when its last-modified time is strictly later than the
			// time it was cached; equal times count as unchanged.
			if (lastImported.compareTo(helper.getLastModified(sourceFile)) < 0)
				// Reimport the file
				reimportExistingDocument(sourceFile, sourceRelativePath, parentFolder, importFolder, helper, owner,
						cache, entry);
			else
				log.debug("File {} skipped because already in cache", sourceRelativePath);
		} else {
			processSourceFileNotInCache(sourceFile, sourceRelativePath, parentFolder, importFolder, helper, owner,
					cache);
		}
	}

	private Document reimportExistingDocument(Object sourceFile, String sourceRelativePath, Folder parentFolder,
			ImportFolder importFolder, CrawlerHelper helper, User owner, ImportFolderCache cache, CacheEntry entry)
			throws PersistenceException {
		log.debug("Reimporting file {}", sourceRelativePath);
		// The cached id can point to a document that no longer exists; then document is null and
		// the file is imported as a new document.
		Document document = documentDao.findById(entry.getDocId());
		try {
			if (document != null) {
				// Update policy 0 means check in a new version
				if (importFolder.getUpdatePolicy() == 0) {
					// A check-in needs the document unlocked; otherwise PermissionException is
					// recorded through onError and the cache entry keeps its old date.
					if (document.getStatus() != DocumentStatus.UNLOCKED)
						throw new PermissionException(
								"The document %s is locked or checked out".formatted(document.getFileName()));
					helper.checkinFile(sourceFile, entry.getDocId(), owner);
				} else
					document = helper.importFile(sourceFile, parentFolder, owner, true);
			} else
				document = helper.importFile(sourceFile, parentFolder, owner, false);

			// The source is removed before the cache is refreshed; the new entry stamps the
			// current time rather than the file's modification time, so a later crawl reimports
			// only if the file changes after now.
			deleteImportedFile(sourceFile, sourceRelativePath, helper, importFolder, owner, document);

			cache.put(new CacheEntry(sourceRelativePath, new Date(), document.getId()));
		} catch (Exception e) {
			onError(importFolder, document, sourceRelativePath, e);
			document = null;
		}
		return document;
	}

	private Document processSourceFileNotInCache(Object sourceFile, String sourceRelativePath, Folder parentFolder,
			ImportFolder importFolder, CrawlerHelper helper, User owner, ImportFolderCache cache) {
		Document document = null;
		// The file is not in the cache. It can be already in BelroRel, but
		// not inserted by the import folder. In this case the import is skipped
		// unless the file is newer than the document.
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("folderId", parentFolder.getId());
			params.put("fileName", helper.getName(sourceFile));
			// Looks for a live document with the same file name in the target folder, mapping only
			// id, date, status and file name.
			List<Document> docs = documentDao.query(
					"select ld_id, ld_date, ld_status, ld_filename from ld_document where ld_deleted=0 and ld_folderid = :folderId and ld_filename = :fileName ",
					params, new RowMapper<Document>() {

						@Override
						public Document mapRow(ResultSet rs, int rowNum) throws SQLException {
							Document doc = new Document();
							doc.setId(rs.getLong(1));
							doc.setDate(rs.getTimestamp(2));
							int statusCode = rs.getInt(3);
							// The stored status is used as an ordinal of DocumentStatus; a value
							// outside that range throws, and the generic catch records it as an
							// error.
							doc.setStatus(DocumentStatus.values()[statusCode]);
							doc.setFileName(rs.getString(4));
							return doc;
						}
					}, null);

			if (!docs.isEmpty()) {
				// With several matches, only the first returned row is used.
				document = docs.iterator().next();
				// Only a check-in (update policy 0) touches the found document
				if (importFolder.getUpdatePolicy() == 0 && document.getStatus() != DocumentStatus.UNLOCKED)
					throw new PermissionException(
							"The document %s is locked or checked out".formatted(document.getFileName()));

				// Milliseconds are dropped from both dates before comparing: a document at
				// 10:00:00.700 and a file at 10:00:00.200 both become 10:00:00, so the file is
				// skipped as not newer.
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(document.getDate());
				cal.set(GregorianCalendar.MILLISECOND, 0);
				Date documentDate = cal.getTime();
				cal.setTime(helper.getLastModified(sourceFile));
				cal.set(GregorianCalendar.MILLISECOND, 0);
				Date fileDate = cal.getTime();
				// The skip happens when the document date is equal to or later than the file date;
				// the SkipException is logged at info level and counts neither as an error nor as
				// an import.
				if (!documentDate.before(fileDate)) {
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					throw new SkipException("The document %s dated %s is newer than file %s dated %s"
							.formatted(document.getFileName(), df.format(documentDate), sourceRelativePath,
									df.format(fileDate)));
				}
				// Update policy 0 means check in a new version
				if (importFolder.getUpdatePolicy() == 0)
					helper.checkinFile(sourceFile, document.getId(), owner);
				else
					document = helper.importFile(sourceFile, parentFolder, owner, true);
			} else
				document = helper.importFile(sourceFile, parentFolder, owner, false);

			// Here the cache is written before the source is deleted, so the entry exists even if
			// deletion keeps failing.
			cache.put(new CacheEntry(sourceRelativePath, new Date(), document.getId()));

			deleteImportedFile(sourceFile, sourceRelativePath, helper, importFolder, owner, document);
		} catch (SkipException e) {
			log.info(e.getMessage());
		} catch (Exception e) {
			onError(importFolder, document, sourceRelativePath, e);
		}

		return document;
	}

	void deleteImportedFile(Object sourceFile, String sourceRelativePath, CrawlerHelper helper,
			ImportFolder importFolder, User owner, AbstractDocument document) {
		// Does anything only when the import folder is set to delete imported sources.
		if (importFolder.isDelImport()) {
			final int maxDeletionTrials = 20;
			int currentTrial = 1;
			boolean deleted = false;
			// Makes up to 20 attempts, and every attempt, successful or not, is followed by a
			// one-second pause, so a deletion takes between one and about twenty seconds. An
			// interruption during the pause sets the thread's interrupt flag again and the loop
			// goes on.
			while (!deleted && currentTrial <= maxDeletionTrials) {
				log.debug("Trying to delete source file {}", sourceRelativePath);
				deleted = helper.deleteFile(sourceFile);
				currentTrial++;

				try {
					Pause.doPause(1000L);
				} catch (InterruptedException e) {
					log.warn("Current thread got interrupted");
					Thread.currentThread().interrupt();
				}
			}

			if (deleted) {
				log.warn("Deleted file: {}", sourceRelativePath);
			} else {
				log.warn("Unable to delete file: {}", sourceRelativePath);
				// A file left in place becomes a FILE_NOT_DELETED history entry, which saveHistory
				// stores only when a Document is at hand.
				recordSourceFileDeletionFailure(sourceRelativePath, importFolder, owner, document);
			}
		}
	}

	private void recordSourceFileDeletionFailure(String sourceRelativePath, ImportFolder importFolder, User owner,
			AbstractDocument document) {
		ImportFolderHistory history = new ImportFolderHistory();
		history.setTenantId(importFolder.getTenantId());
		history.setImportFolderId(importFolder.getId());
		history.setUser(owner);
		history.setDocument(document);
		history.setEvent(ImportFolderEvent.FILE_NOT_DELETED);
		history.setComment("Cannot delete %s".formatted(sourceRelativePath));
		history.setPathOld(FileUtil.getPath(sourceRelativePath));
		history.setFilenameOld(FileUtil.getName(sourceRelativePath));
		saveHistory(history, document, importFolder);
	}

	private Folder prepareDocumentTargetFolder(ImportFolder importFolder, String sourceRelativePath)
			throws PersistenceException {
		// Maps the relative path to its directory under the target folder: a/b/c.pdf gives /a/b,
		// while c.pdf and /c.pdf both give /.
		String dir = "/";
		int lastSlash = sourceRelativePath.lastIndexOf("/");
		if (lastSlash > 0)
			dir += sourceRelativePath.substring(0, lastSlash);

		return prepareFolder(importFolder, dir);
	}

	/**
	 * Creates all distinct folders found in the files list
	 */
	private void createFoldersSkeleton(ImportFolder importFolder, CrawlerHelper helper, boolean importFromIndex,
			List<Object> folders) {
		// Folders are created up front only when the import folder asks for empty folders too;
		// otherwise they are created as files need them.
		if (importFolder.isImportEmpty() && !importFromIndex) {
			for (Object fld : folders) {
				try {
					prepareFolder(importFolder, helper.getPath(fld));

					// The batch check comes after the folder is prepared, so one folder is still
					// created even when the limit was already reached.
					if (interrupt || stats.getImported() >= importFolder.getBatch()) {
						log.info("Reached {} processed entries in import folder {}", importFolder.getBatch(),
								importFolder.getDisplayUrl());
						break;
					}
				} catch (Exception e) {
					// folders that cannot be prepared are ignored
				}
			}
		}
	}

	/**
	 * Checks if there is an index file
	 */
	private boolean checkExistenceIndexFile(CrawlerHelper helper) {
		boolean importFromIndex = false;

		int indexCount = 0;
		try {
			// A count of zero or more means an index file exists, even one that declares no
			// documents; a negative count or an exception means there is no index.
			indexCount = helper.importDocumentsCount();
			if (indexCount >= 0) {
				importFromIndex = true;
				log.info("Index file index.xml or index.csv found");
				log.info("{} documents declared in the header of the index file", indexCount);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return importFromIndex;
	}

	public void afterCrawlingCompleted(ImportFolder importFolder) {
		/*
		 * Call the onend automation routine
		 */
		if (StringUtils.isNotEmpty(importFolder.getAutomationEnd())) {
			// The imports and errors lists are filled only when an end automation is set; they are
			// copied so the script gets this folder's results as they stand now.
			Map<String, Object> dictionary = new HashMap<>();
			dictionary.put(IMPORT_FOLDER, importFolder);
			dictionary.put("imports", new ArrayList<>(stats.getImportFolderImports()));
			dictionary.put("errors", new ArrayList<>(stats.getImportFolderErrors()));
			Automation script = new Automation("importfolder-end", importFolder.getLocale(),
					importFolder.getTenantId());

			try {
				script.evaluate(importFolder.getAutomationEnd(), dictionary);
			} catch (AutomationException e) {
				LoggerFactory.getLogger(ImportFolderCrawler.class).warn(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Uses no instance state; the script receives the document, its original path and the document
	 * transaction as the event.
	 */
	public static void beforeDocumentImported(ImportFolder importFolder, DocumentHistory transaction) {
		/*
		 * Call the automation routine for processing the document
		 */
		if (StringUtils.isNotEmpty(importFolder.getAutomation())) {
			Map<String, Object> dictionary = new HashMap<>();
			dictionary.put(IMPORT_FOLDER, importFolder);
			dictionary.put("document", transaction.getDocument());
			dictionary.put("path", transaction.getPathOld());
			dictionary.put("event", transaction);

			Automation script = new Automation("importfolder", importFolder.getLocale(), importFolder.getTenantId());

			try {
				script.evaluate(importFolder.getAutomation(), dictionary);
			} catch (AutomationException e) {
				LoggerFactory.getLogger(ImportFolderCrawler.class).warn(e.getMessage(), e);
			}
		}
	}

	public void afterDocumentImported(ImportFolder importFolder, DocumentHistory transaction) {
		// Only a STORED event counts as a new import; any other event is counted and recorded as
		// an update.
		boolean newFile = DocumentEvent.STORED.toString().equals(transaction.getEvent());
		if (newFile)
			increaseImported();
		else
			increaseUpdated();
		
		/*
		 * Update import folder counter
		 */
		try {
			// A failure to advance the counter is logged and doesn't stop the history or
			// automation steps.
			sequenceDao.next(COUNTER_SEQUENCE, importFolder.getId(), importFolder.getTenantId());
		} catch (PersistenceException e) {
			log.warn("Cannot increase the counter: %s".formatted(e.getMessage()), e);
		}
		
		// Transactions are kept only when an end automation will read them.
		if (StringUtils.isNotEmpty(importFolder.getAutomationEnd())) {
			stats.getImportFolderImports().add(transaction);
		}

		/*
		 * Record the import in the history
		 */
		String originalPath = transaction.getPathOld();
		log.debug("Imported/Updated document {} from {}", transaction.getDocument(), originalPath);

		ImportFolderHistory history = new ImportFolderHistory();
		history.setTenantId(importFolder.getTenantId());
		history.setImportFolderId(importFolder.getId());
		history.setEvent(newFile ? ImportFolderEvent.IMPORTED : ImportFolderEvent.UPDATED);
		history.setPathOld(FileUtil.getPath(originalPath));
		history.setFilenameOld(FileUtil.getName(originalPath));
		// The history row is stored only if history recording is on and the transaction's document
		// is a Document.
		saveHistory(history, transaction.getDocument(), importFolder);

		/*
		 * Call the after-automation routine
		 */
		if (StringUtils.isNotEmpty(importFolder.getAutomationAfter())) {
			Map<String, Object> dictionary = new HashMap<>();
			dictionary.put(IMPORT_FOLDER, importFolder);
			dictionary.put("document", transaction.getDocument());
			dictionary.put("path", originalPath);
			// The script gets the ImportFolderHistory built above as its event, whereas
			// beforeDocumentImported passes the document transaction.
			dictionary.put("event", history);

			Automation script = new Automation("importfolder-after", importFolder.getLocale(),
					importFolder.getTenantId());

			try {
				script.evaluate(importFolder.getAutomationAfter(), dictionary);
			} catch (AutomationException e) {
				log.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Counts the error, logs it and records an ERROR history row; with a null document the row is
	 * built but not stored.
	 */
	public void onError(ImportFolder importFolder, Document document, String originalPath, Throwable error) {
		increaseErrors();

		log.error("Error importing {}", originalPath);
		log.error(error.getMessage(), error);

		ImportFolderHistory history = new ImportFolderHistory();
		history.setTenantId(importFolder.getTenantId());
		history.setImportFolderId(importFolder.getId());
		history.setEvent(ImportFolderEvent.ERROR);
		history.setPathOld(FileUtil.getPath(originalPath));
		history.setFilenameOld(FileUtil.getName(originalPath));
		// A message longer than 4000 characters is cut by abbreviate and ends with an ellipsis.
		history.setComment(StringUtils.abbreviate(error.getMessage(), 4000));
		saveHistory(history, document, importFolder);

		if (StringUtils.isNotEmpty(importFolder.getAutomationEnd())) {
			// Kept only for the end automation, like the imports in afterDocumentImported.
			stats.getImportFolderErrors().add(history);
		}
	}

	private void saveHistory(ImportFolderHistory history, AbstractDocument document, ImportFolder importFolder) {
		// All three conditions must hold: a null document or another AbstractDocument subtype is
		// not stored. Store failures are logged, not thrown.
		if (importFolder.isRecordHistory() && document != null && document instanceof Document doc)
			try {
				importFolderHistoryDao.store(history, doc);
			} catch (Exception e) {
				log.error("Cannot save history for document {} from import folder {}", document.getFileName(),
						importFolder.getDisplayUrl(), e);
			}
	}

	/**
	 * Prepare the folder for import
	 */
	protected Folder prepareFolder(ImportFolder importFolder, String dirPath) throws PersistenceException {
		FolderHistory transaction = new FolderHistory();
		// Each call looks up the import user and the target folder again.
		User owner = userDao.findByUsername(Crawler.IMPORTFOLDER_USERNAME);
		transaction.setUser(owner);
		FolderDAO folderDao = FolderDAO.get();
		Folder folder = folderDao.findFolder(importFolder.getTargetFolderId());
		Folder f = null;
		// When the import folder's target folder isn't found, nothing is created and null is
		// returned; otherwise createPath resolves dirPath under it with the import folder's
		// inherit-rights setting.
		if (folder != null) {
			f = folderDao.createPath(folder, dirPath, importFolder.isInheritRights(), transaction);
		}
		log.debug("Prepared folder {}", dirPath);
		return f;
	}
}
