package com.belrorel.util.exec;

import java.io.IOException;

/**
 * Stand-in for the server's runner of commands with elevated rights: runs the command line with
 * the rights of the current user, through the shell (cmd /c on Windows), with this process's
 * output, and waits for it to end.
 */
public class PrivilegedRunner {

	/**
	 * @param command the command line
	 * 
	 * @throws IOException if the command cannot be run or ends with an exit code other than 0
	 * @throws InterruptedException if the wait is interrupted
	 */
	public void executeWithElevatedRights(String command) throws IOException, InterruptedException {
		boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
		ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", command)
				: new ProcessBuilder("sh", "-c", command);
		int code = builder.inheritIO().start().waitFor();
		if (code != 0)
			throw new IOException("%s ended with exit code %d".formatted(command, code));
	}
}
