package com.belrorel.installer.util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

/**
 * The data of a license activation request
 */
public class LicenseRequest extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * Writes the request in the properties format
	 * 
	 * @return the request's text
	 */
	public String store() throws IOException {
		StringWriter writer = new StringWriter();
		store(writer, "License activation request");
		return writer.toString();
	}
}
