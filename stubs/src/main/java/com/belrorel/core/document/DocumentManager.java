package com.belrorel.core.document;

import java.io.File;

import com.belrorel.core.PersistenceException;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's manager of the documents' life: creation, check-in of a new
 * file and change of the metadata. Each operation writes the document, a {@link Version} that
 * copies it and the history record given as the transaction, which says who acts and with which
 * comment and which the manager completes with the document and the event.
 */
public interface DocumentManager {

	/**
	 * Looks up the manager bean from the Spring context
	 */
	static DocumentManager get() {
		return Context.get(DocumentManager.class);
	}

	/**
	 * Creates a document with the content of a file, at version 1.0, in the folder the document
	 * names and in that folder's tenant. Without a file name the document takes the file's; without
	 * a custom id it gets a random one.
	 * 
	 * @param file the content
	 * @param document the metadata of the new document
	 * @param transaction who creates it, with which comment; may be null
	 * 
	 * @return the transaction, stored with the event {@link DocumentEvent#STORED}, whose
	 *         {@link DocumentHistory#getDocument()} is the new document
	 * 
	 * @throws PersistenceException when the file or the folder is missing, or the store or the
	 *         database fails
	 */
	public DocumentHistory create(File file, Document document, DocumentHistory transaction)
			throws PersistenceException;

	/**
	 * Checks in a new file for a document, which gets a new version: the next release (1.3 gives
	 * 2.0) or the next sub-version (1.3 gives 1.4). The metadata of the given document are
	 * applied too.
	 * 
	 * @param docId the document
	 * @param file the new content
	 * @param fileName the new file name; null or empty keeps the current one
	 * @param release true for a new release, false for a sub-version
	 * @param docVO the metadata to apply, may be null; see {@link #update}
	 * @param transaction who checks in, with which comment; may be null. It is stored with the
	 *        event {@link DocumentEvent#CHECKEDIN}.
	 * 
	 * @throws PersistenceException when the document does not exist, is immutable, locked or
	 *         archived, the file is missing, or the store or the database fails
	 */
	public void checkin(long docId, File file, String fileName, boolean release, AbstractDocument docVO,
			DocumentHistory transaction) throws PersistenceException;

	/**
	 * Changes the metadata of a document, which gets the next sub-version with the same file.
	 * When the given metadata are those of the same document (same id) they are all applied;
	 * otherwise only what they set: a file name, custom id, language, color, date, publishing
	 * dates, template, filler, folder or transaction id that is not empty, the attributes (added
	 * or replaced one by one) and the tags when there are some, and the flags immutable and signed
	 * when on and published when off.
	 * 
	 * @param document the document to change
	 * @param docVO the metadata to apply
	 * @param transaction who changes it, with which comment; may be null. It is stored with the
	 *        event {@link DocumentEvent#CHANGED}.
	 * 
	 * @throws PersistenceException when the document does not exist or is immutable, or the
	 *         database fails
	 */
	public void update(Document document, Document docVO, DocumentHistory transaction)
			throws PersistenceException;
}
