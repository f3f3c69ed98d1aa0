/*
 * Crawler helper for an import folder on the local disk. list walks the directory tree from the
 * configured root and collects the files that pass the name, size and start-date filter and the
 * inherited toBeImported check. importFile and checkinFile then hand each java.io.File straight to
 * the document manager or the inherited checkin. Every Object parameter is cast to File, so
 * callers must pass only what list or getFile produced. Index-driven import reads index.xml from
 * the root and falls back to index.csv, and getPath turns an absolute path into a root-relative
 * one with forward slashes.
 */
package com.belrorel.importfolder.fs;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.User;
import com.belrorel.impex.Index;
import com.belrorel.impex.IndexHeaderHandler;
import com.belrorel.importfolder.CrawlerHelper;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.importfolder.ImportFolderCrawler;
import com.belrorel.importfolder.ImportFolderIndexHandler;
import com.belrorel.importfolder.IndexCSV;
import com.belrorel.util.Context;
import com.belrorel.util.SystemUtil;
import com.belrorel.util.TagUtil;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.FileFilter;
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

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of the Helper for the local file system
 */
public class FSHelper extends CrawlerHelper {

	public FSHelper(ImportFolder importFolder) throws PersistenceException {
		super(importFolder);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws Exception {
		// The file's own name and full path become the name and path given to the inherited
		// checkin, and the file itself is the content, so nothing is copied first.
		File localFile = (File) file;
		checkin(file, docId, owner, localFile.getName(), localFile.getPath(), localFile);
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp) throws Exception {
		File localFile = (File) file;

		// Tags stay null when the import folder defines none; otherwise they are parsed from its
		// tag string for the current tenant.
		Set<String> tags = null;
		if (StringUtils.isNotEmpty(importFolder.getTags()))
			tags = TagUtil.extractTags(tenant.getName(), importFolder.getTags());

		// History entry saved with the new document, recording a stored event by the owner with an
		// empty comment.
		DocumentHistory transaction = new DocumentHistory();
		transaction.setTenantId(folder.getTenantId());
		transaction.setEvent(DocumentEvent.STORED.toString());
		transaction.setComment("");
		transaction.setUser(owner);

		Document doc = new Document();
		doc.setTenantId(folder.getTenantId());
		doc.setFileName(localFile.getName());
		doc.setFolder(folder);
		doc.setLocale(importFolder.getLocale());
		doc.setTemplateId(importFolder.getTemplateId());
		doc.setOcrTemplateId(importFolder.getOcrTemplateId());
		doc.setBarcodeTemplateId(importFolder.getBarcodeTemplateId());
		// The document date is the file's modification time; the creation date comes from the file
		// system attributes, or from the modification time when they cannot be read.
		doc.setDate(getLastModified(file));
		doc.setCreation(getCreationDate(file));
		doc.setTagsFromWords(tags);
		
		// With timestamp set, the current local time goes before the extension, e.g. report.pdf
		// becomes report_<yyyyMMdd_HHmmss>.pdf, and a name without an extension gets only the
		// suffix.
		if(timestamp) {
			DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String title = FileUtil.getBaseName(localFile.getName()) + "_" + df.format(new Date());
			doc.setFileName(title+(StringUtils.isNotEmpty(FileUtil.getExtension(localFile.getName())) ? "."+FileUtil.getExtension(localFile.getName()) : ""));
		}

		// The returned document replaces the local instance, so the logged file name is the one
		// that was stored.
		doc = documentManager.create(localFile, doc, transaction);
		log.info("Imported new file {} into document {}", localFile.getPath(), doc.getFileName());
		return doc;
	}

	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) throws Exception {
		// Stops before reading the directory once the shared files list has reached max; a max of
		// zero or less means no limit.
		if (max > 0 && files.size() >= max)
			return;

		File parentFile = null;
		// A null parent marks the top call, which starts at the import folder root.
		if (parent == null)
			parentFile = new File(importFolder.getPath());
		else
			parentFile = (File) parent;
		File[] filesArray = null;
		try {
			// listFiles gives null when the path cannot be listed, which skips the loop; a thrown
			// exception ends this call with a logged error.
			filesArray = parentFile.listFiles(new ImportFolderFilter(importFolder));
		} catch (Exception e) {
			log.error("Access denied on {}", parentFile.getPath());
			return;
		}
		if (filesArray != null)
			for (int i = 0; i < filesArray.length; i++) {
				// Subdirectories are entered while depth is at least 1, one level less each time,
				// so depth 0 lists only this directory and depth 1 also its children; every level
				// fills the same two lists.
				if (filesArray[i].isDirectory() && depth >= 1)
					try {
						list(filesArray[i], depth - 1, folders, files, max, cache);
					} catch (Exception e) {
						log.error("Access denied on {}", parentFile.getPath());
						return;
					}

				// max is checked again for each file because recursion may have filled the list.
				// Only files that toBeImported accepts are added, while every directory reached
				// goes to folders whatever the depth.
				if (filesArray[i].isFile()) {
					if (max > 0 && files.size() >= max)
						return;
					if (toBeImported(filesArray[i], cache))
						files.add(filesArray[i]);
				} else
					folders.add(filesArray[i]);
			}
	}

