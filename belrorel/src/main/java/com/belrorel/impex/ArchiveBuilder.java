/*
 * Exports every closed export-mode archive into its own directory on the filesystem, as a task
 * that does not run concurrently and reports determinate progress. runTask first sums the work
 * into size: one step per archived document plus four per archive. buildArchives then handles each
 * archive in turn. buildArchive writes and zips the XML and CSV indexes and adds impex.xsd and
 * index.html, then copyDocuments streams each version's file from the store, and every next()
 * advances the shared progress. The exported and errors fields are shared by these methods, and
 * errors is reset for each archive to decide between FINALIZED and ERROR before the closer is
 * notified.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.automation.AutomationException;
import com.belrorel.core.communication.EMail;
import com.belrorel.core.communication.EMailSender;
import com.belrorel.core.communication.Message;
import com.belrorel.core.communication.MessageTemplate;
import com.belrorel.core.communication.MessageTemplateDAO;
import com.belrorel.core.communication.Recipient;
import com.belrorel.core.communication.SystemMessage;
import com.belrorel.core.communication.SystemMessageDAO;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.Version;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.runtime.Feature;
import com.belrorel.core.security.user.User;
import com.belrorel.core.store.Store;
import com.belrorel.core.store.StoreResource;
import com.belrorel.core.task.Task;
import com.belrorel.core.task.TaskException;
import com.belrorel.i18n.I18N;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.io.ZipUtil;
import com.logicalobjects.jlicense.license.LicenseManager;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class is supposed to export to filesystem all documents marked as
 * 'exported'
 */
@Component("archiveBuilder")
public class ArchiveBuilder extends Task {

	private static final String NAME = "ArchiveBuilder";

	/**
	 * Number of documents found by count(); it is used only for the log line in runTask.
	 */
	private long exportCount = 0;

	/**
	 * Files actually copied from the store during the current run; files that already exist in the
	 * archive directory are not counted.
	 */
	private long exported = 0;

	/**
	 * Failures counted while building the current archive; buildArchives clears it after each
	 * archive, so one archive's failures never decide another's status.
	 */
	private long errors = 0;

	@Resource(name = "archiveDAO")
	protected ArchiveDAO archiveDao;

	@Resource(name = "folderDAO")
	protected FolderDAO folderDao;

	@Resource(name = "documentDAO")
	protected DocumentDAO documentDao;

	@Resource(name = "archiveManager")
	protected ArchiveManager archiveManager;

	@Resource(name = "messageTemplateDAO")
	protected MessageTemplateDAO messageTemplateDao;

	@Resource(name = "store")
	protected Store store;

	public ArchiveBuilder() {
		super(NAME);
		this.log = LoggerFactory.getLogger(ArchiveBuilder.class);
	}

	public void setArchiveManager(ArchiveManager archiveManager) {
		this.archiveManager = archiveManager;
	}

	/**
	 * Returning false means progress is measured against size, which count() fills in before any
	 * step calls next().
	 */
	@Override
	public boolean isIndeterminate() {
		return false;
	}

	@Override
	public boolean isConcurrent() {
		return false;
	}

	@Override
	protected void runTask() throws TaskException {
		log.info("Start building the archives");

		// The counters live on the component, so they must be cleared before each run.
		exported = 0;
		errors = 0;
		exportCount = 0;

		try {
			// Example: two archives with 10 and 5 documents give size = (10 + 4) + (5 + 4) = 23
			// and exportCount = 15.
			size = count();
			log.info("Found a total of {} documents to be exported", exportCount);
			buildArchives();
		} catch (PersistenceException e) {
			throw new TaskException(e);
		} finally {
			log.info("Build finished");
			log.info("Exported documents: {}", exported);
			log.info("Errors: {}", errors);
		}
	}

	@Override
	protected String prepareReport(Locale locale) {
		StringBuilder sb = new StringBuilder();
		sb.append(I18N.message("exporteddocs", locale) + ": ");
		sb.append(exported);
		sb.append("\n");
		sb.append(I18N.message("errors", locale) + ": ");
		sb.append(errors);
		return sb.toString();
	}

	private long count() throws PersistenceException {
		long count = 0;

		Collection<Archive> archives = archiveDao.findByModeAndStatus(Archive.Mode.EXPORT, Archive.Status.CLOSED,
				null);
		for (Archive archive : archives) {
			// Only the size of the full id list is used.
			long docsCount = archiveDao.findArchivedIds(archive.getId()).size();
			count += docsCount;

			// Increment the number of documents to be exported
			exportCount += docsCount;

			// 1 for the index file just at the end
			count += 1;

			// 1 for the zip of the index file
			count += 1;

			// 1 for the impex.xsd template
			count += 1;

			// 1 for the index.html template
			count += 1;
		}
		return count;
	}

