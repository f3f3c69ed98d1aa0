/*
 * Imports archive folders that the builder wrote, copied into the import area under a new name,
 * and checks the documents, folders, templates, attributes and versions they give. One archive is
 * built once for the class and reused by every test, so counts are taken relative to what earlier
 * imports left. Import runs process every open import archive, so an archive left open would be
 * imported again by the next run.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.util.io.ZipUtil;
import com.belrorel.util.spring.Context;

/**
 * Imports of archive folders that the builder wrote
 */
class ArchiveImportTest {

	/**
	 * Folder of the archive exported once for all tests of the class.
	 */
	private static File exported;

	@BeforeAll
	static void start() throws Exception {
		ArchiveTestSupport.start();
		exported = ArchiveTestSupport.exportedArchive("toimport");
	}

	private static List<Document> named(String fileName) throws Exception {
		return DocumentDAO.get().findAll().stream().filter(d -> fileName.equals(d.getFileName())).toList();
	}

	private static String index() throws Exception {
		try (ZipUtil zip = new ZipUtil()) {
			return new String(zip.getEntryBytes(new File(exported, "index.zip"), "index.xml"), StandardCharsets.UTF_8);
		}
	}

	private static String firstCustomId() throws Exception {
		// Value of the first customid attribute in the index; only the first match is used.
		Matcher customId = Pattern.compile("customid=\"([^\"]+)\"").matcher(index());
		customId.find();
		return customId.group(1);
	}

	@Test
	void importsTheDocumentsWithTheirMetadata() throws Exception {
		List<Document> before = named("b.txt");
		// With SKIP, both exported documents come in as new documents.
		Archive archive = ArchiveTestSupport.startImport(exported, "imported", Archive.CustomIdPolicy.SKIP);
		assertEquals(2, ArchiveTestSupport.importArchives().getImported());

		assertEquals(Archive.Status.FINALIZED, ArchiveDAO.get().findById(archive.getId()).getStatus());
		// The import's working folder, named after the archive name and id, is removed once the
		// archive is finalized.
		assertFalse(new File(ImpexServiceImpl.getImportDirectory(Tenant.DEFAULT_NAME),
				"imported.archive." + archive.getId()).exists());
		// The copy is the b.txt that was not there before this import.
		Document copy = named("b.txt").stream().filter(d -> !before.contains(d)).findFirst().orElseThrow();
		copy = DocumentDAO.get().findById(copy.getId(), true);
		// The copy lands under the same folder path it was exported from.
		assertEquals("/Default/toimport/sub", FolderDAO.get().computePathExtended(copy.getFolder().getId()));
		assertEquals("Contract", copy.getTemplate().getName());
		assertEquals("ACME", copy.getAttribute("party").getStringValue());
		assertEquals(12L, copy.getAttribute("pages").getIntValue());
		assertEquals(1234.5, copy.getAttribute("amount").getDoubleValue());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"), copy.getAttribute("signed").getDateValue());
	}

	@Test
	void appliesTheCustomIdPolicy() throws Exception {
		// Counted first, since earlier imports of the class may already have added a.txt
		// documents.
		int documents = named("a.txt").size();

		ArchiveTestSupport.startImport(exported, "newversion", Archive.CustomIdPolicy.NEW_VERSION);
		// With NEW_VERSION the custom ids match existing documents, so both documents get a new
		// version and no document is added.
		assertEquals(2, ArchiveTestSupport.importArchives().getUpdated());
		assertEquals(documents, named("a.txt").size());
		Document original = DocumentDAO.get().findByCustomId(firstCustomId(), Tenant.DEFAULT_ID);
		assertEquals(2, VersionDAO.get().findByDocId(original.getId()).size());

		// With NEW_DOCUMENT the same archive adds both documents again, which makes one more
		// a.txt.
		ArchiveTestSupport.startImport(exported, "newdocument", Archive.CustomIdPolicy.NEW_DOCUMENT);
		assertEquals(2, ArchiveTestSupport.importArchives().getImported());
		assertEquals(documents + 1, named("a.txt").size());
	}

	@Test
	void resumesAnInterruptedImport() throws Exception {
		Archive archive = ArchiveTestSupport.startImport(exported, "resumed", Archive.CustomIdPolicy.NEW_DOCUMENT);
		// The first document of the index had been imported before the interruption
		ArchiveCache cache = Context.get(ArchiveCacheManager.class).getCache(archive);
		// Marks the first document's custom id as done in the import's cache: read loads the
		// cache, put adds the entry and append writes it. The importer then skips that document
		// and imports only the other.
		cache.read();
		cache.put(firstCustomId(), "done");
		cache.append();

		assertEquals(1, ArchiveTestSupport.importArchives().getImported());
	}

	@Test
	void refusesAPathOutsideTheArchive() throws Exception {
		Archive archive = ArchiveTestSupport.startImport(exported, "outside", Archive.CustomIdPolicy.NEW_DOCUMENT);
		ArchiveImporter importer = Context.get(ArchiveImporter.class);
		// The importer bean is shared, so its counters are reset before this direct run.
		importer.setImported(0);
		importer.setErrors(0);
		IndexImportHandler handler = new IndexImportHandler(archive, importer,
				FolderDAO.get().findWorkspaces(Tenant.DEFAULT_ID), TenantDAO.get().findById(Tenant.DEFAULT_ID), "test");
		try {
			// Parsing the index hands each document to the handler. The entry whose path is
			// rewritten to leave the archive folder counts as an error, while the other document
			// is imported.
			new Index(index().replace("docs/Default/toimport/a.txt", "../../toimport/a.txt")
					.getBytes(StandardCharsets.UTF_8), handler);
			assertEquals(1, importer.getImported());
			assertEquals(1, importer.getErrors());
		} finally {
			// Closing the archive keeps later runs, which take every open import archive, from
			// importing it.
			archive.setStatus(Archive.Status.CLOSED);
			ArchiveDAO.get().store(archive, false);
		}
	}
}
