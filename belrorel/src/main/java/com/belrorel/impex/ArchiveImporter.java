package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.runtime.Feature;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.task.Task;
import com.belrorel.core.task.TaskException;
import com.belrorel.i18n.I18N;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.io.ZipUtil;
import com.logicalobjects.jlicense.license.LicenseManager;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * Importer that takes care of importing the open archives in import mode. When
 * all the documents of an archive are imported without errors, the archive is
 * set to <code>FINALIZED</code>.
 */
@Component("archiveImporter")
public class ArchiveImporter extends Task {

	/**
	 * Name of the index file inside the archive directory, and of the entry read from index.zip
	 * when that file is present.
	 */
	private static final String INDEX_XML = "index.xml";

	private static final String INDEX_ZIP = "index.zip";

	public static final String NAME = "ArchiveImporter";

	@Resource(name = "tenantDAO")
	private TenantDAO tenantDao;

	@Resource(name = "archiveDAO")
	private ArchiveDAO archiveDao;

	@Resource(name = "archiveManager")
	private ArchiveManager archiveManager;

	@Resource(name = "documentManager")
	private DocumentManager documentManager;

	@Resource(name = "archiveCacheManager")
	private ArchiveCacheManager cacheManager;

	@Resource(name = "documentDAO")
	private DocumentDAO documentDao;

	@Resource(name = "folderDAO")
	private FolderDAO folderDao;

	// in this counter I store how many documents there are in all the archives
	// in import mode and not finalized
	private long importCount = 0;

	private long imported = 0;

	private long updated = 0;

	private long errors = 0;

	/**
	 * The logger is set here so that handlers reach this task's log through getLog().
	 */
	public ArchiveImporter() {
		super(NAME);
		log = LoggerFactory.getLogger(ArchiveImporter.class);
	}

	@Override
	public boolean isIndeterminate() {
		return false;
	}

