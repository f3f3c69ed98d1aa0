package com.belrorel.hotfolder.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the Hot Folder's windows, looked up in the bundle
 * com.belrorel.hotfolder.gui.messages; a key without a message is given back as it is.
 */
public class I18N {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.belrorel.hotfolder.gui.messages");

	private I18N() {
	}

	/**
	 * Gets a localized message
	 * 
	 * @param key the message key
	 * 
	 * @return the message, or the key if there is none
	 */
	public static String message(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
