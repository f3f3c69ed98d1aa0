package com.belrorel.impex.dao;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.impex.Archive;

import java.util.List;

/**
 * This is the DAO responsible for {@link Archive} objects
 * 
 */
public interface ArchiveDAO extends PersistentObjectDAO<Archive> {

	/**
	 * Reloads the given instance from the persistent layer and ensures that the
	 * entries collection is up to date
	 * 
	 * @param archive the archive to refresh
	 */
	@Override
	public void initialize(Archive archive);

	/**
	 * Finds the archive with the given name inside the given tenant. Unlike the other finders, the
	 * tenant is a primitive, so it is always applied and there is no cross-tenant search. The name
	 * must match exactly. If several archives match, the first one returned by the query is used.
	 * Null is returned when none match, and the Hibernate implementation also returns null on a
	 * persistence error. Deletion appends "." and the archive id to the name, so a deleted archive
	 * no longer matches its old name.
	 */
	public Archive findByName(String name, long tenantId);

	/**
	 * Finds all the archives matching the given status
	 * 
	 * @param status the status
	 * @param tenantId optional tenant identifier, can be null
	 * 
	 * @return the collection of archives
	 */
	public List<Archive> findByStatus(int status, Long tenantId);

	/**
	 * Stores the given object.
	 * 
	 * @param archive the archive to be stored
	 * @param updateSize true if the size of the archive must be updated
	 * 
	 * @throws PersistenceException Error in the database
	 */
	public void store(Archive archive, boolean updateSize) throws PersistenceException;

	/**
	 * Retrieves the identifiers of the versions archived for a specified archive.
	 * 
	 * @param id identifier of the archive
	 * 
	 * @return the list of identifiers
	 */
	public List<Long> findArchivedIds(long id);

	/**
	 * Finds all the archives matching the given mode
	 * 
	 * @param mode one of the export modes defined into {@link Archive}
	 * @param tenantId optional tenant identifier, can be null
	 * 
	 * @return the collection of archives
	 */
	public List<Archive> findByMode(int mode, Long tenantId);

	/**
	 * Finds all the archives matching the given mode and status
	 * 
	 * @param mode one of the export modes defined into {@link Archive}
	 * @param status the status of the archive
	 * @param tenantId optional tenant identifier, can be null
	 * 
	 * @return the collection of archives
	 */
	public List<Archive> findByModeAndStatus(int mode, int status, Long tenantId);

	/**
	 * Finds all the archives matching the given mode and name
	 * 
	 * @param mode one of the export modes defined into {@link Archive}
	 * @param name the name of the archive
	 * @param tenantId optional tenant identifier, can be null
	 * 
	 * @return the collection of archives
	 */
	public List<Archive> findByModeAndName(int mode, String name, Long tenantId);

	/**
	 * Removes the selected versions from an existing archive
	 * 
	 * @param archiveId ID of the existing archive/export
	 * @param versionIds Array of version's ID
	 * 
	 * @return true if there were no errors
	 */
	public boolean removeVersions(long archiveId, Long[] versionIds);

	/**
	 * Finds all the archives matching the given mode and type
	 * 
	 * @param mode one of the export modes defined into {@link Archive}
	 * @param type the type of archive
	 * @param tenantId optional tenant identifier, can be null
	 * 
	 * @return the collection of archives
	 */
	public List<Archive> findByModeAndType(int mode, int type, Long tenantId);

	/**
	 * Finds all the archives matching the given mode, status and type
	 * 
	 * @param mode one of the export modes defined into {@link Archive}
	 * @param status the status of the archive
	 * @param type the type of the archive
	 * @param tenantId optional tenant identifier, can be null
	 * 
	 * @return the collection of archives
	 */
	public List<Archive> findByModeAndStatusAndType(int mode, int status, int type, Long tenantId);
}
