/*
 * Backs the archive import and export screen. It copies Archive entities to GUI beans and back,
 * keeps the settings of incremental archives in Generic records, adds documents or whole folder
 * trees to export archives in background operations, and handles the tenant's import directory.
 * Public methods without a Session first call validateSession and then delegate to an overload
 * that takes the session. Errors are passed to throwServerException together with the session and
 * logger. To start an import, an IMPORT archive is stored first and its generated id is then used
 * to rename the matching folder in the import directory.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.AbstractDocument;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.Version;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.generic.Generic;
import com.belrorel.core.generic.GenericDAO;
import com.belrorel.core.security.Session;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIArchive;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIIncrementalArchive;
import com.belrorel.gui.common.client.beans.GUITemplate;
import com.belrorel.gui.frontend.client.services.ImpexService;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.spring.Context;
import com.belrorel.web.service.AbstractRemoteService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ImpexService
 */
public class ImpexServiceImpl extends AbstractRemoteService implements ImpexService {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ImpexServiceImpl.class);

	/**
	 * Deletion goes through ArchiveManager with the session's user. A PersistenceException is
	 * wrapped with a readable message, and any other exception is passed on unchanged.
	 */
	public void delete(Session session, long archiveId) throws ServerException {
		try {
			ArchiveManager manager = Context.get(ArchiveManager.class);
			manager.delete(archiveId, session.getUser(), null);
		} catch (PersistenceException pe) {
			throwServerException(session, log,
					new PersistenceException("Archive has not been deleted", pe));
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void delete(long archiveId) throws ServerException {
		delete(validateSession(), archiveId);
	}

	@Override
	public GUIArchive deleteVersions(long archiveId, List<Long> versionIds) throws ServerException {
		Session session = validateSession();

		try {
			ArchiveDAO archiveDao = ArchiveDAO.get();
			// Turning the list into a set drops duplicate ids. A false result means nothing was
			// removed and becomes an error.
			boolean stored = archiveDao.removeVersions(archiveId, versionIds.stream().collect(Collectors.toSet()));
			if (!stored)
				throw new PersistenceException("Elements have not been removed");

			GUIArchive guiArchive = new GUIArchive();
			// The archive is reloaded with initialize set to true so that its remaining entries
			// can be summed. For example, entries of 100 and 250 bytes give 350. The size is set
			// on the entity and copied to the bean, but it is not stored here.
			Archive archive = archiveDao.findById(archiveId, true);
			long size = 0L;
			for (AbstractDocument entry : archive.getEntries()) {
				size += entry.getFileSize();
			}
			archive.setSize(size);

			guiArchive.setId(archiveId);
			guiArchive.setCloserId(archive.getCloserId());
			guiArchive.setCloserName(archive.getCloserName());
			guiArchive.setClosure(archive.getClosure());
			guiArchive.setCreation(archive.getCreation());
			guiArchive.setCreatorId(archive.getCreatorId());
			guiArchive.setCreatorName(archive.getCreatorName());
			guiArchive.setDescription(archive.getDescription());
			// Enums reach the GUI as ordinals, which depend on declaration order. save maps them
			// back with values().
			guiArchive.setImportCustomId(archive.getImportCustomId().ordinal());
			guiArchive.setImportTemplate(archive.isImportTemplate());
			guiArchive.setMode(archive.getMode().ordinal());
			guiArchive.setName(archive.getName());
			guiArchive.setSize(archive.getSize());
			guiArchive.setStatus(archive.getStatus().ordinal());

			return guiArchive;
		} catch (Exception t) {
			return (GUIArchive) throwServerException(session, log, t);
		}
	}

	public void setStatus(Session session, long archiveId, Archive.Status status) throws ServerException {
		try {
			// Closing goes through ArchiveManager.closeArchive. Every other status is set directly
			// and stored with updateSize false, so the stored size is kept.
			if (status == Archive.Status.CLOSED) {
				ArchiveManager manager = Context.get(ArchiveManager.class);
				manager.closeArchive(archiveId, session.getUser());
			} else {
				ArchiveDAO archiveDao = ArchiveDAO.get();
				Archive archive = archiveDao.findById(archiveId, true);
				archive.setStatus(status);
				archiveDao.store(archive, false);
			}
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void setStatus(long archiveId, int status) throws ServerException {
		// The int is an index into Archive.Status.values(). Because the argument is evaluated
		// before the call, an index outside the enum throws outside setStatus's try block.
		setStatus(validateSession(), archiveId, Archive.Status.values()[status]);
	}

	@Override
	public GUIArchive save(GUIArchive guiArchive) throws ServerException {
		Session session = validateSession();
		try {
			ArchiveDAO archiveDao = ArchiveDAO.get();
			// If no archive has the bean's id, a new entity is created. A bean with id 0 is
			// therefore saved as a new archive.
			Archive archive = archiveDao.findById(guiArchive.getId(), true);

			if (archive == null)
				archive = new Archive();

			// Now update the basic stuff
			archive.setTenantId(session.getTenantId());
			archive.setName(guiArchive.getName());
			archive.setCloserId(guiArchive.getCloserId());
			archive.setCloserName(guiArchive.getCloserName());
			archive.setClosure(guiArchive.getClosure());
			archive.setCreatorId(guiArchive.getCreatorId());
			archive.setCreatorName(guiArchive.getCreatorName());
			archive.setDescription(guiArchive.getDescription());
			archive.setImportCustomId(Archive.CustomIdPolicy.values()[guiArchive.getImportCustomId()]);
			archive.setImportTemplate(guiArchive.isImportTemplate());
			archive.setMode(Archive.Mode.values()[guiArchive.getMode()]);
			archive.setStatus(Archive.Status.values()[guiArchive.getStatus()]);
			// This store overload recomputes the size from the archive's entries.
			archiveDao.store(archive);

			// Set the new id
			guiArchive.setId(archive.getId());

			return guiArchive;
		} catch (PersistenceException pe) {
			// The message says "updated" for a nonzero bean id and "stored" for id 0.
			return (GUIArchive) throwServerException(session, log,
					new PersistenceException(
							String.format("Archive has not been %s", guiArchive.getId() != 0 ? "updated" : "stored"),
							pe));
		} catch (Exception t) {
			return (GUIArchive) throwServerException(session, log, t);
		}
	}

	@Override
	public void deleteIncremental(long id) throws ServerException {
		Session session = validateSession();
		GenericDAO dao = GenericDAO.get();
		Generic generic = null;
		try {
			// Load the record
			generic = dao.findById(id);

			// Change the type of the record as to avoid being found again
			generic.setType("%s.%d".formatted(generic.getType(), generic.getId()));
			// The record is stored with the id appended to its type before it is deleted. For
			// example, type "x" with id 15 becomes "x.15", so lookups by the original type no
			// longer match it.
			dao.store(generic);

			// Now remove the record
			dao.delete(generic.getId());
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public GUIIncrementalArchive loadIncremental(long id) throws ServerException {
		Session session = validateSession();
		try {
			GUIIncrementalArchive incremental = new GUIIncrementalArchive();
			incremental.setId(id);

			// Generic columns map as follows: subtype holds the prefix, integer2 the frequency,
			// integer3 the folder id, and string1 the template ids as a comma list.
			Generic generic = GenericDAO.get().findById(id);
			incremental.setPrefix(generic.getSubtype());
			incremental.setFrequency(generic.getInteger2().intValue());

			if (generic.getInteger3() != null) {
				FolderDAO folderDao = FolderDAO.get();
				Folder storedFolder = folderDao.findFolder(generic.getInteger3());
				// If the folder is gone, the incremental archive is returned without a folder.
				if (storedFolder != null) {
					GUIFolder folder = new GUIFolder();
					folder.setId(storedFolder.getId());
					folder.setName(storedFolder.getName());
					incremental.setFolder(folder);
				}
			}

			String templateEntries = generic.getString1();
			// For example, "4,9" gives two templates whose only set values are the ids 4 and 9. A
			// token that is not a number throws and fails the whole load.
			if (StringUtils.isNotEmpty(templateEntries)) {
				String[] tokens = templateEntries.split(",");
				List<GUITemplate> templates = new ArrayList<GUITemplate>();
				for (int i = 0; i < tokens.length; i++) {
					GUITemplate template = new GUITemplate();
					template.setId(Long.parseLong(tokens[i]));
					templates.add(template);
				}
				incremental.setTemplates(templates);
			}

			return incremental;
		} catch (Exception t) {
			return (GUIIncrementalArchive) throwServerException(session, log, t);
		}
	}

	@Override
	public GUIIncrementalArchive saveIncremental(GUIIncrementalArchive incremental) throws ServerException {
		Session session = validateSession();
		try {
			GenericDAO dao = GenericDAO.get();
			Generic generic = dao.findById(incremental.getId());
			if (generic == null)
				generic = new Generic();
			generic.setTenantId(session.getTenantId());
			// The fixed type lets these records be told apart from other Generic records.
			generic.setType(IncrementalArchiveCreator.GENERIC_TYPE);
			// The default type of incremental archive, as the list servlet filters them
			generic.setInteger1(0L);
			generic.setSubtype(incremental.getPrefix());
			generic.setInteger2((long) incremental.getFrequency());
			// A null folder leaves integer3 null, which loadIncremental reads as no folder.
			generic.setInteger3(incremental.getFolder() != null ? incremental.getFolder().getId() : null);
			generic.setString1(incremental.getTemplateIds().stream().map(id -> Long.toString(id))
					.collect(Collectors.joining(",")));
			// The user id is stored as a double, so 42 becomes 42.0.
			generic.setDouble1(Double.parseDouble(Long.toString(session.getUserId())));
			// Memorize the username too just as a convenience
			generic.setString2(session.getUser().getFullName());

			dao.store(generic);
			incremental.setId(generic.getId());

			return incremental;
		} catch (PersistenceException pe) {
			return (GUIIncrementalArchive) throwServerException(session, log,
					new PersistenceException(String.format("Incremental Archive has not been %s",
							incremental.getId() != 0 ? "updated" : "stored"), pe));
		} catch (Exception t) {
			return (GUIIncrementalArchive) throwServerException(session, log, t);
		}
	}

	public void addDocuments(Session session, long archiveId, List<Long> documentIds) throws ServerException {
		try {
			// The work runs as a named long-running operation. Inside it, the first exception ends
			// the loop, and the finally block still stores the archive with its size recomputed,
			// which keeps the entries added so far.
			Callable<Void> operation = () -> {
				VersionDAO versionDao = VersionDAO.get();
				ArchiveDAO archiveDao = ArchiveDAO.get();
				ArchiveManager manager = Context.get(ArchiveManager.class);
				Archive archive = archiveDao.findById(archiveId, true);
				try {
					for (long documentId : documentIds) {
						List<Version> list = versionDao.findByDocId(documentId);
						if (list != null && !list.isEmpty()) {
							// Only the first version in the returned list is archived.
							Version version = list.get(0);
							boolean stored = manager.addEntry(archive, version, session.getUser(), session.getSid());
							if (!stored)
								log.error("Documents have not been added");
						} else {
							log.warn("No versions found for document {}. Was this document deleted?", documentId);
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				} finally {
					archiveDao.store(archive, true);
				}
				return null;
			};
			// Exceptions thrown while submitting the operation are reported through
			// throwServerException. Errors inside the operation are only logged.
			executeLongRunningOperation("Add documents to export archive", operation, session);
		} catch (Exception t) {
			throwServerException(session, log, t);
		}

	}

	@Override
	public void addDocuments(long archiveId, List<Long> documentIds) throws ServerException {
		addDocuments(validateSession(), archiveId, documentIds);
	}

	@Override
	public void addFolder(long archiveId, long rootId) throws ServerException {
		Session session = validateSession();

		// The session is validated in the request and captured by the lambda. Persistence errors
		// raised while walking the tree are only logged.
		executeLongRunningOperation("Add folder to export archive", () -> {
			try {
				addFolder(archiveId, rootId, session);
			} catch (PersistenceException e) {
				log.error(e.getMessage(), e);
			}
			return null;
		}, session);
	}

	private void addFolder(long archiveId, long rootId, Session session) throws PersistenceException {
		DocumentDAO documentDao = DocumentDAO.get();
		FolderDAO folderDao = FolderDAO.get();
		Folder root = folderDao.findFolder(rootId);

		// Each readable folder in the tree that holds documents gets its own addDocuments call,
		// and each call starts its own long-running operation.
		Collection<Long> folderIds = folderDao.findFolderIdInTree(root.getId(), false);
		for (long id : folderIds) {
			// skip unreachable or hidden folders
			if (!folderDao.isReadAllowed(id, session.getUserId()))
				continue;

			// A failure in one folder is logged, and the next folder is still processed.
			try {
				List<Long> docIds = documentDao.findDocIdByFolder(id, null);

				// No documents found, move to the next folder
				if (docIds.isEmpty())
					continue;

				addDocuments(session, archiveId, docIds);
			} catch (Exception t) {
				log.warn(t.getMessage(), t);
			}
		}
	}

	@Override
	public void deleteFolder(String folderName) throws ServerException {
		Session session = validateSession();
		try {
			File[] files = getImportDirectory(session.getTenantName()).listFiles();
			for (int i = 0; i < files.length; i++) {
				// Only the first directory whose name equals folderName is deleted. A plain file
				// with that name is ignored.
				if (files[i].isDirectory() && files[i].getName().equals(folderName)) {
					FileUtil.delete(files[i]);
					break;
				}
			}
		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	@Override
	public void startImport(String name) throws ServerException {
		Session session = validateSession();
		try {
			ArchiveDAO archiveDao = ArchiveDAO.get();

			// Check another imported archive had the same name
			if (CollectionUtils
					.isNotEmpty(archiveDao.findByModeAndName(Archive.Mode.IMPORT, name,
							session.getTenantId())))
				throw new ServerException("An imported archive with name '%s' already exists.".formatted(name));

			// The archive is stored with size 0 and updateSize false before the rename, because
			// the rename needs the generated id.
			Archive archive = new Archive();
			archive.setTenantId(session.getTenantId());
			archive.setName(name);
			archive.setMode(Archive.Mode.IMPORT);
			archive.setSize(0L);
			archive.setCreatorId(session.getUserId());
			archive.setCreatorName(session.getUser().getFullName());
			archiveDao.store(archive, false);

			File[] files = getImportDirectory(session.getTenantName()).listFiles();
			File renamedDir = null;
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() && files[i].getName().equals(archive.getName())) {
					// For example, folder "a1" with id 15 becomes "a1.archive.15".
					// ImpexFoldersDataServlet no longer lists a folder with that name.
					renamedDir = new File("%s.archive.%d".formatted(files[i].getPath(), archive.getId()));
					boolean renamed = files[i].renameTo(renamedDir);
					// If the rename fails, it is only logged and the stored archive stays.
					if (!renamed)
						log.warn("Cannot rename dir to {}", renamedDir.getAbsolutePath());
					break;
				}
			}

		} catch (Exception t) {
			throwServerException(session, log, t);
		}
	}

	/**
	 * The directory is the conf.importdir property, then a separator, then the tenant name. It is
	 * created when it does not exist.
	 */
	public static File getImportDirectory(String tenantName) {
		ContextProperties config = Context.get().getConfig();
		File importDir = new File(config.getProperty("conf.importdir") + File.separator + tenantName);
		if (!importDir.exists()) {
			importDir.mkdirs();
			importDir.mkdir();
		}
		return importDir;
	}

	@Override
	public GUIArchive load(long archiveId) throws ServerException {
		Session session = validateSession();
		try {
			ArchiveDAO archiveDao = ArchiveDAO.get();
			GUIArchive guiArchive = new GUIArchive();
			// No initialize flag is passed here, so entries are not loaded. Only the archive's own
			// fields and its stored size are copied.
			Archive archive = archiveDao.findById(archiveId);
			guiArchive.setId(archiveId);
			guiArchive.setCloserId(archive.getCloserId());
			guiArchive.setCloserName(archive.getCloserName());
			guiArchive.setClosure(archive.getClosure());
			guiArchive.setCreation(archive.getCreation());
			guiArchive.setCreatorId(archive.getCreatorId());
			guiArchive.setCreatorName(archive.getCreatorName());
			guiArchive.setDescription(archive.getDescription());
			guiArchive.setImportCustomId(archive.getImportCustomId().ordinal());
			guiArchive.setImportTemplate(archive.isImportTemplate());
			guiArchive.setMode(archive.getMode().ordinal());
			guiArchive.setName(archive.getName());
			guiArchive.setSize(archive.getSize());
			guiArchive.setStatus(archive.getStatus().ordinal());

			return guiArchive;
		} catch (Exception t) {
			return (GUIArchive) throwServerException(session, log, t);
		}
	}
}
