/*
 * Connects an import folder to an SMB share through jcifs. It lists remote files recursively under
 * filtering rules, downloads each one to a temporary local file for checkin or document creation,
 * and deletes that copy afterwards. Every remote handle is built from the folder URL plus a
 * credentials context made from the folder's domain, username and decrypted password. Index-driven
 * imports look for index.xml at the share root first and fall back to index.csv only when no
 * usable XML index was downloaded.
 */
package com.belrorel.importfolder.helper.smb;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.impex.Index;
import com.belrorel.impex.IndexHeaderHandler;
import com.belrorel.importfolder.Crawler;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.importfolder.ImportFolderIndexHandler;
import com.belrorel.importfolder.IndexCSV;
import com.belrorel.importfolder.helper.CrawlerHelper;
import com.belrorel.util.exception.StopException;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.spring.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Helper class that allows processing of crawled files on a SMB folder
 */
public class SMBHelper extends CrawlerHelper {

	private static final Logger log = LoggerFactory.getLogger(SMBHelper.class);

	public SMBHelper(ImportFolder importFolder, Crawler crawler) throws PersistenceException {
		super(importFolder, crawler);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException {
		File localFile = null;
		// The try-with-resources closes the SmbFile the caller passed in, so that object is not
		// usable after this method returns.
		try (SmbFile smbFile = ((SmbFile) file);) {
			localFile = downloadFile(smbFile);
			checkin(file, docId, owner, smbFile.getName(), smbFile.getPath(), localFile);
		} finally {
			// Runs on success and on failure, so the temporary download never outlives the
			// checkin.
			FileUtil.delete(localFile);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp) throws IOException, PersistenceException {
		File localFile = null;
		try (SmbFile smbFile = ((SmbFile) file);) {
			localFile = downloadFile(smbFile);
			// An empty download is treated as a failure, so a zero-byte remote file raises
			// IOException instead of creating a document.
			if (localFile.exists() && localFile.length() > 0)
				return create(file, folder, owner, timestamp, smbFile.getName(), smbFile.getPath(), localFile);
			else
				throw new IOException("Unable to download remote file");
		} finally {
			FileUtil.delete(localFile);
		}
	}

	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max, ImportFolderCache cache)
			throws IOException {
		// A null parent starts the crawl at the import folder's root URL.
		SmbFile parentSmb = parent == null ? new SmbFile(importFolder.getUrl(), getSmbContext(importFolder)) : (SmbFile) parent;
		try {
			SmbFile[] filesArray = null;

			try {
				// The filter drops files by name, size and start date, but every directory passes
				// so recursion can still descend into it.
				filesArray = parentSmb.listFiles(new ImportFolderFilter(importFolder));
			} catch (SmbAuthException ex) {
				// An authentication failure is logged with the password masked, and only this
				// branch is skipped rather than the whole crawl.
				log.error("Access denied on {}", getPathWithoutPassword(parentSmb));
				return;
			}

			for (int i = 0; i < filesArray.length; i++) {
				try {
					SmbFile child = filesArray[i];
					// This calls the private overload, which takes cache before max and decides
					// per child whether to recurse, collect or record a folder.
					list(child, depth, folders, files, cache, max);
				} catch (StopException se) {
					// The StopException means the max file count was reached. It stops this level
					// only; outer levels continue, but any further file throws again at once.
					break;
				}
			}
		} finally {
			if (parentSmb != null)
				parentSmb.close();
		}
	}

	private void list(SmbFile child, int depth, List<Object> folders, List<Object> files, ImportFolderCache cache, long max)
			throws StopException, IOException {
		// Depth counts the remaining levels. With depth 1 at the root, a subdirectory is listed
		// with depth 0, so its own subdirectories are recorded in folders but not entered.
		if (child.isDirectory() && depth >= 1)
			list(child, depth - 1, folders, files, max, cache);
		if (child.isFile()) {
			// A max of zero or less means no limit. With max 100, the check runs before adding, so
			// the 101st file throws.
			if (max > 0 && files.size() >= max)
				throw new StopException(String.format("Reached max %d entries", max));
			// Files rejected by toBeImported are not added and do not count toward max.
			if (toBeImported(child, cache))
				files.add(child);
		} else {
			// A directory is added to folders after its contents have been listed.
			folders.add(child);
		}
	}

	public static File downloadFile(SmbFile f) throws IOException {
		// The caller owns the returned temporary file and must delete it.
		File tmpFile = FileUtil.createTempFile("smb", null);
		FileUtil.writeFile(f.getInputStream(), tmpFile.getAbsolutePath());
		return tmpFile;
	}

	@Override
	public File getContentFile(String path) {
		// The path is concatenated to the folder URL exactly as given.
		try (SmbFile smbFile = new SmbFile(importFolder.getUrl() + path, getSmbContext(importFolder));) {
			File tmpFile = null;
			// If the remote file does not exist, or on any error, null is returned.
			if (smbFile.exists())
				tmpFile = downloadFile(smbFile);
			return tmpFile;
		} catch (Exception e) {
			// Any failure, including authentication, is logged and turned into a null result.
			log.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public SmbFile getFile(String path) {
		try {
			return new SmbFile(importFolder.getUrl() + path, getSmbContext(importFolder));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	private class ImportFolderFilter implements SmbFileFilter {

		private ImportFolder importFolder;

		public ImportFolderFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(SmbFile file) throws SmbException {
			// Directories are accepted regardless of name, size or date.
			if (file.isDirectory())
				return true;

			boolean accepted = importFolder.isAllowed(file.getName());
			// A null or non-positive max size disables the size check. For example, a max of 1000
			// rejects a 1001-byte file.
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0 && file.length() > importFolder.getMaxSize())
				accepted = false;

			// Files last modified before the start date are rejected. A file modified exactly at
			// the start date is kept.
			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(new Date(file.getLastModified())))
				accepted = false;

			return accepted;
		}
	}

	@Override
	public String getName(Object file) {
		SmbFile smbFile = (SmbFile) file;
		return smbFile.getName();
	}

	@Override
	public String getPath(Object file) throws IOException {
		try (SmbFile smbFile = (SmbFile) file;) {
			try (SmbFile root = new SmbFile(importFolder.getUrl(), getSmbContext(importFolder));) {
				// The path is made relative by cutting the root's UNC length. For example, root
				// \\host\share\in\ and file \\host\share\in\a\b.pdf give a\b.pdf, then a/b.pdf.
				// Both handles are closed, including the caller's.
				String path = smbFile.getUncPath().substring(root.getUncPath().length());
				return path.replace("\\", "/");
			}
		}
	}

	@Override
	public Date getLastModified(Object file) {
		try {
			// Any failure falls back to the current time.
			return new Date(((SmbFile) file).lastModified());
		} catch (Exception e) {
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		try {
			// Falls back to the last-modified date, which itself falls back to now.
			return new Date(((SmbFile) file).createTime());
		} catch (Exception e) {
			return getLastModified(file);
		}
	}

	/**
	 * Derives a credentialed context from the shared jcifs singleton on every call.
	 */
	public static CIFSContext getSmbContext(ImportFolder importFolder) {
		CIFSContext base = SingletonContext.getInstance();
		return base.withCredentials(new NtlmPasswordAuthenticator(importFolder.getDomain(), importFolder.getUsername(),
				importFolder.getPasswordDecrypted()));
	}

	@Override
	public void importUsingIndex(Crawler crawler) throws IOException, PersistenceException, ParserConfigurationException, SAXException {
		File indexFile = null;

		try {
			TemplateDAO templateDao = Context.get(TemplateDAO.class);
			List<Template> allTemplates = templateDao.findAll();
			// Templates are keyed by name, so a later template with a duplicate name replaces the
			// earlier one.
			Map<String, Template> templates = new HashMap<String, Template>();
			for (Template template : allTemplates)
				templates.put(template.getName(), template);
			FolderDAO folderDao = Context.get(FolderDAO.class);
			List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());
			try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.xml", getSmbContext(importFolder));) {
				if (indexSmbFile.exists()) {
					indexFile = downloadFile(indexSmbFile);
					if (indexFile.exists() && indexFile.length() > 0) {
						log.debug("Analyzing index file: {}", indexFile.getName());
						ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler, templates, workspaces, tenant);
						new Index(FileUtils.readFileToByteArray(indexFile), handler);
					}
				}
			}

			// The CSV fallback runs only when index.xml was missing or downloaded empty.
			if (indexFile == null || !indexFile.exists() || indexFile.length() == 0) {
				// Check if we have an index.csv file
				try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.csv", getSmbContext(importFolder));) {
					if (indexSmbFile.exists()) {
						indexFile = downloadFile(indexSmbFile);
						if (indexFile.exists() && indexFile.length() > 0) {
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
			// Removes the downloaded index copy whether the import succeeded or threw.
			FileUtil.delete(indexFile);
		}
	}

	@Override
	public int importDocumentsCount() throws IOException, PersistenceException, ParserConfigurationException, SAXException {
		File indexFile = null;
		// A count of -1 means no usable index was found, and it is returned as is.
		int count = -1;

		try {
			try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.xml", getSmbContext(importFolder));) {
				if (indexSmbFile.exists()) {
					indexFile = downloadFile(indexSmbFile);
					if (indexFile.exists() && indexFile.length() > 0) {
						IndexHeaderHandler handler = new IndexHeaderHandler();
						Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
						// Only the index header is parsed here, and its count is narrowed to int.
						count = (int) index.getCount();
					}
				}
			}
		} finally {
			if (indexFile != null)
				FileUtil.delete(indexFile);
		}

		// index.csv is consulted only when index.xml gave no count.
		if (count == -1) {
			try {
				// Check if we have an index.csv file
				try (SmbFile indexSmbFile = new SmbFile(importFolder.getUrl() + "index.csv", getSmbContext(importFolder));) {
					if (indexSmbFile.exists()) {
						indexFile = downloadFile(indexSmbFile);
						if (indexFile.exists() && indexFile.length() > 0) {
							try (IndexCSV index = new IndexCSV(importFolder, indexFile);) {
								count = (int) index.count();
							}
						}
					}
				}
			} finally {
				if (indexFile != null)
					FileUtil.delete(indexFile);
			}
		}

		return count;
	}

	@Override
	public boolean deleteFile(Object file) {
		try (SmbFile smbFile = (SmbFile) file;) {
			smbFile.delete();
			// Success is judged by the remote file no longer existing after the delete call.
			return !smbFile.exists();
		} catch (SmbException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean testConnection() {
		try (SmbFile smbFile = new SmbFile(importFolder.getUrl(), getSmbContext(importFolder));) {
			if (!smbFile.canRead())
				throw new IOException("Can't read");

			// Listing forces real access to the share. Any exception, including the read check,
			// yields false.
			smbFile.listFiles();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private String getPathWithoutPassword(SmbFile file) {
		String decryptedPassword = ImportFolder.decryptPassword(importFolder.getPassword());
		String passwordEncoded = "";
		try {
			// The password is URL-encoded because that is how it appears inside the SMB URL path.
			passwordEncoded = URLEncoder.encode(decryptedPassword, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {

		}
		// Masks the encoded password with xxxxx so the path can be logged.
		return file.getPath().replace(passwordEncoded, "xxxxx");
	}
}
