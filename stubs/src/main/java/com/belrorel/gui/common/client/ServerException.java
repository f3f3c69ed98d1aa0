package com.belrorel.gui.common.client;

/**
 * Stand-in for the document server's ServerException: the checked exception the GWT services
 * throw to the web client.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}
}
