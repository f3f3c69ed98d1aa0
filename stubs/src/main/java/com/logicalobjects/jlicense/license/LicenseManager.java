package com.logicalobjects.jlicense.license;

/**
 * Stand-in for the licence library's manager. There is no licence here: the licence is never
 * intact nor active, and no feature is enabled.
 */
public class LicenseManager {

	private static final LicenseManager instance = new LicenseManager();

	public static LicenseManager getInstance() {
		return instance;
	}

	/**
	 * Loads the licence file: the stand-in reads nothing from it
	 */
	public static LicenseManager getInstance(String licenseFile, String password) {
		return instance;
	}

	public boolean isIntact() {
		return false;
	}

	public boolean isActive() {
		return false;
	}

	public boolean isEnabled(String feature) {
		return false;
	}

	/**
	 * @return the feature's value: always null, no feature is licensed
	 */
	public String getFeature(String feature) {
		return null;
	}
}
