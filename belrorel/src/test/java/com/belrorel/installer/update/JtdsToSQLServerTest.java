/*
 * Tests a command-line converter of the jdbc.url key in a properties file. A jTDS SQL Server URL
 * is rewritten into the other driver's form and the other keys are kept. A URL for another
 * database leaves the file unchanged. Each test uses write to create context.properties in a
 * temporary folder, runs the converter on that path and then reads the file back.
 */
package com.belrorel.installer.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class JtdsToSQLServerTest {

	@TempDir
	Path dir;

	/**
	 * The second row shows the defaults the expected output requires: no port in the source gives
	 * 1433, and no instance gives an empty instanceName; the user part of the first row is dropped
	 * from the URL.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"jdbc:jtds:sqlserver://db.local:1500/belrorel;instance=SQLEXPRESS;user=sa | jdbc:sqlserver://db.local:1500;databaseName=belrorel;instanceName=SQLEXPRESS",
			"jdbc:jtds:sqlserver://db.local/belrorel | jdbc:sqlserver://db.local:1433;databaseName=belrorel;instanceName=" })
	void rewritesTheUrlAndKeepsTheOtherKeys(String source, String expected) throws IOException {
		File file = write("jdbc.url", source);

		JtdsToSQLServer.main(new String[] { file.getPath() });

		Properties config = load(file);
		assertEquals(expected, config.getProperty("jdbc.url"));
		// jdbc.username comes from write, not from the URL, so this checks that keys other than
		// jdbc.url survive the rewrite.
		assertEquals("sa", config.getProperty("jdbc.username"));
	}

	@Test
	void leavesAnotherDatabaseUntouched() throws Exception {
		File file = write("jdbc.url", "jdbc:mysql://localhost/belrorel");
		// The raw text is compared, not reloaded properties, so even the timestamp comment that
		// Properties.store wrote must still be there, proving the file was not rewritten.
		String before = Files.readString(file.toPath());

		// The converter runs in a separate JVM on the test's own class path, so anything main does
		// to end its process cannot end the test run; that process must exit with 0.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), JtdsToSQLServer.class.getName(), file.getPath()).start();

		assertEquals(0, process.waitFor());
		assertEquals(before, Files.readString(file.toPath()));
	}

	/**
	 * Writes the given key plus jdbc.username=sa to context.properties in the temporary folder,
	 * replacing any earlier file.
	 */
	private File write(String key, String value) throws IOException {
		Properties config = new Properties();
		config.setProperty(key, value);
		config.setProperty("jdbc.username", "sa");
		File file = dir.resolve("context.properties").toFile();
		try (FileWriter writer = new FileWriter(file)) {
			config.store(writer, null);
		}
		return file;
	}

	private static Properties load(File file) throws IOException {
		Properties config = new Properties();
		try (FileReader reader = new FileReader(file)) {
			config.load(reader);
		}
		return config;
	}
}
