/*
 * Resolves where an archive lives on disk and writes its index files, then keeps documents' export
 * fields in step with archive membership. An archive's directory depends on its mode: IMPORT
 * archives sit under the import directory with the id in the folder name, EXPORT archives sit
 * under the export directory by name alone. writeIndex and writeHtmlIndex render an archive's
 * entries into that directory. addEntry, delete and closeArchive update the archive and then set
 * the export status, export id, export name and export version of the affected documents.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.Version;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.runtime.Aspect;
import com.belrorel.core.runtime.RunLevel;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.i18n.I18N;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.io.ResourceUtil;

import jakarta.annotation.Resource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Utility class to perform operations on Archive objects.
 */
@Component("archiveManager")
public class ArchiveManager {

	private static final Logger log = LoggerFactory.getLogger(ArchiveManager.class);

	@Resource(name = "config")
	private ContextProperties config;

	@Resource(name = "archiveDAO")
	private ArchiveDAO archiveDao;

	@Resource(name = "tenantDAO")
	private TenantDAO tenantDao;

	@Resource(name = "documentDAO")
	private DocumentDAO documentDao;

	@Resource(name = "folderDAO")
	private FolderDAO folderDao;

	/**
	 * Takes the mode, name, id and tenant id from the archive and resolves the tenant id to a name
	 * in the next overload.
	 */
	public File getArchiveDirectory(Archive archive) throws PersistenceException {
		return getArchiveDirectory(archive.getMode(), archive.getName(), Long.toString(archive.getId()),
				archive.getTenantId());
	}

	/**
	 * Looks up the tenant's name through the DAO, so this overload and the one above can throw
	 * PersistenceException, unlike the String overload below.
	 */
	public File getArchiveDirectory(Archive.Mode mode, String archiveName, String id, long tenantId)
			throws PersistenceException {
		return getArchiveDirectory(mode, archiveName, id, tenantDao.getTenantName(tenantId));
	}

	/**
	 * Gives the directory on disk where the archive must be generated or read
	 * 
	 * @param mode either EXPORT or IMPORT
	 * 
	 * @param tenantName The tenant owning this archive
	 * 
	 * @return The target directory
	 */
	public File getArchiveDirectory(Archive.Mode mode, String archiveName, String id, String tenantName) {
		// Stays null when the mode is neither IMPORT nor EXPORT, and no directory is created then.
		File archiveDir = null;

		if (mode.equals(Archive.Mode.IMPORT)) {
			String importDir = config.getProperty("conf.importdir");
			// With importDir "/imp", tenant "default", name "a1" and id "7" this gives
			// "/imp/default/a1.archive.7".
			archiveDir = new File("%s/%s/%s.archive.%s".formatted(importDir, tenantName, archiveName, id));
			// Creating the directory is a side effect of every lookup, including lookups made only
			// to read an archive.
			archiveDir.mkdirs();
			archiveDir.mkdir();
		} else if (mode.equals(Archive.Mode.EXPORT)) {
			String exportDir = config.getProperty("conf.exportdir");
			// Export directories carry no id, so "/exp/default/a1" is shared by every export
			// archive of that tenant named "a1".
			archiveDir = new File("%s/%s/%s".formatted(exportDir, tenantName, archiveName));
			archiveDir.mkdirs();
			archiveDir.mkdir();
		}

		return archiveDir;
	}

