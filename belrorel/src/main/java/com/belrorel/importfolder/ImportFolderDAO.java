package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

import java.util.List;

/**
 * Persistence layer for the entities {@link ImportFolder}
 * 
 */
public interface ImportFolderDAO extends PersistentObjectDAO<ImportFolder> {

	/**
	 * Looks up the DAO bean from the Spring context.
	 */
	static ImportFolderDAO get() {
		return Context.get(ImportFolderDAO.class);
	}
	
	/**
	 * Find all Import Folders given provider name
	 * 
	 * @param provider the provider name
	 * 
	 * @return The collection of the Import Folders
	 * 
	 * @throws PersistenceException Error in the database
	 */
	List<ImportFolder> findByProvider(String provider) throws PersistenceException;
}
