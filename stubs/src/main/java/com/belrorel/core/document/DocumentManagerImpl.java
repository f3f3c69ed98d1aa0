package com.belrorel.core.document;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.store.Store;
import com.belrorel.core.store.StoreResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the document server's implementation of {@link DocumentManager}. The files go to
 * the {@link Store} under the document's id and file version.
 */
@Component("documentManager")
public class DocumentManagerImpl implements DocumentManager {

	private static final Logger log = LoggerFactory.getLogger(DocumentManagerImpl.class);

	private static final String FIRST_VERSION = "1.0";

	@Autowired
	private DocumentDAO documentDao;

	@Autowired
	private VersionDAO versionDao;

	@Autowired
	private DocumentHistoryDAO historyDao;

	@Autowired
	private FolderDAO folderDao;

	@Autowired
	private TemplateDAO templateDao;

	@Autowired
	private Store store;

	@Override
	public DocumentHistory create(File file, Document document, DocumentHistory transaction)
			throws PersistenceException {
		if (file == null || !file.isFile())
			throw new PersistenceException("The file %s of the new document does not exist".formatted(file));
		Folder folder = document.getFolder();
		if (folder == null)
			throw new PersistenceException("No folder for the new document %s".formatted(document.getFileName()));
		if (transaction == null)
			transaction = new DocumentHistory();

		// Always a new record, in the folder's tenant
		document.setId(0);
		document.setRecordVersion(0);
		document.setDeleted(0);
		document.setTenantId(folder.getTenantId());
		if (isEmpty(document.getFileName()))
			document.setFileName(file.getName());
		document.setType(extension(document.getFileName()));
		resolveTemplate(document);
		Date now = new Date();
		if (document.getDate() == null)
			document.setDate(now);
		if (document.getCreation() == null)
			document.setCreation(now);
		if (document.getStatus() == null)
			document.setStatus(DocumentStatus.UNLOCKED);
		if (isEmpty(document.getCustomId()))
			document.setCustomId(UUID.randomUUID().toString());
		if (transaction.getUserId() != null) {
			if (document.getCreatorId() == 0) {
				document.setCreatorId(transaction.getUserId());
				document.setCreator(transaction.getUsername());
			}
			document.setPublisherId(transaction.getUserId());
			document.setPublisher(transaction.getUsername());
		}
		document.setVersion(FIRST_VERSION);
		document.setFileVersion(FIRST_VERSION);
		document.setFileSize(file.length());
		if (document.getComment() == null)
			document.setComment(transaction.getComment());

		documentDao.store(document);
		try {
			storeFile(file, document);
		} catch (PersistenceException e) {
			documentDao.delete(document.getId());
			throw e;
		}
		documentDao.store(document);

		transaction.setEvent(DocumentEvent.STORED);
		record(document, transaction, now);
		log.debug("Created document {}", document);
		return transaction;
	}

	@Override
	public void checkin(long docId, File file, String fileName, boolean release, AbstractDocument docVO,
			DocumentHistory transaction) throws PersistenceException {
		Document document = documentDao.findById(docId);
		checkChangeable(document, docId);
		if (document.getStatus() == DocumentStatus.LOCKED || document.getStatus() == DocumentStatus.ARCHIVED)
			throw new PersistenceException("The document %s is %s".formatted(document.getFileName(),
					document.getStatus().name().toLowerCase()));
		if (file == null || !file.isFile())
			throw new PersistenceException("The file %s to check in does not exist".formatted(file));
		if (transaction == null)
			transaction = new DocumentHistory();

		Date now = new Date();
		Date currentDate = document.getDate();
		if (docVO != null)
			applyMetadata(document, docVO);
		if (docVO == null || docVO.getDate() == null || Objects.equals(docVO.getDate(), currentDate))
			document.setDate(now);
		if (!isEmpty(fileName))
			document.setFileName(fileName);
		document.setType(extension(document.getFileName()));

		String version = release ? nextRelease(document.getVersion()) : nextSubversion(document.getVersion());
		document.setVersion(version);
		document.setFileVersion(version);
		document.setFileSize(file.length());
		document.setStatus(DocumentStatus.UNLOCKED);
		if (transaction.getUserId() != null) {
			document.setPublisherId(transaction.getUserId());
			document.setPublisher(transaction.getUsername());
		}
		document.setComment(transaction.getComment());

		storeFile(file, document);
		documentDao.store(document);

		transaction.setEvent(DocumentEvent.CHECKEDIN);
		record(document, transaction, now);
		log.debug("Checked in document {} as version {}", document, version);
	}

