package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Replacement for the ksoap2 library (not served by Maven Central): posts a SOAP 1.1 envelope to
 * the service's URL over HTTP and parses the answer into the envelope.
 */
public class HttpTransportSE {

	private String url;

	private int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		// Only a SoapSerializationEnvelope works here, unlike ksoap2, whose call accepts any
		// SoapEnvelope.
		SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URI(url).toURL().openConnection();
		} catch (Exception e) {
			throw new IOException("Invalid URL " + url, e);
		}
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// Always the SOAP 1.1 type; ksoap2 sends application/soap+xml for SOAP 1.2.
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + (soapAction != null ? soapAction : "") + "\"");
			try (OutputStream out = connection.getOutputStream()) {
				soap.write(out);
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			try (in) {
				soap.parse(in);
			}
		} finally {
			connection.disconnect();
		}
	}
}
