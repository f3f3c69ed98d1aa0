/*
 * Bridges the import-folder crawler to an SMB share through the smbj client, using the import
 * folder's host, credentials, domain and path. Each remote operation builds its own client,
 * connection, authenticated session and disk share, and closes them all when it ends. The folder
 * path is split by getShareAndPath into a share name and a path inside that share, and file paths
 * are kept relative to the share. Listing walks directories recursively and filters entries by
 * name, size and date. Content and the index.xml/index.csv files are copied to local temp files,
 * which are then processed and deleted; most failures are logged and returned as false, -1 or
 * null.
 */
package com.belrorel.importfolder.helper.smb3;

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

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for SMB accounts
 * 
 */
public class SMB3Helper extends CrawlerHelper {

	private static final String SLASH = "/";

	/**
	 * Index files are looked up only directly under the folder's path inside the share, never in
	 * subdirectories.
	 */
	private static final String INDEX_CSV = "index.csv";

	private static final String INDEX_XML = "index.xml";

	private static final Logger log = LoggerFactory.getLogger(SMB3Helper.class);

	public SMB3Helper(ImportFolder importFolder, Crawler crawler) throws PersistenceException {
		super(importFolder, crawler);
	}

	@Override
	public void checkinFile(Object file, long docId, User owner) throws IOException, PersistenceException {
		// Stays null if downloadFile throws, because downloadFile deletes its own temp file before
		// rethrowing, so the finally below has nothing to remove.
		File localFile = null;

		try {
			SMB3File smbFile = (SMB3File) file;
			localFile = downloadFile(smbFile);
			// The local copy is passed to the inherited checkin together with the remote name and
			// share-relative path, and it is removed in the finally whether or not checkin
			// succeeds.
			checkin(file, docId, owner, smbFile.getName(), smbFile.getPath(), localFile);
		} finally {
			if (localFile != null)
				FileUtil.delete(localFile);
		}
	}

	@Override
	public Document importFile(Object file, Folder folder, User owner, boolean timestamp)
			throws IOException, PersistenceException {
		File localFile = null;
		try {
			SMB3File smbFile = (SMB3File) file;
			localFile = downloadFile(smbFile);

			// A zero-byte download is treated as a failure, so an empty remote file is never
			// imported.
			if (!localFile.exists() || localFile.length() <= 0)
				throw new IOException("Unable to download remote file");

			return create(file, folder, owner, timestamp, smbFile.getName(), smbFile.getPath(), localFile);
		} finally {
			FileUtil.delete(localFile);
		}
	}

