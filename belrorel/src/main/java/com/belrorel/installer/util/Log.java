package com.belrorel.installer.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log of the installer's steps. The throwable may be null.
 */
public class Log {

	private static final Logger log = LoggerFactory.getLogger(Log.class);

	public static void info(String message, Throwable t) {
		log.info(message, t);
	}

	public static void warn(String message, Throwable t) {
		log.warn(message, t);
	}

	public static void error(String message, Throwable t) {
		log.error(message, t);
	}
}
