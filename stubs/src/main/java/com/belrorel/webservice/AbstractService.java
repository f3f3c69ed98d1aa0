package com.belrorel.webservice;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.user.User;
import com.belrorel.webservice.model.WSAttribute;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.model.WSFolder;
import com.belrorel.webservice.model.WSTemplate;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import jakarta.xml.ws.WebServiceException;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the document server's base of the SOAP services: the check of the session and the
 * conversions between the core's objects and the web service beans, whose dates are written as
 * yyyy-MM-dd HH:mm:ss.
 */
public abstract class AbstractService {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Reads a date written as yyyy-MM-dd HH:mm:ss, with or without a zone offset after it, or as
	 * yyyy-MM-dd
	 * 
	 * @return the date, or null if the string is empty or not a date
	 */
	public static Date convertStringToDate(String str) {
		if (StringUtils.isBlank(str))
			return null;
		for (String pattern : new String[] { DATE_FORMAT + " Z", DATE_FORMAT, "yyyy-MM-dd" })
			try {
				return new SimpleDateFormat(pattern).parse(str.trim());
			} catch (ParseException e) {
				// Try the next form
			}
		return null;
	}

	public static String convertDateToString(Date date) {
		return date != null ? new SimpleDateFormat(DATE_FORMAT).format(date) : null;
	}

	/**
	 * The user of an open session
	 * 
	 * @throws WebServiceException if the session is not open
	 */
	protected User validateSession(String sid) {
		Session session = SessionManager.get().get(sid);
		if (session == null)
			throw new WebServiceException("Invalid session " + sid);
		return session.getUser();
	}

	/**
	 * Checks that the session is an administrator's
	 * 
	 * @throws WebserviceException if the user is not an administrator
	 */
	protected void checkAdministrator(String sid) throws WebserviceException {
		if (!validateSession(sid).isAdmin())
			throw new WebserviceException("Only an administrator can use this service");
	}

	protected static WebServiceException error(PersistenceException e) {
		return new WebServiceException(e.getMessage(), e);
	}

