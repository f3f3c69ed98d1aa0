package com.belrorel.util.csv;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the document server's CSVFileWriter: writes a UTF-8 CSV file one record a line,
 * replacing any existing file or appending to it. A field that contains the separator, the quote
 * or a line break is enclosed in quotes, with each quote inside doubled; a null field is written
 * empty.
 */
public class CSVFileWriter implements Closeable {

	private final Writer writer;

	private final char separator;

	private final char quote;

	/**
	 * @param path Path of the file
	 * @param separator The field separator
	 * 
	 * @throws IOException if the file cannot be created
	 */
	public CSVFileWriter(String path, char separator) throws IOException {
		this(path, separator, '"', false);
	}

	/**
	 * @param path Path of the file
	 * @param separator The field separator
	 * @param quote The character that encloses a field
	 * @param append True to add the records to the end of an existing file
	 * 
	 * @throws IOException if the file cannot be created
	 */
	public CSVFileWriter(String path, char separator, char quote, boolean append) throws IOException {
		this.separator = separator;
		this.quote = quote;
		writer = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8));
	}

	/**
	 * Writes one record.
	 * 
	 * @param fields The fields of the record
	 * 
	 * @throws UncheckedIOException if the file cannot be written
	 */
	public void writeFields(List<String> fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0)
				line.append(separator);
			String field = fields.get(i) != null ? fields.get(i) : "";
			if (field.indexOf(separator) >= 0 || field.indexOf(quote) >= 0 || field.indexOf('\n') >= 0
					|| field.indexOf('\r') >= 0)
				line.append(quote).append(field.replace(String.valueOf(quote), "" + quote + quote)).append(quote);
			else
				line.append(field);
		}
		line.append('\n');
		try {
			writer.write(line.toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}
}
