package com.belrorel.webservice.soap.client;

import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.soap.DocumentService;

import java.io.File;
import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;

/**
 * Stand-in for the document server's client of the Document SOAP service
 */
public class SoapDocumentClient extends SoapClient<DocumentService> implements DocumentService {

	public SoapDocumentClient(String endpoint) {
		super(endpoint, DocumentService.class, -1, true, -1);
	}

	@Override
	public WSDocument getDocument(String sid, long docId) {
		return client.getDocument(sid, docId);
	}

	@Override
	public List<WSDocument> listDocuments(String sid, long folderId, String fileName) {
		return client.listDocuments(sid, folderId, fileName);
	}

	@Override
	public void delete(String sid, long docId) {
		client.delete(sid, docId);
	}

	@Override
	public void checkout(String sid, long docId) {
		client.checkout(sid, docId);
	}

	@Override
	public void checkin(String sid, long docId, String comment, String filename, boolean release,
			DataHandler content) {
		client.checkin(sid, docId, comment, filename, release, content);
	}

	@Override
	public WSDocument create(String sid, WSDocument document, DataHandler content) {
		return client.create(sid, document, content);
	}

	/**
	 * Creates a document with the content of a file
	 */
	public WSDocument create(String sid, WSDocument document, File content) {
		return create(sid, document, new DataHandler(new FileDataSource(content)));
	}
}
