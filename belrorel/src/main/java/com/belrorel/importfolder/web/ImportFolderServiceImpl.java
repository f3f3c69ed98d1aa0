/*
 * Exposes import folder administration to the GUI: each public method validates the caller's
 * session first, works through ImportFolderDAO, and routes any exception to throwServerException.
 * save and get translate between the GUI bean and the stored entity in opposite directions. They
 * convert max size between kilobytes and bytes, fill mode between ordinal and enum, and the port
 * between Integer and String. For SMB providers, save splits one path into host and path, and get
 * rejoins them through the display URL. test builds a provider-specific CrawlerHelper to check the
 * connection, and resetCache and resetCounter clear the crawl cache and the per-folder document
 * counter.
 */
package com.belrorel.importfolder.web;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.filler.Fillable;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.Session;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIImportFolder;
import com.belrorel.gui.frontend.client.services.ImportFolderService;
import com.belrorel.importfolder.Crawler;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCacheManager;
import com.belrorel.importfolder.ImportFolderCrawler;
import com.belrorel.importfolder.ImportFolderDAO;
import com.belrorel.importfolder.helper.CrawlerHelper;
import com.belrorel.importfolder.helper.fs.FSHelper;
import com.belrorel.importfolder.helper.ftp.FTPHelper;
import com.belrorel.importfolder.helper.sftp.SFTPHelper;
import com.belrorel.importfolder.helper.smb.SMBHelper;
import com.belrorel.importfolder.helper.smb3.SMB3Helper;
import com.belrorel.util.spring.Context;
import com.belrorel.web.service.AbstractRemoteService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ImportFolderService
 */
