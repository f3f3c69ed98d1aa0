package com.belrorel.util.exception;

/**
 * Stand-in for the document server's SkipException: thrown to tell the caller to skip the current
 * item, or to stop going through the remaining ones.
 */
public class SkipException extends Exception {

	private static final long serialVersionUID = 1L;

	public SkipException() {
		super();
	}

	public SkipException(String message) {
		super(message);
	}
}
