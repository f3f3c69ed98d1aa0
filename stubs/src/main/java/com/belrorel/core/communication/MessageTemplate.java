package com.belrorel.core.communication;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;

import com.belrorel.core.PersistentObject;
import com.belrorel.core.automation.Automation;
import com.belrorel.core.automation.AutomationException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's message template: a named subject and body, in one
 * language, that are Velocity scripts evaluated by the {@link Automation} with a dictionary of
 * values. Table ld_messagetemplate; the language is a locale string like en or it_IT.
 */
@Entity
@Table(name = "ld_messagetemplate")
public class MessageTemplate extends PersistentObject {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_name", length = 255, nullable = false)
	private String name;

	@Column(name = "ld_language", length = 10, nullable = false)
	private String language = "en";

	@Column(name = "ld_subject", length = 1000)
	private String subject;

	@Column(name = "ld_body", length = 4000)
	private String body;

	public MessageTemplate() {
	}

	public MessageTemplate(String name, String subject, String body) {
		this.name = name;
		this.subject = subject;
		this.body = body;
	}

	/**
	 * Evaluates the subject
	 * 
	 * @param dictionary the values the script refers to
	 * 
	 * @return the subject with the values
	 * 
	 * @throws AutomationException the script has an error
	 */
	public String getFormattedSubject(Map<String, Object> dictionary) throws AutomationException {
		return format(subject, dictionary);
	}

	/**
	 * Evaluates the body
	 * 
	 * @param dictionary the values the script refers to
	 * 
	 * @return the body with the values
	 * 
	 * @throws AutomationException the script has an error
	 */
	public String getFormattedBody(Map<String, Object> dictionary) throws AutomationException {
		return format(body, dictionary);
	}

	private String format(String script, Map<String, Object> dictionary) throws AutomationException {
		Automation automation = new Automation("messagetemplate-%s".formatted(name), getLocale(), getTenantId());
		return automation.evaluate(script, dictionary);
	}

	/**
	 * The locale of the language, English when the language is not a valid locale
	 */
	private Locale getLocale() {
		try {
			return LocaleUtils.toLocale(language);
		} catch (IllegalArgumentException e) {
			return Locale.ENGLISH;
		}
	}
}
