package com.belrorel.hotfolder.installer.ws;

import com.belrorel.hotfolder.installer.util.Log;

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
 * A client of the SOAP webservice of a BelroRel instance.
 * 
 */
public class WebserviceClient {

	/**
	 * Namespace of every request element; the server picks the operation from the element name and
	 * this namespace.
	 */
	private static final String WS_NAMESPACE = "http://ws.belrorel.com";

	private static final int SOAP_VERSION = SoapEnvelope.VER11;

	/**
	 * Connection and read timeout, in milliseconds, for every HTTP call: 60000 means 60 seconds.
	 */
	private static int TIMEOUT = 60000;

	/**
	 * Feature name the server must list in its getInfo answer for validateLicense to return true.
	 */
	public static final String FEATURE_91 = "Feature_91";

	protected static Logger log = LoggerFactory.getLogger(WebserviceClient.class);

	/**
	 * Checks the license of the given BelroRel instance and return true only
	 * if with thi instance you can run this connector.
	 * 
	 * @param server the server string
	 * 
	 * @return validation result
	 */
	public static boolean validateLicense(String server) {
		// listFeatures swallows every error and returns an empty list, so an unreachable server
		// gives false rather than an exception.
		boolean cloud91 = listFeatures(server).contains(FEATURE_91);
		return cloud91;
	}

	/**
	 * Retrieves a folder given its path.
	 * 
	 * @param server BelroRel server URL
	 * @param username user's username
	 * @param password user's passowrd
	 * @param sid user's session identifier
	 * @param path path/name of the searched folder
	 * 
	 * @return the retrieved folder or null
	 */
	private static WSFolder getFolder(String server, String username, String password, String sid, String path) {
		WSFolder folder = null;

		try {
			SoapObject request = new SoapObject(WebserviceClient.WS_NAMESPACE, "findByPath");
			request.addProperty("sid", sid);
			request.addProperty("path", path);

			// A slash is added only when missing, so "srv" and "srv/" both become
			// "srv/services/Folder".
			String url = server + (server.endsWith("/") ? "" : "/") + "services/Folder";
			System.out.println("Invoking " + url);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(url, TIMEOUT);
			// The SOAPAction is left empty; the operation is chosen by the request element.
			transport.call("", envelope);
			// A fault or failed call throws before this point and is caught below, leaving folder
			// null.
			SoapObject response = (SoapObject) envelope.getResponse();

			folder = new WSFolder();
			folder.setId(Long.parseLong(getProperty(response, "id")));
			folder.setParentId(Long.parseLong(getProperty(response, "parentId")));
			folder.setName(getProperty(response, "name"));
			folder.setType(Integer.parseInt(getProperty(response, "type")));
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}

		return folder;
	}

	/**
	 * Retrieves a folder given its path, opening and closing a session with
	 * the given credentials.
	 * 
	 * @param server BelroRel server URL
	 * @param username user's username
	 * @param password user's passowrd
	 * @param path path/name of the searched folder
	 * 
	 * @return the retrieved folder or null
	 */
	public static WSFolder getFolder(String server, String username, String password, String path) {
		// login returns null on any failure; the lookup still runs, and logout then does nothing
		// for a null SID.
		String sid = login(server, username, password);
		WSFolder folder = null;

		try {
			folder = getFolder(server, username, password, sid, path);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		} finally {
			// The session is closed whether or not the lookup succeeded.
			logout(server, sid);
		}

		return folder;
	}

	/**
	 * Retrieves a list of the features enabled witht his BelroRel instance
	 * 
	 * @param server BelroRel server URL
	 * 
	 * @return list of feature names
	 */
	public static List<String> listFeatures(String server) {
		List<String> features = new ArrayList<String>();

		Log.info("Try to contact BelroRel: " + server, null);

		try {
			SoapObject request = new SoapObject(WebserviceClient.WS_NAMESPACE, "getInfo");

			String url = server + (server.endsWith("/") ? "" : "/") + "services/System";
			System.out.println("Invoking " + url);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(url, TIMEOUT);
			transport.call("", envelope);
			SoapObject response = (SoapObject) envelope.getResponse();

			PropertyInfo pinfo = new PropertyInfo();
			// Each property named "features" becomes one list entry, in response order; other
			// properties are ignored.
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
	 * 
	 * @param server BelroRel server URL
	 * @param username user's username
	 * @param password user's password
	 * @return the SID
	 */
	public static String login(String server, String username, String password) {
		String sid = null;

		try {
			SoapObject request = new SoapObject(WebserviceClient.WS_NAMESPACE, "login");
			request.addProperty("username", username);
			request.addProperty("password", password);

			String url = server + (server.endsWith("/") ? "" : "/") + "services/Auth";
			System.out.println("Invoking " + url);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(url, TIMEOUT);
			transport.call("", envelope);
			sid = envelope.getResponse().toString();
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}

		return sid;
	}

	/**
	 * Trys to login the server with the given credentials
	 * 
	 * @param server BelroRel server URL
	 * @param username user's username
	 * @param password user's password
	 * @return true if the login succeeded
	 */
	public static boolean testCredentials(String server, String username, String password) {
		String sid = null;
		try {
			sid = login(server, username, password);
			// Both a null SID and an empty SID count as a failed login. The throw sends them to
			// the catch, which logs the error and falls through to false.
			if (sid == null || "".equals(sid))
				throw new IOException("Invalid credentials");
			Log.info("Server connected", null);
			return true;
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		} finally {
			logout(server, sid);
		}

		return false;
	}

	/**
	 * Logs out the given session
	 * 
	 * @param server BelroRel server URL
	 * @param sid user's session identifier
	 */
	public static void logout(String server, String sid) {
		// Callers can pass the result of a failed login without checking it first.
		if (sid == null)
			return;

		try {
			SoapObject request = new SoapObject(WebserviceClient.WS_NAMESPACE, "logout");
			request.addProperty("sid", sid);

			String url = server + (server.endsWith("/") ? "" : "/") + "services/Auth";
			System.out.println("Invoking " + url);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(url, TIMEOUT);
			transport.call("", envelope);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
	}

	/**
	 * Returns the first property with the given name as a string. Returns null when the object is
	 * null, the name is absent, or the value is rendered as "anyType{}", which is how ksoap shows
	 * an empty element.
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
				else
					return val;
			}
		}
		return null;
	}
}
