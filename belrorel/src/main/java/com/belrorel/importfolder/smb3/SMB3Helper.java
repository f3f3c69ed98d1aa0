/*
 * Imports files from an SMB share into the document repository for one import folder, using the
 * smbj client to list, read and delete remote files. Each remote operation builds its own client,
 * connection, authenticated session and disk share from the folder's host, credentials and path,
 * and closes them through nested try-with-resources before returning. getShareAndPath splits the
 * folder path into a share name and a path inside that share, and file paths are kept relative to
 * the share root. Content reaches the document manager by downloading it to a temporary local
 * file. Index-driven import reads index.xml and index.csv found directly under the import path.
 */
package com.belrorel.importfolder.smb3;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to manage SMB3 crawler jobs
 * 
 */
public class SMB3Helper extends CrawlerHelper {

	protected static Logger log = LoggerFactory.getLogger(SMB3Helper.class);

	public SMB3Helper(ImportFolder importFolder) throws PersistenceException {
		super(importFolder);
	}

	/**
	 * Downloads the remote file, passes it with the remote name and path to the inherited checkin,
	 * then deletes the temporary copy whether checkin succeeds or throws.
	 */
	@Override
	public void checkinFile(Object file, long docId, User owner) throws Exception {
		File localFile = null;

		try {
			// The argument must be an SMB3File. Any other type throws ClassCastException before a
			// download starts, so localFile stays null and the finally block does nothing.
			SMB3File smbFile = (SMB3File) file;
			localFile = downloadFile(smbFile);

			checkin(file, docId, owner, smbFile.getName(), smbFile.getPath(), localFile);
		} finally {
			if (localFile != null)
				FileUtil.strongDelete(localFile);
		}
	}

