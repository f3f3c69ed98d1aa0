package com.belrorel.util;

import org.apache.commons.lang3.SystemUtils;

/**
 * Stand-in for the document server's SystemUtil: facts about the operating system.
 */
public class SystemUtil {

	private SystemUtil() {
	}

	/**
	 * @return true if the JVM runs on Windows
	 */
	public static boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}
}
