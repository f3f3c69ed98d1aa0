package com.belrorel.core.runtime;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's run level: the mode the server runs in, named by the
 * configuration property runlevel (DEFAULT when missing or unknown; BULKLOAD is meant for massive
 * loads). An {@link Aspect} is enabled unless the property aspect.&lt;aspect&gt;.&lt;runlevel&gt;,
 * both in lower case, is false; for example aspect.savehistory.bulkload=false turns off the
 * history in bulk load. The configuration is the Spring context's, or the server's
 * context.properties when there is no context.
 */
public enum RunLevel {
	DEFAULT, BULKLOAD;

	private static final Logger log = LoggerFactory.getLogger(RunLevel.class);

	/**
	 * The run level of the configuration
	 */
	public static RunLevel current() {
		String name = config().getProperty("runlevel", DEFAULT.name());
		try {
			return valueOf(name.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			log.warn("Unknown runlevel {}, using {}", name, DEFAULT);
			return DEFAULT;
		}
	}

	/**
	 * Tells if the aspect is enabled in this run level
	 */
	public boolean aspectEnabled(Aspect aspect) {
		return !"false".equalsIgnoreCase(config()
				.getProperty("aspect.%s.%s".formatted(aspect.name().toLowerCase(), name().toLowerCase()), "true")
				.trim());
	}

	/**
	 * Whether each aspect is enabled in this run level
	 */
	public Map<Aspect, Boolean> getAspects() {
		Map<Aspect, Boolean> aspects = new EnumMap<>(Aspect.class);
		for (Aspect aspect : Aspect.values())
			aspects.put(aspect, aspectEnabled(aspect));
		return aspects;
	}

	private static Properties config() {
		if (Context.get() != null)
			return Context.get().getConfig();
		try {
			return new ContextProperties();
		} catch (IOException e) {
			log.warn("Unable to read the configuration: {}", e.getMessage());
			return new Properties();
		}
	}
}