	/**
	 * Exports all marked documents into the filesystem
	 * 
	 * @throws PersistenceException error at database level
	 */
	public void buildArchives() throws PersistenceException {
		// Without the IMPEX license feature nothing is built and the counters stay at zero.
		if (!LicenseManager.getInstance().isEnabled(Feature.IMPEX.key())) {
			log.error("Feature not enabled, exit building");
			return;
		}

		errors = 0;
		exported = 0;

		Collection<Archive> archives = archiveDao.findByModeAndStatus(Archive.Mode.EXPORT, Archive.Status.CLOSED,
				null);
		log.info("Found {} archives to build", archives.size());

		for (Archive archive : archiveDao.initialize(archives)) {
			// An interrupt stops before the next archive; archives already handled keep their new
			// status.
			if (interruptRequested)
				break;
			log.info("Process archive '{}'", archive.getName());
			try {
				buildArchive(archive);
				log.info("Unlock archive documents");
				// Resets export status 1 to 0 for this archive's documents. It runs even when
				// buildArchive counted errors, but an exception thrown by buildArchive skips it.
				documentDao.jdbcUpdate(
						"update ld_document set ld_exportstatus = %d where ld_exportstatus = %d and ld_exportid = %d"
								.formatted(0, 1, archive.getId()));

				if (errors == 0) {
					log.info("Set archive status to 'finalized'");
					archive.setStatus(Archive.Status.FINALIZED);
					// The stored size is taken from the bytes on disk, which is why store is then
					// called with false so the DAO does not compute it again from the entries.
					archive.setSize(FileUtil.getFolderSize(archiveManager.getArchiveDirectory(archive)));

					// Both notifications catch their own exceptions, so a failed message or e-mail
					// never blocks storing the archive.
					sendMessage(archive);
					sendEmail(archive);
					log.info("Archive closer notified");

					archiveDao.store(archive, false);
				} else {
					log.error("Unable to finalize archive {}, because some errors occurred.", archive.getName());
					archive.setStatus(Archive.Status.ERROR);
					archiveDao.store(archive, false);
					errors = 0;
					sendMessage(archive);
					sendEmail(archive);
					log.info("Archive closer notified");
				}
			} catch (Exception e) {
				// A failure here leaves the archive status untouched and does not stop the
				// remaining archives, which are judged only by their own failures.
				log.error("Unable to process archive {}", archive.getName());
				log.error(e.getMessage(), e);
				errors = 0;
			}
		}
	}

	/**
	 * Builds an archive
	 * 
	 * @param archive The archive to be built
	 * @throws PersistenceException error at database level
	 */
	private void buildArchive(Archive archive) throws PersistenceException {
		File archiveDir = null;

		// Create the archive directory
		archiveDir = archiveManager.getArchiveDirectory(archive);
		archiveDir.mkdirs();
		archiveDir.mkdir();

		// Increment the current progression
		log.info("Initializing versions collection");
		// First of the four per-archive steps that count() reserves besides the documents.
		next();

		// The index file path
		log.info("Index file creation");
		File xmlIndexFile = new File(archiveManager.getArchiveDirectory(archive), "index.xml");
		File xmlIndexZip = new File(archiveManager.getArchiveDirectory(archive), "index.zip");

		// The CSV index file path
		File csvIndexFile = new File(archiveManager.getArchiveDirectory(archive), "index.csv");
		File csvIndexZip = new File(archiveManager.getArchiveDirectory(archive), "index.csv.zip");

		// The index is written only when none of the four index files exist yet, so a directory
		// that already holds an index is not rewritten.
		if (!xmlIndexZip.exists() && !xmlIndexFile.exists() && !csvIndexZip.exists() && !csvIndexFile.exists()) {
			try {
				archiveManager.writeIndex(archive);
			} catch (Exception e) {
				log.error("Unable to write index files", e);
				errors++;
				// Skips the progress past this archive: one step plus one per entry, so 10 entries
				// move it by 11.
				setProgress(getProgress() + 1 + archive.getEntries().size());
				return;
			}
		}

		next();
		log.info("Index file zip");

		// The index files will be zipped for faster download
		try (ZipUtil zipUtil = new ZipUtil()) {
			// Zipping into a .tmp file and then moving it means index.zip appears under its final
			// name only once it is complete.
			File indexZipTmp = new File(archiveManager.getArchiveDirectory(archive), "index.zip.tmp");
			zipUtil.zipFile(xmlIndexFile, indexZipTmp);
			FileUtils.moveFile(indexZipTmp, xmlIndexZip);
			FileUtil.delete(xmlIndexFile);

			indexZipTmp = new File(archiveManager.getArchiveDirectory(archive), "index.csv.zip.tmp");
			zipUtil.zipFile(csvIndexFile, indexZipTmp);
			FileUtils.moveFile(indexZipTmp, csvIndexZip);
			FileUtil.delete(csvIndexFile);
		} catch (Exception e) {
			log.error("Unable to zip the xml index file", e);
			errors++;
			setProgress(getProgress() + 1 + archive.getEntries().size());
			return;
		}

		next();

		// Copy index and impex.xsd
		if (errors == 0) {
			log.info("HTML file creation");
			try {
				// Write impex.xsd
				FileUtil.copyResource("impex.xsd", new File(archiveManager.getArchiveDirectory(archive), "impex.xsd"));

				// Write index.html
				File indexHtml = new File(archiveManager.getArchiveDirectory(archive), "index.html");
				// index.html is generated only once, while impex.xsd is copied again on every
				// build.
				if (!indexHtml.exists())
					archiveManager.writeHtmlIndex(archive);

			} catch (Exception e) {
				log.error("Unable to copy xml files", e);
				errors++;
				setProgress(getProgress() + 1 + archive.getEntries().size());
				return;
			}

			next();
		}

		// Documents are copied only if every index step succeeded; any earlier failure has already
		// returned.
		if (errors == 0)
			copyDocuments(archive);
	}

