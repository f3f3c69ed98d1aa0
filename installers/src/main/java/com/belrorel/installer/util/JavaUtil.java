/*
 * Finds Java install directories through WindowsRegistry.read in two steps: it reads
 * CurrentVersion under a JavaSoft key, then JavaHome under the subkey named by that version. Both
 * lookups try the JDK key first. getJDK then falls back to "Java Development Kit" and getJRE to
 * "Java Runtime Environment". Each returns null when no key yields a home.
 */
package com.belrorel.installer.util;

import com.belrorel.installer.update.WindowsRegistry;

/**
 * Utility functions to detect JRE/JDK paths from the Windows registry
 */
public class JavaUtil {

	public static void main(String[] args) {
		System.out.println("JDK: " + getJDK());
		System.out.println("JRE: " + getJRE());
	}

	public static String getJDK() {
		String javaHome = null;
		String cv = WindowsRegistry.read("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\JDK", "CurrentVersion");
		if (cv != null) {
			Log.info("Java current version: " + cv, null);
			javaHome = WindowsRegistry.read("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\JDK\\" + cv, "JavaHome");
			if (javaHome != null) {
				return javaHome;
			}
		}

		// Reached when the JDK key lacks CurrentVersion or its version subkey lacks JavaHome. A
		// CurrentVersion of "1.8" makes the next read use ...\Java Development Kit\1.8.
		cv = WindowsRegistry.read("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Development Kit", "CurrentVersion");
		if (cv != null) {
			Log.info("Java current version: " + cv, null);
			javaHome = WindowsRegistry.read("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Development Kit\\" + cv,
					"JavaHome");
		}

		if (javaHome == null)
			Log.info("Unable to find a JDK in the registry, check the filesystem", null);
		return javaHome;
	}

	public static String getJRE() {
		String javaHome = null;
		// Since the JDK key comes first, a registered JDK's home is returned even when a JRE is
		// also registered.
		String cv = WindowsRegistry.read("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\JDK", "CurrentVersion");
		if (cv != null) {
			Log.info("Java current version: " + cv, null);
			javaHome = WindowsRegistry.read("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\JDK\\" + cv, "JavaHome");
			if (javaHome != null) {
				return javaHome;
			}
		}

		cv = WindowsRegistry.read("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Runtime Environment", "CurrentVersion");
		if (cv != null) {
			Log.info("Java current version: " + cv, null);
			javaHome = WindowsRegistry.read("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Runtime Environment\\" + cv,
					"JavaHome");
			if (javaHome != null) {
				return javaHome;
			}
		}

		if (javaHome == null)
			Log.info("Unable to find a JRE in the registry, check the filesystem", null);
		return javaHome;
	}
}
