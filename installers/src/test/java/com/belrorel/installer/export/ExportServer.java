package com.belrorel.installer.export;

import java.nio.file.Files;
import java.nio.file.Path;

import com.belrorel.server.Server;

/**
 * The stand-in server the export connector talks to, started in the test's JVM on a free port,
 * with its data in the given folder and the API key export-key
 */
class ExportServer {

	static Server start(Path home) throws Exception {
		Path config = Files.writeString(home.resolve("context.properties"), """
				server.port=0
				server.datadir=%1$s/data
				server.apikey=export-key
				store.1.dir=%1$s/data/store
				""".formatted(home.toString().replace('\\', '/')));
		System.setProperty("belrorel.config", config.toString());
		Server server = new Server();
		server.start();
		return server;
	}
}
