/*
 * Looks up the remote folder path from the form on the server, logging in with the API key and out
 * again. On success it stores the folder's numeric id in the remotefolderId variable, which later
 * steps read.
 */
package com.belrorel.installer.export;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.util.Log;

/**
 * Validates the parameters of the installation form
 */
public class ParametersValidator implements DataValidator {

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		return "Invalid remote folder";
	}

	@Override
	public String getWarningMessageId() {
		return "Invalid remote folder";
	}

	@Override
	public Status validateData(InstallData data) {
		// Stays false unless a folder comes back. Any exception is logged at info level and also
		// gives ERROR.
		boolean valid = false;

		String url = data.getVariable("url");
		String apikey = data.getVariable("apikey");
		String remoteFolderPath = data.getVariable("remotefolder");

		Log.info("Validate remote folder: " + remoteFolderPath + " on server " + url, null);
		try {
			WSFolder folder = WebserviceClient.getFolder(url, apikey, remoteFolderPath);
			valid = (folder != null);
			Log.info("Retrieved folder " + folder, null);
			// The id is stored as text, so 42 becomes "42".
			data.setVariable("remotefolderId", folder.getId() + "");
		} catch (Throwable t) {
			Log.info(t.getMessage(), t);
		}

		if (valid)
			return DataValidator.Status.OK;
		else
			return DataValidator.Status.ERROR;
	}
}
