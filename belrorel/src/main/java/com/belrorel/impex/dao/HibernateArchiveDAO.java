/*
 * Persists archives through Hibernate. The list finders build a where clause for the inherited
 * findByWhere, add a tenant filter only when a tenant id is given, and turn a PersistenceException
 * into a logged error and an empty list. Storing recalculates the archive size from its entries
 * unless told not to. Deleting marks the archive as deleted, renames it and, for import archives,
 * clears its cache through the injected cache manager. Removing versions runs raw SQL against the
 * entry and document tables.
 */
package com.belrorel.impex.dao;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.AbstractDocument;
import com.belrorel.core.document.Version;
import com.belrorel.impex.Archive;
import com.belrorel.impex.ArchiveCacheManager;
import com.belrorel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Hibernate implementation of {@link ArchiveDAO}
 * 
 */
@SuppressWarnings("unchecked")
public class HibernateArchiveDAO extends HibernatePersistentObjectDAO<Archive> implements ArchiveDAO {
	/**
	 * Has a space on both sides so that joined clause fragments stay separate.
	 */
	private static final String AND = " and ";

	/**
	 * Used only by delete, for import-mode archives, so it must be injected before such an archive
	 * is deleted.
	 */
	private ArchiveCacheManager cacheManager;

	public ArchiveCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(ArchiveCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	protected HibernateArchiveDAO() {
		super(Archive.class);
		log = LoggerFactory.getLogger(HibernateArchiveDAO.class);
	}

	@Override
	public void initialize(Archive archive) {
		// Reading each entry's file name after the refresh forces the entries collection to load.
		refresh(archive);
		for (Version version : archive.getEntries())
			version.getFileName();
	}

	@Override
	public Archive findByName(String name, long tenantId) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("name", name);
			params.put("tenantId", tenantId);
			List<Archive> archives = findByWhere("_entity.name = :name" + AND + "_entity.tenantId = :tenantId",
					params, null, null);
			// Only the first match is returned; the result is null when nothing matches or the
			// query fails.
			if (archives.isEmpty())
				return null;
			else
				return archives.get(0);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void delete(long archiveId, int code) throws PersistenceException {
		if (!checkStoringAspect())
			return;

		Archive archive = findById(archiveId);
		archive.setDeleted(code);
		// Appending the id, so that "backup" with id 12 becomes "backup.12", frees the original
		// name for findByName.
		archive.setName(archive.getName() + "." + archive.getId());
		saveOrUpdate(archive);

		if (Archive.MODE_IMPORT == archive.getMode())
			try {
				// A cache failure is only logged as a warning, because the deleted mark has
				// already been saved.
				cacheManager.deleteCache(archive);
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
	}

	@Override
	public List<Archive> findByStatus(int status, Long tenantId) {
		try {
			// A null tenantId leaves out the tenant filter and searches all tenants; status 1 with
			// tenant 4 gives "_entity.status =1 and _entity.tenantId=4".
			return findByWhere("_entity.status =" + status
					+ (tenantId == null ? "" : AND + "_entity.tenantId=" + tenantId), null, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<Archive>();
		}
	}

	@Override
	public void store(Archive archive) throws PersistenceException {
		// The single-argument store always updates the size.
		store(archive, true);
	}

	@Override
	public void store(Archive archive, boolean updateSize) throws PersistenceException {
		if (updateSize) {
			// Update the archive size
			long size = 0;
			// The size is the sum of the entry file sizes, so entries of 100 and 250 give 350, and
			// an archive with no entries gets 0.
			for (AbstractDocument entry : archive.getEntries()) {
				size += entry.getFileSize();
			}
			archive.setSize(size);
		}
		super.store(archive);
	}

	@Override
	public List<Long> findArchivedIds(long archiveId) {
		try {
			// Reads the join table directly, so it returns only version ids, not loaded objects.
			return queryForList("select ld_versionid from ld_archive_entry where ld_archiveid = " + archiveId,
					Long.class);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<Long>();
		}
	}

	@Override
	public List<Archive> findByMode(int mode, Long tenantId) {
		try {
			// Newest first, unlike the other mode finders, which sort oldest first.
			return findByWhere("_entity.mode =" + mode
					+ (tenantId == null ? "" : AND + "_entity.tenantId=" + tenantId), "order by "
					+ "_entity.creation desc", null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<Archive>();
		}
	}

	@Override
	public List<Archive> findByModeAndStatus(int mode, int status, Long tenantId) {
		try {
			return findByWhere("_entity.mode =" + mode + " and " + "_entity.status = " + status
					+ (tenantId == null ? "" : " and " + "_entity.tenantId=" + tenantId), (Map<String, Object>) null,
					"order by " + "_entity.creation asc", null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<Archive>();
		}
	}

	@Override
	public List<Archive> findByModeAndType(int mode, int type, Long tenantId) {
		try {
			return findByWhere("_entity.mode =" + mode + " and " + "_entity.type = " + type
					+ (tenantId == null ? "" : " and " + "_entity.tenantId=" + tenantId),
					"order by " + "_entity.creation asc", null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<Archive>();
		}
	}

	@Override
	public List<Archive> findByModeAndName(int mode, String name, Long tenantId) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("name", name);
			// Only the name is bound as a parameter; mode and tenant are inlined as numbers.
			return findByWhere("_entity.mode = " + mode + " and " + "_entity.name = :name"
					+ (tenantId == null ? "" : " and " + "_entity.tenantId=" + tenantId), params, null, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<Archive>();
		}
	}

	@Override
	public boolean removeVersions(long archiveId, Long[] versionIds) {
		if (!checkStoringAspect())
			return false;

		// An empty selection counts as success and touches nothing.
		if (versionIds == null || versionIds.length == 0)
			return true;

		// Joins the ids with commas for the SQL in-lists, so [5, 7] becomes "5,7".
		String vIds = StringUtil.arrayToString(versionIds, ",");
		try {
			// Transform the version ids in document ids
			List<Long> list = queryForList("select ld_documentid from ld_version where ld_id in (" + vIds + ")",
					Long.class);
			// The ids are those of the documents that own the selected versions, found before
			// their entry rows are deleted.
			String docIds = StringUtil.arrayToString(list.toArray(), ",");

			jdbcUpdate("delete from ld_archive_entry where ld_archiveid=" + archiveId + " and ld_versionid in(" + vIds
					+ ")");

			// Documents that own the removed versions get export status 0. Versions with no row
			// left have no document to update.
			if (!list.isEmpty())
				jdbcUpdate("update ld_document set ld_exportstatus=0 where ld_id in(" + docIds + ")");
			// Returns true even when no entry rows matched.
			return true;
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public List<Archive> findByModeAndStatusAndType(int mode, int status, int type, Long tenantId) {
		// Returns an empty list, not null, when checkStoringAspect() reports false.
		if (!checkStoringAspect())
			return new ArrayList<Archive>();

		try {
			return findByWhere("_entity.mode =" + mode + AND + "_entity.status = " + status + AND
					+ "_entity.type = " + type + (tenantId == null ? "" : AND + "_entity.tenantId=" + tenantId),
					"order by " + "_entity.creation asc", null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			return new ArrayList<Archive>();
		}
	}
}
