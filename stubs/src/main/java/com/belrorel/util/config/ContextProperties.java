package com.belrorel.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the server's configuration: the properties of a context.properties file, which it
 * reads when built and writes back on {@link #write()}. Without a file it is the server's own
 * configuration: the file named by the system property belrorel.config, or conf/context.properties.
 */
public class ContextProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private File file;

	public ContextProperties() throws IOException {
		this(new File(System.getProperty("belrorel.config", "conf/context.properties")));
	}

	public ContextProperties(String path) throws IOException {
		this(new File(path));
	}

	public ContextProperties(File file) throws IOException {
		this.file = file;
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				load(in);
			}
	}

	public int getInt(String property, int defaultValue) {
		String value = getProperty(property);
		return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * The integer value of a property, 0 when it is missing or empty
	 */
	public int getInt(String property) {
		return getInt(property, 0);
	}

	/**
	 * The long value of a property, 0 when it is missing or empty
	 */
	public long getLong(String property) {
		String value = getProperty(property);
		return value == null || value.isBlank() ? 0L : Long.parseLong(value.trim());
	}

	/**
	 * True when the property is true, ignoring case
	 */
	public boolean getBoolean(String property) {
		return Boolean.parseBoolean(getProperty(property, "").trim());
	}

	public void write() throws IOException {
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, "");
		}
	}
}
