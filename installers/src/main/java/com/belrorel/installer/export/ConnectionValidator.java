/*
 * Checks the server in two stages. First the URL must answer with a license that lists the
 * required feature. Then the API key must be able to open a session, which is closed again. ERROR
 * comes back as soon as a stage fails, and OK only when both pass.
 */
package com.belrorel.installer.export;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.util.Log;

/**
 * Validates the connection to a BelroRel server
 */
public class ConnectionValidator implements DataValidator {

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		// The same text is used as the error message and as the warning message.
		return "Invalid credentials or feature not enabled in the license";
	}

	@Override
	public String getWarningMessageId() {
		return "Invalid credentials or feature not enabled in the license";
	}

	@Override
	public Status validateData(InstallData data) {
		String url = data.getVariable("url");
		String apiKey = data.getVariable("apikey");
		boolean connected = WebserviceClient.validateLicense(url);
		if (!connected) {
			Log.info("URL " + url + " not valid", null);
			return DataValidator.Status.ERROR;
		}
		Log.info("Connected to URL " + url, null);

		connected = WebserviceClient.testCredentials(url, apiKey);
		if (!connected) {
			Log.info("URL " + url + " not valid", null);
			return DataValidator.Status.ERROR;
		} else
			return DataValidator.Status.OK;
	}
}
