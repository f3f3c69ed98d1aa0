package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.server.Server;

/**
 * The data servlets over HTTP, with the session of a login by API key
 */
class ImportFolderServletsTest {

	private static final HttpClient http = HttpClient.newHttpClient();

	private static HttpResponse<String> get(Server server, String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:%d%s".formatted(server.getPort(), path)))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void listsFoldersAndHistories() throws Exception {
		Server server = ServerTestSupport.start();
		Path source = ServerTestSupport.newFolder("servlets");
		Files.writeString(source.resolve("listed.txt"), "content");
		ImportFolder importFolder = LocalCrawlingTest.store(source, false);
		LocalCrawlingTest.crawl(importFolder);

		String sid = get(server, "/login?apikey=test-key").body();
		String folders = get(server, "/data/importfolders.xml?sid=" + sid).body();
		assertTrue(folders.contains("<id>%d</id>".formatted(importFolder.getId())));
		assertTrue(folders.contains("<src><![CDATA[%s]]></src>".formatted(source)));
		assertTrue(folders.contains("<docs>1</docs>"));

		String histories = get(server,
				"/data/importfolderhistories.xml?sid=%s&importFolderId=%d".formatted(sid, importFolder.getId())).body();
		assertTrue(histories.contains("<event>event.importfolder.imported</event>"), histories);
		assertTrue(histories.contains("<filename><![CDATA[listed.txt]]></filename>"));

		assertEquals(403, get(server, "/data/importfolders.xml?sid=wrong").statusCode());
		assertEquals(401, get(server, "/login?apikey=wrong").statusCode());
	}
}
