package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

import java.util.List;
import java.util.Set;

/**
 * Persistence of archives. Finders taking a Long tenantId ignore the tenant when it is null,
 * except findByModeAndName, which requires it. ArchiveBuilder passes null to findByModeAndStatus
 * to gather the closed export archives of all tenants. ArchiveBuilder.count calls findArchivedIds
 * and uses only the size of the full id list it loads for each archive. The store flag tells
 * whether the size is computed again from the entries.
 */
public interface ArchiveDAO extends PersistentObjectDAO<Archive> {

	/**
	 * Static accessor that resolves the bean from the Spring context for code that is not
	 * injected. Each call performs the lookup again.
	 */
	static ArchiveDAO get() {
		return Context.get(ArchiveDAO.class);
	}

	/**
	 * Finds an archive by name. Not deleted ones.
	 * 
	 * @param name the archive name
	 * @param tenantId identifier of the tenant
	 * 
	 * @return the found archive or null
	 * 
	 * @throws PersistenceException Error in the database layer
	 */
	Archive findByName(String name, long tenantId) throws PersistenceException;

	/**
	 * Finds an archive by name.
	 * 
	 * @param name the archive name
	 * @param tenantId identifier of the tenant
	 * @param initialize should initialize the found archive
	 * 
	 * @return the found archive or null
	 * 
	 * @throws PersistenceException Error in the database layer
	 */
	Archive findByName(String name, long tenantId, boolean initialize) throws PersistenceException;

	/**
	 * Finds all the archive having a certain status or simply all if the status
	 * is null
	 * 
	 * @param status The status to search for
	 * @param tenantId Id of the tenant, if null this parameter will not be used
	 * 
	 * @return The collection of found archives
	 * 
	 * @throws PersistenceException Error in the database layer
	 */
	List<Archive> findByStatus(Archive.Status status, Long tenantId) throws PersistenceException;

	/**
	 * Stores the archive into the database
	 * 
	 * @param archive the given archive
	 * @param updateSize define if the size is computed again from the entries
	 * 
	 * @throws PersistenceException Error in the database layer
	 */
	void store(Archive archive, boolean updateSize) throws PersistenceException;

	/**
	 * Loads all the ids of documents currently assigned to the given archive
	 * 
	 * @param archiveId The id of the archive to match
	 * 
	 * @return The collection of found documents. Notice that this collection
	 *         may be quite large in case the Archive contains a lot of
	 *         documents
	 * 
	 * @throws PersistenceException Error in the database layer
	 */
	List<Long> findArchivedIds(long archiveId) throws PersistenceException;

	/**
	 * Search all archives of the given mode
	 * 
	 * @param mode Find only archives with this mode
	 * @param tenantId Id of the tenant, if null this parameter will not be used
	 * 
	 * @return The collection of found archives
	 * 
	 * @throws PersistenceException Error in the database layer
	 */
	List<Archive> findByMode(Archive.Mode mode, Long tenantId) throws PersistenceException;

	/**
	 * Search all archives of the given mode and status
	 * 
	 * @param mode Find only archives with this mode
	 * @param status Find only archives with this status
	 * @param tenantId Id of the tenant, if null this parameter will not be used
	 * 
	 * @return The collection of found archives
	 * 
	 * @throws PersistenceException Error in the database layer
	 */
	List<Archive> findByModeAndStatus(Archive.Mode mode, Archive.Status status, Long tenantId)
			throws PersistenceException;

	/**
	 * Search all archives of the given mode and having the same name
	 * 
	 * @param mode Find only archives with this mode
	 * @param name Find only archives with this name
	 * @param tenantId Id of the tenant, not null.
	 * 
	 * @return The collection of found archives
	 * 
	 * @throws PersistenceException Error in the database layer
	 */
	List<Archive> findByModeAndName(Archive.Mode mode, String name, Long tenantId) throws PersistenceException;

	/**
	 * Takes as argument a list of version IDs to be removed from an archive.
	 * 
	 * @param archiveId archiveId the identifier of archive to be updated
	 * @param versionIds The list of IDs to be removed from the archive.
	 * 
	 * @return true in case of success
	 * 
	 * @throws PersistenceException Error in the database layer
	 */
	boolean removeVersions(long archiveId, Set<Long> versionIds) throws PersistenceException;
}
