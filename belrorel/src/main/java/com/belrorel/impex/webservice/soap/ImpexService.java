package com.belrorel.impex.webservice.soap;

import com.belrorel.core.PersistenceException;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.webservice.WebserviceException;
import com.belrorel.webservice.doc.WSDoc;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * SOAP contract for handling import/export archives. Every operation takes the session identifier
 * as its first parameter and requires that session to be valid.
 */
@WebService(name = "Impex", serviceName = "Impex", targetNamespace = "http://ws.belrorel.com")
@WSDoc(description = "handling of import/export archives [Commercial editions only]")
public interface ImpexService {

	/**
	 * Creates a new export archive in the caller's tenant and returns its identifier. The
	 * description parameter is left out of the generated documentation. In the SOAP endpoint, a
	 * name already used in the tenant raises PersistenceException instead of creating a second
	 * archive.
	 */
	@WebResult(name = "archiveId")
	@WebMethod
	@WSDoc(description = "creates a new export archive; returns the identifier of the newly created archive")
	long createExportArchive(@WebParam(name = "sid") String sid, @WebParam(name = "name") String name,
			@WSDoc(documented = false) @WebParam(name = "description") String description)
			throws WebserviceException, PersistenceException;

	/**
	 * Adds a document to an export archive
	 * 
	 * @param sid identifier of the session
	 * @param archiveId the archive identifier
	 * @param docId the document identifier
	 * 
	 * @throws WebserviceException problems with the operation or the session
	 * @throws PersistenceException database problems
	 * @throws ServerException problems adding the document
	 */
	@WebMethod
	@WSDoc(description = "adds a document to an existing export archive")
	void addDocumentToExportArchive(@WebParam(name = "sid") String sid, @WebParam(name = "archiveId") long archiveId,
			@WebParam(name = "docId") long docId) throws WebserviceException, PersistenceException, ServerException;

	/**
	 * Closes an export archive
	 * 
	 * @param sid identifier of the session
	 * @param archiveId the archive identifier
	 * 
	 * @throws WebserviceException problems with the operation or the session
	 * @throws PersistenceException database problems
	 */
	@WebMethod
	@WSDoc(description = "closes an existing export archive")
	void closeExportArchive(@WebParam(name = "sid") String sid, @WebParam(name = "archiveId") long archiveId)
			throws WebserviceException, PersistenceException;

	/**
	 * Deletes an export archive
	 * 
	 * @param sid identifier of the session
	 * @param archiveId the archive identifier
	 * 
	 * @throws WebserviceException problems with the operation or the session
	 * @throws PersistenceException database problems
	 */
	@WebMethod
	@WSDoc(description = "deletes an existing export archive")
	void deleteExportArchive(@WebParam(name = "sid") String sid, @WebParam(name = "archiveId") long archiveId)
			throws WebserviceException, PersistenceException;

	/**
	 * Retrieves the identifier of an archive by its name
	 * 
	 * @param sid identifier of the session
	 * @param name the name of the archive
	 * 
	 * @return the identifier or null if not found
	 * 
	 * @throws WebserviceException problems with the operation or the session
	 * @throws PersistenceException database problems
	 */
	@WebResult(name = "archiveId")
	@WebMethod
	@WSDoc(description = "Retrieves the identifier of an existing archive")
	Long getArchiveIdByName(@WebParam(name = "sid") String sid, @WebParam(name = "name") String name)
			throws WebserviceException, PersistenceException;
}
