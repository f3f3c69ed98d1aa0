/*
 * Imports files from locally configured folders into a remote DMS through its web service, as a
 * task built on ImportFolderCrawler. runTask checks the connection and API key and sizes the
 * progress from the batch limits. crawlImportFolders then reads the folder.N.* definitions from
 * the configuration and passes each enabled one to crawlImportFolder. That method creates the
 * matching subfolder on the server for each listed file, then imports the file, checks in a new
 * version or skips it. It decides using a per-folder cache of path, date and document id. The
 * imported, updated and errors counters are shared by these methods and feed the report.
 */
package com.belrorel.hotfolder;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentStatus;
import com.belrorel.core.lock.LockManager;
import com.belrorel.i18n.I18N;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.importfolder.ImportFolderCacheManager;
import com.belrorel.importfolder.ImportFolderCrawler;
import com.belrorel.util.LocaleUtil;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.spring.Context;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.model.WSFolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * Crawls the import folders and store matching files in the server.
 */
public class HotFolderCrawler extends ImportFolderCrawler {

	public static final String NAME = "HotFolderCrawler";

	private long imported = 0;

	private long updated = 0;

	private long errors = 0;

	private int count = 0;

	/**
	 * Files handled in the current crawl; reset once in crawlImportFolders, raised per listed file
	 * in crawlImportFolder, and compared with each folder's batch limit.
	 */
	private long currentImportFolderCount = 0;

	/**
	 * Installs a lock manager that grants every lock and releases nothing, so the crawler itself
	 * takes no real locks.
	 */
	public HotFolderCrawler() {
		setName(NAME);
		log = LoggerFactory.getLogger(HotFolderCrawler.class);
		lockManager = new LockManager() {
			@Override
			public boolean get(String lockName, String transactionId) {
				return true;
			}

			@Override
			protected boolean getInternal(String lockName, String transactionId) {
				return true;
			}

			@Override
			public void release(String lockName, String transactionId) {
				/*
				 * Nothing to do
				 */
			}
		};
	}

	/**
	 * Logs in with the trimmed apikey property; a non-empty session id counts as success,
	 * otherwise an exception naming the url property is thrown.
	 */
	private void checkConnection() throws Exception {
		/*
		 * Test the server connection
		 */
		DMS.get().testConnection();

		// verify that the API-Key is valid
		DMS.get().login(getConfig().getProperty("apikey").trim());
		if (!StringUtils.isEmpty(DMS.get().getSid())) {
			log.info("License verified");
		} else {
			throw new Exception("Unable to connect to DMS instance at %s".formatted(getConfig().getProperty("url")));
		}

		log.info("Server connected");
	}

	/**
	 * Crawles all the configured folders and import the included files
	 */
	public void crawlImportFolders() {
		this.errors = 0;
		this.imported = 0;
		this.updated = 0;
		this.currentImportFolderCount = 0;

		Collection<ImportFolder> folders = loadImportFolders();
		log.info("Found {} folders to import", folders.size());

		for (ImportFolder importFolder : folders) {
			if (interruptRequested)
				break;
			if (!importFolder.isEnabled())
				continue;
			if (currentImportFolderCount >= importFolder.getBatch()) {
				log.info("Reached {} processed entries in import folder {}", importFolder.getBatch(),
						importFolder.getDisplayUrl());
				continue;
			}

			log.info("Process folder {}", importFolder.getDisplayUrl());
			try {
				crawlImportFolder(importFolder);
				System.gc();
			} catch (IOException e) {
				log.error("Unable to process folder {}", importFolder.getDisplayUrl());
				log.error(e.getMessage(), e);
			} finally {
				// Advances progress by the unused part of the batch, so a batch of 50 with 20
				// handled adds 30.
				if (currentImportFolderCount < importFolder.getBatch())
					setProgress(getProgress() + (importFolder.getBatch() - currentImportFolderCount));
			}
		}
	}

