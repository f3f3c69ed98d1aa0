/*
 * Crawler helper for an import folder on an FTP or FTPS server. Each public operation opens its
 * own connection through getFTPClient and closes it through logout in a finally block, so no
 * client is shared between calls. Remote entries pass through the Object parameters as FtpFile
 * values built by list. Importing, checking in and reading an index download the remote file into
 * a local temp file, hand that to the document manager or index parser, and then delete it.
 * Index-driven import tries index.xml first and falls back to index.csv, both read from the remote
 * root.
 */
package com.belrorel.importfolder.ftp;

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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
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

/**
 * Extracts information about documents from the FTP folder
 */
public class FTPHelper extends CrawlerHelper {

	/**
	 * Static logger for this class; it hides the log field the base class provides.
	 */
	protected static Logger log = LoggerFactory.getLogger(FTPHelper.class);

	public FTPHelper(ImportFolder importFolder) throws PersistenceException {
		super(importFolder);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws Exception {
		FtpFile ftpFile = (FtpFile) file;
		// A fresh connection for each check-in; the temp file is deleted and the connection closed
		// even if checkin throws.
		FTPClient ftp = getFTPClient();
		File localFile = null;
		try {
			localFile = downloadFile(ftpFile, ftp);
			checkin(file, docId, owner, ftpFile.getName(), ftpFile.getPath(), localFile);
		} finally {
			if (localFile != null)
				FileUtil.strongDelete(localFile);
			logout(ftp);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp) throws Exception {
		FtpFile ftpFile = (FtpFile) file;
		FTPClient ftp = getFTPClient();
		File localFile = null;
		try {
			localFile = downloadFile(ftpFile, ftp);
			// downloadFile deletes its temp file when the transfer fails, so a missing or
			// zero-length file means failure. An empty remote file is rejected the same way.
			if (!localFile.exists() || localFile.length() <= 0) {
				throw new Exception("Unable to download remote file");
			}

			// Tags stay null when the import folder defines none; otherwise they are parsed from
			// its tag string for the current tenant.
			Set<String> tags = null;
			if (StringUtils.isNotEmpty(importFolder.getTags()))
				tags = TagUtil.extractTags(tenant.getName(), importFolder.getTags());

			// History entry saved with the new document, recording a stored event by the owner
			// with an empty comment.
			DocumentHistory transaction = new DocumentHistory();
			transaction.setTenantId(folder.getTenantId());
			transaction.setEvent(DocumentEvent.STORED.toString());
			transaction.setComment("");
			transaction.setUser(owner);

			Document doc = new Document();
			doc.setTenantId(folder.getTenantId());
			doc.setFileName(ftpFile.getName());
			doc.setFolder(folder);
			doc.setLocale(importFolder.getLocale());
			doc.setTemplateId(importFolder.getTemplateId());
			doc.setOcrTemplateId(importFolder.getOcrTemplateId());
			doc.setBarcodeTemplateId(importFolder.getBarcodeTemplateId());
			doc.setTagsFromWords(tags);

			// With timestamp set, the current local time goes before the extension, e.g. scan.tif
			// becomes scan_<yyyyMMdd_HHmmss>.tif; a name without an extension gets only the
			// suffix.
			if (timestamp) {
				DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String title = FileUtil.getBaseName(ftpFile.getName()) + "_" + df.format(new Date());
				doc.setFileName(title + (StringUtils.isNotEmpty(FileUtil.getExtension(ftpFile.getName()))
						? "." + FileUtil.getExtension(ftpFile.getName())
						: ""));
			}

			// Both dates come from the remote listing timestamp, since getCreationDate delegates
			// to getLastModified.
			doc.setDate(getLastModified(file));
			doc.setCreation(getCreationDate(file));

			doc = documentManager.create(localFile, doc, transaction);
			log.debug("Imported new file {} into document {}", localFile.getPath(), doc.getFileName());

			return doc;
		} finally {
			// Runs on success and on failure, so neither the temp file nor the session outlives
			// the call.
			if (localFile != null)
				FileUtil.strongDelete(localFile);
			logout(ftp);
		}
	}

	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) throws Exception {
		// Each recursion level opens its own connection while the outer one stays open, so a tree
		// walked with depth n can hold up to n+1 connections at once.
		FTPClient ftp = getFTPClient();
		try {
			String dir = importFolder.getPath();
			// At the top call the parent is the configured root, built without a listing entry;
			// deeper calls list the FtpFile passed in.
			FtpFile ftpParent = new FtpFile(dir, null);
			if (parent != null) {
				ftpParent = (FtpFile) parent;
				dir = ftpParent.getPath();
			}

			// The filter drops dot-prefixed names and applies the name, size and start-date
			// checks; a null array means nothing is listed.
			FTPFile[] ftpFiles = ftp.listFiles(dir, new ImportFolderFTPFileFilter(importFolder));
			if (ftpFiles != null) {
				for (FTPFile ftpFile : ftpFiles) {
					// Child paths are joined with exactly one slash, e.g. dir /in or /in/ plus
					// a.txt both give /in/a.txt.
					String fullPath = dir;
					if (!fullPath.endsWith("/"))
						fullPath += "/";
					fullPath += ftpFile.getName();
					FtpFile f = new FtpFile(fullPath, ftpFile);
					// Enter subdirectories while depth allows; a failure in a subtree is logged
					// and the remaining entries of this directory are still processed.
					if (f.isDirectory() && depth >= 1)
						try {
							list(f, depth - 1, folders, files, max, cache);
						} catch (Throwable e) {
							log.error("Access denied on {}", ftpParent.getPath());
						}

					// Directories go to folders at every level. For files, max is checked before
					// each add, and the early return still logs out through the finally block.
					if (ftpFile.isDirectory())
						folders.add(new FtpFile(fullPath, ftpFile));
					else {
						if (max > 0 && files.size() >= max)
							return;
						if (toBeImported(f, cache)) {
							files.add(f);
							log.debug("Listing file {}", f.getPath());
						}
					}
				}
			}
		} finally {
			logout(ftp);
		}
	}

	/**
	 * Copies the remote file into a new "ftp-" temp file through a 10 KB buffer. When the transfer
	 * fails the temp file is deleted and returned, so the caller must check that it exists.
	 */
	private File downloadFile(FtpFile f, FTPClient ftp) throws Exception {
		log.debug("Downloading remote file {}", f.getPath());
		File tmpFile = FileUtil.createTempFile("ftp-", null);
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), 10240);) {
			// retrieveFile returns false when the transfer does not succeed; the server's reply
			// text becomes an IOException so that case takes the same cleanup path as a thrown
			// one.
			if (!ftp.retrieveFile(f.getPath(), os))
				throw new IOException(ftp.getReplyString());
			return tmpFile;
		} catch (IOException t) {
			log.warn("File {} not found", f.getPath());
			FileUtil.strongDelete(tmpFile);
			return tmpFile;
		}
	}

	private class ImportFolderFTPFileFilter implements FTPFileFilter {
		private ImportFolder importFolder;

		public ImportFolderFTPFileFilter(ImportFolder importFolder) {
			this.importFolder = importFolder;
		}

		@Override
		public boolean accept(FTPFile file) {
			// Dot-prefixed names are rejected before the directory check, so such directories are
			// never entered.
			if (file.getName().startsWith("."))
				return false;

			if (file.isDirectory())
				return true;

			boolean accepted = importFolder.isAllowed(file.getName());

			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0
					&& file.getSize() > importFolder.getMaxSize())
				accepted = false;

			// The start date is compared with the timestamp from the server's listing entry.
			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(file.getTimestamp().getTime()))
				accepted = false;

			return accepted;
		}
	}

	@Override
	public String getName(Object file) throws Exception {
		FtpFile ftpFile = (FtpFile) file;
		return ftpFile.getName();
	}

	@Override
	public String getPath(Object file) throws Exception {
		FtpFile ftpFile = (FtpFile) file;
		// Cuts the root prefix off the full path, e.g. root /in and /in/sub/a.txt give /sub/a.txt;
		// the leading slash is kept.
		return ftpFile.getPath().substring(importFolder.getPath().length());
	}

	@Override
	public Date getLastModified(Object file) {
		try {
			// The timestamp comes from the listing entry; any failure is logged and replaced by
			// the current time.
			return ((FtpFile) file).getTimestamp().getTime();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		return getLastModified(file);
	}

	@Override
	public void importUsingIndex(ImportFolderCrawler crawler) throws Exception {
		// One connection serves both index downloads and is closed in the finally block.
		FTPClient ftp = getFTPClient();
		File indexFile = null;
		try {
			TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);

			List<Template> allTemplates = templateDao.findAll();
			Map<String, Template> templates = new HashMap<>();
			for (Template template : allTemplates)
				templates.put(template.getName(), template);

			FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
			List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());

			// Because downloadFile signals failure through a missing file, the exists and length
			// check decides whether index.xml is used; otherwise index.csv is downloaded.
			indexFile = downloadFile(new FtpFile(importFolder.getPath() + "/index.xml", null), ftp);
			if (indexFile.exists() && indexFile.length() > 0) {
				log.debug("Analyzing index file: {}", indexFile.getName());
				ImportFolderIndexHandler indexHandler = new ImportFolderIndexHandler(importFolder, crawler, templates,
						workspaces, tenant);
				// The XML index is parsed from the temp file's bytes.
				new Index(FileUtils.readFileToByteArray(indexFile), indexHandler);
			} else {
				indexFile = downloadFile(new FtpFile(importFolder.getPath() + "/index.csv", null), ftp);
				if (indexFile.exists() && indexFile.length() > 0) {
					log.debug("Analyzing index file: {}", indexFile.getName());
					try (IndexCSV index = new IndexCSV(crawler, importFolder, templates, workspaces, indexFile);) {
						index.importDocuments();
					}
				}
			}
		} finally {
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
			logout(ftp);
		}
	}

	@Override
	public int importDocumentsCount() throws Exception {
		FTPClient ftp = getFTPClient();
		File indexFile = null;
		try {
			indexFile = downloadFile(new FtpFile(importFolder.getPath() + "/index.xml", null), ftp);
			if (indexFile.exists() && indexFile.length() > 0) {
				IndexHeaderHandler handler = new IndexHeaderHandler();
				Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
				return (int) index.getCount();
			} else {
				// The failed or empty index.xml temp file is removed before indexFile is reused
				// for the CSV download.
				if (indexFile != null)
					FileUtil.strongDelete(indexFile);
				indexFile = downloadFile(new FtpFile(importFolder.getPath() + "/index.csv", null), ftp);
				if (indexFile.exists() && indexFile.length() > 0) {
					try (IndexCSV index = new IndexCSV(importFolder, indexFile);) {
						return (int) index.count();
					}
				}
			}

			// -1 when neither index file could be downloaded with content.
			return -1;
		} finally {
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
			logout(ftp);
		}
	}

	@Override
	public boolean deleteFile(Object file) {
		FtpFile ftpFile = (FtpFile) file;

		FTPClient ftp = null;
		try {
			ftp = getFTPClient();
			// An entry flagged as a directory goes to removeDirectory and anything else to
			// deleteFile; the result is true whenever neither call throws.
			if (ftpFile.isDirectory())
				ftp.removeDirectory(ftpFile.getPath());
			else
				ftp.deleteFile(ftpFile.getPath());
			return true;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			logout(ftp);
		}
	}

	/**
	 * Accepts null so finally blocks can call it before a client exists; errors from logout or
	 * disconnect are ignored.
	 */
	private void logout(FTPClient ftp) {
		if (ftp != null)
			try {
				ftp.logout();
				ftp.disconnect();
			} catch (Throwable t) {
			}
	}

	private FTPClient getFTPClient() throws SocketException, IOException {
		FTPClient ftp;
		// Any provider other than plain FTP gets an FTPS client built with the PROVIDER_FTPS
		// constant and a trust manager that validates the server certificate.
		if (ImportFolder.PROVIDER_FTP.equals(importFolder.getProvider()))
			ftp = new FTPClient();
		else {
			FTPSClient ftps = new FTPSClient(ImportFolder.PROVIDER_FTPS);
			ftp = ftps;
			ftps.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
		}
		FTPClientConfig config = new FTPClientConfig();
		ftp.configure(config);

		// A missing or non-positive port connects on the client's default port; a non-numeric port
		// string makes parseInt throw NumberFormatException.
		int port = -1;
		if (importFolder.getPort() != null)
			port = Integer.parseInt(importFolder.getPort());

		if (port > 0)
			ftp.connect(importFolder.getHost(), port);
		else
			ftp.connect(importFolder.getHost());
		log.debug("Connected to {} on {}", importFolder.getHost(), port > 0 ? port : ftp.getDefaultPort());

		// The stored password passes through decryptPassword before login; a refused login closes
		// the session before throwing.
		if (!ftp.login(importFolder.getUsername(), ImportFolder.decryptPassword(importFolder.getPassword()))) {
			logout(ftp);
			throw new IOException("FTP acces denied");
		}

		log.debug("Remote system is {}", ftp.getSystemType());

		// Passive mode and binary type are set before any transfer, so the client opens the data
		// connections and files are not changed by ASCII line-ending conversion.
		ftp.enterLocalPassiveMode();

		ftp.setFileType(FTP.BINARY_FILE_TYPE);

		// The reply code checked is the one from the last command, setting the file type; anything
		// but a positive completion disconnects and fails.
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
			// Success needs a connection, a login and a root listing that does not throw.
			ftp.listFiles(importFolder.getPath());
			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			logout(ftp);
		}
	}

	@Override
	public Object getFile(String path) {
		FTPClient ftp = null;
		try {
			ftp = getFTPClient();
			return ftp.mlistFile(path);
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			logout(ftp);
		}
	}

	@Override
	public File getContentFile(String path) {
		// Returns null, or a file that does not exist, on any failure. Otherwise the caller owns the
		// returned temp file and must delete it.
		FTPClient ftp = null;
		try {
			// The entry is looked up on one connection and downloaded on a second; a failed lookup
			// makes the cast throw, and that, like any download error, yields null.
			FTPFile ftpFile = (FTPFile) getFile(path);
			ftp = getFTPClient();
			return downloadFile(new FtpFile(path, ftpFile), ftp);
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			logout(ftp);
		}
	}
}
