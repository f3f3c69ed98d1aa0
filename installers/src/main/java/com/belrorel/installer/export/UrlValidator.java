package com.belrorel.installer.export;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.belrorel.installer.util.Log;

/**
 * Validator for the URL provided by the user in the form
 */
public class UrlValidator implements Validator {
	@Override
	public boolean validate(ProcessingClient client) {
		String url = client.getText().trim();
		Log.info("Validate URL: " + url, null);
		return WebserviceClient.validateLicense(url);
	}
}
