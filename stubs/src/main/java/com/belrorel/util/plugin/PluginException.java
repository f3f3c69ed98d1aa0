package com.belrorel.util.plugin;

/**
 * Stand-in for the document server's error of a plug-in
 */
public class PluginException extends Exception {

	private static final long serialVersionUID = 1L;

	public PluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
