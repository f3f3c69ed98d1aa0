/*
 * Backs the import folder screens as a remote service. Each method validates the session from the
 * current request, fetches beans from the application Context, and routes failures through
 * throwServerException with that session. save and getImportFolder translate between the
 * GUIImportFolder form bean and the stored ImportFolder: maximum size between kilobytes and bytes,
 * port between number and text, passwords between clear and encrypted form, and SMB locations
 * between one \\host\path string and separate host and path. test builds a provider-specific
 * helper and tries a connection; resetCache and resetCounter clear per-folder state kept outside
 * the entity.
 */
package com.belrorel.importfolder;

import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.Session;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIImportFolder;
import com.belrorel.gui.frontend.client.services.ImportFolderService;
import com.belrorel.importfolder.fs.FSHelper;
import com.belrorel.importfolder.ftp.FTPHelper;
import com.belrorel.importfolder.sftp.SFTPHelper;
import com.belrorel.importfolder.smb.SMBHelper;
import com.belrorel.importfolder.smb3.SMB3Helper;
import com.belrorel.util.Context;
import com.belrorel.web.service.AbstractRemoteService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ImportFolderService
 * 
 */
public class ImportFolderServiceImpl extends AbstractRemoteService implements ImportFolderService {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(ImportFolderServiceImpl.class);

	@Override
	public void delete(long id) throws ServerException {
		// validateSession runs outside the try, so its failures are not routed through
		// throwServerException.
		Session session = validateSession(getThreadLocalRequest());
		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);

