/*
 * Lets an import folder crawl a remote SMB share through jcifs. It lists the share recursively,
 * filters entries, and downloads each selected file to a local temp file, which it imports as a
 * new document or checks in over an existing one. It can also import from an index.xml or
 * index.csv at the share root, trying the XML file first. Every remote handle is opened with
 * credentials built by getSmbContext from the import folder. SmbFile objects passed to
 * checkinFile, importFile, getPath and deleteFile are closed by try-with-resources, so callers
 * should not reuse them afterwards.
 */
package com.belrorel.importfolder.smb;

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
import com.belrorel.util.TagUtil;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to work with an SMB folder during a sync
 */
public class SMBHelper extends CrawlerHelper {

	protected static Logger log = LoggerFactory.getLogger(SMBHelper.class);

	public SMBHelper(ImportFolder importFolder) throws PersistenceException {
		super(importFolder);
	}

	/**
	 * Downloads the remote file to a temp file and hands its name, path and local copy to the
	 * inherited checkin. The temp file is deleted even when checkin throws.
	 */
	@Override
	public void checkinFile(Object file, long docId, User owner) throws Exception {
		File localFile = null;
		try (SmbFile smbFile = (SmbFile) file) {
			localFile = downloadFile(smbFile);
			checkin(file, docId, owner, smbFile.getName(), smbFile.getPath(), localFile);
		} finally {
			// Stays null when the download threw before assigning, so there is nothing to delete.
			if (localFile != null)
				FileUtil.strongDelete(localFile);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp) throws Exception {
		File localFile = null;
		try (SmbFile smbFile = (SmbFile) file) {
			localFile = downloadFile(smbFile);
			// A zero-length download counts as a failure, so empty remote files are never
			// imported.
			if (!localFile.exists() || localFile.length() <= 0)
				throw new Exception("Unable to download remote file");

			Set<String> tags = null;
			// With no tag string on the import folder, tags stays null and is passed to
			// setTagsFromWords as null.
			if (StringUtils.isNotEmpty(importFolder.getTags()))
				tags = TagUtil.extractTags(tenant.getName(), importFolder.getTags());

			DocumentHistory transaction = new DocumentHistory();
			transaction.setTenantId(folder.getTenantId());
			transaction.setEvent(DocumentEvent.STORED.toString());
			transaction.setComment("");
			transaction.setUser(owner);

			Document doc = new Document();
			doc.setTenantId(folder.getTenantId());
			doc.setFileName(smbFile.getName());
			doc.setFolder(folder);
			doc.setLocale(importFolder.getLocale());
			doc.setTemplateId(importFolder.getTemplateId());
			doc.setOcrTemplateId(importFolder.getOcrTemplateId());
			doc.setBarcodeTemplateId(importFolder.getBarcodeTemplateId());
			doc.setTagsFromWords(tags);

			// For example, "report.pdf" becomes "report_" plus a yyyyMMdd_HHmmss stamp of the
			// current time plus ".pdf". A name with no extension gets no trailing dot.
			if (timestamp) {
				DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String title = FileUtil.getBaseName(smbFile.getName()) + "_" + df.format(new Date());
				doc.setFileName(title
						+ (StringUtils.isNotEmpty(FileUtil.getExtension(smbFile.getName()))
								? "." + FileUtil.getExtension(smbFile.getName())
								: ""));
			}
			// Both dates come from remote metadata, and the getters below fall back instead of
			// throwing.
			doc.setDate(getLastModified(file));
			doc.setCreation(getCreationDate(file));

			doc = documentManager.create(localFile, doc, transaction);
			log.debug("Imported new file {} into document {}", localFile.getPath(), doc.getFileName());
			return doc;
		} finally {
			if (localFile != null)
				FileUtil.strongDelete(localFile);
		}
	}

	/**
	 * Walks the tree depth-first. Depth 0 lists only direct children, and each recursion lowers
	 * depth by one. Directories go into folders at any depth, but files go into files only if
	 * toBeImported accepts them. A max of zero or less means no limit.
	 */
	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) throws Exception {

		SmbFile parentSmb = null;
		try {
			// A null parent means the root of the import folder's URL.
			if (parent == null)
				parentSmb = new SmbFile(importFolder.getUrl(), getSmbContext(importFolder));
			else
				parentSmb = (SmbFile) parent;

			SmbFile[] filesArray = null;
			try {
				filesArray = parentSmb.listFiles(new ImportFolderFilter(importFolder));
			} catch (SmbAuthException e) {
				log.error("Access denied on {}", getPathWithoutPassword(parentSmb));
				return;
			}

			for (int i = 0; i < filesArray.length; i++) {
				if (filesArray[i].isDirectory() && depth >= 1)
					try {
						list(filesArray[i], depth - 1, folders, files, max, cache);
					} catch (SmbAuthException e) {
						// A denied subfolder is skipped and the loop moves on to the next entry.
						log.error("Access denied on {}", getPathWithoutPassword(parentSmb));
					}

				if (filesArray[i].isFile()) {
					// With max 10, the 11th file makes this level return, so later entries,
					// folders included, are not collected here. A recursive call that returns here
					// only ends its own level, and its caller checks the limit again at its next
					// file.
					if (max > 0 && files.size() >= max)
						return;
					if (toBeImported(filesArray[i], cache))
						files.add(filesArray[i]);
				} else
					folders.add(filesArray[i]);
			}
		} finally {
			// The parent is closed on exit, whether it was opened here or passed in.
			if (parentSmb != null)
				parentSmb.close();
		}
	}

