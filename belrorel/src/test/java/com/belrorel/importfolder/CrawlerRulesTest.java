/*
 * Crawls local source folders into one shared target folder using the helpers of
 * LocalCrawlingTest, and checks the rules of an import folder. These are the include and exclude
 * patterns, the maximum size and start date, the batch size per run, the update policy that
 * imports a changed file as a new document, and that a checked-out document is not updated. Each
 * test writes to its own new source folder and uses file names no other test uses, since every
 * import ends in the same target.
 */
package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentStatus;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;

/**
 * The rules that choose what the crawler imports
 */
class CrawlerRulesTest {

	/**
	 * Found once for the class and shared by all tests as the folder where imports land.
	 */
	private static Folder target;

	@BeforeAll
	static void startServer() throws Exception {
		ServerTestSupport.start();
		target = LocalCrawlingTest.target();
	}

	@Test
	void filtersByNameSizeAndDate() throws Exception {
		Path source = ServerTestSupport.newFolder("filters");
		// Each of these files holds "small", 5 bytes, under the 10-byte limit set below.
		for (String name : new String[] { "rule-a.txt", "rule-b.pdf", "rule-c.doc", "secret.txt" })
			LocalCrawlingTest.write(source.resolve(name), "small");
		// This content is 19 bytes, over the 10-byte maximum.
		LocalCrawlingTest.write(source.resolve("rule-big.txt"), "more than ten bytes");
		LocalCrawlingTest.write(source.resolve("rule-old.txt"), "old");
		// 86400000 ms is one day; the file is dated two days back, before the one-day-old start
		// date.
		source.resolve("rule-old.txt").toFile().setLastModified(System.currentTimeMillis() - 86400000L * 2);
		ImportFolder importFolder = LocalCrawlingTest.store(source, false);
		// The test expects two imports. rule-a.txt passes, and so does rule-b.pdf through "*.PDF",
		// so the pattern check ignores case. rule-c.doc matches no include, secret.txt is
		// excluded, rule-big.txt is too large and rule-old.txt is older than the start date.
		importFolder.setIncludes("*.txt, *.PDF");
		importFolder.setExcludes("secret*");
		importFolder.setMaxSize(10L);
		importFolder.setStartDate(new Date(System.currentTimeMillis() - 86400000L));
		ImportFolderDAO.get().store(importFolder);

		assertEquals(2, LocalCrawlingTest.crawl(importFolder).getImported());
		assertNotNull(LocalCrawlingTest.find(target, "rule-a.txt"));
		assertNotNull(LocalCrawlingTest.find(target, "rule-b.pdf"));
		for (String name : new String[] { "rule-c.doc", "secret.txt", "rule-big.txt", "rule-old.txt" })
			assertNull(LocalCrawlingTest.find(target, name), name);
	}

	@Test
	void importsABatchPerRun() throws Exception {
		Path source = ServerTestSupport.newFolder("batch");
		LocalCrawlingTest.write(source.resolve("batch-1.txt"), "1");
		LocalCrawlingTest.write(source.resolve("batch-2.txt"), "2");
		ImportFolder importFolder = LocalCrawlingTest.store(source, false);
		// With a batch of 1, the two files take two runs of one import each, and a third run finds
		// nothing new.
		importFolder.setBatch(1);
		ImportFolderDAO.get().store(importFolder);

		assertEquals(1, LocalCrawlingTest.crawl(importFolder).getImported());
		assertEquals(1, LocalCrawlingTest.crawl(importFolder).getImported());
		assertEquals(0, LocalCrawlingTest.crawl(importFolder).getImported());
	}

	@Test
	void importsAChangedFileAsANewDocument() throws Exception {
		Path source = ServerTestSupport.newFolder("policy");
		Path file = LocalCrawlingTest.write(source.resolve("policy.txt"), "first");
		ImportFolder importFolder = LocalCrawlingTest.store(source, false);
		// Policy 1 is the one under test; a changed file is imported again as a new document
		// rather than a new version.
		importFolder.setUpdatePolicy(1);
		ImportFolderDAO.get().store(importFolder);
		LocalCrawlingTest.crawl(importFolder);

		Files.writeString(file, "second");
		// The modification time is moved 5 s ahead so that the crawler sees a newer date even when
		// the write and the last crawl fall within the same second.
		file.toFile().setLastModified(System.currentTimeMillis() + 5000);
		LocalCrawlingTest.crawl(importFolder);

		assertNotNull(LocalCrawlingTest.find(target, "policy.txt"));
		assertTrue(DocumentDAO.get().findAll().stream()
				.anyMatch(d -> d.getFileName().matches("policy_\\d{8}_\\d{6}\\.txt")));
	}

	@Test
	void sparesACheckedOutDocument() throws Exception {
		Path source = ServerTestSupport.newFolder("checkedout");
		Path file = LocalCrawlingTest.write(source.resolve("checked-out.txt"), "first");
		ImportFolder importFolder = LocalCrawlingTest.store(source, false);
		LocalCrawlingTest.crawl(importFolder);
		Document document = LocalCrawlingTest.find(target, "checked-out.txt");
		document.setStatus(DocumentStatus.CHECKEDOUT);
		DocumentDAO.get().store(document);

		Files.writeString(file, "second");
		file.toFile().setLastModified(System.currentTimeMillis() + 5000);
		// The changed file of the cache, then the same file met by a folder that has no cache
		for (ImportFolder folder : new ImportFolder[] { importFolder, LocalCrawlingTest.store(source, false) }) {
			// Both the folder that already crawled the file and a newly stored folder for the same
			// source report one error and no update.
			CrawlStats stats = LocalCrawlingTest.crawl(folder);
			assertEquals(1, stats.getErrors());
			assertEquals(0, stats.getUpdated());
		}
		// The checked-out document still has only its first version.
		assertEquals(1, VersionDAO.get().findByDocId(document.getId()).size());
	}
}
