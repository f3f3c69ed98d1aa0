package com.belrorel.webservice.soap.client;

import com.belrorel.webservice.model.WSSystemInfo;
import com.belrorel.webservice.soap.SystemService;

/**
 * Stand-in for the document server's client of the System SOAP service
 */
public class SoapSystemClient extends SoapClient<SystemService> implements SystemService {

	public SoapSystemClient(String endpoint) {
		super(endpoint, SystemService.class, -1, true, -1);
	}

	@Override
	public WSSystemInfo getInfo() {
		return client.getInfo();
	}
}
