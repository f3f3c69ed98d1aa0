/*
 * Checks that a properties file is printed to standard output as entry elements, one per line,
 * sorted by key, with the value XML-escaped.
 */
package com.belrorel.installer.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesToXmlTest {

	@TempDir
	Path dir;

	@Test
	void printsTheEntriesSorted() throws Exception {
		Path file = dir.resolve("context.properties");
		Files.writeString(file, "store.1.dir=/data\nconf.dbdir=db\njdbc.url=db?a=1&b=<\"x\">\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Standard output is swapped for a buffer and restored in finally, so a failure inside
		// main cannot leave it redirected for later tests.
		System.setOut(new PrintStream(out, true));
		try {
			PropertiesToXml.main(new String[] { file.toString() });
		} finally {
			System.setOut(console);
		}
		// formatted() turns each %n into the platform line separator; the jdbc.url line shows &,
		// <, > and the quote escaped.
		assertEquals(("<entry key=\"conf.dbdir\" value=\"db\" />%n"
				+ "<entry key=\"jdbc.url\" value=\"db?a=1&amp;b=&lt;&quot;x&quot;&gt;\" />%n"
				+ "<entry key=\"store.1.dir\" value=\"/data\" />%n").formatted(), out.toString());
	}
}
