/*
 * Crawls a local directory tree rooted at the import folder's path and feeds its files to the
 * document store through the base class. list walks the tree depth-first through
 * ImportFolderFilter and keeps only files that toBeImported reports as new or changed. importFile
 * and checkinFile pass the File both as the resource handle and as the content to store, because
 * nothing needs downloading. getPath turns a File into a root-relative path with forward slashes,
 * which serves as the cache key, and getFile turns such a path back into a File. For index-driven
 * imports, index.xml takes precedence over index.csv.
 */
package com.belrorel.importfolder.helper.fs;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.impex.Index;
import com.belrorel.impex.IndexHeaderHandler;
import com.belrorel.importfolder.Crawler;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.importfolder.ImportFolderIndexHandler;
import com.belrorel.importfolder.IndexCSV;
import com.belrorel.importfolder.helper.CrawlerHelper;
import com.belrorel.util.SystemUtil;
import com.belrorel.util.exception.SkipException;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * This class is capable of getting all folders and files hierarchy and of
 * importing files from the local filesystem.
 * 
 */
public class FSHelper extends CrawlerHelper {
	private static final Logger log = LoggerFactory.getLogger(FSHelper.class);

	public FSHelper(ImportFolder importFolder, Crawler crawler) throws PersistenceException {
		super(importFolder, crawler);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException {
		File localFile = (File) file;
		checkin(file, docId, owner, localFile.getName(), localFile.getPath(), localFile);
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp) throws PersistenceException,
			IOException {
		File localFile = (File) file;
		return create(file, folder, owner, timestamp, localFile.getName(), localFile.getPath(), localFile);
	}

	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) {
		// A max of zero or less means no limit; otherwise stop as soon as the collected files
		// reach max.
		if (max > 0 && files.size() >= max)
			return;

		File parentFolder = getParentFolder(parent);

		/*
		 * Retrieve the children and analyze them
		 */
		File[] parentChildren = null;
		// listFiles can throw when access is refused; the folder is then logged and skipped
		// instead of aborting the crawl. A null result is caught by the isEmpty check below.
		try {
			parentChildren = parentFolder.listFiles(new ImportFolderFilter(importFolder));
		} catch (Exception e) {
			log.error("Access denied on {}", parentFolder.getPath());
			return;
		}

		if (ArrayUtils.isEmpty(parentChildren))
			return;

		// Either kind of exception ends the scan of the remaining siblings in this folder. A
		// SkipException comes from listChild when the file limit is reached and is not logged.
		for (int i = 0; i < parentChildren.length; i++) {
			try {
				File child = parentChildren[i];
				listChild(child, depth, folders, files, cache, max);
			} catch (Exception e) {
				if (e instanceof SkipException)
					break;
				else
					log.error("Access denied on {}", parentFolder.getPath());
				break;
			}
		}
	}

	/**
	 * Directories are descended only while depth is at least 1, and each level passes depth - 1.
	 * With depth 0 only the root's direct files are listed; with depth 1 its subfolders' files are
	 * added too. Anything that is not a plain file is added to folders whatever the depth, after
	 * its own subtree has been listed.
	 */
	private void listChild(File child, int depth, List<Object> folders, List<Object> files, ImportFolderCache cache,
			long max) throws SkipException, IOException {
		// The child is a folder, go in depth
		if (child.isDirectory() && depth >= 1)
			list(child, depth - 1, folders, files, max, cache);

		/*
		 * If this child is a file, we try to add it to the document
		 * table, otherwise we have to add the folder to the list of existing
		 * folders.
		 */
		if (child.isFile()) {
			// For example, with max 10 and 10 files already collected, the exception unwinds to
			// the caller's loop.
			if (max > 0 && files.size() >= max)
				throw new SkipException(String.format("Alrteady listed %d entries", max));
			else {
				if (toBeImported(child, cache))
					files.add(child);
			}
		} else
			folders.add(child);
	}

	private File getParentFolder(Object parent) {
		/*
		 * Identify and analyze the area to be synchronized not on the
		 * leaf
		 */
		File parentFile = null;
		if (parent == null)
			parentFile = new File(importFolder.getPath());
		else
			parentFile = (File) parent;
		return parentFile;
	}

	/**
	 * Directories always pass so that recursion is never blocked by file rules. A file is rejected
	 * if its name is not allowed, if it is longer than a positive max size, or if it was last
	 * modified before the start date.
	 */
	private class ImportFolderFilter implements FileFilter {

		private ImportFolder importFolder;

