package com.belrorel.webservice.soap;

import com.belrorel.webservice.model.WSTemplate;

import java.util.List;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Stand-in for the document server's SOAP contract of the documents' metadata: the templates.
 */
@WebService(name = "DocumentMetadata", serviceName = "DocumentMetadata", targetNamespace = "http://ws.belrorel.com")
public interface DocumentMetadataService {

	@WebMethod
	@WebResult(name = "template")
	List<WSTemplate> listTemplates(@WebParam(name = "sid") String sid);

	/**
	 * Creates the template (id 0) or updates it, with its attributes
	 * 
	 * @return the template's id
	 */
	@WebMethod
	@WebResult(name = "templateId")
	long storeTemplate(@WebParam(name = "sid") String sid, @WebParam(name = "template") WSTemplate template);
}
