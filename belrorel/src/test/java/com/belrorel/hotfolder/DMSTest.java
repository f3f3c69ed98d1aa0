/*
 * Exercises DMS against the test server. Documents and folders are created on the server side
 * through DocumentManager and HotFolderTestSupport, then listed, downloaded, uploaded and deleted
 * through the client calls, and local files are mapped to folder paths under the target folder.
 * The tests share one DMS instance, connected once before any of them runs. The chunk test changes
 * a shared configuration property and restores it in finally, so the other tests run with the
 * default packet size.
 */
package com.belrorel.hotfolder;

import static com.belrorel.hotfolder.HotFolderTestSupport.find;
import static com.belrorel.hotfolder.HotFolderTestSupport.newTarget;
import static com.belrorel.hotfolder.HotFolderTestSupport.sub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.model.WSFolder;

/**
 * The other calls of the hot folder's gateway to the server: downloads, listings, deletions and
 * remote paths of local files
 */
class DMSTest {

	/**
	 * Shared by every test and set only once, in connect.
	 */
	private static DMS dms;

	@BeforeAll
	static void connect() throws Exception {
		dms = HotFolderTestSupport.connect();
	}

	/**
	 * The content goes to a fresh temporary file whose own name does not matter, because the
	 * document's file name is set separately and may hold path segments such as "../".
	 */
	private static Document upload(Folder folder, String fileName, String content) throws Exception {
		Path file = Files.writeString(ServerTestSupport.newFolder("up").resolve("file"), content);
		Document document = new Document();
		document.setFileName(fileName);
		document.setFolder(folder);
		return DocumentManager.get().create(file.toFile(), document, null).getDocument();
	}

	@Test
	void downloadsDocumentsAndTrees() throws Exception {
		Folder folder = newTarget("tree");
		Document doc = upload(folder, "a.txt", "alpha");
		upload(sub(folder, "inner"), "b.txt", "beta");
		// Names that would leave the destination are skipped
		upload(folder, "../escape.txt", "out");
		// A subfolder literally named "..", whose document must also stay inside the destination.
		upload(sub(folder, ".."), "up.txt", "up");

		// Two entries are expected directly in the folder, and inner is expected second among its
		// child folders.
		assertEquals(2, dms.list(folder.getId()).size());
		assertEquals("inner", dms.listChildren(folder.getId()).get(1).getName());

		// The x folder does not exist yet, so the download is expected to create the missing
		// parent folders.
		File single = ServerTestSupport.newFolder("single").resolve("x/a.txt").toFile();
		dms.download(doc.getId(), single);
		assertEquals("alpha", Files.readString(single.toPath()));

		// The destination is one level below a fresh folder, so a name escaping it would land
		// beside it, where the last two assertions look.
		Path dest = ServerTestSupport.newFolder("dest").resolve("tree");
		dms.downloadTree(dms.getFolder(folder.getId()), dest.toFile());
		assertEquals("alpha", Files.readString(dest.resolve("a.txt")));
		assertEquals("beta", Files.readString(dest.resolve("inner/b.txt")));
		assertFalse(Files.exists(dest.resolveSibling("escape.txt")));
		assertFalse(Files.exists(dest.resolveSibling("up.txt")));
	}

	@Test
	void mapsLocalFilesToRemotePaths() throws Exception {
		File root = Dir.get().getRoot();
		WSFolder target = dms.getTargetFolder();
		File file = new File(root, "x/y/doc.txt");
		Files.createDirectories(file.getParentFile().toPath());
		Files.writeString(file.toPath(), "doc");

		String path = FolderDAO.get().computePathExtended(target.getId());
		// The remote path appends the file's parent folders, relative to the root, to the target's
		// path: x/y/doc.txt gives path + "/x/y".
		assertEquals(path + "/x/y", dms.getRemotePath(file));
		WSFolder created = dms.createRemotePath(file);
		assertEquals(created.getId(), dms.getFolder(path + "/x/y").getId());
		// The root itself maps to the target folder.
		assertEquals(target.getId(), dms.createRemotePath(root).getId());

		WSDocument doc = new WSDocument();
		doc.setFileName("doc.txt");
		doc.setFolderId(created.getId());
		doc = dms.createDocument(doc, file);
		assertEquals("doc.txt", dms.getDocument(doc.getId()).getFileName());

		// A file is deleted as its document, a folder as the remote folder
		dms.delete(file);
		assertNull(dms.getDocument(doc.getId()));
		dms.delete(new File(root, "x"));
		assertNull(dms.getFolder(path + "/x"));
		// Deleting x is expected to remove its whole subtree, leaving the target empty.
		assertTrue(dms.list(target.getId()).isEmpty());
	}

	@Test
	void uploadsLargeFilesInChunks() throws Exception {
		// A packet size of 1 makes the 2,500,000-byte file go up in chunks.
		HotFolderTestSupport.config.setProperty("packet.size", "1");
		try {
			Path file = ServerTestSupport.newFolder("large").resolve("large.bin");
			byte[] content = new byte[2500000];
			// A nonzero last byte lets the byte comparison catch a lost or truncated final chunk.
			content[content.length - 1] = 7;
			Files.write(file, content);
			WSDocument doc = new WSDocument();
			doc.setFileName("large.bin");
			doc.setFolderId(newTarget("large").getId());
			doc = dms.createDocument(doc, file.toFile());
			assertEquals(content.length, doc.getFileSize());

			// Changing the first byte makes the new revision differ from the first one.
			content[0] = 1;
			Files.write(file, content);
			dms.uploadNewRevision(doc.getId(), file.toFile(), "chunks");
			File back = file.resolveSibling("back.bin").toFile();
			dms.download(doc.getId(), back);
			// One new revision is expected to raise the version to 2.0.
			assertEquals("2.0", dms.getDocument(doc.getId()).getVersion());
			assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(back.toPath())));
		} finally {
			HotFolderTestSupport.config.remove("packet.size");
		}
	}
}
