/*
 * Starts and stops the import daemon by running a script under basePath/bin with elevated rights,
 * a batch file when the os.name property contains "win" and a shell script otherwise. Whether the
 * daemon runs is read from a pid file in basePath. Failures in start and stop are only printed,
 * never rethrown.
 */
package com.belrorel.hotfolder.gui;

import com.belrorel.util.exec.PrivilegedRunner;

import java.io.File;

/**
 * A simple utility class to start and stop the import daemon.
 */
public class Daemon {

	String basePath = System.getProperty("user.dir");

	/**
	 * A null argument keeps the working directory from user.dir as the base path.
	 */
	public Daemon(String basePath) {
		if (basePath != null)
			this.basePath = basePath;
	}

	public void start() {
		String command = "";
		if (isWindows()) {
			command = basePath + "\\bin\\start.bat";
		} else {
			command = basePath + "/bin/hotfolder.sh start";
		}
		try {
			new PrivilegedRunner().executeWithElevatedRights(command);
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}

	public void stop() {
		String command = "";
		if (isWindows()) {
			command = basePath + "\\bin\\stop.bat";
		} else {
			command = basePath + "/bin/hotfolder.sh stop";
		}
		try {
			new PrivilegedRunner().executeWithElevatedRights(command);
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}

	/**
	 * True only while a file named pid exists directly in basePath.
	 */
	public boolean isRunning() {
		File pidFile = new File(basePath + "/pid");
		return pidFile.exists();
	}

	private boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
	}
}
