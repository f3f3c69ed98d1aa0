/*
 * Imports documents from a remote directory over SFTP through JSch, fulfilling the crawler helper
 * contract of listing entries, downloading content, creating or checking in documents, reading
 * index files, counting and deleting. Each method that talks to the server gets a fresh connection
 * from getSFTPClient and releases it through logout in a finally block, so no session is shared
 * between calls, and the recursive listing opens one more connection per subdirectory. Downloads
 * land in a temporary local file that the calling method deletes once the document has been
 * created or checked in. Index handling tries index.xml first and turns to index.csv only when the
 * XML download is missing or empty.
 */
package com.belrorel.importfolder.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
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
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP Helper for importing files from SFTP
 */
public class SFTPHelper extends CrawlerHelper {

	protected static Logger log = LoggerFactory.getLogger(SFTPHelper.class);

	public SFTPHelper(ImportFolder importFolder) throws PersistenceException {
		super(importFolder);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws Exception {
		SFTPFile sftpFile = (SFTPFile) file;
		SFTPClient sftp = getSFTPClient();
		File localFile = null;
		try {
			localFile = downloadFile(sftpFile, sftp);
			// Unlike importFile, no check is made here that the download produced any content
			// before the check-in.
			checkin(file, docId, owner, sftpFile.getName(), sftpFile.getPath(), localFile);
		} finally {
			if (localFile != null)
				FileUtil.strongDelete(localFile);
			logout(sftp);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp) throws Exception {
		log.debug("SFTPHelper.importFile()");
		SFTPFile sftpFile = (SFTPFile) file;
		SFTPClient sftp = getSFTPClient();
		File localFile = null;
		try {
			localFile = downloadFile(sftpFile, sftp);
			log.debug("SFTPHelper.importFile() {}", localFile);
			if (localFile != null) {
				log.debug("localFile.exists() {}", localFile.exists());
				log.debug("localFile.length() {}", localFile.length());
			}
			// downloadFile still returns the temp path after deleting it for a missing remote
			// file, so exists() and length() are what detect a failed or empty download and lead
			// to the exception below.
			if (localFile != null && localFile.exists() && localFile.length() > 0) {
				Set<String> tags = null;
				// Tags are parsed only when the import folder defines some; otherwise null is
				// passed to setTagsFromWords.
				if (StringUtils.isNotEmpty(importFolder.getTags()))
					tags = TagUtil.extractTags(tenant.getName(), importFolder.getTags());

				DocumentHistory transaction = new DocumentHistory();
				transaction.setTenantId(folder.getTenantId());
				transaction.setEvent(DocumentEvent.STORED.toString());
				transaction.setComment("");
				transaction.setUser(owner);

				Document doc = new Document();
				doc.setTenantId(folder.getTenantId());
				doc.setFileName(sftpFile.getName());
				doc.setFolder(folder);
				doc.setLocale(importFolder.getLocale());
				doc.setTemplateId(importFolder.getTemplateId());
				doc.setOcrTemplateId(importFolder.getOcrTemplateId());
				doc.setBarcodeTemplateId(importFolder.getBarcodeTemplateId());
				doc.setTagsFromWords(tags);

				// With timestamp set, "report.pdf" becomes "report_" plus the current time in
				// yyyyMMdd_HHmmss form plus ".pdf"; a name with no extension gets no trailing dot.
				if (timestamp) {
					DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String title = FileUtil.getBaseName(sftpFile.getName()) + "_" + df.format(new Date());
					doc.setFileName(title + (StringUtils.isNotEmpty(FileUtil.getExtension(sftpFile.getName()))
							? "." + FileUtil.getExtension(sftpFile.getName())
							: ""));
				}

				// Creation gets the same value as the date, because getCreationDate delegates to
				// getLastModified.
				doc.setDate(getLastModified(file));
				doc.setCreation(getCreationDate(file));

				doc = documentManager.create(localFile, doc, transaction);
				log.debug("Imported new file {} into document {}", localFile.getPath(), doc.getFileName());
				return doc;
			} else {
				throw new Exception("Unable to download remote file");
			}

		} finally {
			if (localFile != null)
				FileUtil.strongDelete(localFile);
			logout(sftp);
		}
	}

	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) throws Exception {
		SFTPClient sftp = getSFTPClient();
		try {
			// A null parent means the configured import folder path; its SFTPFile has no ls entry.
			String dir = importFolder.getPath();
			SFTPFile sftpParent = new SFTPFile(dir, null);
			if (parent != null) {
				sftpParent = (SFTPFile) parent;
				dir = sftpParent.getPath();
			}

			Vector entries = sftp.ls(dir);
			if (entries != null) {
				for (Object o : entries) {
					ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;

					// A slash is added only when missing, so "/in" and "/in/" both give
					// "/in/a.txt" for entry "a.txt".
					String fullPath = dir;
					if (!fullPath.endsWith("/"))
						fullPath += "/";
					fullPath += entry.getFilename();
					SFTPFile f = new SFTPFile(fullPath, entry);

					// Skipping dot names also drops the "." and ".." entries, which would
					// otherwise make the listing recurse into itself or its parent.
					if (f.getName().startsWith("."))
						continue;

					// Filters apply only to files: name pattern, size limit when positive, and
					// start date, which rejects files last modified before it.
					if (!f.isDirectory()) {
						boolean accepted = importFolder.isAllowed(f.getName());
						if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0
								&& f.getSize() > importFolder.getMaxSize())
							accepted = false;
						if (importFolder.getStartDate() != null && importFolder.getStartDate().after(f.getLastModified()))
							accepted = false;
						if (!accepted)
							continue;
					}

					// Each subdirectory is listed through the public list, on its own connection;
					// a failure there is logged with the parent path and the rest of this
					// directory is still listed.
					if (f.isDirectory() && depth >= 1)
						try {
							list(f, depth - 1, folders, files, max, cache);
						} catch (Throwable t) {
							log.error("Access denied on {}", sftpParent.getPath());
						}

					// Directories are added to folders even when depth stops the descent.
					if (f.isDirectory())
						folders.add(f);
					else {
						// The files list is shared across recursion, so with max 10, once 10 files
						// are collected the next file entry ends this directory's loop, including
						// any subdirectories after it.
						if (max > 0 && files.size() >= max)
							break;
						else if (toBeImported(f, cache)) {
							files.add(f);
							log.debug("Listing file {}", f.getPath());
						}
					}
				}
			}
		} finally {
			logout(sftp);
		}
	}

