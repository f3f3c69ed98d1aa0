package com.belrorel.enterprise.webservice.soap.endpoint;

import com.belrorel.core.security.user.User;
import com.belrorel.enterprise.webservice.soap.EnterpriseDocumentService;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.model.WSDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceException;

/**
 * Stand-in for the document server's EnterpriseDocument SOAP service: the chunks uploaded in a
 * session are appended to a temporary file, which the next create or checkin of the session
 * takes as the document's content.
 */
@WebService(endpointInterface = "com.belrorel.enterprise.webservice.soap.EnterpriseDocumentService", serviceName = "EnterpriseDocument", targetNamespace = "http://ws.belrorel.com")
public class SoapEnterpriseDocumentService extends AbstractService implements EnterpriseDocumentService {

	/**
	 * The uploaded file of each session
	 */
	private final Map<String, File> uploads = new ConcurrentHashMap<>();

	@Override
	public void uploadChunk(String sid, byte[] chunk, boolean first) {
		validateSession(sid);
		try {
			File file = uploads.get(sid);
			if (file == null) {
				file = File.createTempFile("chunks", ".tmp");
				uploads.put(sid, file);
			}
			try (OutputStream out = new FileOutputStream(file, !first)) {
				out.write(chunk);
			}
		} catch (IOException e) {
			throw new WebServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Takes the file uploaded in the session
	 */
	private File takeUpload(String sid) {
		File file = uploads.remove(sid);
		if (file == null)
			throw new WebServiceException("Nothing uploaded in the session");
		return file;
	}

	@Override
	public void checkin(String sid, long docId, String comment, String filename, boolean release,
			WSDocument document) {
		User user = validateSession(sid);
		File file = takeUpload(sid);
		try {
			checkin(user, sid, docId, comment, filename, release, document, file);
		} finally {
			file.delete();
		}
	}

	@Override
	public WSDocument create(String sid, WSDocument document) {
		User user = validateSession(sid);
		File file = takeUpload(sid);
		try {
			return create(user, sid, document, file);
		} finally {
			file.delete();
		}
	}
}
