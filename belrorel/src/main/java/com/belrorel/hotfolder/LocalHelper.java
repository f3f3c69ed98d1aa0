package com.belrorel.hotfolder;

import com.belrorel.impex.Index;
import com.belrorel.impex.IndexHeaderHandler;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.util.TagUtil;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.model.WSFolder;
import com.belrorel.webservice.model.WSTemplate;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to process local filesystem
 */
public class LocalHelper extends CrawlerHelper {

	private final static Logger log = LoggerFactory.getLogger(LocalHelper.class);

	/**
	 * 
	 * @param importFolder The folder to import
	 */
	protected LocalHelper(ImportFolder importFolder) {
		// The session id is read from DMS once, at construction.
		super(importFolder, DMS.get().getSid());
	}

	/**
	 * Checkin to a document a file
	 * 
	 * @param file The file to checkin
	 * @param docId The ID of the document
	 * @throws Exception
	 */
	@Override
	public void checkinFile(Object file, long docId) throws Exception {
		// The cast assumes the object came from list, which only adds File entries; any other type
		// raises ClassCastException.
		File localFile = (File) file;

		DMS.get().uploadNewRevision(docId, localFile, "Hot Folders upload");
		log.info("Updated document from file {}", localFile.getPath());
	}

	/**
	 * Stores a file in a folder
	 * 
	 * @param file The file to import
	 * @param folderId The ID of the target folder
	 * @return The new created document
	 * @throws Exception
	 */
	@Override
	public WSDocument importFile(Object file, long folderId) throws Exception {
		File localFile = (File) file;

		// Prepare the set of tags
		Set<String> tags = null;
		// Tags are extracted only when the import folder has a non-empty tag string; otherwise
		// tags stays null and the document gets no tags.
		if (StringUtils.isNotEmpty(importFolder.getTags()))
			tags = TagUtil.extractTags("default", importFolder.getTags());

		WSDocument doc = new WSDocument();
		doc.setFileName(localFile.getName());
		doc.setFolderId(folderId);
		// The creation date comes from the file system attributes, or from the last-modified time
		// when those can't be read, and is sent as text.
		doc.setCreation(convertDateToString(getCreationDate(file)));
		doc.setLanguage(importFolder.getLanguage());
		doc.setTemplateId(importFolder.getTemplateId());
		doc.setComment("Hot Folders upload");
		doc.setIndexed(0);
		if (tags != null)
			doc.setTags(List.copyOf(tags));

		doc = DMS.get().createDocument(doc, localFile);
		log.info("Imported new document from file {}", localFile.getPath());

		return doc;
	}