	/**
	 * Produces the archive index
	 */
	public void writeIndex(Archive archive) throws IOException, PersistenceException {

		File indexFileTmp = new File(getArchiveDirectory(archive), "index.xml.tmp");
		// createNewFile returns false when the file already exists, so a leftover index.xml.tmp
		// stops index writing with an IOException.
		boolean created = indexFileTmp.createNewFile();
		if (!created) {
			throw new IOException("Cannot create file %s".formatted(indexFileTmp.getAbsolutePath()));
		}
		log.info("Generating index file index.xml");

		Index index = new Index(indexFileTmp);
		index.setArchive(archive);
		index.marshall();

		log.info("Index file index.xml completed");

		File indexFile = new File(getArchiveDirectory(archive), "index.xml");
		// The XML is completed in a temp file before it takes the final name; commons-io moveFile
		// refuses an existing destination, so an index.xml already present makes this call throw.
		FileUtils.moveFile(indexFileTmp, indexFile);

		indexFileTmp = new File(getArchiveDirectory(archive), "index.csv.tmp");
		created = indexFileTmp.createNewFile();
		if (!created) {
			throw new IOException("Cannot create file %s".formatted(indexFileTmp.getAbsolutePath()));
		}

		log.info("Generating index file index.csv");
		// The CSV writer is closed by try-with-resources before its temp file is moved, so all its
		// output is flushed first.
		try (IndexCSV csv = new IndexCSV(indexFileTmp, archive);) {
			csv.marshall();
		}
		log.info("Index file index.csv completed");

		indexFile = new File(getArchiveDirectory(archive), "index.csv");
		FileUtils.moveFile(indexFileTmp, indexFile);
	}

	/**
	 * Marshals the index into the caller's writer instead of a file in the archive directory.
	 */
	public void writeIndex(Archive archive, Writer writer) throws IOException, PersistenceException {
		Index index = new Index(archive);
		index.marshall(writer);
	}

