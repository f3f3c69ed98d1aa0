/*
 * Runs as a task that first counts the candidate files of each enabled import folder to set the
 * progress size. It then splits the folders allowed by the license into segments and crawls them
 * in parallel with Crawler workers on the thread pool, summing their statistics. Workers call back
 * into onFileImported and onImportFolderCompleted to move the progress forward. The crawlers list
 * is shared with interrupt so a stop request reaches every running worker. count must run before
 * crawlImportFolders because it fills the remote and local counters logged there.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.runtime.Feature;
import com.belrorel.core.task.Task;
import com.belrorel.core.threading.ThreadPools;
import com.belrorel.i18n.I18N;
import com.belrorel.importfolder.helper.CrawlerHelper;
import com.belrorel.util.CollectionUtil;
import com.belrorel.util.concurrent.SerialFuture;
import com.logicalobjects.jlicense.license.LicenseManager;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

/**
 * The Crawler tries to import all the unprocessed documents coming from all the
 * configured Import Folders.<br/>
 * 
 */
public class ImportFolderCrawler extends Task {

	public static final String NAME = "ImportFolderCrawler";

	@Resource(name = "importFolderDAO")
	private ImportFolderDAO importFolderDao;

	@Resource(name = "threadPools")
	private ThreadPools threadPools;

	private long totalImportedDocs = 0;

	private long totalUpdatedDocs = 0;

	private long totalErrors = 0;

	private int remoteFoldersCount = 0;

	private int localFoldersCount = 0;

	private List<Crawler> crawlers = new CopyOnWriteArrayList<>();

	public ImportFolderCrawler() {
		super(NAME);
		log = LoggerFactory.getLogger(ImportFolderCrawler.class);
	}

	/**
	 * Crawl all import folders in a parallel way
	 */
	private void crawlImportFolders() {
		List<ImportFolder> importFolders = getEnabledImportFolders();
		log.info("Found {} folders to import: {} remote and {} local", importFolders.size(), remoteFoldersCount,
				localFoldersCount);
		
		// Thread count comes from configuration and defaults to 1.
		int threadsTotal = config.getInt("threadpool.%s.max".formatted(NAME), 1);
		log.info("Distribute the crawling among {} threads", threadsTotal);
		
		// Segment size is ceil(enabled folders / threads), e.g. 5 folders and 2 threads give
		// segments of at most 3. The size is computed from all enabled folders before the license
		// filter drops any of them.
		final Collection<List<ImportFolder>> segments = CollectionUtil.partition(importFolders.stream()
				.filter(f -> "file".equals(f.getProvider()) && LicenseManager.getInstance().isEnabled(Feature.IMPORT_LOCAL_FOLDERS.key()) 
						|| (!"file".equals(f.getProvider()) && LicenseManager.getInstance().isEnabled(Feature.IMPORT_REMOTE_FOLDERS.key())))
				.toList(), (int) Math.ceil((double) importFolders.size() / (double) threadsTotal));

		List<Future<CrawlStats>> futures = new ArrayList<>();

		for (List<ImportFolder> segment : segments) {
			Crawler task = new Crawler(segment, this, log);
			crawlers.add(task);
			futures.add(threadPools.schedule(task, NAME, 1));
		}

		try {
			// The stats of each worker are summed into the totals used by the final log lines and
			// by prepareReport.
			List<CrawlStats> stats = new SerialFuture<>(futures).getAll();

			for (CrawlStats stat : stats) {
				totalErrors += stat.getErrors();
				totalImportedDocs += stat.getImported();
				totalUpdatedDocs += stat.getUpdated();
			}
		} catch (InterruptedException ie) {
			// The interrupt flag is set again so callers up the stack can still see that the
			// thread was interrupted.
			log.error("Import Folder Crawler has been interrupted", ie);
			// Restore interrupted state...
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			log.error(e.getMessage(), e);
		}

		log.info("All crawlers have completed");
	}

	/**
	 * Each imported file advances the progress by one step.
	 */
	void onFileImported() {
		next();
	}

	/**
	 * If a folder created fewer documents than its batch, the progress jumps by the shortfall,
	 * e.g. batch 100 and 40 created adds 60, so the budget of that folder counts as done.
	 */
	void onImportFolderCompleted(CrawlStats stats, ImportFolder importFolder) {
		if (stats.getTotalCreated() < importFolder.getBatch())
			setProgress(getProgress() + (importFolder.getBatch() - stats.getTotalCreated()));
	}