	/**
	 * Downloads the file to a local temporary folder
	 * 
	 * @param f The SMB file to download
	 * 
	 * @return The local temporary file
	 * 
	 * @throws IOException Any I/O error
	 */
	private File downloadFile(SMB3File f) throws IOException {
		// The temp file is created before connecting, so the catch below can remove it whatever
		// step fails.
		File tmpFile = FileUtil.createTempFile("smb3-", null);

		// Create the SMB client
		try (SMBClient smbClient = getSMBClient();
				Connection connection = smbClient.connect(importFolder.getHost());) {
			AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
					importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

			// Element 0 is the share name; f.getPath() is expected to be relative to that share,
			// as built by getFullPath, getFile or the index lookups.
			String[] shareAndPath = getShareAndPath();
			try (Session session = connection.authenticate(ac);
					DiskShare diskShare = (DiskShare) session.connectShare(shareAndPath[0]);) {

				// Open the file for reading
				com.hierynomus.smbj.share.File inFile = null;
				try {
					// Opens the file read-only and lets others read it too; FILE_OPEN fails if the
					// file is missing, and FILE_NON_DIRECTORY_FILE rejects directories.
					inFile = diskShare.openFile(f.getPath(),
							new HashSet<>(Arrays.asList(AccessMask.GENERIC_READ)),
							new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL)),
							new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_READ)),
							SMB2CreateDisposition.FILE_OPEN, new HashSet<>(
									Arrays.asList(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)));
					FileUtil.writeFile(inFile.getInputStream(), tmpFile.getAbsolutePath());
				} finally {
					if (inFile != null)
						inFile.close();
				}
			}
		} catch (Exception e) {
			// A partial or empty temp file is discarded and the exception is rethrown, so callers
			// never receive a file from a failed transfer.
			FileUtil.delete(tmpFile);
			throw e;
		}
		return tmpFile;
	}

	@Override
	public String getName(Object file) {
		SMB3File f = (SMB3File) file;
		return f.getName();
	}

	@Override
	public String getPath(Object file) {
		// Strips the import folder's own location from the share-relative path. E.g. folder path
		// "/docs/scan/in" drops its leading slash to "docs/scan/in", then the share part to
		// "scan/in", and becomes "scan/in/"; so "scan/in/a/b.pdf" turns into "a/b.pdf". With no
		// '/' in the path, indexOf returns -1 and the whole name is kept.
		String p = ((SMB3File) file).getPath();

		String importFolderPath = importFolder.getPath();
		if (importFolderPath.startsWith(SLASH))
			importFolderPath = importFolderPath.substring(1);
		importFolderPath = importFolderPath.substring(importFolderPath.indexOf('/') + 1);
		if (importFolderPath.startsWith(SLASH))
			importFolderPath = importFolderPath.substring(1);
		if (!importFolderPath.endsWith("/"))
			importFolderPath += "/";

		/*
		 * The path contains also the root folder, it needs to be removed
		 */
		if (p.startsWith(importFolderPath))
			p = p.substring(importFolderPath.length());
		return p;
	}

	@Override
	public Date getLastModified(Object file) {
		try {
			// If the timestamp cannot be read, the current time is used instead.
			return ((SMB3File) file).getLastModified();
		} catch (Exception e) {
			return new Date();
		}
	}

	@Override
	public Date getCreationDate(Object file) {
		try {
			return ((SMB3File) file).getCreation();
		} catch (Exception e) {
			// Falls back to the modification date, which may in turn fall back to the current
			// time.
			return getLastModified(file);
		}
	}

	@Override
	public void importUsingIndex(Crawler crawler) {
		File indexFile = null;

		try {
			// Prepare the templates mapping
			TemplateDAO tDao = Context.get(TemplateDAO.class);
			// Templates are keyed by name, so a later template with the same name replaces an
			// earlier one in the map.
			List<Template> allTemplates = tDao.findAll();
			Map<String, Template> templatesCache = new HashMap<>();
			for (Template t : allTemplates)
				templatesCache.put(t.getName(), t);

			// Prepare the workspaces list
			FolderDAO folderDao = Context.get(FolderDAO.class);
			List<Folder> workspaces = folderDao.findWorkspaces(importFolder.getTenantId());

			// Process the XML index file
			try (SMBClient smbClient = getSMBClient();
					Connection connection = smbClient.connect(importFolder.getHost());) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();

				try (Session session = connection.authenticate(ac);
						DiskShare diskShare = (DiskShare) session.connectShare(shareAndPath[0]);) {
					// The XML and CSV indexes are handled independently, so both run when both
					// files exist.
					String p = shareAndPath[1] + "/" + INDEX_XML;
					if (diskShare.fileExists(p)) {
						SMB3File f = new SMB3File(p, INDEX_XML, diskShare.getFileInformation(p));
						indexFile = downloadFile(f);

						if (indexFile.exists() && indexFile.length() > 0) {
							log.debug("Analyzing index file: {}", indexFile.getName());
							ImportFolderIndexHandler handler = new ImportFolderIndexHandler(importFolder, crawler,
									templatesCache, workspaces, tenant);
							// Parsing the index drives the import through the handler, which uses
							// the crawler, templates and workspaces.
							new Index(FileUtils.readFileToByteArray(indexFile), handler);
						}
					}
				}
			}

			// Process the CSV index file
			try (SMBClient smbClient = getSMBClient();
					Connection connection = smbClient.connect(importFolder.getHost());) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();

				try (Session session = connection.authenticate(ac);
						DiskShare diskShare = (DiskShare) session.connectShare(shareAndPath[0]);) {
					String p = shareAndPath[1] + "/" + INDEX_CSV;
					if (diskShare.fileExists(p)) {
						SMB3File f = new SMB3File(p, INDEX_CSV, diskShare.getFileInformation(p));
						indexFile = downloadFile(f);

						if (indexFile.exists() && indexFile.length() > 0) {
							log.debug("Analyzing index file: {}", indexFile.getName());
							try (IndexCSV index = new IndexCSV(crawler, importFolder, templatesCache,
									folderDao.findWorkspaces(importFolder.getTenantId()), indexFile)) {
								index.importDocuments();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure stops the remaining index processing and is only logged; nothing is
			// rethrown to the crawler.
			log.error(e.getMessage(), e);
		} finally {
			if (indexFile != null)
				FileUtil.delete(indexFile);
		}
	}

	@Override
	public int importDocumentsCount() {
		// The XML index wins; the CSV index is consulted only when the XML count is zero or
		// negative. E.g. with no index.xml the count is -1, and that -1 is passed on as the CSV
		// default, so -1 comes back if neither index exists.
		int count = importDocumentsCountWithIndexXML();
		if (count <= 0)
			count = importDocumentsCountWithIndexCSV(count);
		return count;
	}

	/**
	 * Counts the documents to import by using the index file in CSV format
	 * 
	 * @param count the value to return if no CSV index file is found
	 */
	private int importDocumentsCountWithIndexCSV(int count) {
		File indexFile = null;
		try {
			// Create the SMB client
			try (SMBClient smbClient = getSMBClient();
					Connection connection = smbClient.connect(importFolder.getHost());) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();

				// Look for a CSV index file
				try (Session session = connection.authenticate(ac);
						DiskShare diskShare = (DiskShare) session.connectShare(shareAndPath[0]);) {
					String p = shareAndPath[1] + "/" + INDEX_CSV;
					if (diskShare.fileExists(p)) {
						SMB3File f = new SMB3File(p, INDEX_CSV, diskShare.getFileInformation(p));
						indexFile = downloadFile(f);

						if (indexFile.exists() && indexFile.length() > 0) {
							try (IndexCSV index = new IndexCSV(importFolder, indexFile)) {
								// The CSV reader is closed by try-with-resources before the temp
								// file is deleted in the finally.
								count = (int) index.count();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Connection, authentication, download or parse failures all report -1, not the
			// default passed in.
			count = -1;
		} finally {
			FileUtil.delete(indexFile);
		}
		return count;
	}

	/**
	 * Counts the documents to import by using the index file in XML format
	 */
	private int importDocumentsCountWithIndexXML() {
		// -1 signals that no usable XML index was found.
		int count = -1;
		File indexFile = null;
		try {
			// Create the SMB client
			try (SMBClient smbClient = getSMBClient();
					Connection connection = smbClient.connect(importFolder.getHost());) {

				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();

				try (Session session = connection.authenticate(ac);
						DiskShare diskShare = (DiskShare) session.connectShare(shareAndPath[0]);) {
					String p = shareAndPath[1] + "/" + INDEX_XML;
					if (diskShare.fileExists(p)) {
						SMB3File f = new SMB3File(p, INDEX_XML, diskShare.getFileInformation(p));
						indexFile = downloadFile(f);

						if (indexFile.exists() && indexFile.length() > 0) {
							IndexHeaderHandler handler = new IndexHeaderHandler();
							Index index = new Index(FileUtils.readFileToByteArray(indexFile), handler);
							// The count comes from the index parsed with a header handler rather
							// than from the full import handler.
							count = (int) index.getCount();
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			count = -1;
		} finally {
			FileUtil.delete(indexFile);
		}
		return count;
	}

	@Override
	public boolean deleteFile(Object file) {
		boolean deleted = false;
		try {
			// Create the SMB client
			try (SMBClient smbClient = getSMBClient();
					Connection connection = smbClient.connect(importFolder.getHost());) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();

				try (Session session = connection.authenticate(ac);
						DiskShare diskShare = (DiskShare) session.connectShare(shareAndPath[0]);) {
					SMB3File smb = (SMB3File) file;
					// Directories are removed recursively; success is judged by checking
					// afterwards that the path no longer exists, not by the removal calls alone.
					if (smb.isDirectory())
						diskShare.rmdir(smb.getPath(), true);
					else
						diskShare.rm(smb.getPath());
					deleted = !diskShare.fileExists(smb.getPath());
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any error, including a failed connection, reports that nothing was deleted.
			return false;
		}
		return deleted;
	}

	@Override
	public void list(Object parent, int depth, List<Object> folders, List<Object> files, long max,
			ImportFolderCache cache) {
		try {
			// Create the SMB client
			try (SMBClient smbClient = getSMBClient();
					Connection connection = smbClient.connect(importFolder.getHost());) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());

				String[] shareAndPath = getShareAndPath();

				try (Session session = connection.authenticate(ac);
						DiskShare diskShare = (DiskShare) session.connectShare(shareAndPath[0]);) {

					// A null parent means listing starts at the folder's own path inside the
					// share.
					SMB3File parentSmb = getParent(parent, shareAndPath, diskShare);
					list(parentSmb, files, folders, max, depth, cache, diskShare);

				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Iterates one directory of the already open share, building share-relative paths and loading
	 * full information for each entry before filtering.
	 */
	private void list(SMB3File parentSmb, List<Object> files, List<Object> folders, long max, int depth,
			ImportFolderCache cache, DiskShare diskShare) throws IOException {
		for (FileIdBothDirectoryInformation f : diskShare.list(parentSmb.getPath())) {
			// Skips every name beginning with a dot, which includes the "." and ".." entries and
			// hidden files.
			if (f.getFileName().startsWith("."))
				continue;

			String fullPath = getFullPath(parentSmb, f);
			FileAllInformation fileInfo = diskShare.getFileInformation(fullPath);
			SMB3File smbFile = new SMB3File(fullPath, f.getFileName(), fileInfo);

			if (validateFile(smbFile, f)) {
				list(smbFile, files, folders, max, depth, cache);
			}
		}
	}

	/**
	 * Note the argument order differs from the public list, which takes folders before files; this
	 * overload swaps them back when it recurses.
	 */
	private void list(SMB3File smbFile, List<Object> files, List<Object> folders, long max, int depth,
			ImportFolderCache cache) throws IOException {
		// Descends only while depth is at least 1, lowering it by one per level; e.g. depth 0
		// lists the parent's entries without entering subdirectories. Each descent goes through
		// the public list, which opens a new connection.
		if (smbFile.isDirectory() && depth >= 1)
			list(smbFile, depth - 1, folders, files, max, cache);

		// Directories are always collected whatever the depth, while files are kept only if
		// toBeImported approves them against the cache.
		if (smbFile.isDirectory())
			folders.add(smbFile);
		else if (toBeImported(smbFile, cache)) {
			files.add(smbFile);
		}
	}

	/**
	 * Directories are always accepted; files must pass the allowed-name check, a positive size
	 * limit and the start date. E.g. with max size 1000, a 1500-byte file is rejected, and a file
	 * last modified before the start date is rejected.
	 */
	private boolean validateFile(SMB3File smbFile, FileIdBothDirectoryInformation f) {
		boolean accept = true;
		if (!smbFile.isDirectory()) {
			accept = importFolder.isAllowed(f.getFileName());

			if (importFolder.getMaxSize() != null && importFolder.getMaxSize() > 0
					&& smbFile.getSize() > importFolder.getMaxSize().intValue())
				accept = false;

			if (importFolder.getStartDate() != null && importFolder.getStartDate().after(smbFile.getLastModified()))
				accept = false;
		}
		return accept;
	}

	private String getFullPath(SMB3File parentSmb, FileIdBothDirectoryInformation f) {
		// For the root parent, whose path may be "", this yields "/name", which is trimmed to
		// "name" so paths stay relative to the share.
		String filePath = parentSmb.getPath() + "/" + f.getFileName();
		if (filePath.startsWith(SLASH))
			filePath = filePath.substring(1);
		return filePath;
	}

	private SMB3File getParent(Object parent, String[] shareAndPath, DiskShare diskShare) {
		SMB3File parentSmb = null;
		if (parent == null) {
			// The root is given an empty name and its information is read from the path inside the
			// share.
			FileAllInformation fileInfo = diskShare.getFileInformation(shareAndPath[1]);
			parentSmb = new SMB3File(shareAndPath[1], "", fileInfo);
		} else {
			parentSmb = (SMB3File) parent;
		}
		return parentSmb;
	}

	@Override
	public boolean testConnection() {
		try {
			// Create the SMB client
			try (SMBClient smbClient = getSMBClient();
					Connection connection = smbClient.connect(importFolder.getHost());) {
				String[] shareAndPath = getShareAndPath();
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
				try (Session session = connection.authenticate(ac);
						DiskShare diskShare = (DiskShare) session.connectShare(shareAndPath[0]);) {
					// Success only means the folder path can be listed with the "*.*" pattern; any
					// exception during connect, login, share access or listing gives false.
					diskShare.list(shareAndPath[1], "*.*");
				}
			}
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Creates an instance of SMBClient properly configured
	 * 
	 * @return Newly created SMBClient
	 */
	private SMBClient getSMBClient() {
		// Requests and socket reads time out after 180 seconds; each call returns a new client
		// that the caller closes.
		SmbConfig config = SmbConfig.builder().withTimeout(180L, TimeUnit.SECONDS)
				.withSoTimeout(180L, TimeUnit.SECONDS).build();
		return new SMBClient(config);
	}

	/**
	 * Splits the folder path at the first slash after normalizing backslashes. E.g.
	 * "\docs\scan\in" becomes "docs/scan/in", giving share "docs" and path "scan/in"; a bare
	 * "docs" gives share "docs" and an empty path.
	 */
	private String[] getShareAndPath() {
		String pathInShare = "";
		String shareName = (importFolder.getPath().replace("\\", "/"));
		if (shareName.startsWith("/"))
			shareName = shareName.substring(1);
		if (shareName.contains("/")) {
			pathInShare = shareName.substring(shareName.indexOf("/") + 1);
			shareName = shareName.substring(0, shareName.indexOf("/"));
		}
		return new String[] { shareName, pathInShare };
	}

	@Override
	public Object getFile(String path) {
		try {
			// Create the SMB client
			try (SMBClient smbClient = getSMBClient();
					Connection connection = smbClient.connect(importFolder.getHost());) {
				AuthenticationContext ac = new AuthenticationContext(importFolder.getUsername(),
						importFolder.getPasswordDecrypted().toCharArray(), importFolder.getDomain());
				String[] shareAndPath = getShareAndPath();
				try (Session session = connection.authenticate(ac);
						DiskShare diskShare = (DiskShare) session.connectShare(shareAndPath[0]);) {
					// path is relative to the folder; e.g. "scan/in" plus "a/b.pdf" gives
					// "scan/in/a/b.pdf", and an empty folder path gives "/a/b.pdf", which is
					// trimmed to "a/b.pdf".
					String p = shareAndPath[1] + SLASH + path;
					if (p.startsWith(SLASH))
						p = p.substring(1);
					FileAllInformation info = diskShare.getFileInformation(p);
					return new SMB3File(p, FileUtil.getName(p), info);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Returns null on any failure, including when the path does not exist on the share.
			return null;
		}
	}

	@Override
	public File getContentFile(String path) {
		try {
			// If getFile returns null, the download fails and is caught, so null is returned; a
			// returned temp file is not deleted here.
			return downloadFile((SMB3File) getFile(path));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
