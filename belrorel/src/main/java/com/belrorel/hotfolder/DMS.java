/*
 * Wraps a remote server's SOAP services (auth, folder, document, metadata, enterprise document,
 * system) and its HTTP download endpoint behind one gateway built from the "url" configuration
 * property. A caller first calls login to get a session id, held in the sid field. Most instance
 * methods pass that sid to the SOAP clients, so they depend on a successful login. Login checks
 * that the server lists a required feature, at most once every 30 minutes, and records the clock
 * difference with the server. Local paths map to remote folders through the Dir singleton's root
 * and target folder id; downloadTree mirrors a remote tree to disk recursively, and uploads switch
 * to chunked transfer above a configured size.
 */
package com.belrorel.hotfolder;

import com.belrorel.enterprise.webservice.soap.client.SoapEnterpriseDocumentClient;
import com.belrorel.util.StringUtil;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.http.StreamHttpClientResponseHandler;
import com.belrorel.util.time.TimeDiff;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.model.WSFolder;
import com.belrorel.webservice.model.WSSystemInfo;
import com.belrorel.webservice.model.WSTemplate;
import com.belrorel.webservice.soap.client.SoapAuthClient;
import com.belrorel.webservice.soap.client.SoapDocumentClient;
import com.belrorel.webservice.soap.client.SoapDocumentMetadataClient;
import com.belrorel.webservice.soap.client.SoapFolderClient;
import com.belrorel.webservice.soap.client.SoapSystemClient;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to a remote BelroRel instance via WebService
 */
public class DMS {

	/**
	 * Feature name that the server's system info must list; login, testConnection and
	 * validateLicense all search the feature list for it.
	 */
	private static final String FEATURE_91 = "Feature_91";

	private static final Logger log = LoggerFactory.getLogger(DMS.class);
	
	/**
	 * Created lazily by get() with the default configuration; objects built directly through the
	 * constructor are separate from it.
	 */
	private static DMS instance;
	
	private SoapAuthClient auth;
	
	private SoapFolderClient folderClient;

	private SoapDocumentClient documentClient;

	private SoapDocumentMetadataClient metadataClient;
	
	private SoapEnterpriseDocumentClient enterpriseDocumentClient;
	
	/**
	 * Current session id, or null when there is no session; set by login and cleared by logout or
	 * by a failed feature or time check.
	 */
	private String sid;
	
	private ContextProperties config;
	
	/**
	 * Static, so the 30 minute throttle in testLicense is shared by every DMS object.
	 */
	private static Date lastLicenseCheck = null;

	/**
	 * Result of TimeDiff between local and server time; indices 0 to 3 are logged as days, hours,
	 * minutes and seconds; all zeros until login computes it.
	 */
	private long[] timeDiff = new long[] { 0, 0, 0, 0, 0 };
	
	/**
	 * Returns the shared instance, creating it on first call with a null config so the constructor
	 * loads the default properties.
	 */
	public static DMS get() {
		if (instance == null)
			instance = new DMS(null);
		return instance;
	}
	
