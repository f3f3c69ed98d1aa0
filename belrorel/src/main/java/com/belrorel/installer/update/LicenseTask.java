/*
 * Ant task that fails the build unless the file in the license attribute exists, is readable and
 * passes these checks in order: intact, active, support not expired, patches enabled, updates
 * enabled. Any exception becomes a BuildException that carries only its message.
 */
package com.belrorel.installer.update;

import com.logicalobjects.jlicense.license.LicenseManager;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This task verifies the consistency of the privileges in the license file
 */
public class LicenseTask extends Task {

	/**
	 * Must be set before execute. A null value makes new File throw NullPointerException outside
	 * the try, so it is not turned into a BuildException.
	 */
	private String license;

	private String checkPatches = "true";

	private String checkUpdates = "true";

	public void execute() throws BuildException {
		File licenseFile = new File(license);
		if (licenseFile.exists() && licenseFile.isFile() && licenseFile.canRead()) {
			try {
				// The helper checks below call the no-argument getInstance(), so they run only
				// after this call has been made with the file path.
				LicenseManager manager = LicenseManager.getInstance(licenseFile.getPath(), "");

				if (!manager.isIntact())
					throw new Exception("License has been tampered");

				if (!manager.isActive())
					throw new Exception("License is disabled");

				if (isSupportExpired())
					throw new Exception("Your support contract expired");

				if (!isPatchesEnabled())
					throw new Exception("Patches are disabled");

				if (!isUpdatesEnabled())
					throw new Exception("Updates are disabled");

			} catch (Exception e) {
				throw new BuildException(e.getMessage());
			}
		} else {
			throw new BuildException("Unable to find the license file %s".formatted(license));
		}
	}

	private static boolean isSupportExpired() throws ParseException {
		String exp = LicenseManager.getInstance().getFeature("SupportExpiration");
		// A missing or blank value, or one containing "never", means no expiry. Otherwise the text
		// must be yyyy-MM-dd, and a ParseException fails the build.
		if (exp != null && !exp.trim().isEmpty() && exp.indexOf("never") == -1) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date licDate = df.parse(exp);
			Date now = new Date();
			// The parsed date is midnight at the start of that day, so support already counts as
			// expired during the day itself.
			if (now.compareTo(licDate) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private boolean isUpdatesEnabled() throws ParseException {
		// Only the exact string "true" enables the check; any other value makes it pass.
		if (!"true".equals(checkUpdates))
			return true;
		String val = LicenseManager.getInstance().getFeature("Feature_35");
		return "enabled".equals(val);
	}

	private boolean isPatchesEnabled() throws ParseException {
		if (!"true".equals(checkPatches))
			return true;
		String val = LicenseManager.getInstance().getFeature("Feature_41");
		return "enabled".equals(val);
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getCheckPatches() {
		return checkPatches;
	}

	public String getCheckUpdates() {
		return checkUpdates;
	}

	public void setCheckPatches(String checkPatches) {
		this.checkPatches = checkPatches;
	}

	public void setCheckUpdates(String checkUpdates) {
		this.checkUpdates = checkUpdates;
	}
}
