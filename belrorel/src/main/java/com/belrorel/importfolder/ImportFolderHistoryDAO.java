package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.core.document.Document;
import com.belrorel.util.spring.Context;

import java.util.List;

/**
 * Persistence layer for the entities {@link ImportFolderHistory}
 * 
 */
public interface ImportFolderHistoryDAO extends PersistentObjectDAO<ImportFolderHistory> {

	/**
	 * Looks up the DAO bean from the Spring context.
	 */
	static ImportFolderHistoryDAO get() {
		return Context.get(ImportFolderHistoryDAO.class);
	}

	/**
	 * Finds all histories related to a specific Import Folder
	 * 
	 * @param importFolderId identifier of the Import Folder
	 * @param order optional sorting
	 * 
	 * @return the collection of histories
	 * 
	 * @throws PersistenceException Error in the database
	 */
	List<ImportFolderHistory> findByImportFolderId(long importFolderId, String order) throws PersistenceException;

	/**
	 * Removes all histories older than the specified number of days
	 * 
	 * @param days days where all the older histories will be deleted.
	 * 
	 * @throws PersistenceException Error in the database
	 */
	void cleanOldHistories(int days) throws PersistenceException;

	/**
	 * Insert a new folder history record
	 * 
	 * @param transaction Transaction to manage
	 * @param document The document referred in the history
	 * 
	 * @throws PersistenceException Error in the database
	 */
	void store(ImportFolderHistory transaction, Document document) throws PersistenceException;
}
