/*
 * Starts the same server setup that ExportInstallerIT uses, in a fresh temporary folder, and calls
 * WebserviceClient's static methods against it directly, without an installer. The single test
 * checks the key with a right and a wrong value, that no feature is listed and the licence does
 * not validate, and then the folder lookup by path.
 */
package com.belrorel.installer.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.server.Server;

/**
 * The export connector's SOAP client, over the ksoap2 replacement, against the stand-in server's
 * SOAP services
 */
class WebserviceClientTest {

	private static Server server;

	private static String url;

	@BeforeAll
	static void startServer() throws Exception {
		server = ExportServer.start(Files.createTempDirectory("belrorel-server"));
		url = "http://127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void callsTheServer() {
		assertTrue(WebserviceClient.testCredentials(url, "export-key"));
		assertFalse(WebserviceClient.testCredentials(url, "wrong-key"));
		// The licence stand-in enables no feature
		assertTrue(WebserviceClient.listFeatures(url).isEmpty());
		assertFalse(WebserviceClient.validateLicense(url));

		// /Default resolves to id 6 under parent 5, the same id the export installer writes as
		// source.
		WSFolder folder = WebserviceClient.getFolder(url, "export-key", "/Default");
		assertEquals(6, folder.getId());
		assertEquals(5, folder.getParentId());
		assertEquals("Default", folder.getName());
		assertEquals(1, folder.getType());
	}
}
