package com.belrorel.installer.util;

/**
 * Kills the processes left running by a service
 */
public class WinKill {

	/**
	 * Kills every process running Tomcat's bootstrap class
	 */
	public static void killTomcatProcess() {
		ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().orElse("").contains("org.apache.catalina.startup.Bootstrap"))
				.forEach(p -> {
					Log.info("Killing the Tomcat process %d".formatted(p.pid()), null);
					p.destroyForcibly();
				});
	}
}
