package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.slf4j.LoggerFactory;

import com.belrorel.ServerTestSupport;
import com.belrorel.gui.common.client.beans.GUIImportFolder;

/**
 * Import folders over SMB1 (provider smb, jcifs-ng), on Debian's smbd with a private
 * configuration. The import folders have no port: smbd listens on port 445 of 127.0.0.1, which
 * takes root. The tests are skipped when smbd is missing or cannot listen there.
 */
class SmbFolderTest extends RemoteFolderTest {

	private static Path root;

	private static Process smbd;

	/**
	 * Why smbd cannot serve the tests, null when it serves them
	 */
	private static String refusal;

	@BeforeEach
	void startSmbd() throws Exception {
		synchronized (SmbFolderTest.class) {
			if (smbd == null && refusal == null && (refusal = start()) != null)
				LoggerFactory.getLogger(SmbFolderTest.class).warn("The SMB tests are skipped: {}", refusal);
		}
		assumeTrue(refusal == null, refusal);
	}

	private static String start() throws Exception {
		File binary = new File("/usr/sbin/smbd");
		if (!binary.canExecute())
			return "smbd is not installed (Debian package samba)";
		if (!"root".equals(System.getProperty("user.name")))
			return "smbd must run as root to listen on port 445";
		if (listening())
			return "Port 445 of 127.0.0.1 is taken by another server";

		Path home = ServerTestSupport.newFolder("smbd");
		root = Files.createDirectories(home.resolve("share"));
		Path conf = home.resolve("smb.conf");
		Files.writeString(conf, """
				[global]
				server role = standalone server
				smb ports = 445
				interfaces = 127.0.0.1
				bind interfaces only = yes
				disable netbios = yes
				server min protocol = NT1
				load printers = no
				disable spoolss = yes
				pid directory = %1$s
				lock directory = %1$s
				state directory = %1$s
				cache directory = %1$s
				private dir = %1$s
				ncalrpc dir = %1$s/ncalrpc
				[share]
				path = %2$s
				read only = no
				""".formatted(home, root));
		Process passwd = new ProcessBuilder("/usr/bin/smbpasswd", "-c", conf.toString(), "-s", "-a", "root")
				.redirectErrorStream(true).start();
		passwd.getOutputStream().write("%1$s\n%1$s\n".formatted(PASSWORD).getBytes());
		passwd.getOutputStream().close();
		String output = new String(passwd.getInputStream().readAllBytes());
		if (passwd.waitFor() != 0)
			return "smbpasswd failed: " + output;

		// In a process group of its own, that smbd ends as it stops
		smbd = new ProcessBuilder(binary.getPath(), "--foreground", "--debug-stdout", "-s", conf.toString())
				.redirectErrorStream(true).redirectOutput(home.resolve("smbd.out").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(smbd::destroy));
		for (int i = 0; i < 100 && smbd.isAlive() && !listening(); i++)
			Thread.sleep(100);
		return listening() ? null : "smbd did not listen on 127.0.0.1:445: " + Files.readString(home.resolve("smbd.out"));
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 445), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A folder of the share for each class
	 */
	@Override
	Path root() {
		return root.resolve(getClass().getSimpleName());
	}

	/**
	 * The SMB provider of the import folders
	 */
	String provider() {
		return "smb";
	}

	@Override
	GUIImportFolder remote(String folder) {
		GUIImportFolder importFolder = new GUIImportFolder();
		importFolder.setProvider(provider());
		importFolder.setPath("\\\\127.0.0.1\\share\\%s\\%s".formatted(getClass().getSimpleName(), folder));
		importFolder.setUsername("root");
		importFolder.setPassword(PASSWORD);
		return importFolder;
	}
}
