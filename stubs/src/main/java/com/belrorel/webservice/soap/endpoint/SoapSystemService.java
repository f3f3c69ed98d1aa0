package com.belrorel.webservice.soap.endpoint;

import com.belrorel.core.runtime.Feature;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.model.WSSystemInfo;
import com.belrorel.webservice.soap.SystemService;
import com.logicalobjects.jlicense.license.LicenseManager;

import java.util.Arrays;
import java.util.Date;

import jakarta.jws.WebService;

/**
 * Stand-in for the document server's System SOAP service: the features are those the licence
 * enables, none with the licence stand-in.
 */
@WebService(endpointInterface = "com.belrorel.webservice.soap.SystemService", serviceName = "System", targetNamespace = "http://ws.belrorel.com")
public class SoapSystemService extends AbstractService implements SystemService {

	@Override
	public WSSystemInfo getInfo() {
		WSSystemInfo info = new WSSystemInfo();
		info.setFeatures(Arrays.stream(Feature.values()).map(Feature::key)
				.filter(LicenseManager.getInstance()::isEnabled).toList());
		info.setDate(convertDateToString(new Date()));
		return info;
	}
}
