/*
 * Checks, on hosts that are not Windows, that two entry points tied to Windows commands fail with
 * an IOException instead of running or hanging.
 */
package com.belrorel.installer.belrorel;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.belrorel.installer.util.FileUtil;

/**
 * The Windows commands these tools run are missing here: they fail at once and nothing hangs
 */
class WindowsOnlyToolsTest {

	@BeforeEach
	void notOnWindows() {
		// A failed assumption marks each test as skipped, not failed, so on Windows neither test
		// runs.
		assumeFalse(FileUtil.isWindows());
	}

	@Test
	void managerCannotRunCmd() {
		assertThrows(IOException.class, () -> Manager.main(new String[] { "manager.bat" }));
	}

	@Test
	void mariaDBMainCannotQueryTheRegistry() {
		// The preemptive timeout runs the call in another thread and abandons it after thirty
		// seconds, so a registry query that never returns fails the test instead of blocking the
		// run.
		assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> assertThrows(IOException.class, () -> InstallMariaDB.main(new String[0])));
	}
}