	/**
	 * Downloads the current file into the temporary folder and returns it
	 */
	public static File downloadFile(SmbFile f) throws Exception {
		// The caller owns the returned temp file and must delete it. Every caller here does so
		// with strongDelete.
		File tmpFile = FileUtil.createTempFile("smb", null);
		FileUtil.writeFile(f.getInputStream(), tmpFile.getAbsolutePath());
		return tmpFile;
	}

	@Override
	public File getContentFile(String path) {
		// The path is appended to the folder URL as is, with no separator added between them.
		try (SmbFile smbFile = new SmbFile(importFolder.getUrl() + path, getSmbContext(importFolder));) {
			File tmpFile = null;

			// A missing remote path yields null, as does anything that throws.
			if (smbFile.exists()) {
				tmpFile = downloadFile(smbFile);
			}

			return tmpFile;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			return null;
		}
	}

	/**
	 * Returns a handle without checking that the remote path exists. Any error gives null after
	 * logging.
	 */
	@Override
	public SmbFile getFile(String path) {
		try {
			return new SmbFile(importFolder.getUrl() + path, getSmbContext(importFolder));
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			return null;
		}
	}

	/**
	 * Directories always pass so that list can descend into them. Files must pass the name rule,
	 * the size limit and the start date together.
	 */
	private class ImportFolderFilter implements SmbFileFilter {

		private ImportFolder importFolder;

		public ImportFolderFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(SmbFile file) throws SmbException {
			if (file.isDirectory())
				return true;

			boolean accepted = importFolder.isAllowed(file.getName());

			// A null or non-positive maximum disables the limit. Otherwise it is compared directly
			// with file.length().
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize().intValue() > 0
					&& file.length() > importFolder.getMaxSize().intValue())
				accepted = false;

			// Only files modified strictly before the start date are rejected, so a file modified
			// exactly at that instant passes.
			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(new Date(file.getLastModified())))
				accepted = false;

