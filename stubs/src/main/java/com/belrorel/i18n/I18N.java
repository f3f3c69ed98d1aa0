package com.belrorel.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the document server's I18N: looks up the localized messages in the resource bundle
 * i18n.messages on the classpath, and gives back the key itself when the bundle or the key is
 * missing.
 */
public class I18N {

	private static final String BUNDLE = "i18n.messages";

	private I18N() {
	}

	/**
	 * Gets a localized message.
	 * 
	 * @param key The message key
	 * @param locale The wanted locale; null means the base bundle
	 * 
	 * @return The message, or the key if there is none
	 */
	public static String message(String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(BUNDLE, locale != null ? locale : Locale.ROOT).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Gets a localized message with its {0}, {1}... replaced by the parameters
	 */
	public static String message(String key, Locale locale, Object... parameters) {
		return new MessageFormat(message(key, locale), locale != null ? locale : Locale.ROOT).format(parameters);
	}

	/**
	 * Gets a localized message in the language of the given locale code, e.g. en or it_IT
	 */
	public static String message(String key, String locale) {
		return message(key, locale != null ? Locale.forLanguageTag(locale.replace('_', '-')) : null);
	}
}
