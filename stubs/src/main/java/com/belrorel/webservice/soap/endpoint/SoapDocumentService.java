package com.belrorel.webservice.soap.endpoint;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentStatus;
import com.belrorel.core.security.user.User;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.soap.DocumentService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceException;

/**
 * Stand-in for the document server's Document SOAP service, on the documents of the core and
 * their files in the store
 */
@WebService(endpointInterface = "com.belrorel.webservice.soap.DocumentService", serviceName = "Document", targetNamespace = "http://ws.belrorel.com")
public class SoapDocumentService extends AbstractService implements DocumentService {

	@Override
	public WSDocument getDocument(String sid, long docId) {
		validateSession(sid);
		try {
			return toWSDocument(DocumentDAO.get().findById(docId));
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public List<WSDocument> listDocuments(String sid, long folderId, String fileName) {
		User user = validateSession(sid);
		List<WSDocument> docs = new ArrayList<>();
		try {
			if (fileName == null || fileName.isEmpty()) {
				for (Long docId : DocumentDAO.get().findDocIdByFolder(folderId, null))
					docs.add(toWSDocument(DocumentDAO.get().findById(docId)));
			} else {
				for (Document document : DocumentDAO.get().findByFileNameAndParentFolderId(folderId, fileName, null,
						user.getTenantId(), null))
					if (document.getDeleted() == 0)
						docs.add(toWSDocument(document));
			}
		} catch (PersistenceException e) {
			throw error(e);
		}
		return docs;
	}

	@Override
	public void delete(String sid, long docId) {
		validateSession(sid);
		try {
			DocumentDAO.get().delete(docId);
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public void checkout(String sid, long docId) {
		validateSession(sid);
		try {
			Document document = DocumentDAO.get().findById(docId);
			if (document == null || document.getDeleted() != 0)
				throw new WebServiceException("Document %d not found".formatted(docId));
			if (document.getStatus() != DocumentStatus.UNLOCKED)
				throw new WebServiceException("The document %d is not unlocked".formatted(docId));
			document.setStatus(DocumentStatus.CHECKEDOUT);
			DocumentDAO.get().store(document);
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public void checkin(String sid, long docId, String comment, String filename, boolean release,
			DataHandler content) {
		User user = validateSession(sid);
		File file = toFile(content);
		try {
			checkin(user, sid, docId, comment, filename, release, null, file);
		} finally {
			file.delete();
		}
	}

	@Override
	public WSDocument create(String sid, WSDocument document, DataHandler content) {
		User user = validateSession(sid);
		File file = toFile(content);
		try {
			return create(user, sid, document, file);
		} finally {
			file.delete();
		}
	}

	/**
	 * Copies the content in a temporary file
	 */
	private static File toFile(DataHandler content) {
		if (content == null)
			throw new WebServiceException("No content");
		try (InputStream in = content.getInputStream()) {
			File file = File.createTempFile("upload", ".tmp");
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		} catch (IOException e) {
			throw new WebServiceException(e.getMessage(), e);
		}
	}
}
