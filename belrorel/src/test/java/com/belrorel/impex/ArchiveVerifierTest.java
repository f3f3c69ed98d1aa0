/*
 * Checks ArchiveVerifier on the archive built once for the class and on altered copies of it. A
 * deleted or rewritten document file and a changed document count each fail verification, while an
 * empty fill mode passes. Each altered case works on its own temporary copy, so the built archive
 * stays as written.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.util.io.ZipUtil;

class ArchiveVerifierTest {

	private static File exported;

	@BeforeAll
	static void start() throws Exception {
		ArchiveTestSupport.start();
		exported = ArchiveTestSupport.exportedArchive("verified");
	}

	private static File copy() throws Exception {
		// A fresh temporary folder on each call, so the altered cases do not share files.
		File copy = Files.createTempDirectory("verify").toFile();
		FileUtils.copyDirectory(exported, copy);
		return copy;
	}

	private static boolean verify(File dir) throws Exception {
		return ArchiveVerifier.getInstance(dir).verify();
	}

	@Test
	void acceptsTheBuiltArchive() throws Exception {
		assertTrue(verify(exported));
	}

	@Test
	void refusesMissingAlteredAndMiscountedFiles() throws Exception {
		File missing = copy();
		// Deleting a document file is enough to fail verification.
		new File(missing, "docs/Default/verified/a.txt").delete();
		assertFalse(verify(missing));

		File altered = copy();
		Files.writeString(new File(altered, "docs/Default/verified/a.txt").toPath(), "altered");
		assertFalse(verify(altered));

		// The index claims three documents where two were built.
		assertFalse(verify(withIndex("count=\"2\"", "count=\"3\"")));
	}

	@Test
	void acceptsAnEmptyFillMode() throws Exception {
		assertTrue(verify(withIndex("<fillmode>ALL</fillmode>", "<fillmode/>")));
	}

	/**
	 * A copy whose index.xml is the built one with a text replaced
	 */
	private static File withIndex(String text, String replacement) throws Exception {
		// Starts from its own copy of the built archive.
		File copy = copy();
		try (ZipUtil zip = new ZipUtil()) {
			String index = new String(zip.getEntryBytes(new File(copy, "index.zip"), "index.xml"), StandardCharsets.UTF_8);
			Files.writeString(new File(copy, "index.xml").toPath(), index.replace(text, replacement));
		}
		// The edited index is written unzipped as index.xml and index.zip is deleted, so the
		// verifier reads the edited text.
		new File(copy, "index.zip").delete();
		return copy;
	}
}
