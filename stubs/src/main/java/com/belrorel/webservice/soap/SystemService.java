package com.belrorel.webservice.soap;

import com.belrorel.webservice.model.WSSystemInfo;

import jakarta.jws.WebMethod;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Stand-in for the document server's SOAP contract of the system's information.
 */
@WebService(name = "System", serviceName = "System", targetNamespace = "http://ws.belrorel.com")
public interface SystemService {

	/**
	 * The features the licence enables and the server's date; needs no session
	 */
	@WebMethod
	@WebResult(name = "info")
	WSSystemInfo getInfo();
}