		public ImportFolderFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(File file) {
			if (file.isDirectory())
				return true;

			boolean accepted = importFolder.isAllowed(file.getName());

			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0)
				if (file.length() > importFolder.getMaxSize().intValue())
					accepted = false;

			if (importFolder.getStartDate() != null)
				if (importFolder.getStartDate().after(new Date(file.lastModified())))
					accepted = false;
			return accepted;
		}

	}

	@Override
	public String getPath(Object file) {
		File localFile = (File) file;
		File root = new File(importFolder.getPath());
		// Strips the root prefix by length, so the file must lie under the root. For example, root
		// /data/in and file /data/in/a/b.txt give "/a/b.txt", then "a/b.txt"; the root itself
		// gives "".
		String path = localFile.getPath().substring(root.getPath().length());

		// Normalize the path
		path = SystemUtil.isWindows() ? path.replace('\\', '/') : path;
		if (path.startsWith("/"))
			path = path.length() > 1 ? path.substring(1) : "";
		return path;
	}

	@Override
	public String getName(Object file) {
		File localFile = (File) file;
		return localFile.getName();
	}

	@Override
	public Date getLastModified(Object file) {
		return new Date(((File) file).lastModified());
	}

	@Override
	public Date getCreationDate(Object file) {
		// Falls back to the last-modified date when the creation time cannot be read from the file
		// attributes.
		try {
			File localFile = (File) file;
			Path p = Paths.get(localFile.getAbsolutePath());
			BasicFileAttributes attributes = Files.getFileAttributeView(p, BasicFileAttributeView.class).readAttributes();
			return new Date(attributes.creationTime().toMillis());
		} catch (Exception t) {
			return getLastModified(file);
		}

	}

	@Override
	public void importUsingIndex(Crawler crawler) throws PersistenceException, IOException,
			ParserConfigurationException, SAXException {

		FolderDAO folderDao = FolderDAO.get();

		/*
		 * Check if in the folder there is an index.xml file
		 */
		File indexFile = new File(importFolder.getPath(), "index.xml");
		// An empty index.xml is treated as absent, so index.csv is tried instead. The Index object
		// is only constructed here, with the handler that performs the import.
		if (indexFile.exists() && indexFile.length() > 0) {
			/*
			 * Verify if there is an index file or directly a file for the
			 * document
			 */
			log.info("Analyzing index file: {}", indexFile.getName());

			ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler, prepareTemplates(),
					folderDao.findWorkspaces(importFolder.getTenantId()), tenant);
			new Index(indexFile, handler);
		} else {
			indexFile = new File(importFolder.getPath(), "index.csv");
			if (indexFile.exists() && indexFile.length() > 0) {
				log.info("Analyzing index file: {}", indexFile.getName());
				try (IndexCSV index = new IndexCSV(crawler, importFolder, prepareTemplates(),
						folderDao.initialize(folderDao.findWorkspaces(importFolder.getTenantId())), indexFile);) {
					index.importDocuments();
				}
			}
		}
	}

	@Override
	public int importDocumentsCount() throws IOException, PersistenceException, ParserConfigurationException,
			SAXException {
		// Check if in the folder there is an index.xml file
		File indexFile = new File(importFolder.getPath(), "index.xml");
		// Unlike the import, this does not check for empty index files. It returns -1 when neither
		// index exists.
		if (indexFile.exists()) {
			IndexHeaderHandler handler = new IndexHeaderHandler();
			Index index = new Index(indexFile, handler);
			return (int) index.getCount();
		} else {
			indexFile = new File(importFolder.getPath(), "index.csv");
			if (indexFile.exists())
				try (IndexCSV index = new IndexCSV(importFolder, indexFile);) {
					return (int) index.count();
				}
		}
		return -1;
	}

	/**
	 * Returns true only if the file is gone afterwards; a null file or any exception from the
	 * deletion gives false.
	 */
	@Override
	public boolean deleteFile(Object file) {
		File localFile = (File) file;
		try {
			if (localFile != null)
				FileUtil.delete(localFile);
			if (localFile != null && !localFile.exists())
				return true;
			else
				return false;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean testConnection() {
		File dir = new File(importFolder.getPath());
		return dir.canRead();
	}

	/**
	 * A local file is already its own content, so no temporary copy is made.
	 */
	@Override
	public File getContentFile(String path) {
		return getFile(path);
	}

	/**
	 * Reverses getPath: for example, "a/b.txt" becomes the root path plus the separator plus
	 * "a/b.txt".
	 */
	@Override
	public File getFile(String path) {
		return new File(importFolder.getPath() + File.separator + path);
	}
}