	/**
	 * Creates a document in the folder the web service document names, with the file's content
	 * 
	 * @return the created document
	 */
	protected static WSDocument create(User user, String sid, WSDocument wsDoc, File file) {
		try {
			Folder folder = FolderDAO.get().findFolder(wsDoc.getFolderId());
			if (folder == null)
				throw new WebServiceException("Folder %d not found".formatted(wsDoc.getFolderId()));
			Document document = toDocument(wsDoc);
			document.setFolder(folder);
			DocumentHistory transaction = DocumentManager.get().create(file, document,
					transaction(user, sid, wsDoc.getComment()));
			return toWSDocument(DocumentDAO.get().findById(transaction.getDocument().getId()));
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	/**
	 * Checks in the file for a document, applying the metadata of the web service document if
	 * given
	 */
	protected static void checkin(User user, String sid, long docId, String comment, String filename,
			boolean release, WSDocument wsDoc, File file) {
		try {
			DocumentManager.get().checkin(docId, file, filename, release, wsDoc != null ? toDocument(wsDoc) : null,
					transaction(user, sid, comment));
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	private static DocumentHistory transaction(User user, String sid, String comment) {
		DocumentHistory transaction = new DocumentHistory();
		transaction.setUser(user);
		transaction.setSessionId(sid);
		transaction.setComment(comment);
		return transaction;
	}

	protected static WSFolder toWSFolder(Folder folder) {
		if (folder == null)
			return null;
		WSFolder wsFolder = new WSFolder();
		wsFolder.setId(folder.getId());
		wsFolder.setName(folder.getName());
		wsFolder.setParentId(folder.getParentId());
		wsFolder.setType(folder.getType());
		return wsFolder;
	}

	protected static WSDocument toWSDocument(Document document) {
		if (document == null || document.getDeleted() != 0)
			return null;
		WSDocument wsDoc = new WSDocument();
		wsDoc.setId(document.getId());
		wsDoc.setFolderId(document.getFolderId() != null ? document.getFolderId() : 0L);
		wsDoc.setFileName(document.getFileName());
		wsDoc.setVersion(document.getVersion());
		wsDoc.setFileVersion(document.getFileVersion());
		wsDoc.setDate(convertDateToString(document.getDate()));
		wsDoc.setCreation(convertDateToString(document.getCreation()));
		wsDoc.setCreator(document.getCreator());
		wsDoc.setCreatorId(document.getCreatorId());
		wsDoc.setPublisher(document.getPublisher());
		wsDoc.setStatus(document.getStatus() != null ? document.getStatus().ordinal() : 0);
		wsDoc.setType(document.getType());
		wsDoc.setLanguage(document.getLanguage());
		wsDoc.setFileSize(document.getFileSize());
		wsDoc.setIndexed(document.getIndexingStatus());
		wsDoc.setSigned(document.getSigned());
		wsDoc.setImmutable(document.getImmutable());
		wsDoc.setPublished(document.getPublished());
		wsDoc.setStartPublishing(convertDateToString(document.getStartPublishing()));
		wsDoc.setStopPublishing(convertDateToString(document.getStopPublishing()));
		wsDoc.setCustomId(document.getCustomId());
		wsDoc.setComment(document.getComment());
		wsDoc.setTemplateId(document.getTemplateId());
		wsDoc.setTags(new ArrayList<>(document.getTags()));
		for (String name : document.getAttributeNames())
			wsDoc.addAttribute(toWSAttribute(document.getAttribute(name)));
		return wsDoc;
	}

	/**
	 * The metadata of a web service document as a document of the core, without id nor folder;
	 * what the web service document leaves empty stays empty
	 */
	protected static Document toDocument(WSDocument wsDoc) {
		Document document = new Document();
		document.setFileName(wsDoc.getFileName());
		document.setDate(convertStringToDate(wsDoc.getDate()));
		document.setCreation(convertStringToDate(wsDoc.getCreation()));
		document.setLanguage(wsDoc.getLanguage());
		document.setIndexingStatus(wsDoc.getIndexed());
		document.setSigned(wsDoc.getSigned());
		document.setImmutable(wsDoc.getImmutable());
		document.setPublished(wsDoc.getPublished());
		document.setStartPublishing(convertStringToDate(wsDoc.getStartPublishing()));
		document.setStopPublishing(convertStringToDate(wsDoc.getStopPublishing()));
		document.setCustomId(wsDoc.getCustomId());
		document.setComment(wsDoc.getComment());
		document.setTemplateId(wsDoc.getTemplateId() != null && wsDoc.getTemplateId() != 0 ? wsDoc.getTemplateId() : null);
		if (wsDoc.getTags() != null)
			document.setTags(new HashSet<>(wsDoc.getTags()));
		if (wsDoc.getAttributes() != null)
			for (WSAttribute wsAttribute : wsDoc.getAttributes())
				document.setAttribute(wsAttribute.getName(), toAttribute(wsAttribute));
		return document;
	}

	protected static WSAttribute toWSAttribute(Attribute attribute) {
		WSAttribute wsAttribute = new WSAttribute();
		wsAttribute.setName(attribute.getName());
		wsAttribute.setLabel(attribute.getLabel());
		wsAttribute.setMandatory(attribute.isMandatory() ? 1 : 0);
		wsAttribute.setHidden(attribute.isHidden() ? 1 : 0);
		wsAttribute.setPosition(attribute.getPosition());
		wsAttribute.setType(attribute.getType());
		wsAttribute.setStringValue(attribute.getStringValue());
		wsAttribute.setIntValue(attribute.getIntValue());
		wsAttribute.setDoubleValue(attribute.getDoubleValue());
		wsAttribute.setDateValue(convertDateToString(attribute.getDateValue()));
		return wsAttribute;
	}

	protected static Attribute toAttribute(WSAttribute wsAttribute) {
		Attribute attribute = new Attribute();
		attribute.setLabel(wsAttribute.getLabel());
		attribute.setMandatory(wsAttribute.getMandatory() == 1);
		attribute.setHidden(wsAttribute.getHidden() == 1);
		attribute.setPosition(wsAttribute.getPosition());
		attribute.setType(wsAttribute.getType());
		attribute.setStringValue(wsAttribute.getStringValue());
		attribute.setIntValue(wsAttribute.getIntValue());
		attribute.setDoubleValue(wsAttribute.getDoubleValue());
		attribute.setDateValue(convertStringToDate(wsAttribute.getDateValue()));
		return attribute;
	}

	protected static WSTemplate toWSTemplate(Template template) {
		WSTemplate wsTemplate = new WSTemplate();
		wsTemplate.setId(template.getId());
		wsTemplate.setName(template.getName());
		wsTemplate.setDescription(template.getDescription());
		for (String name : template.getAttributeNames())
			wsTemplate.addAttribute(toWSAttribute(template.getAttribute(name)));
		return wsTemplate;
	}
}