	/**
	 * Scans keys folder.0.path to folder.99.path and builds a file-provider folder for each
	 * non-empty one; template, tags and batch are set only when present, otherwise the
	 * ImportFolder defaults stay.
	 */
	private Collection<ImportFolder> loadImportFolders() {
		List<ImportFolder> folders = new ArrayList<>();
		ContextProperties config = Context.get().getConfig();
		for (int i = 0; i < 100; i++) {
			if (StringUtils.isNotEmpty(config.getProperty("folder.%d.path".formatted(i)))) {
				ImportFolder importFolder = new ImportFolder();
				importFolder.setId(i);
				importFolder.setProvider("file");
				importFolder.setPath(config.getProperty("folder.%d.path".formatted(i)));
				importFolder.setDelImport(config.getBoolean("folder.%d.delete".formatted(i)));
				importFolder.setDepth(config.getInt("folder.%d.depth".formatted(i)));
				importFolder.setEnabled(config.getBoolean("folder.%d.enabled".formatted(i)));

				importFolder.setExcludes(config.getProperty("folder.%d.excludes".formatted(i)));
				importFolder.setIncludes(config.getProperty("folder.%d.includes".formatted(i)));
				importFolder.setLocale(LocaleUtil.toLocale(config.getProperty("folder.%d.locale".formatted(i))));
				importFolder.setTargetFolderId(config.getLong("folder.%d.target".formatted(i)));
				importFolder.setMaxSize(null);
				if (StringUtils.isNotEmpty(config.getProperty("folder.%d.template".formatted(i)))) {
					importFolder.setTemplateId(config.getLong("folder.%d.template".formatted(i)));
				}
				if (StringUtils.isNotEmpty(config.getProperty("folder.%d.tags".formatted(i)))) {
					importFolder.setTags(config.getProperty("folder.%d.tags".formatted(i)));
				}
				if (StringUtils.isNotEmpty(config.getProperty("folder.%d.batch".formatted(i))))
					importFolder.setBatch(config.getLong("folder.%d.batch".formatted(i)));
				folders.add(importFolder);
				log.debug("Found folder: {}", importFolder);
			}
		}
		return folders;
	}

