/*
 * Loads a properties file, either the first argument or a fixed default path, and prints every
 * entry as an XML entry element with keys in sorted order.
 */
package com.belrorel.installer.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class PropertiesToXml {

	public static void main(String[] args) throws IOException {
		Properties prop = new Properties();
		prop.load(new FileInputStream(
				new File(args.length > 0 ? args[0] : "//fileserver.example/share/7.7.4/context.properties")));

		List<String> keys = new ArrayList<>();
		for (Object key : prop.keySet()) {
			keys.add(key.toString());
		}
		Collections.sort(keys);

		for (String key : keys) {
			System.out.println(
					"<entry key=\"%s\" value=\"%s\" />".formatted(escape(key),
							escape(prop.getProperty(key))));
		}
	}

	/**
	 * Escapes the characters that cannot stand as such in an XML attribute
	 */
	private static String escape(String text) {
		// The ampersand is replaced first so that the entities added after it are not escaped
		// again: a<b becomes a&lt;b, not a&amp;lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
