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

/**
 * Helper class for the local file system Hot folder
 * 
 */
public class LocalHelper extends CrawlerHelper {
	protected LocalHelper(ImportFolder importFolder) {
		super(importFolder, DMS.get().getSid());
	}

	@Override
	public void checkinFile(Object file, long docId) throws Exception {
		File localFile = (File) file;
		DMS.get().uploadNewRevision(docId, localFile, "Hot Folders upload");
		log.info("Updated document from file {}", localFile.getPath());
	}

	@Override
	public WSDocument importFile(Object file, long folderId) throws Exception {
		File localFile = (File) file;

		// Tags from the folder settings are applied only when some are configured; otherwise the
		// document gets none.
		Set<String> tags = null;
		if (StringUtils.isNotEmpty(importFolder.getTags())) {
			tags = TagUtil.extractTags("default", importFolder.getTags());
		}

		WSDocument doc = new WSDocument();
		doc.setFileName(localFile.getName());
		doc.setFolderId(folderId);
		// The creation date falls back to last-modified when the file system cannot report it.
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

	/**
	 * Formats with a time zone offset; the date-only pattern is used only if that formatting
	 * throws.
	 */
	private static String convertDateToString(Date date) {
		if (date == null)
			return null;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		try {
			return df.format(date);
		} catch (Exception e) {
			df = new SimpleDateFormat("yyyy-MM-dd");
			return df.format(date);
		}
	}

	/**
	 * Walks the tree depth first and adds each file that toBeImported accepts until max files are
	 * collected; max of 0 or below means no cap. depth is how many more levels may be entered, so
	 * at 0 subdirectories are not descended.
	 */
	@Override
	public void list(Object parent, int depth, List<Object> files, long max, ImportFolderCache cache) throws Exception {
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
			filesArray = parentDir.listFiles(new HotFolderFilter(importFolder));
		} catch (Exception e) {
			log.error("Access denied on {}", parentDir.getPath());
			return;
		}
		// listFiles returns null when parentDir cannot be listed; then nothing is added.
		if (filesArray != null) {
			log.info("Found {} files in {}", filesArray.length, parentDir.getAbsolutePath());
			for (int i = 0; i < filesArray.length; i++) {
				if (filesArray[i].isDirectory() && depth >= 1) {
					try {
						list(filesArray[i], depth - 1, files, max, cache);
					} catch (Exception e) {
						// A failure in one subdirectory skips it; the rest of this directory is
						// still listed.
						log.error("Access denied on {}", filesArray[i].getPath());
						continue;
					}
				}
				if (filesArray[i].isFile()) {
					// Checked again for each file because the recursive calls may already have
					// filled the list.
					if (max > 0 && files.size() >= max)
						return;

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
			BasicFileAttributeView view = Files.getFileAttributeView(p, BasicFileAttributeView.class);
			BasicFileAttributes attributes = view.readAttributes();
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
		Map<String, WSTemplate> templates = new HashMap<String, WSTemplate>();
		for (WSTemplate template : allTemplates)
			templates.put(template.getName(), template);

		HotFolderIndexHandler handler = new HotFolderIndexHandler(importFolder, crawler, folder.getId(), templates);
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

		return (int) index.getCount();
	}

	@Override
	public boolean deleteFile(Object file) {
		File localFile = (File) file;
		try {
			FileUtils.forceDelete(localFile);
			if (!localFile.exists())
				return true;
			else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Directories always pass so list can recurse into them. A file must be allowed by name, be no
	 * larger than maxSize when that is positive, and not be last modified before the start date.
	 * Example: maxSize 1000 rejects a file of 1500 bytes.
	 */
	private class HotFolderFilter implements FileFilter {
		private ImportFolder importFolder;

		public HotFolderFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(File file) {
			log.info("accept {} {}", file.getAbsolutePath(), file.isDirectory());
			if (file.isDirectory())
				return true;
			boolean accepted = importFolder.isAllowed(file.getName());

			if (importFolder.getMaxSize() != null && importFolder.getMaxSize().intValue() > 0
					&& file.length() > importFolder.getMaxSize().intValue())
				accepted = false;

			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(new Date(file.lastModified())))
				accepted = false;

			return accepted;
		}
	}
}
