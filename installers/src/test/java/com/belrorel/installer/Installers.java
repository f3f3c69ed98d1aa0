package com.belrorel.installer;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the installers the build compiled (target/*-installer.jar) and their uninstallers, as a
 * user does, each in a Java process of its own
 */
public class Installers {

	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	/**
	 * Result of a run: the exit code and the output (standard output and error)
	 */
	public record Run(int exit, String output) {
	}

	/**
	 * Runs the installer unattended with an auto-install file holding the given panels
	 */
	public static Run install(String installer, Path dir, Map<String, String> env, String panels)
			throws Exception {
		Path auto = Files.writeString(dir.resolve(installer + "-auto.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<AutomatedInstallation langpack="eng">
				%s
				</AutomatedInstallation>
				""".formatted(panels));
		return java(env, null, "-jar", "target/%s-installer.jar".formatted(installer), auto.toString());
	}

	/**
	 * Runs the installer on the console, answering from the given input
	 */
	public static Run console(String installer, String input) throws Exception {
		return java(Map.of(), input, "-jar", "target/%s-installer.jar".formatted(installer), "-console");
	}

	/**
	 * Runs the installed uninstaller on the console; its work is done by a child process, whose
	 * output uninstall-log.properties sends to a log in the given temporary folder
	 * 
	 * @return the log, once the uninstaller's work has ended
	 */
	public static String uninstall(Path installDir, Path tmp) throws Exception {
		java(Map.of(), null, "-Djava.io.tmpdir=" + tmp,
				"-Djava.util.logging.config.file=src/main/izpack/uninstall-log.properties", "-jar",
				installDir.resolve("Uninstaller/uninstaller.jar").toString(), "-c", "-f");
		Path log = tmp.resolve("belrorel-uninstall.log");
		for (int i = 0; i < 600; i++) {
			String text = Files.exists(log) ? Files.readString(log) : "";
			if (text.contains("Method returned"))
				return text;
			Thread.sleep(100);
		}
		return fail("The uninstaller did not end");
	}

	private static Run java(Map<String, String> env, String input, String... args)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of(JAVA));
		command.addAll(List.of(args));
		Path output = Files.createTempFile("installer", ".out");
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile());
		builder.environment().putAll(env);
		Process process = builder.start();
		if (input != null)
			process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("The installer did not end");
		}
		String text = Files.readString(output);
		Files.delete(output);
		return new Run(process.exitValue(), text);
	}
}
