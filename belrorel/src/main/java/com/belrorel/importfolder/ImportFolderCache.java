package com.belrorel.importfolder;

import com.belrorel.util.StringUtil;
import com.belrorel.util.csv.CSVFileReader;
import com.belrorel.util.csv.CSVFileWriter;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores information about the files discovered in an import folder. This
 * information is persisted in flat files.<br/>
 * Cache is arranged in files, each managing a group of paths, identified from
 * the folder. The CSV file has three columns: name, lastModified, document ID.
 * 
 */
public class ImportFolderCache {

	private static final String DATE_PATTERN = "yyyyMMddHHmmss";

	private static final Logger log = LoggerFactory.getLogger(ImportFolderCache.class);

	private File root;

	/**
	 * Holds the entries of one folder only, the one named by lastFolder. Keys are the folder path
	 * plus the file name, with no leading slash.
	 */
	private Map<String, CacheEntry> lastEntries = new HashMap<>();

	/**
	 * This value represents the last folder read. It's used to avoid reading a
	 * folder that we know it is already loaded.
	 */
	private String lastFolder = null;

	/**
	 * 
	 * @param root The storage directory
	 */
	public ImportFolderCache(File root) {
		this.root = root;

		// A failed mkdir is only logged, and the constructor still returns.
		if (!root.exists())
			try {
				FileUtils.forceMkdir(root);
			} catch (IOException e) {
				log.error("Unable to create root: {}", root.getPath());
			}

	}

	public File getRoot() {
		return root;
	}

	/**
	 * Get an entry
	 * 
	 * @param filePath Thre path of the file
	 * 
	 * @return The cache entry or null
	 * 
	 * @throws IOException Error in the persistence layer
	 */
	public CacheEntry get(String filePath) throws IOException {
		// CacheEntry.setPath also strips the leading slash, so the lookup key matches the stored
		// keys.
		String fpath = filePath.startsWith("/") ? filePath.substring(1) : filePath;
		String path = FileUtil.getPath(fpath);
		// The folder path's hash picks the cache file, so all files in one folder share one CSV
		// file. The hash can be negative.
		int hash = path.hashCode();
		File cacheFile = getCacheFile(hash);
		if (!cacheFile.exists())
			return null;

		// The CSV file is re-read only when the folder changes. Repeated lookups in the same
		// folder are served from memory.
		if (!path.equals(lastFolder)) {
			lastEntries.clear();
			lastFolder = path;

			CSVFileReader reader = new CSVFileReader(cacheFile.getPath(), ',');
			long lineNumber = 0;
			try {
				DateFormat df = new SimpleDateFormat(DATE_PATTERN);
				List<String> fields = reader.readFields();
				while (!fields.isEmpty()) {
					lineNumber++;
					try {
						// The CSV stores only the file name, so the folder path is put in front of
						// it to form the key.
						lastEntries.put(path + fields.get(0), new CacheEntry(path + fields.get(0), df.parse(fields.get(1)),
								Long.parseLong(fields.get(2))));
					} catch (Exception e) {
						// A malformed line is logged and skipped, and the remaining lines still
						// load.
						log.warn("Line {} error: {}", lineNumber, e.getMessage());
					}
					fields = reader.readFields();
				}
			} finally {
				reader.close();
			}

		}
		// Returns null when the file is not listed in its folder's cache.
		return lastEntries.get(fpath);
	}