	private void copyDocuments(Archive archive) throws PersistenceException {
		log.info("Copy all files");

		// Create every single document file
		for (Version version : archive.getEntries()) {
			// An interrupt stops copying at the current version and counts as an error, so the
			// caller unlocks the documents and sets the archive to ERROR.
			if (interruptRequested) {
				errors++;
				break;
			}

			// Prepare the path in the archive for this document
			String path = folderDao.computePathExtended(version.getFolderId());
			// Each document goes under docs followed by its folder's extended path, so the archive
			// mirrors the folder tree.
			String archiveDocDirPath = "docs%s".formatted(path);

			File archiveDocDir = new File(archiveManager.getArchiveDirectory(archive), archiveDocDirPath);
			archiveDocDir.mkdirs();
			archiveDocDir.mkdir();

			File exportFile = new File(archiveDocDir, version.getFileName());

			// An existing file is skipped without counting it as exported, which lets a rerun
			// continue where copying stopped, and still advances progress by one step.
			if (exportFile.exists()) {
				next();
				continue;
			}
			try (InputStream in = store.getStream(StoreResource.builder().document(version).build());
					OutputStream out = new FileOutputStream(exportFile);) {
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				out.flush();
				exported++;
			} catch (Exception e) {
				log.error("Unable to copy file {}", version.getFileName());
				log.error(e.getMessage(), e);
				// A failed copy is counted and the loop goes on with the next version; the archive
				// then ends in ERROR.
				errors++;
			} finally {
				// Runs for each copied or failed version, so progress advances exactly once per
				// entry that is reached.
				next();
			}
		}
	}

	/**
	 * Fills subject and body from the impex.arc template in the closer's language and the
	 * archive's tenant, and the dictionary exposes archive and locale to it. A missing template
	 * throws PersistenceException, which sendEmail and sendMessage catch and log as a warning.
	 */
	protected void prepareMessage(Archive archive, Message message, User user)
			throws PersistenceException, AutomationException {
		Map<String, Object> dictionary = new HashMap<>();
		dictionary.put("archive", archive);
		dictionary.put("locale", user.getLocale());

		MessageTemplate template = messageTemplateDao.findByNameAndLanguage("impex.arc", user.getLocale().toString(),
				archive.getTenantId());
		if (template == null)
			throw new PersistenceException("Unable to find template impex.arc");

		message.setSubject(template.getFormattedSubject(dictionary));
		message.setMessageText(template.getFormattedBody(dictionary));
	}

	/**
	 * Sends an e-mail to the archive closer about the closing result
	 * 
	 * @param archive The processed archive
	 */
	private void sendEmail(Archive archive) {
		try {
			// The e-mail goes to the address of the user stored as the archive's closer and is
			// sent as HTML through an EMailSender for that user's tenant.
			User user = userDao.findById(archive.getCloserId());

			EMail email = new EMail();
			email.setHtml(true);
			email.setTenantId(user.getTenantId());
			email.setAccountId(-1L);
			email.setAuthor("SYSTEM");
			Recipient recipient = new Recipient();
			recipient.setAddress(user.getEmail());
			recipient.setRead(1);
			email.addRecipient(recipient);
			email.setFolder("outbox");
			email.setSentDate(new Date());

			prepareMessage(archive, email, user);

			email.setUsername(user.getUsername());

			EMailSender sender = new EMailSender(user.getTenantId());
			sender.send(email);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Sends a system message to the archive closer about the closing result
	 * 
	 * @param archive The processed archive
	 */
	private void sendMessage(Archive archive) {
		try {
			SystemMessageDAO smdao = SystemMessageDAO.get();
			// The system message is addressed to the closer by username, with a recipient of type
			// SYSTEM.
			User user = userDao.findById(archive.getCloserId());

			Date now = new Date();
			SystemMessage sysmess = new SystemMessage();
			sysmess.setAuthor("SYSTEM");
			Recipient recipient = new Recipient();
			recipient.setName(user.getUsername());
			recipient.setAddress(user.getUsername());
			recipient.setType(Recipient.Type.SYSTEM);

			Set<Recipient> recipients = new HashSet<>();
			recipients.add(recipient);
			recipient.setRead(1);
			sysmess.setRecipients(recipients);
			prepareMessage(archive, sysmess, user);

			sysmess.setSentDate(now);
			sysmess.setConfirmation(0);
			sysmess.setPrio(1);
			sysmess.setDateScope(10);

			smdao.store(sysmess);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}
}
