package com.logicalobjects.jlicense.license;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the licence library's system information: the host name, and the machine id as
 * the system identifier.
 */
public class SystemInfo {

	public static String getComputerName() throws IOException {
		return InetAddress.getLocalHost().getHostName();
	}

	public static String getSID() throws IOException {
		return Files.readString(Path.of("/etc/machine-id")).trim();
	}
}
