/*
 * Crawls an import folder kept on an FTP or FTPS server and turns its remote entries into
 * documents. Each public operation opens its own logged-in connection through getFTPClient and
 * closes it with logout in a finally block, so no connection is shared between calls. Listing
 * walks directories recursively through a filter and the import cache, collecting FtpFile wrappers
 * that carry each entry's full remote path. Import and checkin download the remote file to a local
 * temp file, pass it to the inherited create or checkin, and delete it afterwards. Index import
 * looks for index.xml in the folder root first, then index.csv.
 */
package com.belrorel.importfolder.helper.ftp;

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
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.spring.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Implementation of the crawling for a Import Folder on FTP server.
 */
public class FTPHelper extends CrawlerHelper {

	private static final Logger log = LoggerFactory.getLogger(FTPHelper.class);

	public FTPHelper(ImportFolder importFolder, Crawler crawler) throws PersistenceException {
		super(importFolder, crawler);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException {
		FtpFile ftpFile = (FtpFile) file;

		// Starts null so the finally block can tell a failure inside downloadFile, before any file
		// was assigned, from a failure in checkin, which still needs its temp file removed.
		File localFile = null;
		try {
			localFile = downloadFile(ftpFile);
			checkin(file, docId, owner, ftpFile.getName(), ftpFile.getPath(), localFile);
		} finally {
			if (localFile != null)
				FileUtil.delete(localFile);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp)
			throws IOException, PersistenceException {
		FtpFile ftpFile = (FtpFile) file;

		File localFile = null;
		try {
			localFile = downloadFile(ftpFile);
			// downloadFile deletes its temp file when the transfer fails, so a missing or empty
			// file is the only sign of a failed download here.
			if (!localFile.exists() || localFile.length() <= 0L)
				throw new IOException("Unable to download remote file");

			// The FtpFile supplies the listing name and the full remote path, both passed along
			// with the local copy of the content.
			return create(file, folder, owner, timestamp, ftpFile.getName(), ftpFile.getPath(), localFile);
		} catch (final SocketException se) {
			// Socket errors are rethrown as a plain IOException with the same message, keeping the
			// original as the cause.
			throw new IOException(se.getMessage(), se);
		} finally {
			FileUtil.delete(localFile);
		}
	}

	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) throws IOException {
		// This connection serves one directory level; recursion in listNotEmptyDir opens its own
		// while this one is still open, so a walk at depth n can hold up to n+1 connections at
		// once.
		FTPClient ftp = getFTPClient();
		try {
			String remoteRootDir = importFolder.getPath();
			// With no parent the walk starts at the import folder path; this FtpFile wraps no
			// entry, and only its path is read.
			FtpFile ftpParent = new FtpFile(remoteRootDir, null);
			if (parent != null) {
				ftpParent = (FtpFile) parent;
				remoteRootDir = ftpParent.getPath();
			}
			FTPFile[] ftpFiles = ftp.listFiles(remoteRootDir, new ImportFolderFTPFileFilter(importFolder));

			// A null or empty listing ends this level without touching the output lists.
			if (ArrayUtils.isEmpty(ftpFiles))
				return;

			list(ftpFiles, folders, files, remoteRootDir, max, cache, depth);
		} finally {
			logout(ftp);
		}
	}

	private void list(FTPFile[] ftpFiles, List<Object> folders, List<Object> files, String remoteRootDir, long max,
			ImportFolderCache cache, int depth) throws IOException {
		for (FTPFile ftpFile : ftpFiles) {
			FtpFile f = getFullPathFile(remoteRootDir, ftpFile);
			// Subdirectories are walked before they are added, so a folder's descendants land in
			// the lists before the folder itself.
			listNotEmptyDir(f, folders, files, max, cache, depth);
			if (ftpFile.isDirectory()) {
				folders.add(f);
			} else {
				// Only files count toward max, and the check runs before adding: with max 10 and
				// 10 files listed this level stops, while outer levels make the same check. A max
				// of 0 or less means no limit; folders are never limited.
				if ((max > 0) && (files.size() >= max))
					return;
				if (toBeImported(f, cache)) {
					files.add(f);
					log.debug("Listing file {}", f.getPath());
				}
			}
		}
	}

	private void listNotEmptyDir(FtpFile f, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache, int depth) {
		// depth counts the levels still to descend: list(root, 2) lists root, its children and its
		// grandchildren, then stops at depth 0.
		if (f.isDirectory() && depth >= 1)
			try {
				list(f, depth - 1, folders, files, max, cache);
			} catch (Exception e) {
				log.error("Access denied on {}", f.getName());
			}
	}

	/**
	 * Joins with exactly one slash: "/in" and "a.pdf" give "/in/a.pdf", "/" and "a.pdf" give
	 * "/a.pdf".
	 */
	private FtpFile getFullPathFile(String remoteRootDir, FTPFile ftpFile) {
		String fullPath = remoteRootDir;
		if (!fullPath.endsWith("/"))
			fullPath += "/";
		fullPath += ftpFile.getName();
		return new FtpFile(fullPath, ftpFile);
	}

	/**
	 * Downloads a remote file and creates a local temporary file.
	 * 
	 * @param ftpFile file resource to download
	 * @return the local temporary file. This file has to be deleted by the
	 *         caller; it does not exist when the transfer failed
	 */
	private File downloadFile(FtpFile ftpFile) throws IOException {
		log.debug("Downloading remote file {}", ftpFile.getPath());
		File tmpFile = FileUtil.createTempFile("ftp-", null);
		FTPClient ftp = getFTPClient();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile), 1024);) {
			// retrieveFile returns false when the server rejects the transfer; the server's reply
			// becomes the message of an exception caught just below.
			if (!ftp.retrieveFile(ftpFile.getPath(), out))
				throw new IOException(ftp.getReplyString());
			out.flush();
			log.debug("Downloaded remote file {}, total size: {} bytes", ftpFile.getPath(), tmpFile.length());
			return tmpFile;
		} catch (IOException ex) {
			log.warn("File {} not found", ftpFile.getPath());
			FileUtil.delete(tmpFile);
			return tmpFile;
		} finally {
			logout(ftp);
		}
	}

	private class ImportFolderFTPFileFilter implements FTPFileFilter {

		private ImportFolder importFolder;

		public ImportFolderFTPFileFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(FTPFile file) {
			// Names starting with a dot are rejected, directories included.
			if (file.getName().startsWith("."))
				return false;

			// Directories pass regardless of allow rules, size or date, so recursion can reach the
			// files below them.
			if (file.isDirectory())
				return true;

			boolean accepted = importFolder.isAllowed(file.getName());

			// A null or non-positive max size means no limit; with a max of 1000, a file of 1500
			// bytes is rejected.
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0
					&& file.getSize() > importFolder.getMaxSize())
				accepted = false;

			// Files whose timestamp is earlier than the start date are rejected; an equal
			// timestamp passes because after is strict.
			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(file.getTimestamp().getTime()))
				accepted = false;

			return accepted;
		}
	}

	@Override
	public String getName(Object file) {
		FtpFile ftpFile = (FtpFile) file;
		return ftpFile.getName();
	}

	@Override
	public String getPath(Object file) {
		FtpFile ftpFile = (FtpFile) file;
		// Strips the import folder prefix: root "/in" and path "/in/sub/a.pdf" give "/sub/a.pdf";
		// the path must begin with the root.
		return ftpFile.getPath().substring(importFolder.getPath().length());
	}

	@Override
	public Date getLastModified(Object file) {
		try {
			FtpFile ftpFile = (FtpFile) file;
			return ftpFile.getTimestamp().getTime();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		// FTPFile carries a single timestamp, so it serves as the creation date too.
		return getLastModified(file);
	}

	@Override
	public void importUsingIndex(Crawler crawler) throws IOException, PersistenceException,
			ParserConfigurationException, SAXException {
		File indexFile = null;
		try {
			TemplateDAO templateDao = Context.get(TemplateDAO.class);
			List<Template> allTemplates = templateDao.findAll();
			Map<String, Template> templates = new HashMap<String, Template>();
			// Templates are keyed by name for the index handlers; if names repeat, the last one
			// found wins.
			for (Template template : allTemplates)
				templates.put(template.getName(), template);

			FolderDAO folderDao = Context.get(FolderDAO.class);
			List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());

			// Try to download the XML index file
			indexFile = downloadFile(new FtpFile(importFolder.getPath() + "/index.xml", null));
			// A missing index leaves a non-existent file, so the CSV index is tried only when the
			// XML one is absent or empty.
			if (indexFile.exists() && indexFile.length() > 0L) {
				log.debug("Analyzing index file: {}", indexFile.getName());
				ImportFolderIndexHandler indexHandler = new ImportFolderIndexHandler(importFolder, crawler, templates,
						workspaces, tenant);
				// The Index object is discarded, so any import work happens through indexHandler.
				new Index(FileUtils.readFileToByteArray(indexFile), indexHandler);
			} else {
				indexFile = downloadFile(new FtpFile(importFolder.getPath() + "/index.csv", null));
				if (indexFile.exists() && indexFile.length() > 0L) {
					log.debug("Analyzing index file: {}", indexFile.getName());
					// try-with-resources closes the CSV index even when importDocuments throws.
					try (IndexCSV index = new IndexCSV(crawler, importFolder, templates, workspaces, indexFile);) {
						index.importDocuments();
					}
				}
			}
		} finally {
			if (indexFile != null)
				FileUtil.delete(indexFile);
		}
	}

	@Override
	public int importDocumentsCount() throws IOException, PersistenceException, ParserConfigurationException,
			SAXException {
		FTPClient ftp = getFTPClient();
		File indexFile = null;
		try {
			// Try to download the XML index file
			indexFile = downloadFile(new FtpFile(importFolder.getPath() + "/index.xml", null));
			if (indexFile.exists() && indexFile.length() > 0L) {
				IndexHeaderHandler handler = new IndexHeaderHandler();
				Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
				// The XML header count is narrowed to int.
				return (int) index.getCount();
			} else {
				// Deleted before the reference is overwritten, so an empty XML temp file does not
				// linger.
				FileUtil.delete(indexFile);
				indexFile = downloadFile(new FtpFile(importFolder.getPath() + "/index.csv", null));
				if (indexFile.exists() && indexFile.length() > 0L) {
					try (IndexCSV index = new IndexCSV(importFolder, indexFile);) {
						return (int) index.count();
					}
				} else {
					// -1 means neither index format was found.
					return -1;
				}
			}
		} finally {
			FileUtil.delete(indexFile);
			logout(ftp);
		}
	}

	@Override
	public boolean deleteFile(Object file) {
		FtpFile ftpFile = (FtpFile) file;
		FTPClient ftp = null;
		try {
			boolean deleted = false;
			ftp = getFTPClient();
			// Directories and files need different FTP commands; any failure, connection errors
			// included, yields false instead of an exception.
			if (ftpFile.isDirectory())
				deleted = ftp.removeDirectory(ftpFile.getPath());
			else
				deleted = ftp.deleteFile(ftpFile.getPath());
			return deleted;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			logout(ftp);
		}
	}

	/**
	 * Ends the session, then closes the socket; errors are swallowed so cleanup never masks the
	 * caller's own result or exception, and a null client is allowed for callers whose connect
	 * failed.
	 */
	private void logout(FTPClient ftp) {
		try {
			if (ftp != null) {
				ftp.logout();
				ftp.disconnect();
			}
		} catch (Exception e) {
		}
	}

	private FTPClient getFTPClient() throws IOException {
		FTPClient ftp;
		// Only the exact provider "ftp" uses plain FTP; any other value, null included, uses FTPS
		// with the JVM's default trust manager.
		if ("ftp".equals(importFolder.getProvider())) {
			ftp = new FTPClient();
		} else {
			FTPSClient ftps = new FTPSClient();
			ftp = ftps;
			try {
				ftps.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		FTPClientConfig config = new FTPClientConfig();
		ftp.configure(config);

		// A missing or non-positive port falls back to the client's default port; a non-numeric
		// port throws NumberFormatException.
		int port = -1;
		if (importFolder.getPort() != null)
			port = Integer.parseInt(importFolder.getPort());

		if (port > 0)
			ftp.connect(importFolder.getHost(), port);
		else
			ftp.connect(importFolder.getHost());
		log.debug("Connected to {} on {}", importFolder.getHost(), port > 0 ? port : ftp.getDefaultPort());

		// The stored password is decrypted just for login; a refused login closes the session
		// before throwing.
		if (!ftp.login(importFolder.getUsername(), ImportFolder.decryptPassword(importFolder.getPassword()))) {
			logout(ftp);
			throw new IOException("FTP acces denied");
		}
		// FTPS protects the data connections as well as the control connection
		if (ftp instanceof FTPSClient) {
			((FTPSClient) ftp).execPBSZ(0);
			((FTPSClient) ftp).execPROT("P");
		}

		log.debug("Remote system is {}", ftp.getSystemType());
		// Binary mode keeps bytes unchanged by line-ending conversion, and passive mode makes the
		// client open the data connections; both apply to this session only.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.setBufferSize(1024);
		ftp.enterLocalPassiveMode();
		ftp.setAutodetectUTF8(true);

		// The reply code reflects the last command sent to the server, the TYPE command from
		// setFileType.
		int reply = ftp.getReplyCode();

		if (!FTPReply.isPositiveCompletion(reply)) {
			ftp.disconnect();
			throw new IOException("FTP server refused connection");
		}
		return ftp;
	}

	@Override
	public boolean testConnection() {
		FTPClient ftp = null;
		try {
			ftp = getFTPClient();
			ftp.listFiles(importFolder.getPath()); // just to test the
													// connection
		} catch (Exception e) {
			// Any error, whether connecting, logging in or listing, reports the connection as
			// failing.
			return false;
		} finally {
			logout(ftp);
		}
		return true;
	}

	@Override
	public Object getFile(String path) {
		FTPClient ftp = null;
		try {
			ftp = getFTPClient();
			// Absolute paths are used as given; relative ones are joined to the import folder root
			// and normalized with forward slashes, so root "/in" and "sub/../a.pdf" give
			// "/in/a.pdf".
			String completePath = path.startsWith("/") ? path
					: FilenameUtils.normalize(importFolder.getPath() + "/" + path, true);
			return new FtpFile(completePath, ftp.mlistFile(completePath));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			logout(ftp);
		}
	}

	@Override
	public File getContentFile(String path) {
		try {
			String completePath = path.startsWith("/") ? path
					: FilenameUtils.normalize(importFolder.getPath() + "/" + path, true);
			log.debug("Get content of file {}", completePath);
			// The caller owns the returned temp file and must delete it.
			return downloadFile(new FtpFile(completePath, null));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Null is returned only for errors outside the transfer; a failed transfer yields a
			// temp file that does not exist.
			return null;
		}
	}
}
