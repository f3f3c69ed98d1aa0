package com.belrorel.gui.frontend.client.services;

import java.util.List;

import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIArchive;
import com.belrorel.gui.common.client.beans.GUIIncrementalArchive;

/**
 * Stand-in for the document server's ImpexService: the GWT service that manages the
 * import/export archives, the incremental archive configurations and the archive folders waiting
 * in the import directory. Mode, status and custom ID policy are exchanged as ordinals.
 */
public interface ImpexService {

	/**
	 * Deletes an archive
	 * 
	 * @param archiveId identifier of the archive
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void delete(long archiveId) throws ServerException;

	/**
	 * Removes some versions from an archive
	 * 
	 * @param archiveId identifier of the archive
	 * @param versionIds identifiers of the versions to remove
	 * 
	 * @return the updated archive
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public GUIArchive deleteVersions(long archiveId, List<Long> versionIds) throws ServerException;

	/**
	 * Changes the status of an archive; closing an export archive also records who closed it
	 * 
	 * @param archiveId identifier of the archive
	 * @param status ordinal of the new status
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void setStatus(long archiveId, int status) throws ServerException;

	/**
	 * Creates or updates an archive
	 * 
	 * @param archive the archive to save
	 * 
	 * @return the saved archive, with its identifier
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public GUIArchive save(GUIArchive archive) throws ServerException;

	/**
	 * Loads an archive
	 * 
	 * @param archiveId identifier of the archive
	 * 
	 * @return the archive
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public GUIArchive load(long archiveId) throws ServerException;

	/**
	 * Deletes an incremental archive configuration
	 * 
	 * @param id identifier of the configuration
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void deleteIncremental(long id) throws ServerException;

	/**
	 * Loads an incremental archive configuration
	 * 
	 * @param id identifier of the configuration
	 * 
	 * @return the configuration
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public GUIIncrementalArchive loadIncremental(long id) throws ServerException;

	/**
	 * Creates or updates an incremental archive configuration
	 * 
	 * @param incremental the configuration to save
	 * 
	 * @return the saved configuration, with its identifier
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public GUIIncrementalArchive saveIncremental(GUIIncrementalArchive incremental) throws ServerException;

	/**
	 * Adds the current versions of some documents to an export archive
	 * 
	 * @param archiveId identifier of the archive
	 * @param documentIds identifiers of the documents
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void addDocuments(long archiveId, List<Long> documentIds) throws ServerException;

	/**
	 * Adds the documents of a folder and of its subfolders to an export archive
	 * 
	 * @param archiveId identifier of the archive
	 * @param rootId identifier of the folder
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void addFolder(long archiveId, long rootId) throws ServerException;

	/**
	 * Deletes an archive folder from the import directory
	 * 
	 * @param folderName name of the folder
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void deleteFolder(String folderName) throws ServerException;

	/**
	 * Starts the import of an archive folder of the import directory
	 * 
	 * @param folderName name of the folder
	 * 
	 * @throws ServerException an error happened in the server application
	 */
	public void startImport(String folderName) throws ServerException;
}
