/*
 * Checks the server's cleaning pass on deleted export archives. A deleted archive keeps its row
 * and folder until clean runs, which then removes both. A live archive that shares a deleted one's
 * name keeps its built folder.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;

class ArchiveCleanerTest {

	@Test
	void removesTheDeletedArchivesAndTheirFolders() throws Exception {
		ArchiveTestSupport.start();
		File dir = ArchiveTestSupport.exportedArchive("cleaned");
		long id = ArchiveDAO.get().findByModeAndName(Archive.Mode.EXPORT, "cleaned", null).get(0).getId();
		// Deleting only marks the archive, so its folder is still there before cleaning.
		ArchiveTestSupport.service.delete(id);
		assertTrue(dir.exists());

		ServerTestSupport.start().clean();
		assertFalse(dir.exists());
		assertNull(ArchiveDAO.get().findById(id));
	}

	@Test
	void sparesTheFolderOfALiveNamesake() throws Exception {
		ArchiveTestSupport.start();
		// The deleted namesake holds no documents and is never built; the live one is built after
		// it.
		ArchiveTestSupport.service.delete(ArchiveTestSupport.closedArchive("reused", List.of()));
		File dir = ArchiveTestSupport.exportedArchive("reused");

		ServerTestSupport.start().clean();
		assertTrue(new File(dir, "index.zip").exists());
	}
}
