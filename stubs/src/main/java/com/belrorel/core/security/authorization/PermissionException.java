package com.belrorel.core.security.authorization;

/**
 * Stand-in for the document server's error of a missing permission
 */
public class PermissionException extends Exception {

	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
