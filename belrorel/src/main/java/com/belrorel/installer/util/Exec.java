package com.belrorel.installer.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs external commands and waits for them
 */
public class Exec {

	/**
	 * Runs the command and waits for its end; the output goes to the log
	 * 
	 * @return the exit code
	 */
	public static int exec(List<String> command) throws IOException {
		return waitFor(new ProcessBuilder(command).redirectErrorStream(true).start(), null, 0);
	}

	/**
	 * Runs the command and waits for its end up to the timeout; the output goes to the log
	 * 
	 * @param command the command and its arguments
	 * @param env environment as name=value, or null to inherit it
	 * @param dir working folder, or null for the current one
	 * @param timeout seconds to wait, 0 or less waits until the end
	 * 
	 * @return the exit code
	 */
	public static int exec(String[] command, String[] env, File dir, int timeout) throws IOException {
		return waitFor(Runtime.getRuntime().exec(command, env, dir), null, timeout);
	}

	/**
	 * Runs the command line and waits for its end up to the timeout, appending its output to the
	 * given buffer
	 * 
	 * @return the exit code
	 */
	public int exec(String commandLine, String[] env, File dir, StringBuilder output, int timeout)
			throws IOException {
		return waitFor(Runtime.getRuntime().exec(commandLine, env, dir), output, timeout);
	}

	/**
	 * Collects the process' output and waits for its end; a process still running after the
	 * timeout is killed
	 */
	private static int waitFor(Process process, StringBuilder output, int timeout) throws IOException {
		Thread reader = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = br.readLine()) != null;) {
					if (output != null)
						synchronized (output) {
							output.append(line).append('\n');
						}
					else
						Log.info(line, null);
				}
			} catch (IOException e) {
				// The process ended
			}
		});
		reader.start();
		try {
			if (timeout > 0) {
				if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
					process.destroyForcibly();
					throw new IOException("Timeout of %d seconds elapsed".formatted(timeout));
				}
			} else {
				process.waitFor();
			}
			reader.join(TimeUnit.SECONDS.toMillis(10));
			return process.exitValue();
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
