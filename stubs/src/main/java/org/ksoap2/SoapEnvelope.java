package org.ksoap2;

/**
 * Replacement for the ksoap2 library (not served by Maven Central): the SOAP envelope, written as
 * a request and read back from the response.
 */
public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	protected int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