	/**
	 * Interrupts this task and then every registered worker; the copy-on-write list lets this loop
	 * run while crawlImportFolders is still adding workers.
	 */
	@Override
	public synchronized void interrupt() {
		super.interrupt();
		for (Crawler crawler : crawlers)
			crawler.interrupt();
	}

	private List<ImportFolder> getEnabledImportFolders() {
		List<ImportFolder> importFolders = new ArrayList<>();
		try {
			importFolders = importFolderDao.findByWhere("_entity.enabled = true", null, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}
		return importFolders;
	}

	private boolean isFeatureEnabled() {
		if (LicenseManager.getInstance().isEnabled(Feature.IMPORT_REMOTE_FOLDERS.key())
				|| LicenseManager.getInstance().isEnabled(Feature.IMPORT_LOCAL_FOLDERS.key()))
			return true;
		else
			return false;
	}

	@Override
	public boolean isIndeterminate() {
		return false;
	}

	@Override
	public boolean isConcurrent() {
		return false;
	}

	/**
	 * Sums an estimated file count over the enabled folders. The index file count is preferred,
	 * and the tree is walked when that count is zero or below. As a side effect it increments the
	 * remote and local folder counters.
	 */
	private long count() {
		long count = 0;
		Collection<ImportFolder> importFolders = new ArrayList<>();
		try {
			importFolders = importFolderDao.findAll();
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}

		for (ImportFolder importFolder : importFolders) {
			if (!importFolder.isEnabled())
				continue;

			int indexCount = countDocsInIndexFile(importFolder);
			if (indexCount <= 0)
				count += countDocsInTree(importFolder);
			else
				count += indexCount;

			if (!"file".equals(importFolder.getProvider()))
				remoteFoldersCount++;
			else if ("file".equals(importFolder.getProvider()))
				localFoldersCount++;
		}

		return count;
	}

	/**
	 * Lists files down to the folder depth and up to its batch, through a throwaway Crawler with
	 * no segment and the folder's cache. It returns -1 if the listing throws.
	 */
	private int countDocsInTree(ImportFolder importFolder) {
		List<Object> sourceFiles = new ArrayList<>();
		List<Object> sourceFolders = new ArrayList<>();
		try {
			CrawlerHelper.getInstance(importFolder, new Crawler(null, this, log)).list(null, importFolder.getDepth(),
					sourceFolders, sourceFiles, importFolder.getBatch(),
					ImportFolderCacheManager.get().getCache(importFolder.getId()));
			return sourceFiles.size();
		} catch (Exception t) {
			log.error(t.getMessage(), t);
			return -1;
		}
	}

	/**
	 * Returns -1 if the helper cannot give a count, which makes count fall back to walking the
	 * tree.
	 */
	private int countDocsInIndexFile(ImportFolder importFolder) {
		try {
			return CrawlerHelper.getInstance(importFolder, new Crawler(null, this, log)).importDocumentsCount();
		} catch (Exception e) {
			log.warn(e.getMessage(), 2);
		}
		return -1;
	}

	@Override
	protected void runTask() {
		if (!isFeatureEnabled()) {
			log.error("Feature not enabled, exit crawling");
			return;
		}

		log.info("Start crawling of all folders");
		totalImportedDocs = 0;
		totalUpdatedDocs = 0;
		totalErrors = 0;
		remoteFoldersCount = 0;
		localFoldersCount = 0;
		
		crawlers.clear();
		
		try {
			// The progress size is set before crawling so that the callbacks advance toward a
			// known total.
			size = count();
			log.info("Found a total of possible {} files to process", size);
			crawlImportFolders();
		} finally {
			log.info("Crawl completed");
			log.info("Imported documents: {}", totalImportedDocs);
			log.info("Updated documents: {}", totalUpdatedDocs);
			log.info("Errors: {}", totalErrors);
		}
	}

	@Override
	protected String prepareReport(Locale locale) {
		StringBuilder sb = new StringBuilder();
		sb.append(I18N.message("importeddocs", locale) + ": ");
		sb.append(totalImportedDocs);
		sb.append("\n");
		sb.append(I18N.message("updateddocs", locale) + ": ");
		sb.append(totalUpdatedDocs);
		sb.append("\n");
		sb.append(I18N.message("errors", locale) + ": ");
		sb.append(totalErrors);
		return sb.toString();
	}

	public ImportFolderDAO getImportFolderDao() {
		return importFolderDao;
	}

	public void setImportFolderDao(ImportFolderDAO importFolderDao) {
		this.importFolderDao = importFolderDao;
	}

}
