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

	private static Path bat;

	private static Run run;

	@BeforeAll
	static void install() throws Exception {
		home = Files.createTempDirectory("webstart-installer");
		installDir = home.resolve("Webstart");
		// The Windows path of the launcher, whose copy cannot be written: a folder takes its name
		bat = Files.writeString(home.resolve("Webstart\\webstart.bat"), "JREHOME");
		Files.createDirectory(home.resolve("Webstart\\webstart.bat.tmp"));
		run = Installers.install("webstart", home, Map.of(), """
				<com.izforge.izpack.panels.target.TargetPanel id="target">
					<installpath>%s</installpath>
				</com.izforge.izpack.panels.target.TargetPanel>
				<com.izforge.izpack.panels.install.InstallPanel id="install" />
				""".formatted(installDir));
		assertEquals(0, run.exit(), run.output());
	}

	@Test
	void registryListenerKeepsTheFileAndStopsWhenItsCopyFails() throws Exception {
		assertTrue(run.output().contains("FileNotFoundException: " + bat + ".tmp (Is a directory)"));
		assertEquals("JREHOME", Files.readString(bat));
		assertFalse(run.output().contains("Cannot run program \"reg\""));
	}

	@Test
	void uninstallListenerTriesTheRegistryOnce() throws Exception {
		String log = Installers.uninstall(installDir, Files.createDirectories(home.resolve("tmp")));
		// Called for every file, it tries to remove its four keys once
		assertEquals(4, log.split("Cannot run program \"reg\"").length - 1, log);
		assertFalse(Files.exists(installDir.resolve("Uninstaller")));
	}
}
