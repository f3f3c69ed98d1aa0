package com.belrorel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.server.Server;
import com.belrorel.web.service.AbstractRemoteService;

/**
 * Boots the stand-in server once for all the tests of the JVM, on a free port, with its data in a
 * temporary folder
 */
public class ServerTestSupport {

	private static Server server;

	private static Path home;

	public static synchronized Server start() throws Exception {
		if (server == null) {
			home = Files.createTempDirectory("belrorel-server");
			Path config = home.resolve("context.properties");
			Files.writeString(config, """
					server.port=0
					server.datadir=%1$s/data
					server.apikey=test-key
					store.1.dir=%1$s/data/store
					conf.importdir=%1$s/data/impex/in
					conf.exportdir=%1$s/data/impex/out
					""".formatted(home.toString().replace('\\', '/')));
			System.setProperty("belrorel.config", config.toString());
			server = new Server();
			server.start();
		}
		return server;
	}

	public static Path newFolder(String prefix) throws IOException {
		return Files.createTempDirectory(home, prefix);
	}

	/**
	 * Opens a session of the administrator and binds it to the current thread, as the GWT
	 * dispatcher does for the services
	 */
	public static Session login() throws Exception {
		Session session = SessionManager.get().newSession(UserDAO.get().findByUsername("admin"));
		AbstractRemoteService.bindSession(session.getSid());
		return session;
	}
}
