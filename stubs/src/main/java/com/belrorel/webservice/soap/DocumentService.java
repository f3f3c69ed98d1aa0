package com.belrorel.webservice.soap;

import com.belrorel.webservice.model.WSDocument;

import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Stand-in for the document server's SOAP contract of the documents. Every operation takes the
 * session identifier first.
 */
@WebService(name = "Document", serviceName = "Document", targetNamespace = "http://ws.belrorel.com")
public interface DocumentService {

	/**
	 * @return the document, or null if there is none
	 */
	@WebMethod
	@WebResult(name = "document")
	WSDocument getDocument(@WebParam(name = "sid") String sid, @WebParam(name = "docId") long docId);

	/**
	 * The documents in a folder
	 * 
	 * @param fileName only the documents with this file name; null for all
	 */
	@WebMethod
	@WebResult(name = "document")
	List<WSDocument> listDocuments(@WebParam(name = "sid") String sid, @WebParam(name = "folderId") long folderId,
			@WebParam(name = "fileName") String fileName);

	@WebMethod
	void delete(@WebParam(name = "sid") String sid, @WebParam(name = "docId") long docId);

	/**
	 * Checks out a document, which must be unlocked
	 */
	@WebMethod
	void checkout(@WebParam(name = "sid") String sid, @WebParam(name = "docId") long docId);

	/**
	 * Checks in a new file for a document, which gets a new version
	 * 
	 * @param release true for a new release, false for a sub-version
	 */
	@WebMethod
	void checkin(@WebParam(name = "sid") String sid, @WebParam(name = "docId") long docId,
			@WebParam(name = "comment") String comment, @WebParam(name = "filename") String filename,
			@WebParam(name = "release") boolean release, @WebParam(name = "content") DataHandler content);

	/**
	 * Creates a document with the given metadata and content
	 * 
	 * @return the created document
	 */
	@WebMethod
	@WebResult(name = "document")
	WSDocument create(@WebParam(name = "sid") String sid, @WebParam(name = "document") WSDocument document,
			@WebParam(name = "content") DataHandler content);
}