	private static String convertDateToString(Date date) {
		if (date == null)
			return null;

		// A new SimpleDateFormat is built on each call, because that class is not thread-safe; if
		// the full pattern with zone offset throws, a date-only pattern is used.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		try {
			return df.format(date);
		} catch (Exception e) {
			df = new SimpleDateFormat("yyyy-MM-dd");
			return df.format(date);
		}
	}

	@Override
	public void list(Object parent, int depth, List<Object> files, long max, ImportFolderCache cache) throws Exception {
		// The limit applies only when max is positive, so 0 or a negative value means no limit.
		if (max > 0 && files.size() >= max)
			return;

		File parentDir = null;
		if (parent == null)
			parentDir = new File(importFolder.getUrl().substring("file://".length()));
		else
			parentDir = (File) parent;
		log.info("Listing parent folder {}", parentDir.getAbsolutePath());
		File[] filesArray = null;
		try {
			// listFiles returns null when the path is not a readable directory; the if below
			// handles that case, and an exception ends this branch with a log line.
			filesArray = parentDir.listFiles(new HotFolderFilter(importFolder));
		} catch (Exception t) {
			log.error("Access denied on {}", parentDir.getPath());
			return;
		}

		if (filesArray != null) {
			log.info("Found {} files in {}", filesArray.length, parentDir.getAbsolutePath());
			for (int i = 0; i < filesArray.length; i++) {
				// depth counts the levels still allowed below this one: depth 0 lists only this
				// folder's files, and depth 1 also lists its direct subfolders. A directory then
				// fails isFile, so it is never added itself.
				if (filesArray[i].isDirectory() && depth >= 1)
					try {
						list(filesArray[i], depth - 1, files, max, cache);
					} catch (Exception t) {
						log.error("Access denied on {}", filesArray[i].getPath());
						continue;
					}
				if (filesArray[i].isFile()) {
					// The limit is checked again for each file, because a recursive call just
					// above may already have filled the list.
					if (max > 0 && files.size() >= max)
						break;

					if (toBeImported(filesArray[i], cache))
						files.add(filesArray[i]);
				}
			}
		}
	}

	@Override
	public String getPath(Object file) throws Exception {
		File localFile = (File) file;
		File root = new File(importFolder.getUrl().substring("file://".length()));
		// The root prefix is cut off by length, so root "/data/in" and file "/data/in/a/b.pdf"
		// give "/a/b.pdf". Backslashes become forward slashes, so Windows paths come out in the
		// same form.
		String path = localFile.getPath().substring(root.getPath().length());
		return path.replaceAll("\\\\", "/");
	}

	@Override
	public Date getLastModified(Object file) {
		return new Date(((File) file).lastModified());
	}

	@Override
	public Date getCreationDate(Object file) {
		try {
			File localFile = (File) file;
			Path p = Paths.get(localFile.getAbsolutePath());
			// Throwable is caught so that any file system that can't supply a creation time falls
			// back to the last-modified time.
			BasicFileAttributes attributes = Files.getFileAttributeView(p, BasicFileAttributeView.class).readAttributes();
			return new Date(attributes.creationTime().toMillis());
		} catch (Throwable t) {
			return getLastModified(file);
		}
	}

	@Override
	public boolean importUsingIndex(HotFolderCrawler crawler, WSFolder folder) throws Exception {
		File indexFile = new File(importFolder.getPath(), "index.xml");

		if (!indexFile.exists())
			return false;

		log.debug("Analyzing index file: {}", indexFile.getName());

		List<WSTemplate> allTemplates = DMS.get().listTemplates();
		// Templates are keyed by name; if two share a name, the one listed last wins.
		Map<String, WSTemplate> templates = new HashMap<String, WSTemplate>();
		for (WSTemplate template : allTemplates)
			templates.put(template.getName(), template);

		HotFolderIndexHandler handler = new HotFolderIndexHandler(importFolder, crawler, folder.getId(), templates);

		// The return value true only reports that an index file was found and handed to Index with
		// the import handler.
		new Index(indexFile, handler);
		return true;
	}

	@Override
	public int importDocumentsCount() throws Exception {
		File indexFile = new File(importFolder.getPath(), "index.xml");

		if (!indexFile.exists())
			return 0;

		IndexHeaderHandler handler = new IndexHeaderHandler();
		Index index = new Index(indexFile, handler);
		// The count from the index header is narrowed to int.
		return (int) index.getCount();
	}


	@Override
	public boolean deleteFile(Object file) {
		File localFile = (File) file;
		try {
			// forceDelete also removes a directory with all its content. The exists check confirms
			// removal, and an IOException yields false.
			FileUtils.forceDelete(localFile);
			if (localFile.exists())
				return false;
			else
				return true;

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * File filter
	 */
	private class HotFolderFilter implements FileFilter {
		private ImportFolder importFolder;

		public HotFolderFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(File file) {
			// Directories are always accepted so that list can recurse into them; the depth limit
			// is applied in list, not here.
			if (file.isDirectory())
				return true;

			boolean accepted = importFolder.isAllowed(file.getName());
			log.debug("File {} allowed: {}", file.getAbsolutePath(), accepted);

			// A null or non-positive maximum size means no size limit; with a maximum of 1000, a
			// 1500-byte file is rejected.
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0
					&& file.length() > importFolder.getMaxSize()) {
				accepted = false;
				log.debug("File {} over allowed size {} bytes", file.getAbsolutePath(), importFolder.getMaxSize());
			}

			if (importFolder.getStartDate() != null) {
				// Files last modified before the start date are rejected; a file modified at
				// exactly that time passes, because after is strict.
				if (importFolder.getStartDate().after(new Date(file.lastModified()))) {
					accepted = false;
					log.debug("File {} older than {}", file.getAbsolutePath(), importFolder.getStartDate());
				}
			}

			log.info("accept {} {}", file.getAbsolutePath(), accepted);
			return accepted;
		}
	}
}