	@Override
	public boolean isConcurrent() {
		return false;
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

	/**
	 * Count the total of documents into the archives
	 * 
	 * @throws PersistenceException error on database
	 */
	private long count() throws PersistenceException {
		// Returns the total number of steps, which is the documents of every open IMPORT archive
		// plus three steps per archive. For example, archives of 10 and 5 documents give 10+3+5+3
		// = 21 steps, while importCount becomes 15.
		long count = 0L;
		Collection<Archive> archives = archiveDao.findByModeAndStatus(Archive.Mode.IMPORT, Archive.Status.OPEN, null);
		/*
		 * With this loop i take the open archives that are in IMPORT mode and
		 * for each of them i sum its 'size' to the global count. This count is
		 * shown in the task report as "Found a total of ... documents".
		 */
		for (Archive archive : archiveDao.initialize(archives)) {
			long docsCount = archive.getSize();
			// A size of 0 makes the archive's index be parsed. If the index cannot be read, 0 is
			// returned and errors is incremented.
			if (docsCount == 0)
				// The field archive.size is 0, so read the count from the
				// archive's index
				docsCount = updateSize(archive);
			count += docsCount;
			importCount += docsCount;
			// Each archive has three more steps to count: the verification,
			// the import of the index and the finalization.
			count++;
			count++;
			count++;
		}
		return count;
	}

	@Override
	protected void runTask() throws TaskException {
		log.info("Start importing of all archives");

		// The same instance runs every time, so the counters from the previous run must be cleared
		// before counting.
		imported = 0;
		updated = 0;
		errors = 0;
		importCount = 0L;

		try {
			/*
			 * This is the phase where i count all the documents that the
			 * archives have. In the method updateSize() i update the
			 * entity Archive field size.
			 */
			size = count();
			log.info("Found a total of {} documents", importCount);
			// count() has already set size, so every next() call in the import advances against
			// that total.
			importArchives();
		} catch (PersistenceException e) {
			throw new TaskException(e.getMessage(), e);
		} finally {
			log.info("Import finished");
			log.info("Imported documents: {}", imported);
			log.info("Updated Documents: {}", updated);
			log.info("Errors: {}", errors);
		}
	}

	@Override
	protected String prepareReport(Locale locale) {
		StringBuilder sb = new StringBuilder();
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

	/**
	 * Imports all archives stored in the local repository
	 * 
	 * @throws PersistenceException Error accessing the database
	 */
	private void importArchives() throws PersistenceException {
		// When the feature is not licensed, nothing is imported and no transaction IDs are
		// touched.
		if (!LicenseManager.getInstance().isEnabled(Feature.IMPEX.key())) {
			log.error("Feature not enabled, exit building");
			return;
		}

		// Failures counted while sizing the archives are cleared, so the first archive is judged
		// by its own import; an archive whose index cannot be read fails its verification.
		imported = 0;
		updated = 0;
		errors = 0;
		// The archives are read again so that sizes stored by count() are visible.
		Collection<Archive> archives = archiveDao.initialize(archiveDao.findByModeAndStatus(Archive.Mode.IMPORT, Archive.Status.OPEN, null));
		log.info("Found {} archives to import", archives.size());

		try {
			processArchives(archives);
		} finally {
			/**
			 * Once this task is finished its transaction ID is useless, so i
			 * remove this transaction ID from all the documents.
			 */
			removeTransactionReference();
		}
	}

	/**
	 * Clears the transaction ID set by assignTransactionIdToExistingCustomIds. A failure is only
	 * logged, because this runs in a finally block.
	 */
	private void removeTransactionReference() {
		try {
			documentDao.jdbcUpdate("update ld_document set ld_transactionid = null where ld_transactionId = :transactionId",
					Map.of("transactionId", transactionId));
		} catch (PersistenceException e) {
			log.warn(e.getMessage(), e);
		}
	}

	private void processArchives(Collection<Archive> archives) throws PersistenceException {

		for (Archive archive : archives) {
			// Interruption is checked only between archives, so the current archive always runs to
			// its end.
			if (this.interruptRequested) {
				break;
			}

			// This lookup is outside the try block, so a database error here stops the whole loop.
			Tenant tenant = tenantDao.findById(archive.getTenantId());

			log.info("Process archive {}", archive.getName());

			try {
				importArchive(archive);

				// The counters have been updated. We must reload the entity
				// from DB
				archive = archiveDao.findById(archive.getId(), true);

				// errors is reset after every failed archive, so here it counts only this archive.
				if (errors == 0) {
					log.info("Set the {} as finalized", archive.getName());
					archive.setStatus(Archive.Status.FINALIZED);
					archiveDao.store(archive, false);
					// Remove the archive from the import directory
					FileUtil.delete(new File(ImpexServiceImpl.getImportDirectory(tenant.getName()),
							"%s.archive.%d".formatted(archive.getName(), archive.getId())));
					// This is the finalization step, the third of the extra steps counted per
					// archive.
					next();
				} else {
					// Only OPEN archives are picked up, so an archive in ERROR is not retried on
					// the next run.
					archive.setStatus(Archive.Status.ERROR);
					archiveDao.store(archive, false);

					// We must reset the counter
					errors = 0;
					log.error("Unable to finalize archive {}, because some errors occurred.", archive.getName());
				}

			} catch (Exception e) {
				// An exception is logged only: it neither changes errors nor the status, and the
				// loop goes on with the next archive.
				log.error("Unable to process archive {}", archive.getName(), e);
			}
		}
	}

	/**
	 * Advances the task of one step
	 */
	void following() {
		super.next();
	}

	/**
	 * Imports an archive stored in the local repository
	 * 
	 * @param archive The archive to be imported
	 * 
	 * @throws IOException Error in the file system
	 * @throws PersistenceException Error in the database
	 * @throws ParserConfigurationException Error parsing the XML
	 * @throws SAXException Error parsing the XML
	 */
	private void importArchive(Archive archive) throws IOException, PersistenceException, ParserConfigurationException, SAXException {
		Tenant tenant = tenantDao.findById(archive.getTenantId());

		File archiveDir = archiveManager.getArchiveDirectory(archive);
		// getArchiveDirectory creates the directory, so this branch is taken only when it could
		// not be created.
		if (!archiveDir.exists()) {
			log.error("The archive directory not exists");
			errors++;
			// The verification step and the archive's documents are skipped, so the progress still
			// moves on by them.
			setProgress(getProgress() + 1 + archive.getSize());
			return;
		}

		log.info("Initialize the archive {}", archive.getName());

		log.info("Verify the archive");
		ArchiveVerifier verifier = ArchiveVerifier.getInstance(archiveDir);
		boolean valid = verifier.verify();
		if (!valid) {
			log.error("The archive is not valid");
			errors++;
			setProgress(getProgress() + 1 + archive.getSize());

			for (String line : verifier.getReport())
				log.warn(line);
			return;
		}

		log.info("The archive is valid");
		next();

		// Any failure counted so far stops the import of this archive.
		if (errors > 0)
			return;

		// Once CLOSED, the archive is no longer OPEN, so later runs skip it even if the import
		// below throws.
		archive.setStatus(Archive.Status.CLOSED);
		archiveDao.store(archive, false);
		log.info("The archive {} - {} has been closed", archive.getId(), archive.getName());

		// Only these policies update existing documents, which must therefore be marked before the
		// import.
		if (archive.getImportCustomId().equals(Archive.CustomIdPolicy.NEW_VERSION)
				|| archive.getImportCustomId().equals(Archive.CustomIdPolicy.NEW_SUBVERSION)) {
			assignTransactionIdToExistingCustomIds(archive, tenant, archiveDir);
		}

		IndexImportHandler handler = new IndexImportHandler(archive, this, folderDao.findWorkspaces(archive.getTenantId()),
				tenant, transactionId);
		log.info("Initialize the index");
		initializeIndex(archiveDir, handler);
		log.info("Index initialized");
		next();

	}

	/**
	 * All documents whose Custom ID is equal to the ones of the documents into
	 * the archive are signed with the same transactionId, so they are not
	 * touched by other transactions while the policies NewVersion,
	 * NewSubversion are applied.
	 */
	private void assignTransactionIdToExistingCustomIds(Archive archive, Tenant tenant, File archiveDir)
			throws PersistenceException, IOException, ParserConfigurationException, SAXException {

		String currentTransactionIds = lockManager.getAllTransactions().stream().map(s -> "'%s'".formatted(s))
				.collect(Collectors.joining(","));

		CustomIdsExtractorHandler handler = new CustomIdsExtractorHandler(archive, this,
				folderDao.findWorkspaces(archive.getTenantId()), tenant);

		// The index is parsed a first time here just to collect the custom IDs; the import parses
		// it again.
		Index extractCustomIdsIndex = initializeIndex(archiveDir, handler);

		// Quotes are doubled so the custom IDs stay SQL string literals
		String customIdsInArchive = extractCustomIdsIndex.getArchive().getEntries().stream()
				.map(v -> "'%s'".formatted(StringUtils.replace(v.getCustomId(), "'", "''")))
				.collect(Collectors.joining(","));

		// Only documents that are free or held by no active transaction get this task's ID. The
		// placeholder literal keeps each IN list valid when no transactions or no custom IDs
		// exist.
		documentDao.jdbcUpdate(""" 
				 update ld_document set ld_transactionid = :transactionId
				 where (ld_transactionid is null or not ld_transactionid in (%s)) 
				 and ld_customid in (%s)
				""".formatted(StringUtils.defaultIfEmpty(currentTransactionIds, "'unexisting'"),
				StringUtils.defaultIfEmpty(customIdsInArchive, "'unexisting'")),

				Map.of("transactionId", transactionId));
	}

	private Index initializeIndex(File archiveDir, IndexHandler handler)
			throws IOException, ParserConfigurationException, SAXException {
		Index index;
		// index.zip takes precedence over index.xml. When neither exists, reading index.xml throws
		// an IOException.
		if (new File(archiveDir, INDEX_ZIP).exists()) {
			try (ZipUtil zipUtil = new ZipUtil();) {
				index = new Index(zipUtil.getEntryBytes(new File(archiveDir, INDEX_ZIP), INDEX_XML), handler);
			}
		} else
			index = new Index(FileUtils.readFileToByteArray(new File(archiveDir, INDEX_XML)), handler);
		return index;
	}

	public Logger getLog() {
		return log;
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
	 * Reads the documents count of an archive from its index and saves it
	 * inside the field archive.size, so this value can be later retrieved
	 * without parsing the index again.
	 * 
	 * @param archive the archive to update
	 * @return the size of the archive
	 */
	private long updateSize(Archive archive) throws PersistenceException {
		log.info("Get the total number of documents into the archive {}", archive.getName());

		IndexHeaderHandler handler = new IndexHeaderHandler();
		Index index = null;
		File indexFileZip = null;
		File rootDir = archiveManager.getArchiveDirectory(archive);

		try (ZipUtil zipUtil = new ZipUtil();) {
			if (new File(rootDir, INDEX_ZIP).exists()) {
				indexFileZip = new File(rootDir, INDEX_ZIP);
				index = new Index(zipUtil.getEntryBytes(indexFileZip, INDEX_XML), handler);
			} else if (new File(rootDir, INDEX_XML).exists()) {
				index = new Index(FileUtils.readFileToByteArray(new File(rootDir, INDEX_XML)), handler);
			}
			// When no index file exists, 0 is stored, so the next run reads the index again.
			archive.setSize(index != null ? index.getCount() : 0);
			archiveDao.store(archive, false);
		} catch (Exception e) {
			log.error("Error retrieving the documents count of the archive {}", archive.getName());
			log.error(e.getMessage(), e);
			errors++;
		}
		return index != null ? index.getCount() : 0;
	}

}
