package com.belrorel.util.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the document server's ResourceUtil: reads resources from the classpath.
 */
public class ResourceUtil {

	private ResourceUtil() {
	}

	/**
	 * Reads a classpath resource as UTF-8 text.
	 * 
	 * @param resource Name of the resource, from the classpath's root, for example
	 *        "/templates/document_template.xml"; the leading '/' may be left out
	 * 
	 * @return The content of the resource
	 * 
	 * @throws IOException if the resource is missing or cannot be read
	 */
	public static String readAsString(String resource) throws IOException {
		String name = resource.startsWith("/") ? resource : "/" + resource;
		try (InputStream in = ResourceUtil.class.getResourceAsStream(name)) {
			if (in == null)
				throw new FileNotFoundException("Resource not found: " + name);
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