	/**
	 * Put an entry among those managed by this cache
	 * 
	 * @param entry The entry to persist. It already contains the file path
	 * 
	 * @throws IOException Error in the persistence layer
	 */
	public void put(CacheEntry entry) throws IOException {
		String path = FileUtil.getPath(entry.getPath());
		int hash = path.hashCode();
		File cacheFile = getCacheFile(hash);
		// An empty file is created so the reader below can open it; it yields no entries.
		if (!cacheFile.exists())
			FileUtils.touch(cacheFile);

		/*
		 * First add, or update, the entry into the master list
		 */

		if (!path.equals(lastFolder)) {
			lastEntries.clear();
			lastFolder = path;

			/*
			 * Load the file
			 */
			try (final CSVFileReader reader = new CSVFileReader(cacheFile.getPath(), ',')) {
				DateFormat df = new SimpleDateFormat(DATE_PATTERN);
				List<String> fields = reader.readFields();
				while (!fields.isEmpty()) {
					try {
						CacheEntry tmp = new CacheEntry(path + fields.get(0), df.parse(fields.get(1)),
								Long.parseLong(fields.get(2)));
						lastEntries.put(tmp.getPath(), tmp);
						if (entry.getPath().equals(tmp.getPath())) {
							tmp.setDocId(entry.getDocId());
							tmp.setDate(entry.getDate());
						}
					} catch (Exception ex) {
						log.error(ex.getMessage());
					}
					fields = reader.readFields();
				}
			}
		}

		log.debug("Put entry {}", entry.getPath());
		// Replaces any entry loaded from disk with the same path.
		lastEntries.put(entry.getPath(), entry);

		// Now write it down into the file as CSV file
		// First use a temporary file
		File tmpFile = new File(cacheFile.getParentFile(), cacheFile.getName() + ".tmp");
		long writtenCount = 0;
		try (final CSVFileWriter writer = new CSVFileWriter(tmpFile.getPath(), ',');) {
			for (CacheEntry item : lastEntries.values()) {
				// SimpleDateFormat is not thread-safe, so a new one is created for each use.
				DateFormat df = new SimpleDateFormat(DATE_PATTERN);
				List<String> fields = new ArrayList<>();
				// Only the name is stored; the folder is implied by which cache file holds it.
				fields.add(FileUtil.getName(item.getPath()));
				fields.add(df.format(item.getDate()));
				fields.add(Long.toString(item.getDocId()));
				writer.writeFields(fields);
				writtenCount++;
			}
		}

		// Now move the temporary file on the original name and location
		FileUtils.forceDelete(cacheFile);
		FileUtils.moveFile(tmpFile, cacheFile);

		// A side file records the folder path and its hash next to the cache file. It is rewritten
		// on every put.
		File pathFile = new File(cacheFile.getParentFile(), hash + ".path");
		try (final CSVFileWriter writer = new CSVFileWriter(pathFile.getPath(), ',')) {
			List<String> fields = new ArrayList<>();
			fields.add(path);
			fields.add(Integer.toString(hash));
			writer.writeFields(fields);
		}
		log.debug("Written {} entries", writtenCount);
	}

	/**
	 * Obtains the name of the containing file:
	 * 
	 * @param hash The hash used to group the file paths
	 * 
	 * @return The cache file to use
	 */
	protected File getCacheFile(long hash) {
		// For example, hash 123456 gives a file named "123456.cache" inside the directory derived
		// from the same hash.
		return new File(getCacheDirectory(hash), String.format("%d.cache", hash));
	}

	/**
	 * Obtains the name of the containing directory:
	 * 
	 * @param hash The hash used to group the file paths
	 * 
	 * @return The directory to use into the cache
	 */
	protected File getCacheDirectory(long hash) {
		String relativePath = computeRelativePath(hash);
		return new File(root, relativePath);
	}

	protected String computeRelativePath(long hash) {
		// The hash's decimal string, which keeps a leading '-' for negative hashes, is split into
		// nested directory names.
		return StringUtil.split(Long.toString(hash), '/', 3);
	}

	/**
	 * Flat file entry. A path in the system's filesystem.
	 * 
	 */
	public static class CacheEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private Date date;

		private long docId;

		private String path;

		public CacheEntry(String path, Date date, long docId) {
			setPath(path);
			this.date = date;
			this.docId = docId;
		}

		public Date getDate() {
			return date;
		}

		public long getDocId() {
			return docId;
		}

		public String getPath() {
			return path;
		}

		/**
		 * Sets the path. Removes the leading slash
		 * 
		 * @param path The path to set
		 */
		public void setPath(String path) {
			// A null path throws NullPointerException.
			if (path.startsWith("/"))
				this.path = path.substring(1);
			else
				this.path = path;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public void setDocId(long docId) {
			this.docId = docId;
		}
	}

	public void empty() {
		try {
			// Deletes the whole storage tree of this import folder, including every cache and
			// .path file.
			FileUtils.forceDelete(root);
		} catch (IOException e) {
			log.error("Unable to delete cache: {}", root.getPath());
		}

	}
}
