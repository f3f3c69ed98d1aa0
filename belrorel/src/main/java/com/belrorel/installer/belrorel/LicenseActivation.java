/*
 * Activates a license online from the user number given in args. It reads product.release from
 * conf/context.properties and builds a request with generateRequest, then POSTs it as a form
 * together with the user number. On HTTP 200 the response body is saved as conf/license.lic. The
 * result string, "ok", "invaliduserno" or "servererror", goes to the installer's output and to the
 * log.
 */
package com.belrorel.installer.belrorel;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.LicenseRequest;
import com.belrorel.installer.util.Log;
import com.logicalobjects.jlicense.license.SystemInfo;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

public class LicenseActivation {

	public void run(AbstractUIProcessHandler handler, String[] args) {
		String rootDir = args[0].trim();
		String userNo = args[1].trim();

		Log.info("Activating UserNo: %s".formatted(userNo), null);
		String ret = activate(userNo, new File("%s/conf/license.lic".formatted(rootDir)), new File(rootDir));
		handler.logOutput("License activation: %s".formatted(ret), false);
		Log.info("License activation: %s".formatted(ret), null);
	}

	/**
	 * A null userNo becomes an empty code. A missing computer name or SID is only warned about, so
	 * a request is still produced without those entries; any other failure yields an empty string.
	 */
	public static String generateRequest(String userNo, String release) {
		StringBuilder sb = new StringBuilder();
		try {
			LicenseRequest request = new LicenseRequest();
			request.put("license.activationCode", (userNo != null ? userNo : ""));
			request.put("release", release);

			// Gather information about the system to send to the activation
			// server
			try {
				request.put("computerName", SystemInfo.getComputerName());
			} catch (Exception t) {
				Log.warn("Cannot retrieve the computer's name", t);
			}

			try {
				request.put("sid", SystemInfo.getSID());
			} catch (Exception t) {
				Log.warn("Cannot retrieve the system's ID", t);
			}

			sb.append(request.store());
		} catch (Exception t) {
			Log.error("", t);
		}
		return sb.toString();
	}

	private String activate(String activationCode, File licenseFile, File installDir) {
		HttpURLConnection connection = null;
		try {
			String release = "";
			try {
				Properties config = new Properties();
				File conf = new File(installDir, "conf");
				conf = new File(conf, "context.properties");
				config.load(new FileReader(conf));
				release = config.getProperty("product.release", "");
			} catch (Exception e) {
				// An unreadable or missing context.properties leaves release empty, and activation
				// goes on.
				;
			}

			String activationRequest = generateRequest(activationCode, release);
			Log.info("Generated the activation request:\n%s".formatted(activationRequest), null);

			String activationBody = "userno=%s&activationRequest=%s".formatted(activationCode,
					generateRequest(activationCode, release));

			String activationUrl = "https://activation.example/weblicense/activation/activate";

			URL url = new URI(activationUrl).toURL();
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			// Redirects are not followed, so a 3xx reply falls into the non-200 branch and returns
			// "servererror".
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write(activationBody);
			writer.flush();
			writer.close();

			int result = connection.getResponseCode();
			Log.info("Got LM response: %s - %s".formatted(result, connection.getResponseMessage()), null);
			// 501 is the one status mapped to "invaliduserno"; every other non-200 code counts as
			// a server error.
			if (result == 501)
				// Invalid UserNo
				return "invaliduserno";
			else if (result != 200)
				// Generic Error
				return "servererror";

			// The license file is written only after a 200 response.
			FileUtil.writeToFile(connection.getInputStream(), licenseFile);

		} catch (Exception e) {
			e.printStackTrace();

			Log.error("Activation Error: %s".formatted(e.getMessage()), e);
			return "servererror";
		} finally {
			// Runs on every return path, including the early error returns above.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return "ok";
	}
}
