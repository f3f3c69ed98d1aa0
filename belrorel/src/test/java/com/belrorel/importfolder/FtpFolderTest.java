/*
 * Provides the FTP side of RemoteFolderTest. An in-process Apache FtpServer runs on loopback with
 * a plain and a TLS listener on ports chosen by the system, plus one user with write permission
 * whose home is a new folder, and remote builds the GUIImportFolder settings that point at it. The
 * key pair is made by the JDK's keytool, and its certificate is put into a separate trust store
 * that becomes the JVM default through the javax.net.ssl properties; stopFtpServer clears them
 * again. remote uses the plain port only when provider returns "ftp", so a subclass returning
 * another name connects to the TLS listener.
 */
package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import com.belrorel.ServerTestSupport;
import com.belrorel.gui.common.client.beans.GUIImportFolder;

/**
 * Import folders over FTP, on Apache FtpServer with a plain and a TLS listener. The TLS
 * certificate is made by keytool and trusted through the JVM's trust store.
 */
class FtpFolderTest extends RemoteFolderTest {

	/**
	 * The FTP user's home directory, also given to RemoteFolderTest through root().
	 */
	private static Path root;

	private static FtpServer server;

	private static int ftpPort;

	private static int ftpsPort;

	@BeforeAll
	static void startFtpServer() throws Exception {
		root = ServerTestSupport.newFolder("ftp");
		// Both stores are put next to the home folder rather than inside it, so they are not among
		// the files the server lists.
		Path keystore = root.resolveSibling(root.getFileName() + ".p12");
		Path truststore = root.resolveSibling(root.getFileName() + "-trust.p12");
		// keytool is run from the JDK running the tests. The certificate's CN is the loopback
		// address the clients connect to and it is valid for 2 days; inheritIO shows keytool's
		// output in the test log.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", PASSWORD).inheritIO().start();
		// A non-zero exit code means no keystore was made, and the test fails here.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty store, which is needed before an entry can be added.
		trusted.load(null, null);
		trusted.setCertificateEntry("ftp", keys.getCertificate("ftp"));
		try (FileOutputStream out = new FileOutputStream(truststore.toFile())) {
			trusted.store(out, PASSWORD.toCharArray());
		}
		// These properties make the JVM's default SSL context trust the generated certificate for
		// the TLS connections.
		System.setProperty("javax.net.ssl.trustStore", truststore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory plain = new ListenerFactory();
		plain.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the real port is read after the server
		// starts.
		plain.setPort(0);
		factory.addListener("default", plain.createListener());
		ListenerFactory tls = new ListenerFactory();
		tls.setServerAddress("127.0.0.1");
		tls.setPort(0);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore.toFile());
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(PASSWORD);
		tls.setSslConfiguration(ssl.createSslConfiguration());
		factory.addListener("tls", tls.createListener());

		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(root.toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);

		// As vsftpd by default, the TLS listener takes no transfer on an unprotected data connection
		factory.setFtplets(new HashMap<>(Map.of("tls", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// A transfer or listing command on an unprotected data connection is answered with
				// 522, and SKIP keeps the server from running it.
				if (session.isSecure() && !session.getDataConnection().isSecure()
						&& List.of("LIST", "NLST", "MLSD", "RETR", "STOR").contains(request.getCommand())) {
					session.write(new DefaultFtpReply(522, "Data connections must be encrypted."));
					return FtpletResult.SKIP;
				}
				return FtpletResult.DEFAULT;
			}
		})));
		server = factory.createServer();
		server.start();
		// The listeners' real ports are read only after start, since port 0 was requested.
		ftpPort = factory.getListener("default").getPort();
		ftpsPort = factory.getListener("tls").getPort();
	}

	@AfterAll
	static void stopFtpServer() {
		// Clears the trust-store properties so later test classes don't use this store.
		server.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	@Override
	Path root() {
		return root;
	}

	/**
	 * The FTP provider of the import folders
	 */
	String provider() {
		return "ftp";
	}

	/**
	 * The FTP connection test lists the folder only to try the login and the passive mode
	 */
	@Override
	boolean testsTheFolder() {
		return false;
	}

	@Override
	GUIImportFolder remote(String folder) {
		GUIImportFolder importFolder = new GUIImportFolder();
		importFolder.setProvider(provider());
		importFolder.setHost("127.0.0.1");
		// The plain port is used for "ftp"; any other provider name gets the TLS port.
		importFolder.setPort("ftp".equals(provider()) ? ftpPort : ftpsPort);
		// The path is relative to the user's home directory, with a leading slash.
		importFolder.setPath("/" + folder);
		importFolder.setUsername(USER);
		importFolder.setPassword(PASSWORD);
		return importFolder;
	}
}
