package com.belrorel.hotfolder;

import static com.belrorel.hotfolder.HotFolderTestSupport.find;
import static com.belrorel.hotfolder.HotFolderTestSupport.newTarget;
import static com.belrorel.hotfolder.HotFolderTestSupport.slot;
import static com.belrorel.hotfolder.HotFolderTestSupport.sub;
import static com.belrorel.hotfolder.HotFolderTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentStatus;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCacheManager;
import com.belrorel.util.spring.Context;

/**
 * The scheduled import of the hot folder. The task itself stops at the licence check, so each test
 * runs the crawl that the task starts behind it.
 */
class HotFolderCrawlerTest {

	@BeforeAll
	static void connect() throws Exception {
		HotFolderTestSupport.connect();
	}

	@AfterEach
	void clear() {
		HotFolderTestSupport.clearSlots();
	}

	private static HotFolderCrawler crawl() {
		HotFolderCrawler crawler = new HotFolderCrawler();
		crawler.crawlImportFolders();
		return crawler;
	}

	/**
	 * Marks a file changed after its import
	 */
	private static void change(Path file, String content) throws Exception {
		Files.writeString(file, content);
		file.toFile().setLastModified(System.currentTimeMillis() + 60000);
	}

	@Test
	void importsNewFilesThenNewVersions() throws Exception {
		Folder target = newTarget("import");
		Path source = slot(50, target, "includes", "*.txt", "tags", "hot");
		write(source.resolve("a.txt"), "first");
		write(source.resolve("sub/b.txt"), "second");

		assertEquals(2, crawl().getImported());
		Document a = find(target, "a.txt");
		assertTrue(a.getTags().contains("hot"));
		Document b = find(sub(target, "sub"), "b.txt");
		assertNotNull(b);

		// Unchanged files are in the cache; a changed one becomes a new version of its document
		change(source.resolve("sub/b.txt"), "changed");
		HotFolderCrawler crawler = crawl();
		assertEquals(0, crawler.getImported());
		assertEquals(1, crawler.getUpdated());
		assertEquals(2, VersionDAO.get().findByDocId(b.getId()).size());
		assertEquals(1, DocumentDAO.get().findByFileNameAndParentFolderId(b.getFolderId(), "b.txt", null, null, null)
				.size());
	}

	@Test
	void deletesTheImportedSource() throws Exception {
		Folder target = newTarget("delete");
		Path source = slot(50, target, "delete", "true");
		write(source.resolve("gone.txt"), "content");

		assertEquals(1, crawl().getImported());
		assertNotNull(find(target, "gone.txt"));
		assertFalse(Files.exists(source.resolve("gone.txt")));
	}

	@Test
	void listsByNameDepthAndSize() throws Exception {
		Path source = slot(50, newTarget("rules"), "includes", "*.txt,*.pdf", "excludes", "skip*");
		write(source.resolve("a.txt"), "a");
		write(source.resolve("b.doc"), "b");
		write(source.resolve("skip.txt"), "c");
		write(source.resolve("big.pdf"), "0123456789");
		write(source.resolve("one/c.txt"), "c");
		write(source.resolve("one/two/d.txt"), "d");
		ImportFolder importFolder = new ImportFolder();
		importFolder.setPath(source.toString());
		importFolder.setIncludes("*.txt,*.pdf");
		importFolder.setExcludes("skip*");
		importFolder.setMaxSize(5L);
		LocalHelper helper = new LocalHelper(importFolder);

		List<Object> files = new ArrayList<>();
		helper.list(null, 1, files, 0, Context.get(ImportFolderCacheManager.class).getCache(50));
		assertEquals(List.of("/a.txt", "/one/c.txt"), files.stream().map(f -> {
			try {
				return helper.getPath(f);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).sorted().toList());
	}

	@Test
	void stopsAtTheBatchAcrossFolders() throws Exception {
		Folder target = newTarget("batch");
		Path first = slot(50, target, "batch", "3");
		Path second = slot(51, target, "batch", "3");
		for (Path source : List.of(first, second)) {
			write(source.resolve(source.getFileName() + "-1.txt"), "1");
			write(source.resolve(source.getFileName() + "-2.txt"), "2");
		}

		assertEquals(3, crawl().getImported());
		// A new run counts anew
		assertEquals(1, crawl().getImported());
	}

	@Test
	void importsWithAnIndexXml() throws Exception {
		Folder target = newTarget("index");
		Path source = slot(50, target);
		write(source.resolve("docs/invoice.txt"), "invoice");
		write(source.resolve("index.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<impex count="1">
					<document customid="hot-inv-%d">
						<path>docs/invoice.txt</path>
						<template>HotInvoice%1$d</template>
						<tags>paid</tags>
						<attributes><attribute><name>amount</name><label>Amount</label><mandatory>1</mandatory>
							<hidden>0</hidden><position>3</position><intvalue>120</intvalue></attribute></attributes>
					</document>
				</impex>
				""".formatted(System.nanoTime()));

		HotFolderCrawler crawler = crawl();
		assertEquals(1, crawler.getImported());
		Document invoice = DocumentDAO.get().findById(find(sub(target, "docs"), "invoice.txt").getId(), true);
		assertTrue(invoice.getCustomId().startsWith("hot-inv-"));
		assertTrue(invoice.getTags().contains("paid"));
		assertEquals(120L, invoice.getAttribute("amount").getIntValue());
		Template template = TemplateDAO.get().findById(invoice.getTemplateId());
		assertTrue(template.getName().startsWith("HotInvoice"));
		Attribute amount = template.getAttribute("amount");
		assertEquals(3, amount.getPosition());
		assertTrue(amount.isMandatory());

		// The changed file becomes a new version of the same document
		change(source.resolve("docs/invoice.txt"), "paid invoice");
		crawler = crawl();
		assertEquals(1, crawler.getUpdated());
		assertEquals(2, VersionDAO.get().findByDocId(invoice.getId()).size());
		assertNull(DocumentDAO.get().findByFileNameAndParentFolderId(invoice.getFolderId(), "invoice.txt",
				invoice.getId(), null, null).stream().findAny().orElse(null));

		// Removed on the server, it is imported anew; its next change is a new version of it
		DocumentDAO.get().delete(invoice.getId());
		change(source.resolve("docs/invoice.txt"), "again");
		assertEquals(1, crawl().getImported());
		change(source.resolve("docs/invoice.txt"), "once more");
		assertEquals(1, crawl().getUpdated());
	}

	@Test
	void indexImportDeletesOnlyWhatItImported() throws Exception {
		Folder target = newTarget("keep");
		Path source = slot(50, target, "delete", "true");
		Path file = write(source.resolve("a.txt"), "first");
		// A value that does not parse leaves the next one as it is
		write(source.resolve("index.xml"), """
				<impex count="1"><document><filesize>n/a</filesize>
					<path>a.txt</path></document></impex>
				""");
		assertEquals(1, crawl().getImported());
		assertFalse(Files.exists(file));

		// The new file can't be checked in while the document is checked out: it stays
		Document doc = DocumentDAO.get().findById(find(target, "a.txt").getId());
		doc.setStatus(DocumentStatus.CHECKEDOUT);
		DocumentDAO.get().store(doc);
		change(file, "second");
		assertEquals(1, crawl().getErrors());
		assertTrue(Files.exists(file));
	}
}
