package com.belrorel.core.store;

import com.belrorel.util.io.FileUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.belrorel.util.config.ContextProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the document server's store of the documents' files: a folder on disk with a
 * folder per document id, holding a file per file version (see {@link StoreResource}). The folder
 * is the configuration property {@value #DIR_PROPERTY}, or {@code belrorel/store} in the temporary
 * directory when the property is not set.
 */
@Component("store")
public class Store {

	public static final String DIR_PROPERTY = "store.1.dir";

	private static final Logger log = LoggerFactory.getLogger(Store.class);

	@Autowired(required = false)
	private ContextProperties config;

	private File root;

	public Store() {
	}

	/**
	 * A store in the given folder
	 */
	public Store(File root) {
		this.root = root;
	}

	/**
	 * The folder of the store
	 */
	public synchronized File getRoot() {
		if (root == null) {
			String dir = null;
			try {
				ContextProperties properties = config != null ? config : new ContextProperties();
				dir = properties.getProperty(DIR_PROPERTY);
			} catch (IOException e) {
				log.warn("Cannot read the configuration: {}", e.getMessage());
			}
			root = dir != null && !dir.isBlank() ? new File(dir.trim())
					: new File(System.getProperty("java.io.tmpdir"), "belrorel/store");
			log.info("The store is in {}", root.getAbsolutePath());
		}
		return root;
	}

	/**
	 * The file of a resource, existing or not
	 */
	public File getFile(StoreResource resource) {
		return new File(new File(getRoot(), Long.toString(resource.getDocId())), resource.getFileVersion());
	}

	/**
	 * Saves the content of a stream as the resource, replacing it
	 */
	public void store(InputStream stream, StoreResource resource) throws IOException {
		File file = getFile(resource);
		Files.createDirectories(file.getParentFile().toPath());
		File temp = new File(file.getParentFile(), "%s.%d.tmp".formatted(file.getName(), Thread.currentThread().getId()));
		try {
			Files.copy(stream, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temp.toPath());
		}
		log.debug("Stored {}", resource);
	}

	/**
	 * Saves a copy of a file as the resource, replacing it
	 */
	public void store(File file, StoreResource resource) throws IOException {
		try (InputStream stream = new FileInputStream(file)) {
			store(stream, resource);
		}
	}

	/**
	 * Opens the content of a resource; the caller closes the stream
	 * 
	 * @throws FileNotFoundException when the resource is not in the store
	 */
	public InputStream getStream(StoreResource resource) throws IOException {
		File file = getFile(resource);
		if (!file.isFile())
			throw new FileNotFoundException("Resource %s not found in the store".formatted(resource));
		return new FileInputStream(file);
	}

	public boolean exists(StoreResource resource) {
		return getFile(resource).isFile();
	}

	/**
	 * The SHA-256 of a resource's content, in hexadecimal
	 */
	public String getDigest(StoreResource resource) throws IOException {
		return FileUtil.computeDigest(getFile(resource));
	}
}
