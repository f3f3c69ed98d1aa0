package com.belrorel.enterprise.webservice.soap.client;

import com.belrorel.enterprise.webservice.soap.EnterpriseDocumentService;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.soap.client.SoapClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the document server's client of the EnterpriseDocument SOAP service
 */
public class SoapEnterpriseDocumentClient extends SoapClient<EnterpriseDocumentService>
		implements EnterpriseDocumentService {

	public SoapEnterpriseDocumentClient(String endpoint) {
		super(endpoint, EnterpriseDocumentService.class, -1, true, -1);
	}

	@Override
	public void uploadChunk(String sid, byte[] chunk, boolean first) {
		client.uploadChunk(sid, chunk, first);
	}

	/**
	 * Uploads a file in chunks of the given size, the last one shorter, for a following create or
	 * checkin
	 */
	public void uploadChunks(String sid, File file, long chunkSize) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			boolean first = true;
			byte[] chunk;
			while ((chunk = in.readNBytes((int) chunkSize)).length > 0 || first) {
				uploadChunk(sid, chunk, first);
				first = false;
			}
		}
	}

	@Override
	public void checkin(String sid, long docId, String comment, String filename, boolean release,
			WSDocument document) {
		client.checkin(sid, docId, comment, filename, release, document);
	}

	@Override
	public WSDocument create(String sid, WSDocument document) {
		return client.create(sid, document);
	}
}
