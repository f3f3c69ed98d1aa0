/*
 * Reads the archive list and the import-folder list through the servlets that the impex plug-in
 * maps, using a session opened with an API-key login. An exported archive named "listed" appears
 * in the export list but not when the list is filtered on the open status. A copy of its folder in
 * the default tenant's import directory then shows up as an import folder with two documents, and
 * it is gone after deleteFolder.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.security.Tenant;
import com.belrorel.server.Server;

/**
 * The archives and import folders lists over HTTP
 */
class ImpexServletsTest {

	/**
	 * Gets the server from ServerTestSupport.start for its port and returns the response body as
	 * text; for the login path that body is the session id.
	 */
	private static String get(String path) throws Exception {
		Server server = ServerTestSupport.start();
		return HttpClient.newHttpClient()
				.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:%d%s".formatted(server.getPort(), path))).build(),
						HttpResponse.BodyHandlers.ofString())
				.body();
	}

	@Test
	void listsArchivesAndImportFolders() throws Exception {
		ArchiveTestSupport.start();
		File exported = ArchiveTestSupport.exportedArchive("listed");
		String sid = get("/login?apikey=test-key");

		// Mode and status are sent as enum ordinals, so reordering Archive.Mode or Archive.Status
		// changes the values these queries send.
		String archives = get("/data/archives.xml?sid=%s&mode=%d".formatted(sid, Archive.Mode.EXPORT.ordinal()));
		assertTrue(archives.contains("<name><![CDATA[listed]]></name>"), archives);
		// With the status filter set to OPEN, the exported archive is left out of the list.
		assertFalse(get("/data/archives.xml?sid=%s&mode=%d&status=%d".formatted(sid, Archive.Mode.EXPORT.ordinal(),
				Archive.Status.OPEN.ordinal())).contains("[listed]"));

		FileUtils.copyDirectory(exported, new File(ImpexServiceImpl.getImportDirectory(Tenant.DEFAULT_NAME), "waiting"));
		String folders = get("/data/impexfolders.xml?sid=" + sid);
		assertTrue(folders.contains("<name><![CDATA[waiting]]></name>"), folders);
		// The count of 2 is the number of documents in the copied archive folder.
		assertTrue(folders.contains("<docs>2</docs>"));

		ArchiveTestSupport.service.deleteFolder("waiting");
		assertFalse(get("/data/impexfolders.xml?sid=" + sid).contains("waiting"));
	}
}
