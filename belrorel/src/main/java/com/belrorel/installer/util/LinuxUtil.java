package com.belrorel.installer.util;

import java.io.File;

/**
 * Utility functions for Linux systems
 */
public class LinuxUtil {

	/**
	 * Searches the command in the folders of the PATH
	 * 
	 * @param command name of the command
	 * 
	 * @return the first executable found, or /usr/bin/command if none
	 */
	public static String getCommandPath(String command) {
		String path = System.getenv("PATH");
		if (path != null)
			for (String dir : path.split(File.pathSeparator)) {
				File file = new File(dir, command);
				if (!dir.isEmpty() && file.isFile() && file.canExecute())
					return file.getAbsolutePath();
			}
		return "/usr/bin/%s".formatted(command);
	}
}