	@Override
	public void update(Document document, Document docVO, DocumentHistory transaction) throws PersistenceException {
		checkChangeable(document, 0L);
		if (docVO == null)
			throw new PersistenceException("No metadata to apply to document %s".formatted(document));
		if (transaction == null)
			transaction = new DocumentHistory();

		Date now = new Date();
		Date currentDate = document.getDate();
		applyMetadata(document, docVO);
		if (docVO.getDate() == null || Objects.equals(docVO.getDate(), currentDate))
			document.setDate(now);
		document.setVersion(nextSubversion(document.getVersion()));
		document.setComment(transaction.getComment());
		documentDao.store(document);

		transaction.setEvent(DocumentEvent.CHANGED);
		record(document, transaction, now);
		log.debug("Updated document {} to version {}", document, document.getVersion());
	}

	private static void checkChangeable(Document document, long docId) throws PersistenceException {
		if (document == null || document.getDeleted() != 0)
			throw new PersistenceException("Document %d not found".formatted(document != null ? document.getId() : docId));
		if (document.isImmutable())
			throw new PersistenceException("The document %s is immutable".formatted(document.getFileName()));
	}

	/**
	 * Writes the version of the document as it is now and the transaction as its history
	 */
	private void record(Document document, DocumentHistory transaction, Date date) throws PersistenceException {
		Version version = new Version(document);
		version.setEvent(transaction.getEvent());
		version.setUserId(transaction.getUserId());
		version.setUsername(transaction.getUsername());
		version.setComment(transaction.getComment());
		version.setVersionDate(date);
		if (version.getFolderId() != null)
			version.setFolderName(folderDao.computePathExtended(version.getFolderId()));
		versionDao.store(version);

		transaction.setDocument(document);
		transaction.setTenantId(document.getTenantId());
		transaction.setDate(date);
		if (document.getFolder() != null)
			transaction.setPath(folderDao.computePathExtended(document.getFolder().getId()));
		historyDao.store(transaction);
	}

	/**
	 * Copies the file in the store under the document's file version and records its digest
	 */
	private void storeFile(File file, Document document) throws PersistenceException {
		StoreResource resource = StoreResource.builder().document(document).build();
		try {
			store.store(file, resource);
			document.setDigest(store.getDigest(resource));
		} catch (IOException e) {
			throw new PersistenceException("Cannot store the file of document %s: %s".formatted(document,
					e.getMessage()), e);
		}
	}

	/**
	 * Applies the given metadata to the document, all of them when they are of the same document
	 */
	private void applyMetadata(Document document, AbstractDocument vo) throws PersistenceException {
		if (vo.getId() != 0 && vo.getId() == document.getId()) {
			applyAllMetadata(document, vo);
		} else {
			applySetMetadata(document, vo);
		}
		resolveTemplate(document);
	}