	/**
	 * Builds a new Document from the downloaded copy and the import folder's locale, templates and
	 * tags, records a STORED history entry for the owner, and persists both through
	 * documentManager.create. The temporary file is removed in the finally block.
	 */
	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp) throws Exception {
		File localFile = null;
		try {
			SMB3File smbFile = (SMB3File) file;
			localFile = downloadFile(smbFile);
			// A zero-length download counts as a failure, so empty remote files are never
			// imported. The finally block still removes the empty temp file.
			if (!localFile.exists() || localFile.length() <= 0L)
				throw new Exception("Unable to download remote file");

			Set<String> tags = null;
			// tags stays null when the import folder defines no tags.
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

			// With timestamping, "report.pdf" becomes "report_<yyyyMMdd_HHmmss>.pdf" using the
			// current time. A name with no extension gets no trailing dot. This replaces the file
			// name set above.
			if (timestamp) {
				DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");

				String title = FileUtil.getBaseName(smbFile.getName()) + "_" + df.format(new Date());
				doc.setFileName(title
						+ (StringUtils.isNotEmpty(FileUtil.getExtension(smbFile.getName()))
								? "." + FileUtil.getExtension(smbFile.getName())
								: ""));
			}
			// Both dates come from the fallback methods below, so a missing timestamp never aborts
			// the import.
			doc.setDate(getLastModified(file));
			doc.setCreation(getCreationDate(file));

			// doc is reassigned to the instance returned by create, so the log line and the caller
			// see the persisted document.
			doc = documentManager.create(localFile, doc, transaction);
			log.debug("Imported new file {} into document {}", localFile.getPath(), doc.getFileName());

			return doc;
		} finally {
			if (localFile != null)
				FileUtil.strongDelete(localFile);
		}
	}

	/**
	 * Streams the remote file at f's share-relative path into a new "smb3-" temp file over a fresh
	 * session. On any exception the temp file is deleted and the exception rethrown, so a caller
	 * only gets a file on success and must then delete it itself.
	 */
	private File downloadFile(SMB3File f) throws Exception {
		File tmpFile = FileUtil.createTempFile("smb3-", null);

		try (SMBClient client = getSMBClient()) {
			try (Connection connection = client.connect(importFolder.getHost())) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();
				try (Session session = connection.authenticate(ac)) {
					try (DiskShare share = (DiskShare) session.connectShare(shareAndPath[0])) {
						com.hierynomus.smbj.share.File remoteFile = null;
						try {
							// FILE_OPEN makes the call fail when the file is absent instead of
							// creating it. FILE_NON_DIRECTORY_FILE makes it fail when the path is
							// a directory.
							remoteFile = share.openFile(f.getPath(), new HashSet<>(Arrays.asList(AccessMask.GENERIC_READ)),
									new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL)),
									new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_READ)),
									SMB2CreateDisposition.FILE_OPEN,
									new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)));

							FileUtil.writeFile(remoteFile.getInputStream(), tmpFile.getAbsolutePath());
						} finally {
							if (remoteFile != null) {
								remoteFile.close();
							}
						}
						
						// Returning from inside the resource blocks still closes the share,
						// session, connection and client before the caller gets the file.
						return tmpFile;
					}
				}
			}
		} catch (Exception e) {
			FileUtil.strongDelete(tmpFile);
			throw e;
		}
	}

	@Override
	public String getName(Object file) throws Exception {
		SMB3File smbFile = (SMB3File) file;
		return smbFile.getName();
	}

	/**
	 * Strips the import folder's in-share prefix from the file path. For an import path
	 * "/docs/in/scans", the leading slash goes, the share segment "docs/" is dropped and a slash
	 * is appended, giving "in/scans/". A file at "in/scans/a/b.pdf" then becomes "a/b.pdf". Paths
	 * without the prefix are returned unchanged.
	 */
	@Override
	public String getPath(Object file) throws Exception {
		String path = (((SMB3File) file)).getPath();
		String importFolderPath = importFolder.getPath();
		if (importFolderPath.startsWith("/"))
			importFolderPath = importFolderPath.substring(1);
		// If no slash remains, indexOf gives -1 and the whole string is kept, so an import path
		// "docs" yields the prefix "docs/".
		importFolderPath = importFolderPath.substring(importFolderPath.indexOf('/') + 1);
		if (importFolderPath.startsWith("/"))
			importFolderPath = importFolderPath.substring(1);
		if (!importFolderPath.endsWith("/"))
			importFolderPath += "/";

		if (path.startsWith(importFolderPath))
			path = path.substring(importFolderPath.length());
		return path;
	}

	/**
	 * Any failure, including a wrong argument type, yields the current time instead of an
	 * exception.
	 */
	@Override
	public Date getLastModified(Object file) {
		try {
			return ((SMB3File) file).getLastModified();
		} catch (Throwable t) {
			return new Date();
		}
	}

	/**
	 * Falls back to the last-modified date, which itself falls back to the current time.
	 */
	@Override
	public Date getCreationDate(Object file) {
		try {
			return ((SMB3File) file).getCreation();
		} catch (Throwable t) {
			return getLastModified(file);
		}
	}

	/**
	 * Loads every template keyed by name and the tenant's workspaces, then checks the share twice
	 * in separate sessions. index.xml is parsed through ImportFolderIndexHandler, then index.csv
	 * is imported through IndexCSV, so both run when both exist. Every throwable is logged and
	 * swallowed, so callers never see an index failure.
	 */
	@Override
	public void importUsingIndex(ImportFolderCrawler crawler) throws Exception {
		File indexFile = null;
		try {
			TemplateDAO templateDao = Context.get().getBean(TemplateDAO.class);
			List<Template> allTemplates = templateDao.findAll();
			Map<String, Template> templates = new HashMap<>();
			// When two templates share a name, the one later in findAll's order replaces the
			// earlier in the map.
			for (Template template : allTemplates)
				templates.put(template.getName(), template);
			FolderDAO folderDao = Context.get().getBean(FolderDAO.class);
			List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());

			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost())) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

					String[] shareAndPath = getShareAndPath();
					try (Session session = connection.authenticate(ac)) {
						try (@SuppressWarnings("resource")
						DiskShare share = (DiskShare) session.connectShare(shareAndPath[0])) {

							// Only an index directly in the import path is looked for, not in
							// subfolders.
							String indexPath = shareAndPath[1] + "/index.xml";
							if (share.fileExists(indexPath)) {
								SMB3File indexSmbFile = new SMB3File(indexPath, "index.xml",
										share.getFileInformation(indexPath));
								indexFile = downloadFile(indexSmbFile);

								if (indexFile.exists() && indexFile.length() > 0L) {
									log.debug("Analyzing index file: {}", indexFile.getName());

									ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder,
											crawler, templates, workspaces, tenant);
									// The Index instance is not kept. Its effect comes through the
									// handler, which receives the crawler, templates and
									// workspaces.
									new Index(FileUtils.readFileToByteArray(indexFile), handler);
								}
							}
						}
					}
				}
			}

			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost())) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

					String[] shareAndPath = getShareAndPath();
					try (Session session = connection.authenticate(ac)) {
						try (@SuppressWarnings("resource")
						DiskShare share = (DiskShare) session.connectShare(shareAndPath[0])) {

							String indexPath = shareAndPath[1] + "/index.csv";
							if (share.fileExists(indexPath)) {
								SMB3File indexSmbFile = new SMB3File(indexPath, "index.csv",
										share.getFileInformation(indexPath));
								indexFile = downloadFile(indexSmbFile);
								if (indexFile.exists() && indexFile.length() > 0L) {
									log.debug("Analyzing index file: {}", indexFile.getName());
									try (IndexCSV index = new IndexCSV(crawler, importFolder, templates,
											folderDao.findWorkspaces(importFolder.getTenantId()), indexFile)) {
										// IndexCSV is AutoCloseable, so it is closed right after
										// importDocuments, even when that throws.
										index.importDocuments();
									}
								}
							}
						}
						
					}
				}
			}

			
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		} finally {
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
		}
	}

	/**
	 * Counts documents declared by the indexes. It first reads the index.xml header and, unless
	 * that gives a positive count, counts index.csv rows. It returns -1 when neither index exists
	 * or when the last attempted read fails. An index.xml reporting 0 with no index.csv yields 0.
	 */
	@Override
	public int importDocumentsCount() throws Exception {
		File indexFile = null;
		int count = -1;
		try {
			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost())) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

					String[] shareAndPath = getShareAndPath();
					try (Session session = connection.authenticate(ac)) {
						try (@SuppressWarnings("resource")
						DiskShare share = (DiskShare) session.connectShare(shareAndPath[0])) {

							String indexPath = shareAndPath[1] + "/index.xml";
							if (share.fileExists(indexPath)) {
								SMB3File indexSmbFile = new SMB3File(indexPath, "index.xml",
										share.getFileInformation(indexPath));
								indexFile = downloadFile(indexSmbFile);

								if (indexFile.exists() && indexFile.length() > 0L) {
									IndexHeaderHandler handler = new IndexHeaderHandler();
									Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
									// The long count is narrowed to int, so values above
									// Integer.MAX_VALUE do not survive the cast.
									count = (int) index.getCount();
								}
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			// The failure marker lets the CSV attempt below decide the result.
			count = -1;
		} finally {
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
		}

		// Both a missing XML index (-1) and an XML count of 0 fall through to the CSV attempt.
		if ( count > 0)
			return count;
			
		try {
			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost())) {
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

					String[] shareAndPath = getShareAndPath();
					try (Session session = connection.authenticate(ac)) {
						try (@SuppressWarnings("resource")
						DiskShare share = (DiskShare) session.connectShare(shareAndPath[0])) {

							String indexPath = shareAndPath[1] + "/index.csv";
							if (share.fileExists(indexPath)) {
								SMB3File indexSmbFile = new SMB3File(indexPath, "index.csv",
										share.getFileInformation(indexPath));
								indexFile = downloadFile(indexSmbFile);
								if (indexFile.exists() && indexFile.length() > 0L) {
									try (IndexCSV index = new IndexCSV(importFolder, indexFile)) {
										count = (int) index.count();
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			// An error in the CSV attempt returns -1 even if the XML attempt had produced 0.
			count = -1;
		} finally {
			if (indexFile != null)
				FileUtil.strongDelete(indexFile);
		}
		
		return count;
	}

	/**
	 * Deletes the remote entry, recursively for a directory because rmdir is called with true.
	 * Returns false, after logging, on any error, including an argument that is not an SMB3File.
	 */
	@Override
	public boolean deleteFile(Object file) {
		try (SMBClient client = getSMBClient()) {
			try (Connection connection = client.connect(importFolder.getHost())) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();
				try (Session session = connection.authenticate(ac)) {
					try (DiskShare share = (DiskShare) session.connectShare(shareAndPath[0])) {
						SMB3File smbFile = (SMB3File) file;
						if (smbFile.isDirectory())
							share.rmdir(smbFile.getPath(), true);
						else
							share.rm(smbFile.getPath());
					}
				}
			}
			return true;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			return false;
		}
	}

	/**
	 * Lists the children of parent, or of the import path when parent is null. Directories are
	 * always accepted. Files must pass isAllowed, the size limit and the start date, then
	 * toBeImported against the cache. A directory is recursed into before being added to folders,
	 * so deeper folders appear first. Because list calls itself, each level opens another SMB
	 * connection while the outer one stays open. Errors are logged and swallowed, leaving whatever
	 * was collected so far.
	 */
	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max, ImportFolderCache cache) throws Exception {
		try (SMBClient client = getSMBClient()) {
			try (Connection connection = client.connect(importFolder.getHost())) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();
				try (Session session = connection.authenticate(ac)) {
					try (DiskShare share = (DiskShare) session.connectShare(shareAndPath[0])) {
						SMB3File parentSmb = null;
						if (parent == null) {
							FileAllInformation fileInfo = share.getFileInformation(shareAndPath[1]);
							// The root entry gets an empty name, since only its path is used for
							// listing.
							parentSmb = new SMB3File(shareAndPath[1], "", fileInfo);
						} else {
							parentSmb = (SMB3File) parent;
						}

						for (FileIdBothDirectoryInformation f : share.list(parentSmb.getPath())) {
							// Skipping names that start with a dot also drops hidden entries such
							// as ".git".
							if (f.getFileName().startsWith("."))
								continue;

							String filePath = parentSmb.getPath() + "/" + f.getFileName();
							// At the share root the parent path is empty, so "" + "/" + "a.pdf"
							// gives "/a.pdf" and the leading slash is removed.
							if (filePath.startsWith("/"))
								filePath = filePath.substring(1);

							// Each listed entry costs a separate metadata request to get size,
							// dates and directory flag.
							FileAllInformation info = share.getFileInformation(filePath);
							SMB3File smbFile = new SMB3File(filePath, f.getFileName(), info);

							// Check if the item has to be imported
							boolean accepted = true;
							if (!smbFile.isDirectory()) {
								accepted = importFolder.isAllowed(f.getFileName());
								// A null or non-positive maximum means no size limit. Otherwise
								// files larger than the limit, compared with getSize, are
								// rejected.
								if (importFolder.getMaxSize() != null && importFolder.getMaxSize().intValue() > 0
										&& smbFile.getSize() > importFolder.getMaxSize().intValue())
									accepted = false;
								// Files last modified before the folder's start date are rejected.
								// Without a start date no date filter applies.
								if (importFolder.getStartDate() != null
										&& importFolder.getStartDate().after(smbFile.getLastModified()))
									accepted = false;
							}

							if (accepted) {
								// depth counts the extra levels to descend: 0 lists only direct
								// children, 1 also lists the children of each accepted
								// subdirectory.
								if (smbFile.isDirectory() && depth >= 1)
									list(smbFile, depth - 1, folders, files, max, cache);

								if (smbFile.isDirectory())
									folders.add(smbFile);
								else {
									if (toBeImported(smbFile, cache))
										files.add(smbFile);
								}
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
	}

	/**
	 * Reports success only when authentication, share connection and a "*.*" listing of the import
	 * path all work. Any failure is logged and reported as false.
	 */
	@Override
	public boolean testConnection() {
		try {
			try (SMBClient client = getSMBClient()) {
				try (Connection connection = client.connect(importFolder.getHost())) {
					String[] shareAndPath = getShareAndPath();
					
					AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
							importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

					try (Session session = connection.authenticate(ac)) {
						try (DiskShare share = (DiskShare) session.connectShare(shareAndPath[0])) {
							share.list(shareAndPath[1], "*.*");
							return true;
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}

		return false;
	}

	private SMBClient getSMBClient() {
		// Each helper call gets a new client with 180-second operation and socket timeouts.
		// Callers close it through try-with-resources.
		SmbConfig config = SmbConfig.builder().withTimeout(180, TimeUnit.SECONDS) // Read, Write and Transact timeouts
				.withSoTimeout(180, TimeUnit.SECONDS) // Socket timeout
				.build();

		return new SMBClient(config);
	}

	/**
	 * Selects from the import path both the share and path within the share
	 * 
	 * @return an array in which the first element is the share and the second is
	 *         the path
	 */
	private String[] getShareAndPath() {
		// For an import path "\docs\in\scans", backslashes become slashes, the leading slash is
		// removed, and the split at the first slash gives share "docs" and path "in/scans". A path
		// with no slash gives an empty in-share path.
		String pathInShare = "";
		String shareName = importFolder.getPath().replace("\\", "/");
		if (shareName.startsWith("/"))
			shareName = shareName.substring(1);

		if (shareName.contains("/")) {
			pathInShare = shareName.substring(shareName.indexOf("/") + 1);
			shareName = shareName.substring(0, shareName.indexOf("/"));
		}

		return new String[] { shareName, pathInShare };
	}

	/**
	 * Resolves a path relative to the import path into an SMB3File carrying fresh metadata.
	 * Returns null, after logging, when the entry cannot be read, for example because it does not
	 * exist.
	 */
	@Override
	public Object getFile(String path) {
		try (SMBClient client = getSMBClient()) {
			try (Connection connection = client.connect(importFolder.getHost())) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();
				try (Session session = connection.authenticate(ac)) {
					try (DiskShare share = (DiskShare) session.connectShare(shareAndPath[0])) {
						String filePath = shareAndPath[1] + "/" + path;
						if (filePath.startsWith("/"))
							filePath = filePath.substring(1);

						FileAllInformation info = share.getFileInformation(filePath);
						return new SMB3File(filePath, FileUtil.getName(filePath), info);
					}
				}
			}
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			return null;
		}
	}

	/**
	 * Returns a downloaded temp copy that the caller owns and must delete. When getFile returns
	 * null, downloadFile fails on the null argument after already deleting its temp file, and null
	 * is returned here.
	 */
	@Override
	public File getContentFile(String path) {
		try {
			return downloadFile((SMB3File) getFile(path));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
