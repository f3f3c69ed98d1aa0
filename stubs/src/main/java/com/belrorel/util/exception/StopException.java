package com.belrorel.util.exception;

/**
 * Stand-in for the document server's StopException: thrown to tell the caller to stop the
 * processing in progress, for example once a limit is reached.
 */
public class StopException extends Exception {

	private static final long serialVersionUID = 1L;

	public StopException() {
		super();
	}

	public StopException(String message) {
		super(message);
	}
}
