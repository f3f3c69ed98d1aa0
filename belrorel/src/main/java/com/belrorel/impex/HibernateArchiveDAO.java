/*
 * Hibernate-backed storage for Archive records. Queries build where-clauses on _entity from enum
 * ordinals, appending a tenant filter through tenantCondition only when a tenant id is given.
 * delete and removeVersions do nothing when checkStoringAspect returns false. delete soft-deletes
 * and renames the record, and clears the cache of import archives through the injected
 * cacheManager.
 */
package com.belrorel.impex;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.AbstractDocument;

import jakarta.annotation.Resource;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of the <code>ArchiveDAO</code>
 */
@Repository("archiveDAO")
@Transactional
public class HibernateArchiveDAO extends HibernatePersistentObjectDAO<Archive> implements ArchiveDAO {

	@Resource(name = "archiveCacheManager")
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
	public Archive findByName(String name, long tenantId) throws PersistenceException {
		return findByName(name, tenantId, false);
	}

	@Override
	public Archive findByName(String name, long tenantId, boolean initialize) throws PersistenceException {
		// Takes the first match or null; the archive is initialized only when requested.
		Archive archive = findByWhere("_entity.name = :name and _entity.tenantId = :tenantId",
				Map.of("name", name, "tenantId", tenantId), null, null).stream().findFirst().orElse(null);
		
		if(initialize)
		    return initialize(archive);
		else
			return archive;
	}

	@Override
	public void delete(long archiveId, int code) throws PersistenceException {
		if (!checkStoringAspect())
			return;

		Archive archive = findById(archiveId);
		archive.setDeleted(code);
		// Appending the id, as "jan" with id 42 becoming "jan.42", keeps the deleted record from
		// matching later lookups by the original name.
		archive.setName("%s.%d".formatted(archive.getName(), archive.getId()));
		saveOrUpdate(archive);

		// Only import archives have their cache removed; a cache failure is logged and does not
		// undo the deletion.
		if (archive.getMode().equals(Archive.Mode.IMPORT))
			try {
				cacheManager.deleteCache(archive);
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
	}

	@Override
	public List<Archive> findByStatus(Archive.Status status, Long tenantId) throws PersistenceException {
		// A null tenantId searches across all tenants.
		return findByWhere(
				"_entity.status = %d %s".formatted(status.ordinal(),
						tenantId == null ? "" : tenantCondition(tenantId.longValue())),
				null, null);
	}

	@Override
	public void store(Archive archive) throws PersistenceException {
		store(archive, true);
	}

	@Override
	public void store(Archive archive, boolean updateSize) throws PersistenceException {
		if (updateSize) {
			// Size is recomputed as the sum of the entries' file sizes, so an archive with no
			// entries gets 0.
			long size = 0;
			for (AbstractDocument entry : archive.getEntries())
				size += entry.getFileSize();
			archive.setSize(size);
		}
		super.store(archive);
	}

	@Override
	public List<Long> findArchivedIds(long archiveId) throws PersistenceException {
		return queryForList(
				"select ld_versionid from ld_archive_entry where ld_archiveid = %d".formatted(archiveId), Long.class,
				null);
	}

	@Override
	public List<Archive> findByMode(Archive.Mode mode, Long tenantId) throws PersistenceException {
		// Newest archives come first here, while findByModeAndStatus returns oldest first.
		return findByWhere(
				"_entity.mode = %d %s".formatted(mode.ordinal(),
						tenantId == null ? "" : tenantCondition(tenantId.longValue())),
				"order by _entity.creation desc", null);
	}

	@Override
	public List<Archive> findByModeAndStatus(Archive.Mode mode, Archive.Status status, Long tenantId)
			throws PersistenceException {
		return findByWhere(
				"_entity.mode = %d and _entity.status = %d %s".formatted(mode.ordinal(), status.ordinal(),
						tenantId == null ? "" : tenantCondition(tenantId.longValue())),
				null, "order by _entity.creation asc", null);
	}

	@Override
	public List<Archive> findByModeAndName(Archive.Mode mode, String name, Long tenantId)
			throws PersistenceException {
		return findByWhere(
				"_entity.mode = %d and _entity.name = :name %s".formatted(mode.ordinal(),
						tenantId == null ? "" : tenantCondition(tenantId.longValue())),
				Map.of("name", name), null, null);
	}

	@Override
	public boolean removeVersions(long archiveId, Set<Long> versionIds) throws PersistenceException {
		// Returns false when storing is disabled so callers can tell a skipped removal from a
		// completed one.
		if (!checkStoringAspect())
			return false;
		// An empty or null set counts as success without touching the database.
		if (CollectionUtils.isEmpty(versionIds))
			return true;

		// Ids are joined into an SQL list, e.g. {3, 7} becomes "3,7"; the document ids are
		// gathered before the links are deleted.
		String versionIdsString = versionIds.stream().map(id -> Long.toString(id)).collect(Collectors.joining(","));

		// Gather all the documents identifiers
		List<Long> docIds = queryForList(
				"select ld_documentid from ld_version where ld_id in (%s)".formatted(versionIdsString), Long.class);
		String docIdsString = docIds.stream().map(id -> Long.toString(id)).collect(Collectors.joining(","));

		// Remove the association between the versions and the archive
		jdbcUpdate("delete from ld_archive_entry where ld_archiveid = %d and ld_versionid in (%s)"
				.formatted(archiveId, versionIdsString));

		// Mark all the involved documents as not archived; versions with no row left have none
		if (!docIds.isEmpty())
			jdbcUpdate("update ld_document set ld_exportstatus = %d where ld_id in (%s)"
					.formatted(0, docIdsString));

		return true;
	}

	/**
	 * Starts with a space and "and" so it can be appended directly after an existing condition.
	 */
	private String tenantCondition(long tenantId) {
		return " and _entity.tenantId = %d".formatted(tenantId);
	}
}
