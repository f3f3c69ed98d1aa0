package com.belrorel.hotfolder;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.importfolder.ImportFolderCacheManager;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.spring.Context;
import com.belrorel.webservice.soap.client.SoapAuthClient;

/**
 * The hot folder's gateway on the stand-in server booted in-process. The licence check in
 * DMS.login always refuses, so the gateway gets the session that lies behind the check: one
 * opened with the API key. The hot folder's settings are those of the server's configuration;
 * the crawler tests use the folder slots from 50 on.
 */
class HotFolderTestSupport {

	static String url;

	static ContextProperties config;

	static synchronized DMS connect() throws Exception {
		if (url == null) {
			url = "http://127.0.0.1:" + ServerTestSupport.start().getPort();
			config = Context.get().getConfig();
			config.setProperty("url", url);
			config.setProperty("apikey", "test-key");
			config.setProperty("folder.0.path", ServerTestSupport.newFolder("dir").toString());
			config.setProperty("folder.0.target", Long.toString(newTarget("dir").getId()));
			DMS dms = new DMS(config);
			set(dms, "instance", dms);
			set(dms, "sid", new SoapAuthClient(url + "/services/Auth").loginApiKey("test-key"));
		}
		return DMS.get();
	}

	/**
	 * Also writes the server's URL and API key in the configuration file, where the hot folder's
	 * windows read them; gives a session of the API key
	 */
	static String connectFile() throws Exception {
		connect();
		ContextProperties file = new ContextProperties();
		file.setProperty("url", url);
		file.setProperty("apikey", "test-key");
		file.write();
		return new SoapAuthClient(url + "/services/Auth").loginApiKey("test-key");
	}

	private static void set(DMS dms, String field, Object value) throws Exception {
		Field f = DMS.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(dms, value);
	}

	/**
	 * A new folder in the Default workspace
	 */
	static Folder newTarget(String name) throws Exception {
		Folder workspace = FolderDAO.get().findWorkspaces(1L).get(0);
		return FolderDAO.get().createPath(workspace, name + System.nanoTime(), true, null);
	}

	/**
	 * Configures the folder slot to import a new local folder in a new target, with an empty
	 * cache; the other settings are pairs of name (after folder.N.) and value
	 */
	static Path slot(int slot, Folder target, String... settings) throws Exception {
		Path source = ServerTestSupport.newFolder("hot");
		config.setProperty("folder.%d.path".formatted(slot), source.toString());
		config.setProperty("folder.%d.target".formatted(slot), Long.toString(target.getId()));
		config.setProperty("folder.%d.enabled".formatted(slot), "true");
		config.setProperty("folder.%d.depth".formatted(slot), "5");
		for (int i = 0; i < settings.length; i += 2)
			config.setProperty("folder.%d.%s".formatted(slot, settings[i]), settings[i + 1]);
		Context.get(ImportFolderCacheManager.class).deleteCache(slot);
		return source;
	}

	/**
	 * Removes the settings of the slots from 50 on
	 */
	static void clearSlots() {
		config.keySet().removeIf(key -> key.toString().matches("folder\\.[5-9]\\d\\..*"));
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

	static Document find(Folder folder, String fileName) throws Exception {
		List<Document> docs = DocumentDAO.get().findByFileNameAndParentFolderId(folder.getId(), fileName, null, null,
				null);
		return docs.isEmpty() ? null : docs.get(0);
	}

	static Folder sub(Folder parent, String path) throws Exception {
		return FolderDAO.get().createPath(parent, path, true, null);
	}
}
