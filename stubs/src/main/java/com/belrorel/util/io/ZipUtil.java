package com.belrorel.util.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the document server's ZipUtil: writes a file into a new zip archive and reads an
 * entry of a zip archive. Each call opens and closes its own files, so {@link #close()} has
 * nothing to release; it is there so that the callers can use the object in a try-with-resources
 * as with the server's.
 */
public class ZipUtil implements Closeable {

	public ZipUtil() {
	}

	/**
	 * Zips a single file: the archive gets one entry, named as the file (for example index.xml).
	 * An existing archive is replaced.
	 * 
	 * @param source the file to compress
	 * @param zip the zip archive to create
	 * 
	 * @throws IOException if the source cannot be read or the archive cannot be written
	 */
	public void zipFile(File source, File zip) throws IOException {
		if (!source.isFile())
			throw new FileNotFoundException(source.getPath());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			ZipEntry entry = new ZipEntry(source.getName());
			entry.setTime(source.lastModified());
			out.putNextEntry(entry);
			Files.copy(source.toPath(), out);
			out.closeEntry();
		}
	}

	/**
	 * Reads the whole content of an entry of a zip archive
	 * 
	 * @param zip the zip archive
	 * @param entryName the path of the entry inside the archive, for example index.xml
	 * 
	 * @return the uncompressed content
	 * 
	 * @throws IOException if the archive cannot be read or has no such entry
	 */
	public byte[] getEntryBytes(File zip, String entryName) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry == null)
				throw new FileNotFoundException("Entry %s not found in %s".formatted(entryName, zip.getPath()));
			try (InputStream in = zipFile.getInputStream(entry)) {
				return in.readAllBytes();
			}
		}
	}

	/**
	 * Nothing to release: every call closes its own files
	 */
	@Override
	public void close() {
		// Nothing is kept open between calls.
	}
}
