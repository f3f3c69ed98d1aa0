package com.belrorel.installer.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.installer.Installers;
import com.belrorel.installer.Installers.Run;

/**
 * The webstart launcher's installer and uninstaller: their listeners work on Windows paths and
 * the reg command, and fail here as the code says, without stopping the installation
 */
class WebstartInstallerIT {

	private static Path home;

	private static Path installDir;

	private static Run run;

	@BeforeAll
	static void install() throws Exception {
		home = Files.createTempDirectory("webstart-installer");
		installDir = home.resolve("Webstart");
		run = Installers.install("webstart", home, Map.of(), """
				<com.izforge.izpack.panels.target.TargetPanel id="target">
					<installpath>%s</installpath>
				</com.izforge.izpack.panels.target.TargetPanel>
				<com.izforge.izpack.panels.install.InstallPanel id="install" />
				""".formatted(installDir));
		assertEquals(0, run.exit(), run.output());
	}

	@Test
	void registryListenerFailsOnTheWindowsPaths() {
		assertTrue(run.output().contains("FileNotFoundException: " + installDir + "\\webstart.bat"));
		assertTrue(run.output().contains("FileNotFoundException: " + installDir + "\\resources\\webstart.reg"));
		assertTrue(run.output().contains("Cannot run program \"reg\""));
	}

	@Test
	void uninstallListenerTriesTheRegistryOnce() throws Exception {
		String log = Installers.uninstall(installDir, Files.createDirectories(home.resolve("tmp")));
		// Called for every file, it tries to remove its four keys once
		assertEquals(4, log.split("Cannot run program \"reg\"").length - 1, log);
		assertFalse(Files.exists(installDir.resolve("Uninstaller")));
	}
}