			try {
				dao.delete(id);
			} catch (Exception e) {
				// The DAO failure is wrapped with a readable message, its cause is kept, and the
				// outer catch reports it.
				throw new Exception("Import Folder has not been deleted", e);
			}

		} catch (Throwable t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public GUIImportFolder save(GUIImportFolder guiImportFolder) throws ServerException {
		Session session = validateSession(getThreadLocalRequest());
		// A fresh entity means a form id of 0 creates a new folder; otherwise the stored one is
		// loaded. Fields the form never sets (filler, fill mode, automation scripts) keep their
		// stored values on update and their defaults on create.
		ImportFolder importFolder = new ImportFolder();

		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);

			if (guiImportFolder.getId() > 0)
				importFolder = dao.findById(guiImportFolder.getId());

			// The form gives kilobytes and the entity keeps bytes, so 500 becomes 512,000.
			if (guiImportFolder.getMaxSize() == null)
				importFolder.setMaxSize(null);
			else
				importFolder.setMaxSize(guiImportFolder.getMaxSize().intValue() * 1024);

			// For any smb-prefixed provider, the form path carries host and share path together.
			// "\\srv\share\dir" becomes "//srv/share/dir", then "srv/share/dir" after leading
			// slashes are stripped, then host "srv" and path "/share/dir". A value with no slash
			// left after stripping makes substring throw, and the error is reported through
			// throwServerException.
			if (guiImportFolder.getProvider().startsWith(ImportFolder.PROVIDER_SMB)) {
				String normalized = guiImportFolder.getPath().replace("\\", "/").trim();
				while (normalized.startsWith("/"))
					normalized = normalized.substring(1);
				String host = normalized.substring(0, normalized.indexOf('/'));
				String path = normalized.substring(normalized.indexOf('/'));
				importFolder.setHost(host);
				importFolder.setPath(path);
				importFolder.setPort(null);
			} else {
				importFolder.setPath(guiImportFolder.getPath());
				importFolder.setHost(guiImportFolder.getHost());
				// The entity keeps the port as text; a null form port stays null.
				importFolder.setPort(guiImportFolder.getPort() != null ? Integer.toString(guiImportFolder.getPort()) : null);
			}

			// The tenant always comes from the session, never from the form.
			importFolder.setTenantId(session.getTenantId());
			importFolder.setProvider(guiImportFolder.getProvider());
			importFolder.setDomain(guiImportFolder.getDomain());
			importFolder.setUsername(guiImportFolder.getUsername());
			// The form carries clear text, which is stored encrypted; null stays null.
			importFolder.setPassword(ImportFolder.encryptPassword(guiImportFolder.getPassword()));
			importFolder.setDelImport(guiImportFolder.isDelImport() ? 1 : 0);
			importFolder.setImportEmpty(guiImportFolder.isImportEmpty() ? 1 : 0);
			importFolder.setEnabled(guiImportFolder.getEnabled());
			importFolder.setExcludes(guiImportFolder.getExcludes());
			importFolder.setIncludes(guiImportFolder.getIncludes());
			importFolder.setLanguage(guiImportFolder.getLanguage());
			importFolder.setDepth(guiImportFolder.getDepth());
			importFolder.setTags(guiImportFolder.getTags());
			importFolder.setTargetFolderId(guiImportFolder.getTarget().getId());
			importFolder.setTemplateId(guiImportFolder.getTemplateId());
			importFolder.setOcrTemplateId(guiImportFolder.getOcrTemplateId());
			importFolder.setBarcodeTemplateId(guiImportFolder.getBarcodeTemplateId());
			importFolder.setStartDate(guiImportFolder.getStartDate());
			importFolder.setUpdatePolicy(guiImportFolder.getUpdatePolicy());
			importFolder.setInheritRights(guiImportFolder.isInheritRights() ? 1 : 0);
			importFolder.setPreventDuplications(guiImportFolder.isPreventDuplications() ? 1 : 0);
			importFolder.setRecordHistory(guiImportFolder.isRecordHistory() ? 1 : 0);
			importFolder.setBatch(guiImportFolder.getBatch());
	        
			try {
				dao.store(importFolder);
			} catch (Exception e) {
				throw new Exception(String.format("Import Follder has not been %s", importFolder.getId() != 0 ? "updated" : "stored"), e);
			}

		} catch (Throwable t) {
			throwServerException(session, log, t);
		}

		// The id is copied back so the client can track a folder created by this call.
		guiImportFolder.setId(importFolder.getId());
		return guiImportFolder;
	}

	private boolean isSMB(ImportFolder importFolder) {
		// An exact match against the three SMB constants; a null provider throws
		// NullPointerException here.
		return importFolder.getProvider().equals(ImportFolder.PROVIDER_SMB)
				|| importFolder.getProvider().equals(ImportFolder.PROVIDER_SMB2)
				|| importFolder.getProvider().equals(ImportFolder.PROVIDER_SMB3);
	}

	@Override
	public GUIImportFolder getImportFolder(long id) throws ServerException {
		Session session = validateSession(getThreadLocalRequest());

		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);
			ImportFolder importFolder = dao.findById(id);
			GUIImportFolder guiImportFolder = new GUIImportFolder();
			guiImportFolder.setId(importFolder.getId());
			// SMB folders are shown through getDisplayUrl, so the form receives \\srv\share\dir,
			// which save splits back into host "srv" and path "/share/dir". The two methods
			// round-trip.
			guiImportFolder.setPath(isSMB(importFolder) ? importFolder.getDisplayUrl() : importFolder.getPath());
			guiImportFolder.setDomain(importFolder.getDomain());
			guiImportFolder.setUsername(importFolder.getUsername());
			// A stored value not produced by encryptPassword makes decryptPassword throw, and the
			// whole call fails.
			guiImportFolder.setPassword(ImportFolder.decryptPassword(importFolder.getPassword()));
			guiImportFolder.setHost(importFolder.getHost());
			// Port text that is not a number throws NumberFormatException.
			guiImportFolder.setPort(importFolder.getPort() != null ? Integer.parseInt(importFolder.getPort()) : null);
			guiImportFolder.setDepth(importFolder.getDepth());
			guiImportFolder.setEnabled(importFolder.getEnabled());
			guiImportFolder.setDelImport(importFolder.getDelImport() == 1);
			guiImportFolder.setImportEmpty(importFolder.getImportEmpty() == 1);
			guiImportFolder.setExcludes(importFolder.getExcludes());
			guiImportFolder.setIncludes(importFolder.getIncludes());
			if (importFolder.getMaxSize() != null)
				guiImportFolder.setMaxSize(importFolder.getMaxSize() / 1024);
			guiImportFolder.setProvider(importFolder.getProvider());
			guiImportFolder.setTags(importFolder.getTags());
			guiImportFolder.setTemplateId(importFolder.getTemplateId());
			guiImportFolder.setOcrTemplateId(importFolder.getOcrTemplateId());
			guiImportFolder.setBarcodeTemplateId(importFolder.getBarcodeTemplateId());
			guiImportFolder.setLanguage(importFolder.getLanguage());
			guiImportFolder.setStartDate(importFolder.getStartDate());
			guiImportFolder.setUpdatePolicy(importFolder.getUpdatePolicy());
			guiImportFolder.setInheritRights(importFolder.getInheritRights() == 1);
			guiImportFolder.setPreventDuplications(importFolder.getPreventDuplications() == 1);
			guiImportFolder.setRecordHistory(importFolder.getRecordHistory() == 1);
			guiImportFolder.setBatch(importFolder.getBatch());
			FolderDAO fdao = context.getBean(FolderDAO.class);
			GUIFolder folder = new GUIFolder();
			Folder f = null;
			// Lookup failures are swallowed, so a folder whose target was removed can still be
			// opened, with an empty target.
			try {
				f = fdao.findFolder(importFolder.getTargetFolderId());
			} catch (Throwable t) {
				// the target folder stays empty when it cannot be found
			}
			if (f != null) {
				long rootId = fdao.findRoot(f.getTenantId()).getId();
				folder.setId(f.getId());
				// The tenant's root folder is labelled "/" instead of its own name.
				if (f.getId() == rootId)
					folder.setName("/");
				else
					folder.setName(f.getName());
			}

			guiImportFolder.setTarget(folder);
			return guiImportFolder;
		} catch (Throwable t) {
			return (GUIImportFolder) throwServerException(session, log, t);
		}
	}

	@Override
	public boolean test(long id) throws ServerException {
		Session session = validateSession(getThreadLocalRequest());

		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);
			ImportFolder importFolder = dao.findById(id);

			CrawlerHelper helper = null;
			// Mapping from provider to helper: file uses FSHelper, smb uses SMBHelper, smb2 and
			// smb3 use SMB3Helper, ftp and ftps use FTPHelper, sftp uses SFTPHelper. Any other
			// value leaves the helper null.
			if (ImportFolder.PROVIDER_FILE.equals(importFolder.getProvider()))
				helper = new FSHelper(importFolder);
			else if (ImportFolder.PROVIDER_SMB.equals(importFolder.getProvider()))
				helper = new SMBHelper(importFolder);
			else if (ImportFolder.PROVIDER_SMB2.equals(importFolder.getProvider()) || ImportFolder.PROVIDER_SMB3.equals(importFolder.getProvider()))
				helper = new SMB3Helper(importFolder);
			else if (ImportFolder.PROVIDER_FTP.equals(importFolder.getProvider()) || ImportFolder.PROVIDER_FTPS.equals(importFolder.getProvider()))
				helper = new FTPHelper(importFolder);
			else if (ImportFolder.PROVIDER_SFTP.equals(importFolder.getProvider()))
				helper = new SFTPHelper(importFolder);
			// An unsupported provider and a failed connection both become exceptions, so the
			// client receives an error report, not just false.
			if (helper == null)
				throw new Exception("No helper");

			if (!helper.testConnection())
				throw new Exception("Can't read");
			
			return true;
		} catch (Throwable t) {
			throwServerException(session, log, t);
			// Reached only if throwServerException returns normally.
			return false;
		}
	}

	@Override
	public void changeStatus(long id, boolean enabled) throws ServerException {
		Session session = validateSession(getThreadLocalRequest());
		try {
			Context context = Context.get();
			ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);
			ImportFolder importFolder = dao.findById(id);

			// Only the enabled flag changes; every other field is stored as loaded.
			if (enabled)
				importFolder.setEnabled(1);
			else
				importFolder.setEnabled(0);

			try {
				dao.store(importFolder);
			} catch (Exception e) {
				throw new Exception("Import Folder has not been updated", e);
			}
		} catch (Throwable t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void resetCache(long id) throws ServerException {
		Session session = validateSession(getThreadLocalRequest());

		try {
			ImportFolderCacheManager cacheManager = Context.get().getBean(ImportFolderCacheManager.class);
			// IndexCSV obtains this manager's per-folder cache through
			// getCache(importFolder.getId()) to tell first imports from reimports.
			cacheManager.deleteCache(id);
		} catch (Throwable t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void resetCounter(long id) throws ServerException {
		Session session = validateSession(getThreadLocalRequest());

		try {
			ImportFolderDAO dao = Context.get().getBean(ImportFolderDAO.class);
			ImportFolder importFolder = dao.findById(id);

			SequenceDAO sequenceDao = Context.get().getBean(SequenceDAO.class);
			// Resets to 0 the counter keyed by Crawler.COUNTER_SEQUENCE, the folder id and its
			// tenant; ImportFoldersDataServlet reads the same key for the docs column.
			sequenceDao.reset(Crawler.COUNTER_SEQUENCE, importFolder.getId(), importFolder.getTenantId(), 0L);
		} catch (Throwable t) {
			throwServerException(session, log, t);
		}
	}
}
