package com.belrorel.webservice;

/**
 * Stand-in for the document server's error of a web service call
 */
public class WebserviceException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebserviceException(String message) {
		super(message);
	}

	public WebserviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
