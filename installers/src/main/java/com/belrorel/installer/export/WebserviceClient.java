package com.belrorel.installer.export;

import com.belrorel.installer.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A custom client to invoke the BelroRel web services
 */
public class WebserviceClient {

	private static final String WS_NAMESPACE = "http://ws.belrorel.com";

	private static final int SOAP_VERSION = SoapEnvelope.VER11;

	/**
	 * Used as the HttpTransportSE timeout, in milliseconds (60 s), for every call.
	 */
	private static int TIMEOUT = 60000;

	/**
	 * Feature name that the server license must contain for validateLicense to pass.
	 */
	public static final String FEATURE_60 = "Feature_60";

	protected static Logger log = LoggerFactory.getLogger(WebserviceClient.class);

	/**
	 * Retrieves the folder with the given path
	 * 
	 * @param url The base url of the BelroRel server
	 * @param sid The session Identifier
	 * @param path The remote path
	 * @return The folder or null if not found
	 */
	private static WSFolder getFolderWithSid(String url, String sid, String path) {
		WSFolder folder = null;
		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "findByPath");
			request.addProperty("sid", sid);
			request.addProperty("path", path);

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/Folder";
			log.info("Invoking {}", invocationUrl);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);

			transport.call("", envelope);
			SoapObject response = (SoapObject) envelope.getResponse();

			folder = new WSFolder();
			folder.setId(Long.parseLong(getProperty(response, "id")));
			folder.setParentId(Long.parseLong(getProperty(response, "parentId")));
			folder.setName(getProperty(response, "name"));
			folder.setType(Integer.parseInt(getProperty(response, "type")));
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			folder = null;
		}
		return folder;
	}

	/**
	 * Retrieves the folder with the given path
	 * 
	 * @param url base url of the BelroRel server
	 * @param apiKey api key of a valid user
	 * @param path The remote path
	 * @return The folder or null if not found
	 */
	public static WSFolder getFolder(String url, String apiKey, String path) {
		String sid = login(url, apiKey);
		WSFolder folder = null;

		try {
			folder = getFolderWithSid(url, sid, path);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		} finally {
			logout(url, sid);
		}

		return folder;
	}

	/**
	 * Checks if the enterprise version is enabled
	 * 
	 * @param url The base url of the BelroRel server
	 */
	public static boolean validateLicense(String url) {
		if (!listFeatures(url).contains(FEATURE_60))
			log.info("Feature not enabled in BelroRel");
		return listFeatures(url).contains(FEATURE_60);
	}

	/**
	 * List all features enabled by the license installed
	 * 
	 * @param url The base url of the BelroRel server
	 * 
	 * @return the list of features
	 */
	public static List<String> listFeatures(String url) {
		List<String> features = new ArrayList<String>();

		Log.info("Try to contact BelroRel: " + url, null);

		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "getInfo");

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/System";
			log.info("Invoking {}", invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);

			transport.call("", envelope);
			SoapObject response = (SoapObject) envelope.getResponse();

			PropertyInfo pinfo = new PropertyInfo();
			for (int i = 0; i < response.getPropertyCount(); i++) {
				response.getPropertyInfo(i, pinfo);

				if (pinfo.getName().equals("features"))
					features.add(response.getProperty(i).toString());
			}
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}

		return features;
	}

	/**
	 * Logs-in by the API Key and gets a valid session ID
	 * 
	 * @param url The base url of the BelroRel server
	 * @param apiKey API key of the user
	 * @return the session ID
	 */
	public static String login(String url, String apiKey) {
		String sid = null;
		try {
			log.info("Using API Key");
			SoapObject request = new SoapObject(WS_NAMESPACE, "loginApiKey");
			request.addProperty("apiKey", apiKey);

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/Auth";
			log.info("Invoking {}", invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);

			transport.call("", envelope);
			sid = envelope.getResponse().toString();
			log.info("got SID");
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
		return sid;
	}

	/**
	 * Tests if the given API Key points to a valid user on the given server
	 * 
	 * @param url the server URL
	 * @param apiKey an API Key
	 * @return true if the API Key is good
	 */
	public static boolean testCredentials(String url, String apiKey) {
		String sid = null;

		try {
			log.info("Test API Key on {}", url);
			sid = login(url, apiKey);
			if (sid == null || "".equals(sid))
				throw new IOException("Invalid credentials");
			Log.info("Server connected", null);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			return false;
		} finally {
			logout(url, sid);
		}

		return true;
	}

	/**
	 * Kills the session
	 * 
	 * @param url The base url of the BelroRel server
	 * @param sid session identifier
	 */
	public static void logout(String url, String sid) {
		if (sid == null)
			return;

		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "logout");
			request.addProperty("sid", sid);
			request.addProperty("history", sid);

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/Auth";
			log.info("Invoking {}", invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);

			transport.call("", envelope);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
	}

	/**
	 * Retrieves one property value from a {@link SoapObject} instance
	 */
	private static String getProperty(SoapObject object, String name) {
		if (object == null)
			return null;

		PropertyInfo pinfo = new PropertyInfo();
		for (int i = 0; i < object.getPropertyCount(); i++) {
			object.getPropertyInfo(i, pinfo);
			if (pinfo.getName().equals(name)) {
				String val = object.getProperty(i).toString();
				if ("anyType{}".equals(val) || val == null)
					return null;
				return val;
			}
		}
		return null;
	}
}