public class ImportFolderServiceImpl extends AbstractRemoteService implements ImportFolderService {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ImportFolderServiceImpl.class);

	@Override
	public void delete(long id) throws ServerException {
		Session session = validateSession();
		try {
			ImportFolderDAO.get().delete(id);
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public GUIImportFolder save(GUIImportFolder guiImportFolder) throws ServerException {
		Session session = validateSession();

		// A fresh entity is used when the bean's id is zero or less, so the folder is stored as
		// new; otherwise the persisted entity replaces it, and fields this method never sets keep
		// their stored values.
		ImportFolder importFolder = new ImportFolder();
		try {
			ImportFolderDAO dao = ImportFolderDAO.get();
			if (guiImportFolder.getId() > 0)
				importFolder = dao.findById(guiImportFolder.getId());

			// The GUI works in kilobytes while the entity stores bytes, e.g. 500 becomes 512000;
			// get divides by 1024 to reverse this.
			if (guiImportFolder.getMaxSize() == null)
				importFolder.setMaxSize(null);
			else
				importFolder.setMaxSize(guiImportFolder.getMaxSize() * 1024);

			// We must divide the smb path in the two components host and path
			if (guiImportFolder.getProvider().startsWith("smb")) {
				// Backslashes become slashes and leading slashes are dropped, so
				// \\server\share\docs becomes server/share/docs, giving host "server" and path
				// "/share/docs" with its leading slash kept. A value with no slash after the host
				// makes indexOf return -1, so substring throws and the catch turns it into a
				// ServerException.
				String normalized = guiImportFolder.getPath().replace("\\", "/").trim();
				while (normalized.startsWith("/"))
					normalized = normalized.substring(1);
				String host = normalized.substring(0, normalized.indexOf('/'));
				String path = normalized.substring(normalized.indexOf('/'));
				importFolder.setHost(host);
				importFolder.setPath(path);
				// SMB folders are addressed only by host and path, so any previous port is
				// cleared.
				importFolder.setPort(null);
			} else {
				importFolder.setPath(guiImportFolder.getPath());
				importFolder.setHost(guiImportFolder.getHost());
				// The entity keeps the port as a String; get parses it back to an Integer.
				importFolder
						.setPort(guiImportFolder.getPort() != null ? Integer.toString(guiImportFolder.getPort()) : null);
			}

			// The tenant always comes from the session, not from the bean.
			importFolder.setTenantId(session.getTenantId());
			importFolder.setProvider(guiImportFolder.getProvider());
			importFolder.setDomain(guiImportFolder.getDomain());
			importFolder.setUsername(guiImportFolder.getUsername());
			// Only the encrypted form is persisted; get decrypts it for the form.
			importFolder.setPassword(ImportFolder.encryptPassword(guiImportFolder.getPassword()));
			importFolder.setDelImport(guiImportFolder.isDelImport());
			importFolder.setImportEmpty(guiImportFolder.isImportEmpty());
			importFolder.setEnabled(guiImportFolder.isEnabled());
			importFolder.setExcludes(guiImportFolder.getExcludes());
			importFolder.setIncludes(guiImportFolder.getIncludes());
			importFolder.setLanguage(guiImportFolder.getLanguage());
			importFolder.setDepth(guiImportFolder.getDepth());
			importFolder.setTags(guiImportFolder.getTags());
			// The bean must carry a target folder, otherwise getTarget() fails here and the save
			// is rejected through the catch.
			importFolder.setTargetFolderId(guiImportFolder.getTarget().getId());
			importFolder.setTemplateId(guiImportFolder.getTemplateId());
			importFolder.setFillerId(guiImportFolder.getFillerId());
			// The GUI sends the enum ordinal, so the value indexes FillMode.values() and get sends
			// back ordinal(); an index outside the enum throws and aborts the save.
			importFolder.setFillMode(guiImportFolder.getFillMode() != null
					? Fillable.FillMode.values()[guiImportFolder.getFillMode()]
					: null);
			importFolder.setStartDate(guiImportFolder.getStartDate());
			importFolder.setUpdatePolicy(guiImportFolder.getUpdatePolicy());
			importFolder.setInheritRights(guiImportFolder.isInheritRights());
			importFolder.setPreventDuplications(guiImportFolder.isPreventDuplications());
			importFolder.setRecordHistory(guiImportFolder.isRecordHistory());
			importFolder.setBatch(guiImportFolder.getBatch());
			importFolder.setAutomation(guiImportFolder.getAutomation());
			importFolder.setAutomationAfter(guiImportFolder.getAutomationAfter());
			importFolder.setAutomationEnd(guiImportFolder.getAutomationEnd());

			dao.store(importFolder);
		} catch (Exception t) {
			throwServerException(session, log, t);
		}

		// The caller's own bean is returned, with the id assigned by store, so a newly created
		// folder carries its id back to the GUI.
		guiImportFolder.setId(importFolder.getId());

		return guiImportFolder;
	}

	/**
	 * Matches exactly smb, smb2 and smb3, while save splits the path for any provider starting
	 * with "smb".
	 */
	private boolean isSMB(ImportFolder importFolder) {
		return importFolder.getProvider().equals("smb") || importFolder.getProvider().equals("smb2")
				|| importFolder.getProvider().equals("smb3");

	}

	@Override
	public GUIImportFolder get(long id) throws ServerException {
		Session session = validateSession();
		try {
			ImportFolder importFolder = ImportFolderDAO.get().findById(id);

			GUIImportFolder guiImportFolder = new GUIImportFolder();
			guiImportFolder.setId(importFolder.getId());
			// If it's SMB set the whole path
			guiImportFolder.setPath(isSMB(importFolder) ? importFolder.getDisplayUrl() : importFolder.getPath());
			guiImportFolder.setDomain(importFolder.getDomain());
			guiImportFolder.setUsername(importFolder.getUsername());
			guiImportFolder.setPassword(ImportFolder.decryptPassword(importFolder.getPassword()));
			guiImportFolder.setHost(importFolder.getHost());
			// A stored port that is not numeric makes parseInt throw, and the whole call fails.
			guiImportFolder.setPort(importFolder.getPort() != null ? Integer.parseInt(importFolder.getPort()) : null);
			guiImportFolder.setDepth(importFolder.getDepth());
			guiImportFolder.setEnabled(importFolder.isEnabled());
			guiImportFolder.setDelImport(importFolder.isDelImport());
			guiImportFolder.setImportEmpty(importFolder.isImportEmpty());
			guiImportFolder.setExcludes(importFolder.getExcludes());
			guiImportFolder.setIncludes(importFolder.getIncludes());
			// Integer division back to kilobytes, e.g. 1000 bytes shows as 0.
			guiImportFolder.setMaxSize(importFolder.getMaxSize() != null ? importFolder.getMaxSize() / 1024 : null);
			guiImportFolder.setProvider(importFolder.getProvider());
			guiImportFolder.setTags(importFolder.getTags());
			guiImportFolder.setTemplateId(importFolder.getTemplateId());
			guiImportFolder.setFillerId(importFolder.getFillerId());
			guiImportFolder
					.setFillMode(importFolder.getFillMode() != null ? importFolder.getFillMode().ordinal() : null);
			guiImportFolder.setLanguage(importFolder.getLanguage());
			guiImportFolder.setStartDate(importFolder.getStartDate());
			guiImportFolder.setUpdatePolicy(importFolder.getUpdatePolicy());
			guiImportFolder.setInheritRights(importFolder.isInheritRights());
			guiImportFolder.setPreventDuplications(importFolder.isPreventDuplications());
			guiImportFolder.setRecordHistory(importFolder.isRecordHistory());
			guiImportFolder.setBatch(importFolder.getBatch());
			guiImportFolder.setAutomation(importFolder.getAutomation());
			guiImportFolder.setAutomationAfter(importFolder.getAutomationAfter());
			guiImportFolder.setAutomationEnd(importFolder.getAutomationEnd());

			setTargetFolder(importFolder, guiImportFolder);

			return guiImportFolder;
		} catch (Exception t) {
			// throwServerException's result is cast only to satisfy the return type.
			return (GUIImportFolder) throwServerException(session, log, t);
		}
	}

	/**
	 * Always gives the bean a GUIFolder; it stays empty when the target cannot be found, and the
	 * tenant's root folder is named "/".
	 */
	private void setTargetFolder(ImportFolder importFolder, GUIImportFolder guiImportFolder)
			throws PersistenceException {
		// Extract the target folder
		FolderDAO fdao = FolderDAO.get();
		GUIFolder folder = new GUIFolder();
		Folder f = null;
		try {
			// Lookup errors are swallowed so a folder whose target is gone can still be opened.
			f = fdao.findFolder(importFolder.getTargetFolderId());
		} catch (Exception e) {
			// Nothing interesting, we may not cause we just don't know the target folder
		}

		if (f != null) {
			long rootId = fdao.findRoot(f.getTenantId()).getId();
			folder.setId(f.getId());
			if (f.getId() == rootId)
				folder.setName("/");
			else
				folder.setName(f.getName());
		}
		guiImportFolder.setTarget(folder);
	}

	@Override
	public boolean test(long id) throws ServerException {
		Session session = validateSession();

		try {
			ImportFolder importFolder = ImportFolderDAO.get().findById(id);

			CrawlerHelper helper = null;

			// The crawler is built without its first argument and only serves as context for the
			// helper during the test.
			Crawler dummy = new Crawler(null, new ImportFolderCrawler(), log);

			// smb2 and smb3 share SMB3Helper, ftp and ftps share FTPHelper; any other provider
			// leaves helper null and fails with "No helper".
			if ("file".equals(importFolder.getProvider()))
				helper = new FSHelper(importFolder, dummy);
			else if ("smb".equals(importFolder.getProvider()))
				helper = new SMBHelper(importFolder, dummy);
			else if ("smb2".equals(importFolder.getProvider()))
				helper = new SMB3Helper(importFolder, dummy);
			else if ("smb3".equals(importFolder.getProvider()))
				helper = new SMB3Helper(importFolder, dummy);
			else if ("ftp".equals(importFolder.getProvider()))
				helper = new FTPHelper(importFolder, dummy);
			else if ("ftps".equals(importFolder.getProvider()))
				helper = new FTPHelper(importFolder, dummy);
			else if ("sftp".equals(importFolder.getProvider()))
				helper = new SFTPHelper(importFolder, dummy);

			if (helper != null) {
				// A failed connection is reported as an exception, not as a false result.
				if (!helper.testConnection())
					throw new ServerException("Can't read");
			} else {
				throw new ServerException("No helper");
			}
			return true;
		} catch (Exception t) {
			throwServerException(session, log, t);
			// Reached only if throwServerException returns normally.
			return false;
		}
	}

	@Override
	public void changeStatus(long id, boolean enabled) throws ServerException {
		Session session = validateSession();

		try {
			ImportFolderDAO dao = ImportFolderDAO.get();
			ImportFolder importFolder = dao.findById(id);
			importFolder.setEnabled(enabled);
			dao.store(importFolder);
		} catch (PersistenceException pe) {
			// Persistence failures are wrapped with a message saying the update did not happen.
			throwServerException(session, log, new PersistenceException("Import Folder has not been updated", pe));
		} catch (Exception t) {
			throwServerException(session, log, t);
		}

	}

	@Override
	public void resetCache(long id) throws ServerException {
		Session session = validateSession();
		try {
			// The cache manager is fetched from the Spring context on every call.
			Context.get(ImportFolderCacheManager.class).deleteCache(id);
		} catch (Exception t) {
			throwServerException(session, log, t);
		}

	}

	@Override
	public void resetCounter(long id) throws ServerException {
		Session session = validateSession();
		try {
			ImportFolder importFolder = ImportFolderDAO.get().findById(id);
			// Sets the folder's counter sequence to 0 for its id and tenant; this is the value the
			// grid servlet shows as the document count.
			SequenceDAO.get().reset(Crawler.COUNTER_SEQUENCE, importFolder.getId(), importFolder.getTenantId(), 0L);
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public GUIImportFolder clone(long id) throws ServerException {
		Session session = validateSession();
		try {
			ImportFolderDAO dao = ImportFolderDAO.get();

			ImportFolder original = dao.findById(id, true);
			// The copy is stored as a separate entity, and get reloads it so the GUI receives the
			// same conversions as a normal read.
			ImportFolder clone = new ImportFolder(original);

			dao.store(clone);

			return get(clone.getId());
		} catch (Exception t) {
			return (GUIImportFolder) throwServerException(session, log, t);
		}
	}
}