			return accepted;
		}

	}

	@Override
	public String getName(Object file) throws Exception {
		SmbFile smbFile = (SmbFile) file;
		return smbFile.getName();
	}

	/**
	 * Strips the root's UNC prefix and turns backslashes into slashes. A root of
	 * \\host\share\docs\ and a file at \\host\share\docs\a\b.pdf give "a/b.pdf". The passed file
	 * is closed.
	 */
	@Override
	public String getPath(Object file) throws Exception {
		String path = "";
		try (SmbFile smbFile = (SmbFile) file; SmbFile root = new SmbFile(importFolder.getUrl(), getSmbContext(importFolder));) {
			path = smbFile.getUncPath().substring(root.getUncPath().length());
			return path.replace("\\", "/");
		}
	}

	@Override
	public Date getLastModified(Object file) {
		try {
			return new Date(((SmbFile) file).lastModified());
		} catch (Throwable e) {
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		try {
			return new Date(((SmbFile) file).createTime());
		} catch (Throwable e) {
			return getLastModified(file);
		}
	}

	/**
	 * Builds a new context on each call, layering the folder's domain, username and decrypted
	 * password over the shared singleton context.
	 */
	public static CIFSContext getSmbContext(ImportFolder importFolder) {
		CIFSContext base = SingletonContext.getInstance();
		return base.withCredentials(new NtlmPasswordAuthenticator(importFolder.getDomain(),
				importFolder.getUsername(), importFolder.getPasswordDecrypted()));
	}

	@Override
	public void importUsingIndex(ImportFolderCrawler crawler) throws Exception {
		File indexFile = null;
		try {
			/*
			 * Prepare a fast search map of templates
			 */
			TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
			// Templates are keyed by name, so of two templates with the same name the later one in
			// findAll wins.
			List<Template> allTemplates = templateDao.findAll();
			Map<String, Template> templates = new HashMap<>();
			for (Template template : allTemplates)
				templates.put(template.getName(), template);

			FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
			List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());

			try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.xml", getSmbContext(importFolder));) {
				if (indexSmbFile.exists()) {
					indexFile = downloadFile(indexSmbFile);
					if (indexFile.exists() && indexFile.length() > 0) {
						log.debug("Analyzing index file: {}", indexFile.getName());
						ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler,
								templates, workspaces, tenant);
						// Parsing the bytes drives the handler, which performs the imports through
						// the crawler.
						new Index(FileUtils.readFileToByteArray(indexFile), handler);
					}
				}
			}

			// The CSV index is tried only when no non-empty index.xml was downloaded, which covers
			// both a missing and an empty XML file.
			if (indexFile == null || !indexFile.exists() || indexFile.length() == 0) {
				// If no XML index file, search for an eventual CSV one
				try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.csv", getSmbContext(importFolder));) {
					if (indexSmbFile.exists()) {
						indexFile = downloadFile(indexSmbFile);
						if (indexFile != null && indexFile.exists() && indexFile.length() > 0) {
							log.debug("Analyzing index file: {}", indexFile.getName());
							try (IndexCSV index = new IndexCSV(crawler, importFolder, templates,
									folderDao.findWorkspaces(importFolder.getTenantId()), indexFile);) {
								index.importDocuments();
							}
						}
					}
				}
			}
		} finally {
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
		}
	}

	/**
	 * Returns -1 when neither index gives a count. For index.xml only the header is parsed,
	 * through IndexHeaderHandler, while index.csv is counted by IndexCSV.
	 */
	@Override
	public int importDocumentsCount() throws Exception {
		File indexFile = null;
		int count = -1;
		try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.xml", getSmbContext(importFolder));) {
			if (indexSmbFile.exists()) {
				indexFile = downloadFile(indexSmbFile);
				if (indexFile.exists() && indexFile.length() > 0) {
					IndexHeaderHandler handler = new IndexHeaderHandler();
					Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
					count = (int) index.getCount();
				}
			}
		} finally {
			// The XML temp file is removed before the CSV attempt, which reuses the indexFile
			// variable.
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
		}

		// The CSV index is tried only when the XML index gave no count.
		if (count == -1) {
			try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.csv", getSmbContext(importFolder));) {
				if (indexSmbFile.exists()) {
					indexFile = downloadFile(indexSmbFile);
					if (indexFile.exists() && indexFile.length() > 0) {
						try (IndexCSV index = new IndexCSV(importFolder, indexFile);) {
							count = (int) index.count();
						}
					}
				}
			} finally {
				if (indexFile != null)
					FileUtil.strongDelete(indexFile);
			}
		}

		return count;
	}

	/**
	 * Reports success only when the remote file is gone after the delete call. An SmbException is
	 * logged and gives false, and the handle is closed either way.
	 */
	@Override
	public boolean deleteFile(Object file) {
		try (SmbFile smbFile = (SmbFile) file;) {
			smbFile.delete();
			if (!smbFile.exists())
				return true;
			else
				return false;
		} catch (SmbException e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * The folder counts as reachable only if its root is readable and can be listed. Any throwable
	 * gives false.
	 */
	@Override
	public boolean testConnection() {
		try (SmbFile smbFile = new SmbFile(importFolder.getUrl(), getSmbContext(importFolder));) {
			if (!smbFile.canRead())
				throw new Exception("Can't read");
			smbFile.listFiles();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Masks the password in a path for logging. It is URL-encoded with UTF-8 as it would appear in
	 * the URL, so "p@ss" becomes "p%40ss", and every occurrence of that text is replaced with
	 * "xxxxx".
	 */
	private String getPathWithoutPassword(SmbFile file) {
		String decryptedPassword = ImportFolder.decryptPassword(importFolder.getPassword());
		String passwordEncoded = "";
		try {
			passwordEncoded = URLEncoder.encode(decryptedPassword, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
		}
		// Nothing to mask when there is no password
		if (passwordEncoded.isEmpty())
			return file.getPath();
		return file.getPath().replace(passwordEncoded, "xxxxx");
	}
}
