package com.belrorel.gui.frontend.client.services;

import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIImportFolder;

/**
 * Stand-in for the document server's ImportFolderService: the GWT service that manages the
 * import folders.
 */
public interface ImportFolderService {

	/**
	 * Deletes an import folder
	 * 
	 * @param id identifier of the import folder
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void delete(long id) throws ServerException;

	/**
	 * Creates or updates an import folder
	 * 
	 * @param importFolder the import folder to save
	 * 
	 * @return the saved import folder
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public GUIImportFolder save(GUIImportFolder importFolder) throws ServerException;

	/**
	 * Loads an import folder
	 * 
	 * @param id identifier of the import folder
	 * 
	 * @return the import folder
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public GUIImportFolder get(long id) throws ServerException;

	/**
	 * Tests the connection to the source of an import folder
	 * 
	 * @param id identifier of the import folder
	 * 
	 * @return true if the source can be read
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public boolean test(long id) throws ServerException;

	/**
	 * Enables or disables an import folder
	 * 
	 * @param id identifier of the import folder
	 * @param enabled the requested status
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void changeStatus(long id, boolean enabled) throws ServerException;

	/**
	 * Deletes the cache of an import folder
	 * 
	 * @param id identifier of the import folder
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void resetCache(long id) throws ServerException;

	/**
	 * Resets the counter of an import folder
	 * 
	 * @param id identifier of the import folder
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void resetCounter(long id) throws ServerException;

	/**
	 * Creates a copy of an import folder
	 * 
	 * @param id identifier of the import folder to copy
	 * 
	 * @return the copy
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public GUIImportFolder clone(long id) throws ServerException;
}
