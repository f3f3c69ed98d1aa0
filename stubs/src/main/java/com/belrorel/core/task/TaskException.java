package com.belrorel.core.task;

/**
 * Stand-in for the document server's error of a scheduled task
 */
public class TaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskException(String message, Throwable cause) {
		super(message, cause);
	}

	public TaskException(Throwable cause) {
		super(cause);
	}
}
