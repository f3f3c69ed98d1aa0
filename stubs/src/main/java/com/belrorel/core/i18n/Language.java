package com.belrorel.core.i18n;

import java.util.Locale;

/**
 * Stand-in for the document server's language: one of the languages of the documents, identified
 * by its locale.
 */
public class Language {

	private final Locale locale;

	public Language(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * The name of the language in the default locale, for example Italian for it_IT
	 */
	public String getDisplayLanguage() {
		return locale.getDisplayLanguage();
	}
}
