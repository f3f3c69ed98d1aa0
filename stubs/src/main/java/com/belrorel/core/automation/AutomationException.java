package com.belrorel.core.automation;

/**
 * Stand-in for the document server's error of an automation script
 */
public class AutomationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AutomationException(String message, Throwable cause) {
		super(message, cause);
	}
}