	public void writeHtmlIndex(Archive archive) throws IOException {
		try {
			// The page is written in UTF-8 through a 4096-character buffer.
			try (Writer writer = new BufferedWriter(
					new PrintWriter(new File(getArchiveDirectory(archive), "index.html"), "UTF-8"),
					4096);) {
				Object[] impexParams = getImpexParams(archive);
				writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/impex_template.html"), impexParams));

				// Each entry re-reads the document template and fills its placeholders from
				// getDocumentParams; the closing tags after the loop are written literally.
				for (Version version : archive.getEntries()) {
					Object[] docParams = getDocumentParams(version);
					writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/document_template.html"), docParams));
				}

				writer.write("\n            </tbody>");
				writer.write("\n           </table>");
				writer.write("\n         </td>");
				writer.write("\n       </tr>");
				writer.write("\n     </tbody>");
				writer.write("\n   </table>");
				writer.write("\n </body>");
				writer.write("\n</html>");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Fills the template's positional placeholders {0} to {6}: doc id, custom id, file name,
	 * version, creation as "yyyy-MM-dd HH:mm", display size and path; missing text becomes an
	 * empty string.
	 */
	private Object[] getDocumentParams(Version version) throws PersistenceException {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Object value;
		Object[] docParams = new Object[7];
		for (int i = 0; i < docParams.length; i++) {
			value = null;
			switch (i) {
			case 0:
				value = Long.toString(version.getDocId());
				break;
			case 1:
				value = StringUtils.trimToEmpty(version.getCustomId());
				break;
			case 2:
				value = StringUtils.trimToEmpty(version.getFileName());
				break;
			case 3:
				value = StringUtils.trimToEmpty(version.getVersion());
				break;
			case 4:
				value = version.getCreation() != null ? dateFormat.format(version.getCreation()) : "";
				break;
			case 5:
				value = getFileSize(version);
				break;
			case 6:
				value = getPath(version);
				break;
			}
			docParams[i] = value;
		}
		return docParams;
	}

	private String getFileSize(Version version) {
		// Long.toString never returns an empty string, so this condition holds for every version
		// and the display size is always returned.
		return StringUtils.isNotEmpty(Long.toString(version.getFileSize()))
				? FileUtil.getDisplaySize(version.getFileSize(), "en")
				: "";
	}

	private String getPath(Version version) throws PersistenceException {
		// If the folder path were "/Default/a" and the file "x.pdf", this builds
		// "docs//Default/a/x.pdf" and the replace below turns it into "docs/Default/a/x.pdf".
		String path = "docs/%s/%s".formatted(folderDao.computePathExtended(version.getFolderId()),
				version.getFileName());
		return path.replace("//", "/");
	}

	private Object[] getImpexParams(Archive archive) throws IOException, PersistenceException {
		// A fresh ContextProperties is created here to read product.release.
		ContextProperties context = new ContextProperties();
		Object value;
		// Twelve positional values for the archive template; index 6 is the count of archived ids
		// from the DAO, and an empty description shows as "-".
		Object[] impexParams = new Object[12];
		for (int i = 0; i < impexParams.length; i++) {
			value = null;
			switch (i) {
			case 0:
				value = Long.toString(archive.getId());
				break;
			case 1:
				value = archive.getName();
				break;
			case 2:
				value = context.getProperty("product.release");
				break;
			case 3:
				value = Index.ARCHIVE_VERSION;
				break;
			case 4:
				value = "default";
				break;
			case 5:
				value = FileUtil.getDisplaySize(archive.getSize(), "en");
				break;
			case 6:
				value = Integer.toString(archiveDao.findArchivedIds(archive.getId()).size());
				break;
			case 7:
				value = archive.getCreatorName();
				break;
			case 8:
				value = archive.getCreation();
				break;
			case 9:
				value = archive.getCloserName();
				break;
			case 10:
				value = archive.getClosure();
				break;
			case 11:
				value = !StringUtils.isEmpty(archive.getDescription()) ? archive.getDescription() : "-";
				break;
			}
			impexParams[i] = value;
		}
		return impexParams;
	}

	public boolean addEntry(Archive archive, Version version, User user, String sid) {
		// The history comment is the localized "archivecommentadded" message, formatted with the
		// version and the archive name in the user's locale.
		return addEntry(archive, version, user,
				I18N.message("archivecommentadded", user.getLocale(), version.getVersion(), archive.getName()), sid);
	}

	public boolean addEntry(Archive archive, Version version, User user, String comment, String sid) {
		// The document is touched only when the archive accepts the version; if the document
		// update then fails, the error is logged and true is still returned.
		boolean added = archive.addEntry(version);

		if (added)
			try {
				// Change the state of the document
				Document doc = documentDao.findById(version.getDocId(), true);
				// Export status 1 marks the document as held by this archive; delete and
				// closeArchive set it back to 0.
				doc.setExportStatus(1);
				doc.setExportId(archive.getId());
				doc.setExportName(archive.getName());
				doc.setExportVersion(version.getVersion());
				documentDao.store(doc);

				added = true;

				createHistoryEntry(doc.getId(), user, DocumentEvent.EXPORTED, comment, sid);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

		return added;
	}

	public void delete(long archiveId, User user, String comment) throws PersistenceException {
		// Only documents still at export status 1 for this archive are reset to 0 before the
		// archive row is removed.
		documentDao.jdbcUpdate(
				"update ld_document set ld_exportstatus = %d where ld_exportstatus = %d and ld_exportid = %d".formatted(
						0, 1, archiveId));
		archiveDao.delete(archiveId);
	}

	private void createHistoryEntry(long docId, User user, DocumentEvent eventType, String reason, String sid)
			throws PersistenceException {

		// Don't save history if the aspect is disabled
		if (!RunLevel.current().aspectEnabled(Aspect.SAVEHISTORY))
			return;

		DocumentHistory history = new DocumentHistory();
		history.setDocId(docId);
		Document doc = documentDao.findById(docId);
		history.setDocument(doc);
		history.setPath(folderDao.computePathExtended(doc.getFolder().getId()));
		history.setDate(new Date());
		history.setUser(user);
		history.setEvent(eventType);
		history.setComment(reason);
		if (sid != null)
			history.setSessionId(sid);
		// A failed history save is logged as a warning and does not undo the document change made
		// by addEntry.
		try {
			documentDao.saveDocumentHistory(doc, history);
		} catch (PersistenceException e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Stores the closer's id, full name and closure time with status CLOSED before releasing the
	 * documents.
	 */
	public void closeArchive(long id, User user) throws PersistenceException {
		Archive archive = archiveDao.findById(id, true);
		archive.setCloserId(user.getId());
		archive.setCloserName(user.getFullName());
		archive.setClosure(new Date());
		archive.setStatus(Archive.Status.CLOSED);
		archiveDao.store(archive);
		// Unlike delete, this resets export status to 0 for every document with this export id,
		// whatever its current status.
		documentDao.jdbcUpdate("update ld_document set ld_exportstatus = :exportStatus where ld_exportid = :id",
				Map.of("exportStatus", Integer.valueOf(0), "id", Long.valueOf(id)));
	}
}
