package com.belrorel.impex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cache of an import archive: remembers the documents already imported, so that an import
 * that is run again skips them. It is kept in a flat UTF-8 file, one entry a line: the key (the
 * custom ID the document has in the archive), a tab, and the value (the custom ID of the imported
 * document). Backslashes, tabs and line breaks inside a key or value are escaped as \\, \t, \n
 * and \r.<br>
 * Entries are added in memory with {@link #put(String, String)} and written at the end of the
 * file with {@link #append()}; {@link #read()} loads the entries of the file.<br>
 * An entry needs a key: a null key is never stored nor found, so documents without a custom ID
 * are never taken as already imported.
 */
public class ArchiveCache {

	private static final Logger log = LoggerFactory.getLogger(ArchiveCache.class);

	private final File file;

	/**
	 * All the entries known, read or put
	 */
	private final Map<String, String> entries = new HashMap<>();

	/**
	 * The entries put and not yet appended to the file, in the order they were put
	 */
	private final Map<String, String> pending = new LinkedHashMap<>();

	/**
	 * @param file the file that stores the cache; it is created by the first {@link #append()}
	 *        when it does not exist
	 */
	public ArchiveCache(File file) {
		this.file = file;
	}

	/**
	 * Loads the entries stored in the file, which replace those in memory; the entries put and not
	 * yet appended are kept. A missing file means no entries; a malformed line is logged and
	 * skipped.
	 * 
	 * @throws IOException the file cannot be read
	 */
	public synchronized void read() throws IOException {
		entries.clear();
		if (file.exists()) {
			try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				String line;
				long lineNumber = 0;
				while ((line = reader.readLine()) != null) {
					lineNumber++;
					if (line.isEmpty())
						continue;
					// Tabs inside keys and values are escaped, so the first tab is the separator.
					int separator = line.indexOf('\t');
					if (separator < 0) {
						log.warn("Malformed line {} in the cache {}", lineNumber, file.getPath());
						continue;
					}
					entries.put(unescape(line.substring(0, separator)), unescape(line.substring(separator + 1)));
				}
			}
		}
		entries.putAll(pending);
	}

	/**
	 * Tells if the cache has an entry with the given key
	 * 
	 * @param key the key; null is never found
	 * 
	 * @return true if an entry was read or put with this key
	 */
	public synchronized boolean containsKey(String key) {
		return key != null && entries.containsKey(key);
	}

	/**
	 * Puts an entry in memory; {@link #append()} writes it to the file. An entry with a null key
	 * is ignored.
	 * 
	 * @param key the key
	 * @param value the value, null is stored as an empty string
	 */
	public synchronized void put(String key, String value) {
		if (key == null) {
			log.debug("Ignored a cache entry without key");
			return;
		}
		String val = value != null ? value : "";
		entries.put(key, val);
		pending.put(key, val);
	}

	/**
	 * Writes at the end of the file the entries put since the last append, creating the file when
	 * it does not exist
	 * 
	 * @throws IOException the file cannot be written
	 */
	public synchronized void append() throws IOException {
		if (pending.isEmpty())
			return;
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
			for (Map.Entry<String, String> entry : pending.entrySet()) {
				writer.write(escape(entry.getKey()));
				writer.write('\t');
				writer.write(escape(entry.getValue()));
				writer.write('\n');
			}
		}
		pending.clear();
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '\\' -> sb.append("\\\\");
			case '\t' -> sb.append("\\t");
			case '\n' -> sb.append("\\n");
			case '\r' -> sb.append("\\r");
			default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char next = text.charAt(++i);
				switch (next) {
				case 't' -> sb.append('\t');
				case 'n' -> sb.append('\n');
				case 'r' -> sb.append('\r');
				default -> sb.append(next);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
