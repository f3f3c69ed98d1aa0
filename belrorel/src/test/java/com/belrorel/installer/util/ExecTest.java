/*
 * Checks a process runner on a Unix-like shell: it collects output and exit codes, and a command
 * that outlives its timeout ends in an IOException.
 */
package com.belrorel.installer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ExecTest {

	@Test
	void collectsTheOutputAndTheExitCode() throws IOException {
		StringBuilder output = new StringBuilder();
		// The instance form takes one command string and appends the output to the builder; the
		// static form takes an argument array and returns the exit code.
		assertEquals(0, new Exec().exec("echo registry", null, null, output, 10));
		assertEquals("registry\n", output.toString());
		assertEquals(3, Exec.exec(new String[] { "sh", "-c", "exit 3" }, null, null, 10));
	}

	@Test
	void killsACommandPastItsTimeout() {
		long start = System.currentTimeMillis();
		assertThrows(IOException.class, () -> Exec.exec(new String[] { "sleep", "30" }, null, null, 1));
		// Finishing well inside the thirty seconds the sleep needs shows the process was cut off,
		// not waited for.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
