package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;

/**
 * Imports driven by an index.xml or an index.csv in the import folder
 */
class IndexImportTest {

	@BeforeAll
	static void startServer() throws Exception {
		ServerTestSupport.start();
	}

	private static Document imported(String folderPath, String fileName) throws Exception {
		Folder folder = FolderDAO.get().createPath(LocalCrawlingTest.target(), folderPath, true, null);
		Document document = LocalCrawlingTest.find(folder, fileName);
		assertNotNull(document, fileName);
		return DocumentDAO.get().findById(document.getId(), true);
	}

	@Test
	void importsWithAnIndexXml() throws Exception {
		Path source = ServerTestSupport.newFolder("indexxml");
		Files.createDirectories(source.resolve("files"));
		Files.writeString(source.resolve("files/invoice.txt"), "invoice");
		Files.writeString(source.resolve("files/order.txt"), "order");
		Files.writeString(source.resolve("index.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<impex count="2">
					<document customid="inv-1">
						<filename>invoice-2024.txt</filename>
						<path>files/invoice.txt</path>
						<template>XmlInvoice</template>
						<tags>paid</tags>
						<attributes><attribute><name>amount</name><stringvalue>120</stringvalue></attribute></attributes>
					</document>
					<document>
						<path>files/order.txt</path>
					</document>
					<document>
						<filename>nofile.txt</filename>
					</document>
				</impex>
				""");
		ImportFolder importFolder = LocalCrawlingTest.store(source, false);

		CrawlStats stats = LocalCrawlingTest.crawl(importFolder);
		assertEquals(2, stats.getImported());
		// The document without a path has no file: it does not take the previous document's
		assertEquals(1, stats.getErrors());
		assertNull(LocalCrawlingTest.find(LocalCrawlingTest.target(), "nofile.txt"));
		Document invoice = imported("/files", "invoice-2024.txt");
		assertEquals("inv-1", invoice.getCustomId());
		assertEquals("XmlInvoice", invoice.getTemplate().getName());
		assertEquals("120", invoice.getAttribute("amount").getStringValue());
		assertTrue(invoice.getTags().contains("paid"));
		// The second document has its own file, not the first one's
		assertNotNull(imported("/files", "order.txt"));
		assertTrue(TemplateDAO.get().findAll().stream().anyMatch(t -> "XmlInvoice".equals(t.getName())
				&& TemplateDAO.get().initialize(t).getAttributes().containsKey("amount")));
	}

	@Test
	void importsWithAnIndexCsv() throws Exception {
		Template template = new Template();
		template.setName("CsvInvoice");
		template.setDescription("");
		Attribute amount = new Attribute();
		amount.setType(Attribute.TYPE_STRING);
		template.setAttribute("amount", amount);
		TemplateDAO.get().store(template);

		Path source = ServerTestSupport.newFolder("indexcsv");
		Files.createDirectories(source.resolve("in"));
		Files.writeString(source.resolve("in/bill.txt"), "bill");
		Files.writeString(source.resolve("index.csv"), """
				filename;path;template;amount;customid
				gone.txt;in/gone.txt;;;
				bill-1.txt;in/bill.txt;CsvInvoice;99;bill-1
				""");
		ImportFolder importFolder = LocalCrawlingTest.store(source, false);

		assertEquals(1, LocalCrawlingTest.crawl(importFolder).getImported());
		Document bill = imported("/in", "bill-1.txt");
		assertEquals("bill-1", bill.getCustomId());
		assertEquals("99", bill.getAttribute("amount").getStringValue());
	}

	@Test
	void versionsADuplicateNamedInTheIndex() throws Exception {
		Path first = ServerTestSupport.newFolder("duplicate");
		LocalCrawlingTest.write(first.resolve("duplicate.txt"), "first");
		LocalCrawlingTest.crawl(LocalCrawlingTest.store(first, false));

		Path source = ServerTestSupport.newFolder("duplicatexml");
		Files.writeString(source.resolve("duplicate.txt"), "second");
		Files.writeString(source.resolve("index.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<impex count="1">
					<document>
						<filename>duplicate.txt</filename>
						<attributes><attribute>legacy</attribute></attributes>
						<path>duplicate.txt</path>
					</document>
				</impex>
				""");
		ImportFolder importFolder = LocalCrawlingTest.store(source, false);
		importFolder.setPreventDuplications(true);
		ImportFolderDAO.get().store(importFolder);

		// The second crawl finds the changed file in the cache
		for (int i = 0; i < 2; i++) {
			source.resolve("duplicate.txt").toFile().setLastModified(System.currentTimeMillis() + 5000 * i);
			assertEquals(1, LocalCrawlingTest.crawl(importFolder).getUpdated());
		}
		Document duplicate = LocalCrawlingTest.find(LocalCrawlingTest.target(), "duplicate.txt");
		assertEquals("3.0", DocumentDAO.get().findById(duplicate.getId()).getVersion());
	}
}