	public DMS(ContextProperties config) {
		try {
			if (config != null)
				this.config=config;
			else {
				// If the no-argument ContextProperties throws anything, falls back to
				// conf/context.properties, resolved against the working directory.
				try {
					this.config=new ContextProperties();
				} catch (Throwable e) {
					this.config=new ContextProperties("conf/context.properties");
				}
			}

			log.info("Instantiating DMS gateway on {}", this.config.getProperty("url"));

			// Each endpoint is the base url followed by /services/ and the service name.
			auth = new SoapAuthClient("%s/services/Auth".formatted(this.config.getProperty("url")));
			folderClient = new SoapFolderClient("%s/services/Folder".formatted(this.config.getProperty("url")));
			documentClient = new SoapDocumentClient("%s/services/Document".formatted(this.config.getProperty("url")));
			metadataClient = new SoapDocumentMetadataClient("%s/services/DocumentMetadata".formatted(this.config.getProperty("url")));
			enterpriseDocumentClient = new SoapEnterpriseDocumentClient("%s/services/EnterpriseDocument".formatted(this.config.getProperty("url")));
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Login and establishes a connection with the server (if no connection is
	 * already open). If after connecting, it is detected that the feature is
	 * not licensed then it closes the connection
	 * 
	 * @param apiKey the API key used to log in
	 * @return the session identifier if the connection was established
	 */
	public synchronized String login(String apiKey) {
		// An existing session is reused only while the server still reports it valid; otherwise a
		// new login is made.
		if (sid != null && auth.valid(sid))
			return sid;

		try {
			// Throws IOException when the server is unreachable or lacks the feature; the catch
			// below then returns null before any login is attempted.
			testLicense();
			sid = auth.loginApiKey(apiKey);
				
			if (StringUtils.isEmpty(sid))
				throw new Exception("Unable to connect to BelroRel instance at %s".formatted(baseUrl()));

			log.info("Server connected");
			log.info("Started session");
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
			return null;
		}

		// Second phase: any failure here clears sid, so the caller gets null even though the login
		// call succeeded.
		try {
			// Get server time and validate the license
			Date localDate = new Date();
			// getInfo returns null on failure, which makes the getFeatures call throw a
			// NullPointerException that lands in the catch and clears sid.
			WSSystemInfo info = get().getInfo();
			Date afterResponse = new Date();
			boolean featureEnabled = false;
			for (String feature : info.getFeatures()) {
				if (FEATURE_91.equals(feature)) {
					featureEnabled = true;
					break;
				}
			}

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The server date must match yyyy-MM-dd HH:mm:ss; a ParseException also clears sid.
			Date serverDate = df.parse(info.getDate());

			// Add an approximate elapsed time of responses
			long[] requestDiff = TimeDiff.getTimeDifference(localDate, afterResponse);
			Calendar cal = Calendar.getInstance();
			cal.setTime(localDate);
			// Half the round trip is added to the local timestamp as an estimate of when the
			// server read its clock, with days turned into 24 hours each. Integer division
			// truncates: a 4 second round trip adds 2 seconds, while a 1 second one adds 0.
			cal.add(Calendar.HOUR_OF_DAY, (24 * (int) requestDiff[0]) / 2);
			cal.add(Calendar.HOUR_OF_DAY, (1 * (int) requestDiff[1]) / 2);
			cal.add(Calendar.MINUTE, (1 * (int) requestDiff[2]) / 2);
			cal.add(Calendar.SECOND, (1 * (int) requestDiff[3]) / 2);
			cal.add(Calendar.MILLISECOND, 0);
			localDate = cal.getTime();

			// The difference is stored before the feature check below, so it is recorded even when
			// login then fails on the license.
			timeDiff = TimeDiff.getTimeDifference(localDate, serverDate);
			log.warn("Time difference with the server is %d day(s), %d hour(s), %d minute(s), %s second(s) \n"
					.formatted(timeDiff[0], timeDiff[1], timeDiff[2], timeDiff[3]));

			if (!featureEnabled)
				throw new Exception("Feature not enabled in the license");
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
			sid = null;
		}

		return sid;
	}

	/**
	 * Tries to connect with the server to test the service availability. If 
	 * it fails it throws the exception
	 */
	public void testLicense() throws IOException {
		// The first call always tests. Later calls test only when more than 30 minutes have
		// passed: a check at minute 0 is skipped at minute 30 (diffMinutes 30 is not > 30) and
		// repeated at minute 31. The timestamp moves only after testConnection returns normally,
		// so a failure is retried on the next call.
		if (lastLicenseCheck == null) {
			testConnection();
			lastLicenseCheck = new Date();
		} else {
			Date now = new Date();
			long diff = now.getTime() - lastLicenseCheck.getTime();
			long diffMinutes = diff / (60 * 1000);
			if (diffMinutes > 30) {
				testConnection();
				lastLicenseCheck = now;
			}
		}
	}

	/**
	 * Closes the session to the server (if an open session is present)
	 */
	public synchronized void logout() {
		// sid is cleared and "Closed session" is logged even when there was no open session.
		if (sid != null)
			auth.logout(sid);
		log.info("Closed session");
		System.out.println("Closed session");
		sid = null;
	}

	/**
	 * Downloads the content of a document and write it in an output stream
	 * 
	 * @param docId identifier of the document
	 * @param dest the destination output stream
	 */
	public void download(long docId, OutputStream dest) throws IOException {
		// A new HTTP client with 60 second connection-request and response timeouts is built per
		// call and closed by try-with-resources.
		try (CloseableHttpClient httpClient = HttpClients.custom()
				.setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(Timeout.ofSeconds(60))
						.setResponseTimeout(Timeout.ofSeconds(60)).build())
				.build();) {
			// The session id goes in the query string; the handler streams the response body into
			// dest, which is left open for the caller to close.
			httpClient.execute(new HttpGet("%s/download?sid=%s&docId=%d".formatted(baseUrl(), sid, docId)),
					new StreamHttpClientResponseHandler(dest));
		}
	}

	private String baseUrl() {
		return config.getProperty("url");
	}

	/**
	 * Downloads the content of a document and write it in a file
	 * 
	 * @param docId identifier of the document
	 * @param dest the destination file
	 */
	public void download(long docId, File dest) throws Exception {

		// When the server returns no document, nothing is written and no local file is created.
		WSDocument doc = documentClient.getDocument(sid, docId);
		if (doc == null)
			return;

		if (!dest.getParentFile().exists())
			dest.getParentFile().mkdirs();

		// Opening the stream truncates an existing file; it is flushed and closed in finally even
		// when the download fails, which can leave partial content.
		OutputStream os = new FileOutputStream(dest);
		try {
			download(docId, os);
		} finally {
			os.flush();
			os.close();
		}
	}

	/**
	 * Unlike download(long, File), makes no metadata call first and takes the id straight from
	 * doc; downloadTree uses this overload.
	 */
	public void download(WSDocument doc, File dest) throws Exception {
		if (!dest.getParentFile().exists())
			dest.getParentFile().mkdirs();
		
		try (OutputStream os = new FileOutputStream(dest);) {
			download(doc.getId(), os);
			os.flush();
		}
	}
	
	/**
	 * Depth-first: the documents of a folder are written first, then each child folder is
	 * processed into dest/<name>. A failure listing documents or children stops only that folder's
	 * subtree, and a failing file is logged and skipped.
	 */
	public void downloadTree(WSFolder folder, File dest) {
		if (folder == null)
			return;

		log.info("Download tree {}", folder.getId());

		List<WSDocument> docs = null;
		try {
			// A null file name filter lists every document in the folder.
			docs = documentClient.listDocuments(sid, folder.getId(), null);
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			return;
		}

		dest.mkdirs();
		dest.mkdir();
		Set<String> fileNames = new HashSet<String>();
		if (docs != null)
			for (WSDocument wsDoc : docs) {
				String filename = wsDoc.getFileName();

				fileNames.add(filename);

				File f = new File(dest, filename);
				// Names that resolve outside dest, such as ones containing "..", are skipped.
				if (!isInside(dest, f)) {
					log.warn("Skipping file {} that does not resolve inside {}", filename, dest.getPath());
					continue;
				}

				boolean exists = f.exists();

				// If the local file is already updated we can skip it
				if (!exists || before(new Date(f.lastModified()), AbstractService.convertStringToDate(wsDoc.getDate()))) {
					try {
						log.info("Downloading file {}", f.getName());
						download(wsDoc, f);
						log.debug("Wrote file {}", f.getAbsolutePath());
					} catch (Throwable e) {
						log.error(e.getMessage(), e);
						continue;
					}
				}
			}

		List<WSFolder> folders = null;
		try {
			// If listing children fails, the method returns after this folder's documents have
			// already been written.
			folders = folderClient.listChildren(sid, folder.getId());
			if (folders != null)
				log.debug("Found {} inside {}", folders.size(), folder.getName());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return;
		}

		if (folders != null)
			for (WSFolder f : folders) {
				File subDir = new File(dest, f.getName());
				if (!isInside(dest, subDir)) {
					log.warn("Skipping folder {} that does not resolve inside {}", f.getName(), dest.getPath());
					continue;
				}
				// Recursion follows the remote hierarchy, and each subfolder target has already
				// been checked against dest.
				downloadTree(f, subDir);
			}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Appending the separator makes /data/out
	 * reject /data/outside, and it also rejects base itself, because "/data/out" does not start
	 * with "/data/out/". An IOException counts as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	public List<WSDocument> list(long folderId) throws Exception {
		return documentClient.listDocuments(sid, folderId, null);
	}

	public List<WSFolder> listChildren(long parentId) throws Exception {
		return folderClient.listChildren(sid, parentId);
	}

	public WSFolder getFolder(long folderId) throws Exception {
		return folderClient.getFolder(sid, folderId);
	}

	/**
	 * Loads a folder from a server
	 * 
	 * @param path the path on the server
	 */
	public WSFolder getFolder(String path) throws Exception {
		return folderClient.findByPath(sid, path);
	}

	/**
	 * Loads a folder from a server using credentials and a path
	 * 
	 * @param url URL of the server
	 * @param username username to login
	 * @param password password
	 * @param path the path on the server
	 */
	public static WSFolder getFolder(String url, String username, String password, String path) throws Exception {
		// Opens a temporary session with its own clients, leaving the instance sid untouched. Any
		// Throwable returns null, and the finally block logs out, ignoring errors.
		String sid = null;
		SoapAuthClient authClient = null;
		try {
			authClient = new SoapAuthClient("%s/services/Auth".formatted(url));
			SoapFolderClient folderClient = new SoapFolderClient("%s/services/Folder".formatted(url));
			sid = authClient.login(username, password);
			return folderClient.findByPath(sid, path);
		} catch (Throwable e) {
			return null;
		} finally {
			if (sid != null && authClient != null)
				try {
					authClient.logout(sid);
				} catch (Throwable e) {
				}
		}
	}

	public WSFolder getTargetFolder() throws Exception {
		return folderClient.getFolder(sid, Dir.get().getTargetFolderId());
	}

	/**
	 * Gets the server informations
	 * 
	 * @return system informations
	 */
	public WSSystemInfo getInfo() {
		try {
			// Any failure is logged and turned into a null result, which callers must check.
			return getInfo(baseUrl());
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			return null;
		}
	}

	/**
	 * Builds a new system client per call; static synchronized, so concurrent calls from any
	 * instance run one at a time.
	 */
	public static synchronized WSSystemInfo getInfo(String url) throws Exception {
		SoapSystemClient system = new SoapSystemClient("%s/services/System".formatted(url));
		return system.getInfo();
	}
	
	/**
	 * Joins the remote folder names of the target folder, then appends the local path relative to
	 * the Dir root. For a regular file, the parent directory is used. If getPath returns "/",
	 * "Default", "Import" in that order, "/" gets no extra slash and the others get one, so
	 * relative "a/b" gives "/Default/Import/a/b".
	 */
	public String getRemotePath(File file) throws Exception {
		String relativePath = Dir.get().getRelativePath(file);

		if (file.isFile())
			relativePath = Dir.get().getRelativePath(file.getParentFile());

		List<WSFolder> path = folderClient.getPath(sid, Dir.get().getTargetFolderId());
		StringBuffer fullPath = new StringBuffer();
		for (WSFolder wsFolder : path) {
			fullPath.append(wsFolder.getName());
			if (!"/".equals(wsFolder.getName()))
				fullPath.append("/");
		}
		fullPath.append(relativePath);
		
		return fullPath.toString();
	}
	
	private WSDocument getDocument(File file) throws Exception {
		// Looks up the remote folder matching the local parent directory, lists documents filtered
		// by the file name, and returns the first match, or null when either lookup finds nothing.
		WSFolder remoteFolder = folderClient.findByPath(sid, getRemotePath(file.getParentFile()));
		if (remoteFolder == null)
			return null;

		List<WSDocument> docs = documentClient.listDocuments(sid, remoteFolder.getId(), file.getName());
		if (docs == null || docs.isEmpty())
			return null;
		return docs.get(0);
	}

	public WSDocument getDocument(long docId) throws Exception {
		return documentClient.getDocument(sid, docId);
	}

	/**
	 * Tries the path as a document first, then as a folder. For a local path that no longer
	 * exists, isFile is false, so getRemotePath uses the path itself, which matches a deleted
	 * directory.
	 */
	public void delete(File file) throws Exception {
		WSDocument doc = getDocument(file);
		if (doc != null) {
			documentClient.delete(sid, doc.getId());
		} else {
			WSFolder remoteFolder = folderClient.findByPath(sid, getRemotePath(file));
			if (remoteFolder != null)
				folderClient.delete(sid, remoteFolder.getId());
		}
	}
	
	/**
	 * Checks out, then checks in the new content. Files strictly larger than the chunk size are
	 * sent in chunks through the enterprise client, and the checkin passes null content; a file of
	 * exactly the chunk size goes in a single request.
	 */
	public void uploadNewRevision(long docId, File file, String comment) throws Exception {
		documentClient.checkout(sid, docId);

		boolean chunking=file.length()>getChunkSize();
		if (chunking) {
			log.info("Upload file {} in chunks of {}", file.getPath(),StringUtil.printFileSize(getChunkSize()));
			enterpriseDocumentClient.uploadChunks(sid, file, getChunkSize());
			log.info("All chunks of file {} were uploaded", file.getPath());
			enterpriseDocumentClient.checkin(sid, docId, comment, file.getName(), true, null);
		} else {
			documentClient.checkin(sid, docId, comment, file.getName(), true, new DataHandler(new FileDataSource(file)));
		}		
	}

	public WSDocument createDocument(WSDocument doc, File file) throws Exception {
		// Same threshold as uploadNewRevision: the chunked path uploads the parts first, then
		// creates the document without attaching the file.
		boolean chunking = file.length() > getChunkSize();
		if (chunking) {
			log.info("Upload file {} in chunks of {}", file.getPath(), StringUtil.printFileSize(getChunkSize()));

			enterpriseDocumentClient.uploadChunks(sid, file, getChunkSize());
			log.info("All chunks of file {} were uploaded", file.getPath());
			return enterpriseDocumentClient.create(sid, doc);
		} else
			return documentClient.create(sid,doc,file);
	}

	private long getChunkSize() {
		// packet.size is read in MiB with a default of 20, giving 20 × 1024 × 1024 = 20971520
		// bytes. The long factors keep large values such as 2048 MiB (2^31 bytes) from overflowing
		// int.
		return config.getInt("packet.size", 20)*1024l*1024l;
	}

	public void storeTemplate(WSTemplate template) throws Exception {
		// The server assigns the id and returns it, and the template object is updated in place.
		template.setId(metadataClient.storeTemplate(sid, template));
	}

	public List<WSTemplate> listTemplates() throws Exception {
		return metadataClient.listTemplates(sid);
	}

	/**
	 * A regular file maps to its parent directory. An empty relative path (the Dir root itself, or
	 * a file directly in it) keeps the target folder. Otherwise the path is created under the
	 * target, and the resulting folder is reloaded by id.
	 */
	public WSFolder createRemotePath(File file) throws Exception {
		String relativeFolderPath = Dir.get().getRelativePath(file);
		if (file.isFile()) {
			relativeFolderPath = Dir.get().getRelativePath(file.getParentFile());
		}
		long targetFolderId;
		
		targetFolderId = Dir.get().getTargetFolderId();
		
		if (StringUtils.isNotEmpty(relativeFolderPath)) {
			targetFolderId = folderClient.createPath(sid, Dir.get().getTargetFolderId(), relativeFolderPath).getId();
		}
		
		// Check the path
		return getFolder(targetFolderId);
	}
	
	public WSFolder createPath(long parentId, String path) throws Exception {
		return folderClient.createPath(sid, parentId, path);
	}

	/**
	 * Adding zero milliseconds leaves the time unchanged; the comparison is strict, so equal
	 * instants return false.
	 */
	public boolean before(Date localDate, Date remoteDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(localDate);
		cal.add(Calendar.MILLISECOND, 0);
		return cal.getTime().before(remoteDate);
	}

	/**
	 * Checks if the feature is enabled on the server
	 */
	public void testConnection() throws IOException {
		// A null info covers both an unreachable server and unavailable services; either case
		// becomes an IOException.
		WSSystemInfo info = getInfo();
		if (info == null) {
			log.error("Server unreacheable or webservices not available");
			throw new IOException("Server unreacheable or webservices not available");
		}
			
		boolean featureEnabled = false;
		for (String feature : info.getFeatures()) {
			if (feature.equals(FEATURE_91)) {
				featureEnabled = true;
				break;
			}
		}
		if (!featureEnabled) {
			log.error("Feature not enabled on the server");
			throw new IOException("Feature not enabled on the server");
		}
		log.info("The feature is enabled on the server");
	}

	/**
	 * Tries to use the credentials against the server
	 * 
	 * @param url server URL
	 * @param username username for login
	 * @param password password for login
	 * @throws IOException when the credentials are invalid
	 */
	public static void testCredentials(String url, String username, String password) throws IOException {
		// Login exceptions are swallowed, so any failure shows up as an empty sid and "Invalid
		// credentials". The finally block logs out only when a session was opened.
		SoapAuthClient auth = null;
		String sid=null;
		try {
			auth = new SoapAuthClient("%s/services/Auth".formatted(url));
			try {
				sid = auth.login(username, password);
			} catch (Throwable e) {
			}
			if (StringUtils.isEmpty(sid))
				throw new IOException("Invalid credentials");
			log.info("Server connected");
		} finally {
			try {
				if (auth != null && sid != null)
					auth.logout(sid);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Needs no session: returns true only when the feature is listed, and false on a missing
	 * feature, a null result or any error.
	 */
	public static boolean validateLicense(String url) {
		log.info("Try to contact BelroRel: {}", url);
		try {
			WSSystemInfo info = getInfo(url);
			if (info == null || info.getFeatures() == null)
				throw new Exception("Unable to connect");

			Iterator<String> iterator = info.getFeatures().iterator();
			while (iterator.hasNext())
				if (FEATURE_91.equals(iterator.next()))
					return true;
			
			log.info("Feature not enabled in the license");
					
		} catch (Throwable e) {
			e.printStackTrace();
			log.error("{}: {}", e.getClass().getName(), e.getMessage());
			log.error(e.getMessage(), e);
		}
		return false;
	}

	public String getSid() {
		return sid;
	}
}
