package com.belrorel.webservice.soap.client;

import com.belrorel.webservice.model.WSTemplate;
import com.belrorel.webservice.soap.DocumentMetadataService;

import java.util.List;

/**
 * Stand-in for the document server's client of the DocumentMetadata SOAP service
 */
public class SoapDocumentMetadataClient extends SoapClient<DocumentMetadataService> implements DocumentMetadataService {

	public SoapDocumentMetadataClient(String endpoint) {
		super(endpoint, DocumentMetadataService.class, -1, true, -1);
	}

	@Override
	public List<WSTemplate> listTemplates(String sid) {
		return client.listTemplates(sid);
	}

	@Override
	public long storeTemplate(String sid, WSTemplate template) {
		return client.storeTemplate(sid, template);
	}
}
