package com.belrorel.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the document server's FileUtil: helpers on file names, paths and files. Both '/'
 * and '\' count as path separators.
 */
public class FileUtil {

	private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

	private static final String[] SIZE_UNITS = { "KB", "MB", "GB", "TB", "PB" };

	private FileUtil() {
	}

	/**
	 * Gets the name part of a path, after the last separator. For example "a/b/c.txt" gives "c.txt".
	 * 
	 * @param path The path
	 * 
	 * @return The name, the whole path if there is no separator; null if the path is null
	 */
	public static String getName(String path) {
		return FilenameUtils.getName(path);
	}

	/**
	 * Gets the folder part of a path, up to and including the last separator, so that
	 * getPath(p) + getName(p) is p again. For example "a/b/c.txt" gives "a/b/" and "c.txt" gives "".
	 * 
	 * @param path The path
	 * 
	 * @return The folder part, empty if there is no separator; null if the path is null
	 */
	public static String getPath(String path) {
		if (path == null)
			return null;
		return path.substring(0, path.length() - getName(path).length());
	}

	/**
	 * Gets the name of a file without its folder and extension. For example "a/report.pdf" gives
	 * "report".
	 * 
	 * @param fileName The file name or path
	 * 
	 * @return The base name
	 */
	public static String getBaseName(String fileName) {
		return FilenameUtils.getBaseName(fileName);
	}

	/**
	 * Gets the extension of a file name, after the last dot of the name, as written. For example
	 * "report.tar.gz" gives "gz".
	 * 
	 * @param fileName The file name or path
	 * 
	 * @return The extension without the dot, empty if there is none
	 */
	public static String getExtension(String fileName) {
		return FilenameUtils.getExtension(fileName);
	}

	/**
	 * Deletes a file, or a folder with all its content. Failures are logged, not thrown.
	 * 
	 * @param file The file to delete, may be null
	 * 
	 * @return true if the file no longer exists
	 */
	public static boolean delete(File file) {
		if (file == null)
			return false;
		FileUtils.deleteQuietly(file);
		if (file.exists()) {
			log.warn("Unable to delete {}", file.getPath());
			return false;
		}
		return true;
	}

	/**
	 * Creates a new empty file in the system's temporary folder.
	 * 
	 * @param prefix Start of the file name
	 * @param suffix End of the file name; null means ".tmp"
	 * 
	 * @return The new file
	 * 
	 * @throws IOException if the file cannot be created
	 */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		return Files.createTempFile(prefix, suffix).toFile();
	}

	/**
	 * Writes the whole content of a stream into a file, replacing it and creating its missing
	 * folders. The stream is closed afterwards.
	 * 
	 * @param in The content
	 * @param path Path of the file to write
	 * 
	 * @throws IOException if the stream cannot be read or the file written
	 */
	public static void writeFile(InputStream in, String path) throws IOException {
		FileUtils.copyInputStreamToFile(in, new File(path));
	}

	/**
	 * Formats a size for display, in bytes below 1024 and otherwise in the largest unit of 1024 that
	 * keeps the value at least 1, with at most one decimal. For example 1536 in "en" gives "1.5 KB".
	 * 
	 * @param size The size in bytes
	 * @param language The language whose number format is used, for example "en" or "it_IT"; null
	 *        means English
	 * 
	 * @return The formatted size
	 */
	public static String getDisplaySize(long size, String language) {
		NumberFormat format = NumberFormat.getNumberInstance(
				language != null ? LocaleUtils.toLocale(language) : Locale.ENGLISH);
		format.setMaximumFractionDigits(1);
		if (Math.abs(size) < 1024)
			return format.format(size) + " Bytes";

		double value = size;
		int unit = -1;
		do {
			value /= 1024;
			unit++;
		} while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1);
		return format.format(value) + " " + SIZE_UNITS[unit];
	}

	/**
	 * The SHA-256 of the file's content, in hexadecimal; null if the file cannot be read
	 */
	public static String computeDigest(File file) {
		try (InputStream stream = Files.newInputStream(file.toPath())) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = stream.read(buffer)) > 0)
				digest.update(buffer, 0, read);
			return HexFormat.of().formatHex(digest.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			log.error("Cannot compute the digest of {}: {}", file, e.getMessage());
			return null;
		}
	}

	/**
	 * The size of all the files in the folder and its sub-folders, in bytes
	 */
	public static long getFolderSize(File folder) {
		return FileUtils.sizeOfDirectory(folder);
	}

	/**
	 * Copies a resource of the class path (a name relative to its root) into the file
	 */
	public static void copyResource(String resource, File file) throws IOException {
		try (InputStream in = FileUtil.class.getResourceAsStream(resource.startsWith("/") ? resource : "/" + resource)) {
			if (in == null)
				throw new IOException("Resource %s not found".formatted(resource));
			FileUtils.copyInputStreamToFile(in, file);
		}
	}
}
