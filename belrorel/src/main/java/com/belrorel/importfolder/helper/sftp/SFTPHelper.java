/*
 * Serves an import folder on an SFTP server for the crawler. Each public operation opens its own
 * connection through getSFTPClient, works on it and closes it in a finally block through logout,
 * so no connection is shared between calls. Listing walks the remote tree recursively, wrapping
 * each entry in an SFTPFile whose full path is built from the parent path and the entry name, and
 * filters entries by name, size and start date. Imports and checkins download the remote file into
 * a temporary local file, hand it to the inherited create or checkin, then delete it. Index
 * imports try index.xml first and fall back to index.csv.
 */
package com.belrorel.importfolder.helper.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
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
import com.belrorel.util.exception.SkipException;
import com.belrorel.util.exception.StopException;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.spring.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * This is the SFTP implementation of the CrawlerHelper
 */
public class SFTPHelper extends CrawlerHelper {

	private static final Logger log = LoggerFactory.getLogger(SFTPHelper.class);

	public SFTPHelper(ImportFolder importFolder, Crawler crawler) throws PersistenceException {
		super(importFolder, crawler);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException {
		SFTPFile sftpFile = (SFTPFile) file;
		SFTPClient sftp = getSFTPClient();
		File localFile = null;
		try {
			localFile = downloadFile(sftpFile, sftp);

			checkin(file, docId, owner, sftpFile.getName(), sftpFile.getPath(), localFile);
		} finally {
			// The temporary copy is removed and the connection closed whether the checkin succeeds
			// or fails.
			FileUtil.delete(localFile);
			logout(sftp);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp)
			throws IOException, PersistenceException {
		log.debug("SFTPHelper.importFile()");
		SFTPFile sftpFile = (SFTPFile) file;
		SFTPClient sftp = getSFTPClient();
		File localFile = null;

		try {
			localFile = downloadFile(sftpFile, sftp);
			// downloadFile deletes the temporary file when the transfer fails but still returns
			// it, so a failure shows up here as a file that does not exist. A zero-length remote
			// file is also treated as a failure, so empty files are never imported.
			if (localFile == null || (!localFile.exists()) || localFile.length() <= 0)
				throw new IOException("Unable to download remote file");

			return create(file, folder, owner, timestamp, sftpFile.getName(), sftpFile.getPath(), localFile);
		} finally {
			FileUtil.delete(localFile);
			logout(sftp);
		}
	}

	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) throws IOException {
		SFTPClient sftp = getSFTPClient();

		try {
			// With a null parent the listing starts at the import folder's path; otherwise it
			// starts at the parent's full path.
			String dir = importFolder.getPath();
			SFTPFile sftpParent = new SFTPFile(dir, null);
			if (parent != null) {
				sftpParent = (SFTPFile) parent;
				dir = sftpParent.getPath();
			}

			List<LsEntry> entries = sftp.ls(dir);
			// An empty listing returns without touching either list.
			if (CollectionUtils.isEmpty(entries))
				return;

			list(entries, depth, folders, files, max, cache, dir);
		} catch (SftpException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			logout(sftp);
		}
	}

	private void list(List<LsEntry> entries, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache, String dir) throws IOException {
		for (LsEntry entry : entries) {
			try {
				SFTPFile f = getFullPathFile(dir, entry);

				// A SkipException drops only this entry. A StopException ends the loop for this
				// directory level only.
				list(f, folders, files, depth, max, cache);
			} catch (SkipException e) {
				// this entry is not to be listed, go on with the next one
			} catch (StopException e) {
				break;
			}
		}
	}

	private void list(SFTPFile f, List<Object> folders, List<Object> files, int depth, long max,
			ImportFolderCache cache) throws SkipException, StopException, IOException {
		// Validation runs before recursion, so hidden directories are never descended into. This
		// also drops the "." and ".." entries that ls returns, which would otherwise make the walk
		// recurse forever.
		validateFile(f);
		// Subdirectories are walked before being added, so nested folders appear in the folders
		// list ahead of the folder that holds them.
		listsNotEmptyDirectory(f, folders, files, depth, max, cache);

		if (f.isDirectory())
			folders.add(f);
		else {
			// A max of zero or less means no limit. The check runs before adding, so with max 2
			// and two files already collected, the third file throws.
			if (max > 0 && files.size() >= max)
				throw new StopException();

			else if (toBeImported(f, cache)) {
				files.add(f);
				log.debug("Listing file {}", f.getPath());
			}
		}
	}

	private void validateFile(SFTPFile f) throws SkipException {
		// Names starting with a dot are skipped for files and directories alike.
		if (f.getName().startsWith("."))
			throw new SkipException();

		if (!f.isDirectory()) {
			boolean accepted = importFolder.isAllowed(f.getName());
			// A null or non-positive max size means no size limit.
			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0)
				if (f.getSize() > importFolder.getMaxSize())
					accepted = false;

			// Files modified before the start date are skipped, while a file modified exactly at
			// the start date is kept.
			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(f.getLastModified()))
				accepted = false;

			if (!accepted)
				throw new SkipException();
		}
	}

	private void listsNotEmptyDirectory(SFTPFile f, List<Object> folders, List<Object> files, int depth, long max,
			ImportFolderCache cache) {
		// Depth 0 lists only the current level. Each recursive call goes through the public list,
		// so it opens its own connection and catches its own StopException. Once the limit is
		// reached, every later file in any level therefore throws again.
		if (f.isDirectory() && depth >= 1)
			try {
				list(f, depth - 1, folders, files, max, cache);
			} catch (Exception e) {
				// A subdirectory that cannot be listed is logged and skipped, so the listing of
				// its siblings goes on.
				log.error("Access denied on {}", f.getName());
			}
	}

	private SFTPFile getFullPathFile(String dir, LsEntry entry) {
		String fullPath = dir;
		// A separator is added only when missing: dir "/in" with entry "a.txt" gives "/in/a.txt",
		// and dir "/" gives "/a.txt".
		if (!fullPath.endsWith("/"))
			fullPath += "/";
		fullPath += entry.getFilename();
		return new SFTPFile(fullPath, entry);
	}

	private File downloadFile(SFTPFile f, SFTPClient sftp) throws IOException {
		// The caller owns the returned temporary file and must delete it.
		File tmpFile = FileUtil.createTempFile("ftp-", null);

		// Closing the stream at the end of the try flushes the 10 KB buffer before the file is
		// returned.
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), 10 * 1024);) {
			sftp.retrieveFile(f.getPath(), os);
		} catch (SftpException e) {
			log.warn("File {} not found", f.getPath());
			FileUtil.delete(tmpFile);
		}
		return tmpFile;
	}

	@Override
	public String getName(Object file) {
		SFTPFile sftpFile = (SFTPFile) file;
		return sftpFile.getName();
	}

	@Override
	public String getPath(Object file) {
		SFTPFile sftpFile = (SFTPFile) file;
		// Strips the import folder path by its length: import path "/in" and file "/in/sub/a.txt"
		// give "/sub/a.txt".
		return sftpFile.getPath().substring(importFolder.getPath().length());
	}

	@Override
	public Date getLastModified(Object file) {
		try {
			// Falls back to the current time when the attributes are unavailable, for example for
			// an SFTPFile built without a listing entry.
			return ((SFTPFile) file).getLastModified();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		// No creation time is read from the listing, so the modification time is returned instead.
		return getLastModified(file);
	}

	@Override
	public void importUsingIndex(Crawler crawler) throws IOException, PersistenceException,
			ParserConfigurationException, SAXException {
		SFTPClient sftp = getSFTPClient();

		TemplateDAO templateDao = Context.get(TemplateDAO.class);
		List<Template> allTemplates = templateDao.findAll();
		// Templates are keyed by name, so with duplicate names the later one in the list wins.
		Map<String, Template> templates = new HashMap<String, Template>();
		for (Template template : allTemplates)
			templates.put(template.getName(), template);

		FolderDAO folderDao = Context.get(FolderDAO.class);
		List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());

		File indexFile = null;
		try {
			/*
			 * First try with XML index
			 */
			indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.xml", null), sftp);
			// The Index instance is not kept, so any effect comes from building it with the
			// handler.
			if (indexFile.exists() && indexFile.length() > 0) {
				log.debug("Analyzing index file: {}", indexFile.getName());

				ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler, templates,
						workspaces, tenant);
				new Index(FileUtils.readFileToByteArray(indexFile), handler);
			} else {
				/*
				 * Second try with CSV index
				 */
				FileUtil.delete(indexFile);
				indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.csv", null), sftp);
				// index.csv is read only when index.xml could not be downloaded or was empty.
				if (indexFile.exists() && indexFile.length() > 0) {
					log.debug("Analyzing index file: {}", indexFile.getName());
					try (IndexCSV index = new IndexCSV(crawler, importFolder, templates,
							folderDao.findWorkspaces(importFolder.getTenantId()), indexFile);) {
						index.importDocuments();
					}
				}
			}
		} finally {
			FileUtil.delete(indexFile);
			logout(sftp);
		}
	}

	@Override
	public int importDocumentsCount() throws IOException, PersistenceException, ParserConfigurationException,
			SAXException {
		SFTPClient sftp = getSFTPClient();
		File indexFile = null;
		try {
			/*
			 * First try with XML index
			 */
			indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.xml", null), sftp);
			if (indexFile.exists() && indexFile.length() > 0) {
				IndexHeaderHandler handler = new IndexHeaderHandler();
				Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
				// The XML header count is narrowed to int.
				return (int) index.getCount();
			} else {
				/*
				 * Second try with CSV index
				 */
				FileUtil.delete(indexFile);
				indexFile = downloadFile(new SFTPFile(importFolder.getPath() + "/index.csv", null), sftp);
				// When neither index file has content, -1 is returned.
				if (indexFile.exists() && indexFile.length() > 0) {
					try (IndexCSV csvIndex = new IndexCSV(importFolder, indexFile);) {
						return (int) csvIndex.count();
					}
				} else
					return -1;
			}
		} finally {
			FileUtil.delete(indexFile);
			logout(sftp);
		}
	}

	@Override
	public boolean deleteFile(Object file) {
		SFTPFile sftpFile = (SFTPFile) file;
		SFTPClient sftp = null;
		try {
			sftp = getSFTPClient();
			// rmdir requires an empty directory. For an SFTPFile without a listing entry,
			// isDirectory throws, and the catch below turns that into false.
			if (sftpFile.isDirectory())
				sftp.rmdir(sftpFile.getPath());
			else
				sftp.rm(sftpFile.getPath());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			// sftp is still null when the connection failed; logout ignores null.
			logout(sftp);
		}
		return true;
	}

	private void logout(SFTPClient sftp) {
		if (sftp != null) {
			try {
				// Errors while closing are swallowed, so they cannot replace the operation's own
				// result or exception.
				sftp.logout();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	private SFTPClient getSFTPClient() throws IOException {
		JSch jsch = new JSch();
		Session session = null;
		Channel channel = null;
		ChannelSftp sftpChannel = null;
		try {
			int port = -1;
			// A port that is not numeric raises NumberFormatException, which is rethrown below as
			// IOException. A null or non-positive port uses the library's default port.
			if (importFolder.getPort() != null)
				port = Integer.parseInt(importFolder.getPort());

			if (port > 0)
				session = jsch.getSession(importFolder.getUsername(), importFolder.getHost(), port);
			else
				session = jsch.getSession(importFolder.getUsername(), importFolder.getHost());
			log.debug("***  SFTP Session created.   ***");

			// The stored password is decrypted just before use.
			session.setPassword(ImportFolder.decryptPassword(importFolder.getPassword()));

			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.connect();

			log.debug("***   Session connected.   ***");
			log.debug("***   Opening FTP Channel.   ***");
			channel = session.openChannel("sftp");
			channel.connect();
			sftpChannel = (ChannelSftp) channel;

			log.debug("***   Changing to FTP remote dir: {}   ***", importFolder.getPath());
			// Changing to the import folder path makes relative paths, such as "." in
			// testConnection, resolve against it.
			sftpChannel.cd(importFolder.getPath());
			return new SFTPClient(session, channel, sftpChannel);
		} catch (NumberFormatException | JSchException | SftpException e) {
			// Closes whatever was opened before the failure; SFTPClient.logout skips the parts
			// that are still null.
			new SFTPClient(session, channel, sftpChannel).logout();
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public boolean testConnection() {
		boolean connected = false;
		SFTPClient sftp = null;
		try {
			sftp = getSFTPClient();
			// Listing proves that the channel is usable, not just that the connection was opened.
			sftp.ls(".");
			connected = true;
		} catch (Exception t) {
			connected = false;
		} finally {
			logout(sftp);
		}
		return connected;
	}

	@Override
	public Object getFile(String path) {
		SFTPClient sftp = null;
		try {
			sftp = getSFTPClient();
			// The listing of a file holds just its own entry, with the attributes
			return new SFTPFile(path, sftp.ls(path).get(0));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// On failure only the path is kept, so this object serves getPath and getName while
			// its attribute getters throw.
			return new SFTPFile(path, null);
		} finally {
			logout(sftp);
		}
	}

	@Override
	public File getContentFile(String path) {
		SFTPClient sftp = null;
		try {
			sftp = getSFTPClient();
			// getFile opens and closes its own second connection, while the download runs on this
			// one. A failed transfer yields a File that no longer exists rather than null.
			return downloadFile((SFTPFile) getFile(path), sftp);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			logout(sftp);
		}
		
		// null is returned only when opening the connection or listing the file throws.
		return null;
	}
}