	/**
	 * Imports the files of a single import folder into its target folder.
	 * 
	 * @param importFolder the import folder descriptor
	 */
	private void crawlImportFolder(ImportFolder importFolder) throws IOException {
		CrawlerHelper helper = new LocalHelper(importFolder);

		// Retrieve the target folder
		WSFolder targetFolder = null;
		try {
			targetFolder = DMS.get().getFolder(importFolder.getTargetFolderId());
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		// A missing or unreadable target folder counts as one error and the folder is skipped.
		if (targetFolder == null) {
			log.error("Target Folder not found. Exit");
			errors++;
			return;
		}

		try {
			// When the helper imports through an index, the folder is finished here and progress
			// grows by its document count; an exception skips the folder without counting an
			// error.
			boolean importFromIndex = helper.importUsingIndex(this, targetFolder);
			if (importFromIndex) {
				setProgress(getProgress() + helper.importDocumentsCount());
				return;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return;
		}

		ImportFolderCache cache = Context.get(ImportFolderCacheManager.class).getCache(importFolder.getId());

		List<Object> files = new ArrayList<Object>();
		try {
			// Lists at most the batch limit down to the configured depth; a failed listing is
			// logged and whatever was listed is still processed.
			helper.list(null, importFolder.getDepth(), files, importFolder.getBatch(), cache);
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
		log.info("Listed {} files", files.size());

		for (Object file : files) {
			if (interruptRequested)
				break;
			if (currentImportFolderCount >= importFolder.getBatch()) {
				log.info("Reached {} processed entries in import folder {}", importFolder.getBatch(),
						importFolder.getDisplayUrl());
				break;
			}

			try {
				log.debug("Inspecting file {}", file.toString());
				String path = helper.getPath(file);

				/*
				 * This is the directory that will be used to catalog the
				 * current file
				 */
				String dir = "/";
				// For a/b/c.pdf lastSlash is 3 and dir becomes /a/b; a name with no slash, or only
				// a leading one, maps to the root /.
				int lastSlash = path.lastIndexOf("/");
				if (lastSlash > 0) {
					dir += path.substring(0, lastSlash);
				}

				// now we have the path without the filename and we can create
				// all directories on the target folder
				WSFolder parentFolder = prepareWSFolder(importFolder, dir);

				// A cached file is handled only when its last-modified date is newer than the
				// cached import date; otherwise it is just counted.
				if (cache.get(path) != null) {
					ImportFolderCache.CacheEntry entry = cache.get(path);
					Date lastImported = entry.getDate();
					if (lastImported.compareTo(helper.getLastModified(file)) < 0) {
						// If the cached document still exists and is unlocked, a new version is
						// checked in; if it is gone, the file is imported again as a new document.
						WSDocument document = DMS.get().getDocument(entry.getDocId());
						try {
							if (document != null) {
								// check some status information
								if (document.getStatus() != DocumentStatus.UNLOCKED.ordinal()) {
									log.info("The document {} is locked or checked out", document.getFileName());
									continue;
								}

								// now it's safe to replace the document with the
								// new one
								helper.checkinFile(file, entry.getDocId());
								updated++;

								if (importFolder.isDelImport()) {
									boolean deleted = helper.deleteFile(file);
									if (deleted)
										log.warn("Deleted file: {}", path);
									else
										log.warn("Unable to delete file: {}", path);
								}
							} else {
								document = helper.importFile(file, parentFolder.getId());
								imported++;

								if (importFolder.isDelImport()) {
									boolean deleted = helper.deleteFile(file);
									if (deleted)
										log.warn("Deleted file: {}", path);
									else
										log.warn("Unable to delete file: {}", path);
								}
							}

							// Refreshes the entry with the current date and document id, so the
							// file is skipped until it changes again.
							cache.put(new ImportFolderCache.CacheEntry(path, new Date(), document.getId()));
						} catch (Throwable e) {
							errors++;
							log.error("Error importing {}", path);
							log.error(e.getMessage(), e);
						}
					}
				} else {

					// Files not in the cache are imported as new documents and then recorded in
					// the cache.
					try {
						WSDocument document = helper.importFile(file, parentFolder.getId());
						cache.put(new ImportFolderCache.CacheEntry(path, new Date(), document.getId()));
						imported++;

						if (importFolder.isDelImport()) {
							boolean deleted = helper.deleteFile(file);
							if (deleted)
								log.warn("Deleted file: {}", path);
							else
								log.warn("Unable to delete file: {}", path);
						}
					} catch (Throwable e) {
						errors++;
						log.error("Error importing {}", path);
						log.error(e.getMessage(), e);
					}
				}
			} catch (Throwable t) {
				log.error(t.getMessage(), t);
			} finally {
				// Runs for every file, including locked, unchanged and failed ones, so all of them
				// count toward the batch limit and progress.
				currentImportFolderCount++;
				next();
			}
		}
	}

	@Override
	public boolean isIndeterminate() {
		return true;
	}

	/**
	 * Sums the batch limits of the enabled folders; runTask uses this as the task size, not as a
	 * count of actual files.
	 */
	private long count() {
		long count = 0;
		Collection<ImportFolder> importFolders = loadImportFolders();
		for (ImportFolder importFolder : importFolders) {
			if (!importFolder.isEnabled())
				continue;

			count += importFolder.getBatch();
		}
		return count;
	}

	@Override
	protected void runTask() {
		log.info("Start hot folder crawling of all folders");

		// Reset the counters
		imported = 0;
		updated = 0;
		errors = 0;
		count = 0;

		// The finally block logs the totals and logs out even when the connection check fails and
		// returns early.
		try {
			try {
				checkConnection();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				errors++;
				return;
			}

			log.info("Started session %s".formatted(DMS.get().getSid()));

			size = count();

			log.info("Found a total of %d files".formatted(size));
			crawlImportFolders();
		} finally {
			log.info("Hot Folders crawl finished");
			log.info("Imported documents: {}", imported);
			log.info("Updated documents: {}", updated);
			log.info("Errors: {}", errors);
			DMS.get().logout();
		}
	}

	/**
	 * Builds three localized lines with the imported, updated and error totals.
	 */
	protected String prepareReport(Locale locale) {
		StringBuffer sb = new StringBuffer();
		sb.append(I18N.message("importeddocs", locale) + ": ");
		sb.append(imported);
		sb.append("\n");
		sb.append(I18N.message("updateddocs", locale) + ": ");
		sb.append(updated);
		sb.append("\n");
		sb.append(I18N.message("errors", locale) + ": ");
		sb.append(errors);
		return sb.toString();
	}

	public int getCount() {
		return count;
	}

	public long getImported() {
		return imported;
	}

	public long getUpdated() {
		return updated;
	}

	public long getErrors() {
		return errors;
	}

	public void setImported(long imported) {
		this.imported = imported;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	/**
	 * This method will create all the subfolders starting at the corresponding
	 * target folder.
	 * 
	 * @param importFolder the import folder descriptor
	 * @param path the parent folder path
	 * 
	 * @return the sub folder
	 * @throws Exception error during the preparation
	 */
	private WSFolder prepareWSFolder(ImportFolder importFolder, String path) throws Exception {
		// Asks the server for the folder at this path below the import folder's target, for
		// example /a/b.
		return DMS.get().createPath(importFolder.getTargetFolderId(), path);
	}

	@Override
	public boolean isConcurrent() {
		return super.isConcurrent();
	}

	/**
	 * Callback that counts and logs a failed import.
	 */
	public void onError(ImportFolder importFolder, Document document, String originalPath, Throwable error) {
		errors++;
		log.error("Error importing {}", originalPath);
		log.error(error.getMessage(), error);
	}

	public void afterDocumentImported(ImportFolder importFolder, DocumentHistory transaction) {		
		// An event equal to STORED counts as a new import; any other event counts as an update.
		boolean newFile = DocumentEvent.STORED.toString().equals(transaction.getEvent());
		if (newFile)
			imported++;
		else
			updated++;
	}

	/**
	 * Public entry to the inherited next(), which crawlImportFolder also calls once per file.
	 */
	public void following() {
		super.next();
	}
}