	/**
	 * Directories always pass so recursion can reach them. A file passes only if its name is
	 * allowed, it is no larger than a positive max size, and it was not last modified before the
	 * start date.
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

			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0
					&& file.length() > importFolder.getMaxSize())
				accepted = false;

			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(new Date(file.lastModified())))
				accepted = false;

			return accepted;
		}
	}

	@Override
	public String getPath(Object file) throws Exception {
		File localFile = (File) file;
		File root = new File(importFolder.getPath());
		// Cuts the root prefix off, so the file must lie under the root; e.g. root /data/in and
		// file /data/in/a/b.txt give /a/b.txt, then a/b.txt once the leading slash goes. The root
		// itself gives an empty string.
		String path = localFile.getPath().substring(root.getPath().length());
		// Windows separators become forward slashes, so the relative path has the same form on
		// every platform.
		path = SystemUtil.isWindows() ? path.replace('\\', '/') : path;
		if (path.startsWith("/"))
			path = path.length() > 1 ? path.substring(1) : "";
		return path;
	}

	@Override
	public String getName(Object file) throws Exception {
		File localFile = (File) file;
		return localFile.getName();
	}

	@Override
	public Date getLastModified(Object file) {
		return new Date(((File) file).lastModified());
	}

	@Override
	public Date getCreationDate(Object file) {
		// Reads the creation time through the NIO basic attribute view; any failure falls back to
		// the modification time.
		try {
			File localFile = (File) file;
			Path p = Paths.get(localFile.getAbsolutePath());
			BasicFileAttributes attributes = Files.getFileAttributeView(p, BasicFileAttributeView.class).readAttributes();
			return new Date(attributes.creationTime().toMillis());
		} catch (Throwable t) {
			return getLastModified(file);
		}
	}

	@Override
	public void importUsingIndex(ImportFolderCrawler crawler) throws Exception {
		// Templates are keyed by name so index entries can refer to them by name; of two templates
		// with the same name, the last one found wins.
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
		List<Template> allTemplates = templateDao.findAll();
		Map<String, Template> templates = new HashMap<>();
		for (Template template : allTemplates)
			templates.put(template.getName(), template);

		// index.xml wins when present and non-empty; index.csv is read only otherwise, and with
		// neither file nothing is imported.
		File indexFile = new File(importFolder.getPath(), "index.xml");
		if (indexFile.exists() && indexFile.length() > 0) {
			log.info("Analyzing index file: {}", indexFile.getName());
			ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler, templates,
					folderDao.findWorkspaces(importFolder.getTenantId()), tenant);
			new Index(indexFile, handler);
		} else {
			indexFile = new File(importFolder.getPath(), "index.csv");
			if (indexFile.exists() && indexFile.length() > 0) {
				log.info("Analyzing index file: {}", indexFile.getName());
				// try-with-resources closes the CSV index even when importDocuments fails.
				try (IndexCSV index = new IndexCSV(crawler, importFolder, templates,
						folderDao.findWorkspaces(importFolder.getTenantId()), indexFile);) {
					index.importDocuments();
				}
			}
		}
	}

	@Override
	public int importDocumentsCount() throws Exception {
		// Same order of index files as importUsingIndex, but only existence is checked; the XML
		// header handler yields the count, cast from long to int, and -1 means no index file.
		File indexFile = new File(importFolder.getPath(), "index.xml");
		if (indexFile.exists()) {
			IndexHeaderHandler handler = new IndexHeaderHandler();
			Index index = new Index(indexFile, handler);
			return (int) index.getCount();
		} else {
			indexFile = new File(importFolder.getPath(), "index.csv");
			if (indexFile.exists()) {
				try (IndexCSV index = new IndexCSV(importFolder, indexFile);) {
					return (int) index.count();
				}
			}
		}

		return -1;
	}
	
	@Override
	public boolean deleteFile(Object file) {
		File localFile = (File) file;
		// Returns true only when the file is gone after strongDelete; a null file or any thrown
		// error gives false.
		try {
			if (localFile != null)
				FileUtil.strongDelete(localFile);
			if (localFile == null || localFile.exists())
				return false;
			else
				return true;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean testConnection() {
		File dir = new File(importFolder.getPath());
		// For a local folder, the connection test is only whether the process can read the root
		// path.
		return dir.canRead();
	}

	@Override
	public File getContentFile(String path) {
		// Local files need no download, so the content file is the file itself.
		return getFile(path);
	}

	@Override
	public File getFile(String path) {
		// Joins root and relative path with a slash, the reverse of getPath; the file is not
		// checked for existence.
		return new File(importFolder.getPath() + "/" + path);
	}
}
