package com.belrorel.installer.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File operations used by the installer
 */
public class FileUtil {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * Writes the text in the file at the given path, replacing its content
	 */
	public static void writeFile(String text, String path) throws IOException {
		Files.writeString(new File(path).toPath(), text, StandardCharsets.UTF_8);
	}

	/**
	 * Copies the content of the source folder into the destination folder, creating it if needed
	 */
	public static void copyFolder(File source, File destination) throws IOException {
		if (source.isDirectory()) {
			destination.mkdirs();
			String[] children = source.list();
			if (children == null)
				throw new IOException("Cannot read folder %s".formatted(source));
			for (String child : children)
				copyFolder(new File(source, child), new File(destination, child));
		} else {
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Writes the whole stream in the file and closes the stream
	 */
	public static void writeToFile(InputStream in, File file) throws IOException {
		try (in) {
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
