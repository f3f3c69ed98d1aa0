package com.belrorel.util;

import java.util.Locale;

/**
 * Stand-in for the document server's LocaleUtil: locales from their string form.
 */
public class LocaleUtil {

	private LocaleUtil() {
	}

	/**
	 * The locale written as language, language_COUNTRY or language_COUNTRY_variant, like en or
	 * it_IT; an empty or null string gives English
	 */
	public static Locale toLocale(String str) {
		if (str == null || str.isBlank())
			return Locale.ENGLISH;
		String[] parts = str.trim().split("_", 3);
		if (parts.length == 1)
			return new Locale(parts[0]);
		else if (parts.length == 2)
			return new Locale(parts[0], parts[1]);
		else
			return new Locale(parts[0], parts[1], parts[2]);
	}
}