	private File downloadFile(SFTPFile f, SFTPClient sftp) throws Exception {
		// On SftpException the temp file is deleted but its path is still returned, so callers
		// must test exists() and length(); other exceptions propagate.
		File tmpFile = FileUtil.createTempFile("ftp-", null);
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), 10240)) {
			sftp.retrieveFile(f.getPath(), os);
		} catch (SftpException t) {
			log.warn("File {} not found", f.getPath());
			FileUtil.strongDelete(tmpFile);
		}
		return tmpFile;
	}

	@Override
	public String getName(Object file) throws Exception {
		SFTPFile sftpFile = (SFTPFile) file;
		return sftpFile.getName();
	}

	@Override
	public String getPath(Object file) throws Exception {
		SFTPFile sftpFile = (SFTPFile) file;
		// The folder prefix is cut by length: folder "/in" and path "/in/sub/a.txt" give
		// "/sub/a.txt"; a path shorter than the folder path makes substring throw.
		return sftpFile.getPath().substring(importFolder.getPath().length());
	}

	@Override
	public Date getLastModified(Object file) {
		// Any failure, including a cast error, is logged and replaced by the current time.
		try {
			SFTPFile sftpFile = (SFTPFile) file;
			return sftpFile.getLastModified();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		return getLastModified(file);
	}

	@Override
	public void importUsingIndex(ImportFolderCrawler crawler) throws Exception {
		SFTPClient sftp = getSFTPClient();
		TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
		List<Template> allTemplates = templateDao.findAll();
		// Build a map of templates, the key is the template name
		Map<String, Template> templates = new HashMap<String, Template>();
		for (Template template : allTemplates)
			templates.put(template.getName(), template);
		FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
		List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());

		File indexFile = null;
		try {
			indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.xml", null), sftp);
			if (indexFile.exists() && indexFile.length() > 0) {
				log.debug("Analyzing index file: {}", indexFile.getName());

				ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler, templates,
						workspaces, tenant);
				new Index(FileUtils.readFileToByteArray(indexFile), handler);
			} else {
				indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.csv", null), sftp);
				if (indexFile.exists() && indexFile.length() > 0) {
					log.debug("Analyzing index file: {}", indexFile.getName());
					try (IndexCSV index = new IndexCSV(crawler, importFolder, templates,
							folderDao.findWorkspaces(importFolder.getTenantId()), indexFile);) {
						index.importDocuments();
					}
				}
			}
		} catch (Throwable t) {
			// Any Throwable, errors included, reaches the caller wrapped in a plain Exception.
			throw new Exception(t);
		} finally {
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
			logout(sftp);
		}
	}

	@Override
	public int importDocumentsCount() throws Exception {
		SFTPClient sftp = getSFTPClient();
		File indexFile = null;
		try {
			indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.xml", null), sftp);
			if (indexFile.exists() && indexFile.length() > 0) {
				IndexHeaderHandler handler = new IndexHeaderHandler();
				Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
				return (int) index.getCount();
			} else {
				if (indexFile != null)
					FileUtil.strongDelete(indexFile);
				indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.csv", null), sftp);
				if (indexFile.exists() && indexFile.length() > 0) {
					if (indexFile.exists() && indexFile.length() > 0) {
						try (IndexCSV index = new IndexCSV(importFolder, indexFile);) {
							return (int) index.count();
						}
					} else {
						return -1;
					}
				} else {
					return -1;
				}
			}
		} finally {
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
			logout(sftp);
		}
	}

	@Override
	public boolean deleteFile(Object file) {
		SFTPFile sftpFile = (SFTPFile) file;
		SFTPClient sftp = null;
		try {
			sftp = getSFTPClient();
			if (sftpFile.isDirectory())
				sftp.rmdir(sftpFile.getPath());
			else
				sftp.rm(sftpFile.getPath());
			// Success means only that rm or rmdir did not throw.
			return true;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			return false;
		} finally {
			logout(sftp);
		}
	}

	/**
	 * Accepts null so finally blocks can call it even when getSFTPClient failed.
	 */
	private void logout(SFTPClient sftp) {
		if (sftp != null) {
			try {
				sftp.logout();
			} catch (Throwable t) {
				// failures on logout are ignored
			}
		}
	}

	private SFTPClient getSFTPClient() throws SocketException, IOException, JSchException, SftpException {
		JSch jsch = new JSch();
		Session session = null;
		Channel channel = null;
		ChannelSftp sftpChannel = null;

		// A null or non-positive port falls back to the JSch default port; a non-numeric value
		// throws NumberFormatException.
		int port = -1;
		if (importFolder.getPort() != null)
			port = Integer.parseInt(importFolder.getPort());
		if (port > 0)
			session = jsch.getSession(importFolder.getUsername(), importFolder.getHost(), port);
		else
			session = jsch.getSession(importFolder.getUsername(), importFolder.getHost());
		log.debug("***  SFTP Session created.   ***");
		session.setPassword(ImportFolder.decryptPassword(importFolder.getPassword()));
		Properties config = new Properties();
		// With StrictHostKeyChecking "no", JSch connects to hosts whose key is not yet known
		// without asking.
		config.put("StrictHostKeyChecking", "no");
		session.setConfig(config);

		session.connect();
		log.debug("***   Session connected.   ***");

		log.debug("***   Opening FTP Channel.   ***");
		try {
			channel = session.openChannel("sftp");
			channel.connect();
			sftpChannel = (ChannelSftp) channel;

			log.debug("***   Changing to FTP remote dir: " + importFolder.getPath() + "   ***");
			// Changing into the import folder makes it the working directory, which testConnection
			// relies on when listing ".".
			sftpChannel.cd(importFolder.getPath());
		} catch (JSchException | SftpException e) {
			// If opening the channel or changing directory fails, the connected session is closed
			// through a throwaway SFTPClient before the exception is rethrown.
			new SFTPClient(session, channel, sftpChannel).logout();
			throw e;
		}

		return new SFTPClient(session, channel, sftpChannel);
	}

	@Override
	public boolean testConnection() {
		SFTPClient sftp = null;
		try {
			sftp = getSFTPClient();
			sftp.ls(".");

			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			logout(sftp);
		}
	}

	@Override
	public Object getFile(String path) {
		// No server call is made; the path is used as given and the file has no ls entry.
		return new SFTPFile(path, null);
	}

	@Override
	public File getContentFile(String path) {
		SFTPClient sftp = null;
		try {
			sftp = getSFTPClient();
			// A missing remote file yields a temp path that no longer exists rather than null.
			return downloadFile((SFTPFile) getFile(path), sftp);
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			logout(sftp);
		}
	}
}
