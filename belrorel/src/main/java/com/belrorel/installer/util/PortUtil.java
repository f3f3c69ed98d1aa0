package com.belrorel.installer.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Utility functions for the TCP ports
 */
public class PortUtil {

	/**
	 * Finds the first port, from the given one on, that nothing listens to
	 * 
	 * @param startPort the preferred port
	 * 
	 * @return the first free port
	 */
	public static int findSuitablePort(int startPort) {
		for (int port = startPort; port <= 65535; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException e) {
				// The port is busy
			}
		}
		return startPort;
	}
}
