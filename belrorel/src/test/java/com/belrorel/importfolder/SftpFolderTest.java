package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.gui.common.client.beans.GUIImportFolder;

/**
 * Import folders over SFTP, on Apache SSHD with its root in a local folder
 */
class SftpFolderTest extends RemoteFolderTest {

	private static Path root;

	private static SshServer server;

	@BeforeAll
	static void startSshServer() throws Exception {
		root = ServerTestSupport.newFolder("sftp");
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((username, password, session) -> USER.equals(username)
				&& PASSWORD.equals(password));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.start();
	}

	@AfterAll
	static void stopSshServer() throws Exception {
		if (server != null)
			server.stop();
	}

	/**
	 * A refused folder leaves no session open on the server
	 */
	@Override
	@Test
	void refusesAWrongPasswordOrAMissingFolder() throws Exception {
		super.refusesAWrongPasswordOrAMissingFolder();
		for (int i = 0; i < 50 && !server.getActiveSessions().isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(0, server.getActiveSessions().size());
	}

	@Override
	Path root() {
		return root;
	}

	@Override
	GUIImportFolder remote(String folder) {
		GUIImportFolder importFolder = new GUIImportFolder();
		importFolder.setProvider("sftp");
		importFolder.setHost("127.0.0.1");
		importFolder.setPort(server.getPort());
		importFolder.setPath("/" + folder);
		importFolder.setUsername(USER);
		importFolder.setPassword(PASSWORD);
		return importFolder;
	}
}
