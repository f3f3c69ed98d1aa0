package com.belrorel.installer.util;

/**
 * Utility functions for the Windows services
 */
public class ServiceUtil {

	/**
	 * The sc exit code for a service that does not exist
	 */
	private static final int SERVICE_DOES_NOT_EXIST = 1060;

	/**
	 * Finds a name not yet taken by a Windows service: the base name itself, or the base name
	 * followed by the first free number
	 * 
	 * @param baseName the preferred name
	 * 
	 * @return the first free name
	 */
	public static String findSuitableName(String baseName) {
		String name = baseName;
		for (int i = 1; i < 100 && exists(name); i++)
			name = baseName + i;
		return name;
	}

	private static boolean exists(String serviceName) {
		try {
			return Exec.exec(new String[] { "sc", "query", serviceName }, null, null, 30) != SERVICE_DOES_NOT_EXIST;
		} catch (Exception e) {
			Log.warn("Cannot query the service %s".formatted(serviceName), e);
			return false;
		}
	}
}