	private static void applyAllMetadata(Document document, AbstractDocument vo) {
		// What the manager keeps track of is not taken
		long tenantId = document.getTenantId();
		String version = document.getVersion();
		String fileVersion = document.getFileVersion();
		long fileSize = document.getFileSize();
		String digest = document.getDigest();
		DocumentStatus status = document.getStatus();
		Date creation = document.getCreation();
		long creatorId = document.getCreatorId();
		String creator = document.getCreator();
		int indexingStatus = document.getIndexingStatus();

		document.copyAttributes(vo);

		document.setTenantId(tenantId);
		document.setVersion(version);
		document.setFileVersion(fileVersion);
		document.setFileSize(fileSize);
		document.setDigest(digest);
		document.setStatus(status);
		document.setCreation(vo.getCreation() != null ? vo.getCreation() : creation);
		document.setCreatorId(creatorId);
		document.setCreator(creator);
		document.setIndexingStatus(indexingStatus);
		if (vo instanceof Document source) {
			if (source.getFolder() != null)
				document.setFolder(source.getFolder());
			document.setTransactionId(source.getTransactionId());
		}
	}

	private static void applySetMetadata(Document document, AbstractDocument vo) {
		if (!isEmpty(vo.getFileName()))
			document.setFileName(vo.getFileName());
		if (!isEmpty(vo.getCustomId()))
			document.setCustomId(vo.getCustomId());
		if (!isEmpty(vo.getLanguage()))
			document.setLanguage(vo.getLanguage());
		if (vo.getColor() != null)
			document.setColor(vo.getColor());
		if (vo.getDate() != null)
			document.setDate(vo.getDate());
		if (vo.getStartPublishing() != null)
			document.setStartPublishing(vo.getStartPublishing());
		if (vo.getStopPublishing() != null)
			document.setStopPublishing(vo.getStopPublishing());
		if (vo.isImmutable())
			document.setImmutable(true);
		if (vo.isSigned())
			document.setSigned(true);
		if (!vo.isPublished())
			document.setPublished(false);
		if (vo.getTemplate() != null && vo.getTemplate().getId() != 0)
			document.setTemplate(vo.getTemplate());
		else if (vo.getTemplateId() != null)
			document.setTemplateId(vo.getTemplateId());
		if (vo.getFillerId() != null) {
			document.setFillerId(vo.getFillerId());
			document.setFillMode(vo.getFillMode());
		}
		for (Map.Entry<String, Attribute> entry : vo.getAttributes().entrySet())
			if (entry.getValue() != null)
				document.setAttribute(entry.getKey(), new Attribute(entry.getValue()));
		if (!vo.getTags().isEmpty())
			document.setTags(vo.getTags());
		if (vo instanceof Document source) {
			if (source.getFolder() != null)
				document.setFolder(source.getFolder());
			if (source.getTransactionId() != null)
				document.setTransactionId(source.getTransactionId());
		}
	}

	/**
	 * Loads the template the document refers to by id only, and takes its name
	 */
	private void resolveTemplate(AbstractDocument document) throws PersistenceException {
		if (document.getTemplateId() == null) {
			document.setTemplateName(null);
			return;
		}
		Template template = document.getTemplate();
		if (template == null || template.getId() != document.getTemplateId().longValue()) {
			template = templateDao.findById(document.getTemplateId());
			if (template == null)
				throw new PersistenceException("Template %d not found".formatted(document.getTemplateId()));
		}
		document.setTemplate(template);
	}

	/**
	 * 1.3 gives 2.0; what is not a version gives 1.0
	 */
	static String nextRelease(String version) {
		int[] numbers = parse(version);
		return numbers == null ? FIRST_VERSION : "%d.0".formatted(numbers[0] + 1);
	}

	/**
	 * 1.3 gives 1.4; what is not a version gives 1.0
	 */
	static String nextSubversion(String version) {
		int[] numbers = parse(version);
		return numbers == null ? FIRST_VERSION : "%d.%d".formatted(numbers[0], numbers[1] + 1);
	}

	private static int[] parse(String version) {
		if (version == null)
			return null;
		String[] parts = version.trim().split("\\.");
		try {
			return new int[] { Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0 };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String extension(String fileName) {
		if (fileName == null)
			return null;
		int dot = fileName.lastIndexOf('.');
		return dot >= 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toLowerCase() : "";
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isBlank();
	}
}
