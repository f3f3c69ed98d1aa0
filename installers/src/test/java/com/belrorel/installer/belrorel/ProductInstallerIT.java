/*
 * Installs the product once, unattended, into a temporary home before any test and loads the
 * installed conf/build.properties into shared static state. Setup plants a mariadb folder and
 * Tesseract data in the target folder, and an executable tesseract script in a bin folder put
 * first on PATH, for the installer's checks to find. Most tests only read the run result, the
 * loaded properties or files on disk; the uninstaller test also removes conf.
 */
package com.belrorel.installer.belrorel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.installer.Installers;
import com.belrorel.installer.Installers.Run;

/**
 * The product's installer, run unattended: its registration validator, its process jobs and its
 * uninstaller's listener, on a machine that is not Windows
 */
class ProductInstallerIT {

	private static Path home;

	private static Path installDir;

	private static Path bin;

	private static Run run;

	private static Properties build = new Properties();

	@BeforeAll
	static void install() throws Exception {
		home = Files.createTempDirectory("product-installer");
		installDir = home.resolve("BelroRel");
		// A bundled MariaDB and Tesseract data, and a tesseract command on the path
		Files.createDirectories(installDir.resolve("mariadb"));
		Files.createDirectories(installDir.resolve("tesseract/tessdata"));
		Files.writeString(installDir.resolve("tesseract/tessdata/eng.traineddata"), "eng");
		bin = Files.createDirectories(home.resolve("bin"));
		// The script does nothing; it only has to be an executable file named tesseract, because
		// the installer is expected to record this exact path.
		Files.writeString(bin.resolve("tesseract"), "#!/bin/sh\n").toFile().setExecutable(true);

		run = Installers.install("belrorel", home, Map.of("PATH", bin + ":" + System.getenv("PATH")), """
				<com.izforge.izpack.panels.target.TargetPanel id="target">
					<installpath>%s</installpath>
				</com.izforge.izpack.panels.target.TargetPanel>
				<com.izforge.izpack.panels.userinput.UserInputPanel id="registration">
					<entry key="userno" value="12345" />
				</com.izforge.izpack.panels.userinput.UserInputPanel>
				<com.izforge.izpack.panels.install.InstallPanel id="install" />
				<com.izforge.izpack.panels.process.ProcessPanel id="process" />
				""".formatted(installDir));
		// The installer output is the failure message, so a non-zero exit shows what the installer
		// printed.
		assertEquals(0, run.exit(), run.output());
		try (var in = Files.newInputStream(installDir.resolve("conf/build.properties"))) {
			build.load(in);
		}
	}

	@Test
	void registrationValidatorSetsTheVariables() {
		assertEquals("4000", build.getProperty("maxmemory"));
		assertEquals("64bit", build.getProperty("architecture"));
		// No Windows service name here
		assertEquals("", build.getProperty("tomcat.service"));
		assertEquals(bin.resolve("tesseract").toString(), build.getProperty("tesseract"));
		// Installers launches the installer with this same java.home, so the expected keytool path
		// matches.
		assertEquals(System.getProperty("java.home") + "/bin/keytool", build.getProperty("keytool"));
	}

	@Test
	void mariaDBIsNotInstalled() {
		assertTrue(run.output().contains("MariaDB will not be installed"));
		assertFalse(Files.exists(installDir.resolve("repository")));
	}

	@Test
	void openSSLIsNotInstalled() {
		assertTrue(run.output().contains("OpenSSL will not be installed"));
	}

	@Test
	void tesseractDataGoesBesideTheCommand() throws Exception {
		// The "eng" content written in setup shows that the data was copied from the target folder
		// into bin/tessdata, next to the script found on PATH.
		assertEquals("eng", Files.readString(bin.resolve("tessdata/eng.traineddata")));
	}

	@Test
	void licenseActivationReportsTheServerError() {
		// Both markers must appear in the output, and a failed activation leaves no licence file
		// behind.
		assertTrue(run.output().contains("release=1.0"));
		assertTrue(run.output().contains("License activation: servererror"));
		assertFalse(Files.exists(installDir.resolve("conf/license.lic")));
	}

	@Test
	void uninstallListenerTriesTheRegistryOnce() throws Exception {
		String log = Installers.uninstall(installDir, Files.createDirectories(home.resolve("tmp")));
		// Called for every file, it removes the four keys once; the Windows services are skipped
		assertEquals(4, log.split("Cannot remove the registry key").length - 1, log);
		assertFalse(log.contains("Stopped the database service"));
		assertFalse(Files.exists(installDir.resolve("conf")));
	}
}
