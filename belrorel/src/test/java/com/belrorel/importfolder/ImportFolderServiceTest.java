package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIImportFolder;
import com.belrorel.importfolder.web.ImportFolderServiceImpl;

/**
 * The GWT service, called in-process with the session bound as its dispatcher binds it
 */
class ImportFolderServiceTest {

	private static final ImportFolderServiceImpl service = new ImportFolderServiceImpl();

	@BeforeAll
	static void startServer() throws Exception {
		ServerTestSupport.start();
		ServerTestSupport.login();
	}

	private static GUIImportFolder newFolder(Path path) throws Exception {
		GUIImportFolder folder = new GUIImportFolder();
		folder.setProvider("file");
		folder.setPath(path.toString());
		folder.setMaxSize(10L);
		folder.setEnabled(true);
		folder.setRecordHistory(true);
		GUIFolder target = new GUIFolder();
		target.setId(FolderDAO.get().findWorkspaces(Tenant.DEFAULT_ID).get(0).getId());
		folder.setTarget(target);
		return folder;
	}

	@Test
	void managesImportFolders() throws Exception {
		Path path = ServerTestSupport.newFolder("service");
		long id = service.save(newFolder(path)).getId();

		GUIImportFolder saved = service.get(id);
		assertEquals(path.toString(), saved.getPath());
		assertEquals(10L, saved.getMaxSize());
		assertEquals("Default", saved.getTarget().getName());
		assertTrue(service.test(id));

		service.changeStatus(id, false);
		assertFalse(service.get(id).isEnabled());

		SequenceDAO.get().next(Crawler.COUNTER_SEQUENCE, id, Tenant.DEFAULT_ID);
		service.resetCounter(id);
		assertEquals(0L, SequenceDAO.get().getCurrentValue(Crawler.COUNTER_SEQUENCE, id, Tenant.DEFAULT_ID));

		ImportFolderCacheManager.get().getCache(id).put(new ImportFolderCache.CacheEntry("a.txt", new Date(), 1L));
		service.resetCache(id);
		assertEquals(null, ImportFolderCacheManager.get().getCache(id).get("a.txt"));

		GUIImportFolder clone = service.clone(id);
		assertNotEquals(id, clone.getId());
		assertEquals(path.toString(), clone.getPath());

		service.delete(id);
		assertEquals(1, ImportFolderDAO.get().findById(id).getDeleted());
	}

	@Test
	void refusesAPathThatCannotBeRead() throws Exception {
		GUIImportFolder folder = newFolder(Path.of("/missing/import/folder"));
		long id = service.save(folder).getId();
		assertThrows(ServerException.class, () -> service.test(id));
	}

	@Test
	void refusesAFolderOverTheQuota() throws Exception {
		TenantDAO tenantDao = TenantDAO.get();
		Tenant tenant = tenantDao.findById(Tenant.DEFAULT_ID);
		tenant.setImportFoldersQuota(ImportFolderDAO.get().count(null));
		tenantDao.store(tenant);
		try {
			Path path = ServerTestSupport.newFolder("quota");
			ServerException e = assertThrows(ServerException.class, () -> service.save(newFolder(path)));
			assertTrue(e.getMessage().contains("exceeds the quota"));
			// An existing folder may still be updated
			GUIImportFolder existing = service.get(ImportFolderDAO.get().findAll().get(0).getId());
			service.save(existing);
		} finally {
			tenant.setImportFoldersQuota(null);
			tenantDao.store(tenant);
		}
	}
}
