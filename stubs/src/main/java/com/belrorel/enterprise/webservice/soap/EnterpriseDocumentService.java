package com.belrorel.enterprise.webservice.soap;

import com.belrorel.webservice.model.WSDocument;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Stand-in for the document server's SOAP contract of the documents whose file is uploaded in
 * chunks: the chunks are sent first, in the session, then the document is created or checked in
 * with them.
 */
@WebService(name = "EnterpriseDocument", serviceName = "EnterpriseDocument", targetNamespace = "http://ws.belrorel.com")
public interface EnterpriseDocumentService {

	/**
	 * Appends a chunk to the file uploaded in the session
	 * 
	 * @param first true for the first chunk, which drops what an earlier upload left
	 */
	@WebMethod
	void uploadChunk(@WebParam(name = "sid") String sid, @WebParam(name = "chunk") byte[] chunk,
			@WebParam(name = "first") boolean first);

	/**
	 * Checks in the uploaded file for a document
	 * 
	 * @param document metadata to apply, may be null
	 */
	@WebMethod
	void checkin(@WebParam(name = "sid") String sid, @WebParam(name = "docId") long docId,
			@WebParam(name = "comment") String comment, @WebParam(name = "filename") String filename,
			@WebParam(name = "release") boolean release, @WebParam(name = "document") WSDocument document);

	/**
	 * Creates a document with the uploaded file
	 * 
	 * @return the created document
	 */
	@WebMethod
	@WebResult(name = "document")
	WSDocument create(@WebParam(name = "sid") String sid, @WebParam(name = "document") WSDocument document);
}
