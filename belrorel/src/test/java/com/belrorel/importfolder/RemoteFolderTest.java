package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.store.Store;
import com.belrorel.core.store.StoreResource;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIImportFolder;
import com.belrorel.importfolder.web.ImportFolderServiceImpl;
import com.belrorel.util.spring.Context;

/**
 * The jobs of an import folder on a remote server, the same for every protocol: each subclass
 * runs a real server on 127.0.0.1 that shares a local folder, and describes the import folder
 * that reaches it. A client that hangs on a server fails its test after two minutes: each test
 * runs in a thread of its own, that opens its session with the first save.
 */
@Timeout(value = 120, threadMode = ThreadMode.SEPARATE_THREAD)
abstract class RemoteFolderTest {

	static final ImportFolderServiceImpl service = new ImportFolderServiceImpl();

	static final String USER = "belrorel";

	static final String PASSWORD = "secret";

	@BeforeAll
	static void startServer() throws Exception {
		ServerTestSupport.start();
	}

	/**
	 * The local folder that the server shares as its root
	 */
	abstract Path root();

	/**
	 * An import folder on the given folder of the server's root, with the right password
	 */
	abstract GUIImportFolder remote(String folder);

	/**
	 * Whether the connection test also fails on a missing folder
	 */
	boolean testsTheFolder() {
		return true;
	}

	Path write(String path, String content, long modified) throws Exception {
		Path file = root().resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		file.toFile().setLastModified(modified);
		return file;
	}

	/**
	 * Saves the import folder through the service, importing into a new folder of the Default
	 * workspace named after the class and the remote folder
	 */
	long save(GUIImportFolder importFolder, String folder) throws Exception {
		GUIFolder target = new GUIFolder();
		target.setId(target(folder).getId());
		importFolder.setTarget(target);
		importFolder.setEnabled(true);
		importFolder.setBatch(1000);
		ServerTestSupport.login();
		return service.save(importFolder).getId();
	}

	Folder target(String path) throws Exception {
		return FolderDAO.get().createPath(LocalCrawlingTest.target(),
				"/%s/%s".formatted(getClass().getSimpleName(), path), true, null);
	}

	static CrawlStats crawl(long id) throws Exception {
		return LocalCrawlingTest.crawl(ImportFolderDAO.get().findById(id));
	}

	/**
	 * The content of the current version of the document of that name
	 */
	String content(String folder, String fileName) throws Exception {
		Document document = LocalCrawlingTest.find(target(folder), fileName);
		if (document == null)
			return null;
		return Files.readString(Context.get(Store.class).getFile(StoreResource.builder().docId(document.getId())
				.fileVersion(document.getFileVersion()).build()).toPath());
	}

	int versions(String folder, String fileName) throws Exception {
		return VersionDAO.get().findByDocId(LocalCrawlingTest.find(target(folder), fileName).getId()).size();
	}

	/**
	 * Files dated two minutes ahead: FTP lists dates to the minute, and a file is imported again
	 * when it is newer than its last import
	 */
	static long later() {
		return System.currentTimeMillis() + 120000;
	}

	static long earlier() {
		return System.currentTimeMillis() - 600000;
	}

	@Test
	void importsTheFilesThenNewVersions() throws Exception {
		write("crawl/a.txt", "first", earlier());
		write("crawl/skipped.txt", "excluded", earlier());
		write("crawl/b.pdf", "not included", earlier());
		write("crawl/sub/c.txt", "in a sub-folder", earlier());
		write("crawl/sub/deep/d.txt", "too deep", earlier());
		GUIImportFolder importFolder = remote("crawl");
		importFolder.setIncludes("*.txt");
		importFolder.setExcludes("skip*");
		importFolder.setDepth(1);
		long id = save(importFolder, "crawl");
		assertTrue(service.test(id));

		assertEquals(2, crawl(id).getImported());
		assertEquals("first", content("crawl", "a.txt"));
		assertEquals("in a sub-folder", content("crawl/sub", "c.txt"));
		assertNull(content("crawl", "skipped.txt"));
		assertNull(content("crawl", "b.pdf"));
		assertNull(content("crawl/sub/deep", "d.txt"));

		// Unchanged files are skipped, a changed one becomes a new version
		assertEquals(0, crawl(id).getImported());
		write("crawl/a.txt", "second", later());
		CrawlStats stats = crawl(id);
		assertEquals(0, stats.getImported());
		assertEquals(1, stats.getUpdated());
		assertEquals("second", content("crawl", "a.txt"));
		assertEquals(2, versions("crawl", "a.txt"));
	}

	@Test
	void deletesTheImportedFiles() throws Exception {
		Path file = write("delete/gone.txt", "content", earlier());
		GUIImportFolder importFolder = remote("delete");
		importFolder.setDelImport(true);

		assertEquals(1, crawl(save(importFolder, "delete")).getImported());
		assertEquals("content", content("delete", "gone.txt"));
		assertFalse(Files.exists(file));
	}

	/**
	 * An index.xml and an index.csv import their files, named as the remote files, but none for a
	 * missing file, then new versions of the changed ones, deleting them at last
	 */
	@Test
	void importsWithAnIndex() throws Exception {
		write("xml/files/invoice.txt", "invoice", earlier());
		write("xml/index.xml", """
				<?xml version="1.0" encoding="UTF-8"?>
				<impex count="1">
					<document><path>files/invoice.txt</path></document>
				</impex>
				""", earlier());
		write("csv/in/bill.txt", "bill", earlier());
		write("csv/index.csv", "path\nin/bill.txt\nin/missing.txt\n", earlier());
		long xml = save(remote("xml"), "xml");
		long csv = save(remote("csv"), "csv");
		assertEquals(1, crawl(xml).getImported());
		assertEquals(1, crawl(csv).getImported());
		assertEquals("invoice", content("xml/files", "invoice.txt"));
		assertEquals("bill", content("csv/in", "bill.txt"));
		assertNull(content("csv/in", "missing.txt"));

		write("xml/files/invoice.txt", "invoice, paid", later());
		Path bill = write("csv/in/bill.txt", "bill, paid", later());
		ImportFolder importFolder = ImportFolderDAO.get().findById(csv);
		importFolder.setDelImport(true);
		ImportFolderDAO.get().store(importFolder);
		assertEquals(1, crawl(xml).getUpdated());
		assertEquals(1, crawl(csv).getUpdated());
		assertEquals("invoice, paid", content("xml/files", "invoice.txt"));
		assertEquals("bill, paid", content("csv/in", "bill.txt"));
		assertFalse(Files.exists(bill));
	}

	@Test
	void refusesAWrongPasswordOrAMissingFolder() throws Exception {
		Files.createDirectories(root().resolve("refused"));
		GUIImportFolder wrong = remote("refused");
		wrong.setPassword("wrong");
		long wrongId = save(wrong, "refused");
		assertThrows(ServerException.class, () -> service.test(wrongId));

		long missing = save(remote("missing"), "missing");
		if (testsTheFolder())
			assertThrows(ServerException.class, () -> service.test(missing));
		else
			assertTrue(service.test(missing));
		assertEquals(0, crawl(missing).getImported());
	}
}
