package com.belrorel.util.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the document server's CSVFileReader: reads a UTF-8 CSV file one record at a time.
 * Fields are split at the separator; a field enclosed in the quote character may contain the
 * separator and line breaks, and a doubled quote character inside it stands for one. Empty lines
 * are skipped and a leading byte order mark is ignored.
 */
public class CSVFileReader implements Closeable {

	private final BufferedReader reader;

	private final char separator;

	private final char quote;

	/**
	 * Opens a file whose fields are quoted with '"'.
	 * 
	 * @param path Path of the file
	 * @param separator The field separator
	 * 
	 * @throws IOException if the file cannot be opened
	 */
	public CSVFileReader(String path, char separator) throws IOException {
		this(path, separator, '"');
	}

	/**
	 * @param path Path of the file
	 * @param separator The field separator
	 * @param quote The character that encloses a field
	 * 
	 * @throws IOException if the file cannot be opened
	 */
	public CSVFileReader(String path, char separator, char quote) throws IOException {
		this.separator = separator;
		this.quote = quote;
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
		reader.mark(1);
		if (reader.read() != '\uFEFF')
			reader.reset();
	}

	/**
	 * Reads the next record. A quote left open at the end of the file closes there.
	 * 
	 * @return The fields of the record; an empty list at the end of the file
	 * 
	 * @throws IOException if the file cannot be read
	 */
	public List<String> readFields() throws IOException {
		List<String> fields = new ArrayList<>();
		String line = reader.readLine();
		while (line != null && line.isEmpty())
			line = reader.readLine();
		if (line == null)
			return fields;

		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (true) {
			if (i == line.length()) {
				if (!quoted)
					break;
				// A quoted field goes on over the line break
				line = reader.readLine();
				if (line == null)
					break;
				field.append('\n');
				i = 0;
				continue;
			}

			char c = line.charAt(i++);
			if (quoted) {
				if (c != quote)
					field.append(c);
				else if (i < line.length() && line.charAt(i) == quote)
					field.append(line.charAt(i++));
				else
					quoted = false;
			} else if (c == quote) {
				quoted = true;
			} else if (c == separator) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
