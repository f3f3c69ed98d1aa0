/*
 * Tests the viewer's Database singleton in two ways. It loads an exported archive through
 * ArchiveVerifier with a DatabaseHandler, and it inserts IndexVersion records with typed extended
 * attributes and reads them back. search takes an SQL fragment placed after the version table,
 * whose alias is A, and an empty fragment returns every version. Each test calls createSchema
 * before using the database; the last test expects search to find nothing after a failed insert.
 */
package com.belrorel.impex.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.belrorel.core.metadata.Attribute;
import com.belrorel.impex.ArchiveTestSupport;
import com.belrorel.impex.ArchiveVerifier;
import com.belrorel.impex.IndexVersion;

class DatabaseTest {

	/**
	 * The same singleton instance serves every test and the viewer classes.
	 */
	private final Database db = Database.getInstance();

	@Test
	void loadsAnArchiveFolderAndCountsItsDocuments() throws Exception {
		ArchiveTestSupport.start();
		File archive = ArchiveTestSupport.exportedArchive("loaded");
		db.createSchema();
		ArchiveVerifier verifier = ArchiveVerifier.getInstance(archive, new DatabaseHandler());
		// The documents go to the database, which the documents number check then counts
		assertTrue(verifier.verify());
		assertEquals("loaded", verifier.getIndex().getArchive().getName());
		assertEquals(List.of("a.txt", "b.txt"),
				db.search("").stream().map(IndexVersion::getFileName).sorted().toList());
	}

	@Test
	void storesEachVersionWithItsOwnDateAndValues() throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		IndexVersion first = version(1, df.parse("2020-01-01"));
		attribute(first, "pages", Attribute.TYPE_INT).setIntValue(12L);
		attribute(first, "paid", Attribute.TYPE_BOOLEAN).setIntValue(1L);
		attribute(first, "copies", Attribute.TYPE_INT).setIntValue(0L);
		attribute(first, "rate", Attribute.TYPE_DOUBLE).setDoubleValue(-1.5);
		IndexVersion second = version(2, df.parse("2021-01-01"));
		attribute(second, "pages", Attribute.TYPE_INT);
		attribute(second, "note", Attribute.TYPE_STRING);
		db.createSchema();
		db.insert(List.of(first, second));

		// The fragment selects by A.ld_id, which here matches the docId set by version, so 1 is
		// the first version.
		IndexVersion read = db.search(" where A.ld_id = 1").get(0);
		assertEquals(df.parse("2020-01-01"), read.getVersionDate());
		assertEquals(1L, read.getAttribute("paid").getIntValue());
		// Zero and negative numbers are read back as numbers, a text without value as a text
		assertEquals(0L, read.getAttribute("copies").getIntValue());
		assertEquals(-1.5, read.getAttribute("rate").getDoubleValue());
		assertEquals(Attribute.TYPE_STRING, db.search(" where A.ld_id = 2").get(0).getAttribute("note").getType());
		// The second version's pages has no value: none is taken from the version before
		assertEquals(1, db.search(", ld_version_ext C1 where C1.ld_versionid=A.ld_id and C1.ld_name='pages'"
				+ " and C1.ld_intvalue > 0").size());
	}

	@Test
	void failsAndKeepsNothingOfADocumentThatCannotBeStored() {
		IndexVersion version = version(3, new Date());
		// A 300-character attribute name makes the insert fail.
		attribute(version, "x".repeat(300), Attribute.TYPE_INT);
		db.createSchema();
		assertThrows(IllegalStateException.class, () -> db.insert(List.of(version)));
		// Nothing of the failed version is left in the database.
		assertEquals(List.of(), db.search(""));
	}

	/**
	 * Uses the same date for the version date and the creation date.
	 */
	private static IndexVersion version(long id, Date date) {
		IndexVersion version = new IndexVersion();
		version.setDocId(id);
		version.setDate(date);
		version.setCreation(date);
		return version;
	}

	/**
	 * The attribute has no value until the caller sets one; the second version's pages and note
	 * rely on that.
	 */
	private static Attribute attribute(IndexVersion version, String name, int type) {
		Attribute attribute = new Attribute();
		attribute.setType(type);
		version.setAttribute(name, attribute);
		return attribute;
	}
}
