package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.util.spring.Context;

/**
 * The crawler's worker on a local folder. The crawler task itself stops at the licence check, so
 * the worker is run as the task would run it.
 */
class LocalCrawlingTest {

	private static Folder target;

	@BeforeAll
	static void startServer() throws Exception {
		ServerTestSupport.start();
		target = target();
	}

	/**
	 * The Default workspace
	 */
	static Folder target() throws Exception {
		return FolderDAO.get().findWorkspaces(1L).get(0);
	}

	static ImportFolder store(Path source, boolean delImport) throws Exception {
		ImportFolder importFolder = new ImportFolder();
		importFolder.setProvider("file");
		importFolder.setPath(source.toString());
		importFolder.setTargetFolderId(target().getId());
		importFolder.setDelImport(delImport);
		ImportFolderDAO.get().store(importFolder);
		return importFolder;
	}

	/**
	 * Writes a file modified a minute ago: the cache keeps the import time to the second only
	 */
	static Path write(Path file, String content) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		file.toFile().setLastModified(System.currentTimeMillis() - 60000);
		return file;
	}

	static CrawlStats crawl(ImportFolder importFolder) throws Exception {
		ImportFolderCrawler task = (ImportFolderCrawler) Context.get().getBean(ImportFolderCrawler.NAME);
		return new Crawler(List.of(ImportFolderDAO.get().findById(importFolder.getId())), task,
				LoggerFactory.getLogger(LocalCrawlingTest.class)).call();
	}

	static Document find(Folder folder, String fileName) throws Exception {
		List<Document> docs = DocumentDAO.get().findByFileNameAndParentFolderId(folder.getId(), fileName, null, null,
				null);
		return docs.isEmpty() ? null : docs.get(0);
	}

	@Test
	void importsNewFilesThenNewVersions() throws Exception {
		Path source = ServerTestSupport.newFolder("crawl");
		write(source.resolve("a.txt"), "first");
		write(source.resolve("sub/b.txt"), "second");
		ImportFolder importFolder = store(source, false);

		CrawlStats stats = crawl(importFolder);
		assertEquals(2, stats.getImported());
		Document a = find(target, "a.txt");
		assertNotNull(a);
		Folder sub = FolderDAO.get().createPath(target, "/sub", true, null);
		assertNotNull(find(sub, "b.txt"));
		assertEquals(2, ImportFolderHistoryDAO.get().findByImportFolderId(importFolder.getId(), null).size());

		// Unchanged files are in the cache and are skipped
		stats = crawl(importFolder);
		assertEquals(0, stats.getImported() + stats.getUpdated());

		Files.writeString(source.resolve("a.txt"), "changed");
		source.resolve("a.txt").toFile().setLastModified(System.currentTimeMillis() + 5000);
		stats = crawl(importFolder);
		assertEquals(1, stats.getUpdated());
		assertEquals(2, VersionDAO.get().findByDocId(a.getId()).size());
	}

	@Test
	void deletesTheImportedSource() throws Exception {
		Path source = ServerTestSupport.newFolder("delete");
		write(source.resolve("gone.txt"), "content");

		assertEquals(1, crawl(store(source, true)).getImported());
		assertNotNull(find(target, "gone.txt"));
		assertFalse(Files.exists(source.resolve("gone.txt")));
	}
}
