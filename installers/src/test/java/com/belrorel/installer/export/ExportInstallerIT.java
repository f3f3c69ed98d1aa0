/*
 * Runs the export connector's installers, unattended or on the console, against one server started
 * for the whole class in a temporary home. Two tests use the export installer and expect its
 * connection and URL validators to refuse. The others use export-test, which lets the
 * remote-folder check and the configuration step run. The last test seeds the install folder with
 * files holding INSTALL_PATH and a fake reg command, then checks what the installation wrote or
 * rewrote.
 */
package com.belrorel.installer.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.installer.Installers;
import com.belrorel.installer.Installers.Run;
import com.belrorel.server.Server;

/**
 * The export connector's installer against the stand-in server, whose licence enables no
 * feature: its validators refuse; the steps behind them run in the test installer that the build
 * compiles without the licence check
 */
class ExportInstallerIT {

	private static Server server;

	private static String url;

	private static Path home;

	@BeforeAll
	static void startServer() throws Exception {
		home = Files.createTempDirectory("export-installer");
		// ExportServer binds port 0, so the real port is read back after start to build the URL
		// every test uses.
		server = ExportServer.start(home);
		url = "http://127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/**
	 * Each call writes its auto-install file as installer-auto.xml in the shared home, so runs of
	 * the same installer overwrite that file one after another.
	 */
	private static Run install(String installer, Path installDir, String remoteFolder, Map<String, String> env)
			throws Exception {
		return Installers.install(installer, home, env, """
				<com.izforge.izpack.panels.userinput.UserInputPanel id="connection">
					<entry key="url" value="%s" />
					<entry key="apikey" value="export-key" />
				</com.izforge.izpack.panels.userinput.UserInputPanel>
				<com.izforge.izpack.panels.userinput.UserInputPanel id="parameters">
					<entry key="localfolder" value="%s/out" />
					<entry key="remotefolder" value="%s" />
				</com.izforge.izpack.panels.userinput.UserInputPanel>
				<com.izforge.izpack.panels.target.TargetPanel id="target">
					<installpath>%s</installpath>
				</com.izforge.izpack.panels.target.TargetPanel>
				<com.izforge.izpack.panels.install.InstallPanel id="install" />
				<com.izforge.izpack.panels.process.ProcessPanel id="process" />
				""".formatted(url, home, remoteFolder, installDir));
	}

	@Test
	void connectionValidatorRefuses() throws Exception {
		Path installDir = home.resolve("refused");
		Run run = install("export", installDir, "/Default", Map.of());
		assertEquals(1, run.exit());
		assertTrue(run.output().contains("[ ERROR: Invalid credentials or feature not enabled in the license ]"));
		// The connection panel refuses before the target and install panels run, so the install
		// folder is never created.
		assertFalse(Files.exists(installDir));
	}

	@Test
	void urlValidatorRefuses() throws Exception {
		// The input answers only the URL prompt, with its line end; the console then prints the
		// validator's error.
		Run run = Installers.console("export", url + "\n");
		assertTrue(run.output().contains("Validate URL: " + url));
		assertTrue(run.output().contains("Error:\nCannot reach the server, or feature not enabled in the license"));
	}

	@Test
	void parametersValidatorRefusesAMissingFolder() throws Exception {
		// export-test passes the connection step, so the run reaches the parameters panel, where
		// /Nowhere is not a folder on the server.
		Run run = install("export-test", home.resolve("missing"), "/Nowhere", Map.of());
		assertEquals(1, run.exit());
		assertTrue(run.output().contains("[ ERROR: Invalid remote folder ]"));
	}

	@Test
	void applyConfigurationWritesTheSettings() throws Exception {
		Path installDir = home.resolve("export");
		Files.createDirectories(installDir.resolve("conf"));
		Files.writeString(installDir.resolve("conf/log4j2.xml"), "<File fileName=\"INSTALL_PATH/logs/export.log\" />");
		Files.createDirectories(installDir.resolve("bin"));
		Files.writeString(installDir.resolve("bin/export.sh"), "cd INSTALL_PATH\n");
		Files.writeString(installDir.resolve("bin/service.bat"), "setlocal");
		// A reg command on the path that finds a JDK
		Path reg = Files.createDirectories(home.resolve("reg")).resolve("reg");
		// printf with '%s\n' prints each argument on its own line, so the script answers like a
		// registry query with a CurrentVersion of 17 and a JavaHome of C:\jdk.
		Files.writeString(reg, "#!/bin/sh\nprintf '%s\\n' 'CurrentVersion REG_SZ 17' 'JavaHome REG_SZ C:\\jdk'\n");
		reg.toFile().setExecutable(true);

		Run run = install("export-test", installDir, "/Default",
				Map.of("PATH", reg.getParent() + ":" + System.getenv("PATH")));
		assertEquals(0, run.exit(), run.output());
		Properties context = new Properties();
		try (var in = Files.newInputStream(installDir.resolve("conf/context.properties"))) {
			context.load(in);
		}
		assertEquals(url, context.getProperty("url"));
		assertEquals("export-key", context.getProperty("apikey"));
		assertEquals(home + "/out", context.getProperty("target"));
		// The id ParametersValidator found for /Default
		assertEquals("6", context.getProperty("source"));
		assertEquals(installDir + "/pid", context.getProperty("pid.file"));
		// The INSTALL_PATH placeholder written in setup is replaced by the install folder in both
		// log4j2.xml and export.sh.
		assertEquals("<File fileName=\"" + installDir + "/logs/export.log\" />",
				Files.readString(installDir.resolve("conf/log4j2.xml")));
		assertEquals("cd " + installDir + "\n", Files.readString(installDir.resolve("bin/export.sh")));
		assertTrue(Files.isExecutable(installDir.resolve("bin/export.sh")));
		// The script must become executable but must not be writable by others.
		assertFalse(Files.getPosixFilePermissions(installDir.resolve("bin/export.sh"))
				.contains(PosixFilePermission.OTHERS_WRITE));
		// The JavaHome value from the fake reg becomes set "JAVA_HOME=C:\jdk" and JRE_HOME is
		// cleared. Both lines go in front of the original setlocal, and every line, setlocal
		// included, ends in CRLF.
		assertEquals("set \"JAVA_HOME=C:\\jdk\"\r\nset JRE_HOME=\r\nsetlocal\r\n",
				Files.readString(installDir.resolve("bin/service.bat")));
	}
}
