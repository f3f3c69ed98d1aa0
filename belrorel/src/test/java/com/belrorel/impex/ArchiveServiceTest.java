/*
 * Drives an export archive through the service. Adding a folder also takes in its subfolder's
 * documents and marks them for export, removing a version drops its entry, and closing records the
 * closer and closure time and clears the documents' export status. Deleting only flags the row.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.gui.common.client.beans.GUIArchive;

/**
 * The archives through the GWT service, called in-process with the session bound as its
 * dispatcher binds it
 */
class ArchiveServiceTest {

	/**
	 * The same service instance that ArchiveTestSupport uses.
	 */
	private static final ImpexServiceImpl service = ArchiveTestSupport.service;

	@BeforeAll
	static void start() throws Exception {
		ArchiveTestSupport.start();
	}

	@Test
	void managesAnExportArchive() throws Exception {
		Document a = ArchiveTestSupport.document("/service", "a.txt", "first");
		Document b = ArchiveTestSupport.document("/service/sub", "b.txt", "second");
		GUIArchive gui = new GUIArchive();
		gui.setName("service");
		gui.setMode(Archive.Mode.EXPORT.ordinal());
		long id = service.save(gui).getId();
		assertEquals("service", service.load(id).getName());

		service.addFolder(id, a.getFolder().getId());
		// Both documents become entries, so adding the folder includes its subfolder.
		assertEquals(2, ArchiveDAO.get().findById(id, true).getEntries().size());
		assertEquals(1, DocumentDAO.get().findById(b.getId()).getExportStatus());

		long versionOfB = VersionDAO.get().findByDocId(b.getId()).get(0).getId();
		// Removing b's version returns the archive and leaves one entry.
		assertEquals(id, service.deleteVersions(id, List.of(versionOfB)).getId());
		assertEquals(1, ArchiveDAO.get().findById(id, true).getEntries().size());

		service.setStatus(id, Archive.Status.CLOSED.ordinal());
		GUIArchive closed = service.load(id);
		assertEquals(Archive.Status.CLOSED.ordinal(), closed.getStatus());
		// Closing records the logged-in user as closer, along with a closure time.
		assertEquals("admin", closed.getCloserName());
		assertNotNull(closed.getClosure());
		assertEquals(0, DocumentDAO.get().findById(a.getId()).getExportStatus());

		service.delete(id);
		// The archive row stays, with its deleted flag set to 1.
		assertEquals(1, ArchiveDAO.get().findById(id).getDeleted());
	}
}
