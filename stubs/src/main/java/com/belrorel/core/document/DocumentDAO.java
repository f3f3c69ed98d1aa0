package com.belrorel.core.document;

import java.util.List;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link Document}s
 */
public interface DocumentDAO extends PersistentObjectDAO<Document> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static DocumentDAO get() {
		return Context.get(DocumentDAO.class);
	}

	/**
	 * The document with the given custom id in the tenant, or null (also for a null custom id)
	 */
	public Document findByCustomId(String customId, long tenantId) throws PersistenceException;

	/**
	 * The document with the given custom id in the tenant, or null (also for a null custom id)
	 * 
	 * @param initialize true to load the collections as well
	 */
	public Document findByCustomId(String customId, long tenantId, boolean initialize) throws PersistenceException;

	/**
	 * The documents with the given file name
	 * 
	 * @param folderId the folder they are in, null for any folder
	 * @param fileName the file name, matched exactly
	 * @param excludeId a document to leave out, null for none
	 * @param tenantId the tenant, null for any
	 * @param max the most documents to return, null for no limit
	 * 
	 * @return the documents, oldest first
	 */
	public List<Document> findByFileNameAndParentFolderId(Long folderId, String fileName, Long excludeId,
			Long tenantId, Integer max) throws PersistenceException;

	/**
	 * The ids of the documents in a folder (not in its subfolders), ascending
	 * 
	 * @param max the most ids to return, null for no limit
	 */
	public List<Long> findDocIdByFolder(long folderId, Integer max) throws PersistenceException;

	/**
	 * Stores a history record of the document: the record takes the document, its tenant and,
	 * when it has none, the path of the document's folder
	 */
	public void saveDocumentHistory(Document document, DocumentHistory history) throws PersistenceException;
}
