package com.belrorel.core.automation;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Stand-in for the document server's automation: evaluates a Velocity script with the given
 * dictionary, plus the locale and the tenant id. An empty script does nothing.
 */
public class Automation {

	private static final VelocityEngine engine = new VelocityEngine();

	static {
		engine.init();
	}

	private final String automationName;

	private final Locale locale;

	private final long tenantId;

	public Automation(String automationName, Locale locale, long tenantId) {
		this.automationName = automationName;
		this.locale = locale;
		this.tenantId = tenantId;
	}

	/**
	 * Evaluates the script
	 * 
	 * @return what the script printed
	 */
	public String evaluate(String script, Map<String, Object> dictionary) throws AutomationException {
		if (script == null || script.isBlank())
			return "";
		VelocityContext context = new VelocityContext(dictionary);
		context.put("locale", locale);
		context.put("tenantId", tenantId);
		StringWriter writer = new StringWriter();
		try {
			engine.evaluate(context, writer, automationName, script);
		} catch (RuntimeException e) {
			throw new AutomationException("Error in the automation %s: %s".formatted(automationName, e.getMessage()), e);
		}
		return writer.toString();
	}
}
