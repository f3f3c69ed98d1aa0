/*
 * Streams an XML index file through SAX callbacks and turns each document element into a new
 * document, a new version or a metadata update in the repository. startElement opens an entry and,
 * when an id attribute names a document of the target folder's tenant, switches to that stored
 * document. endElement turns the template and path text into fields. endDocumentElement then uses
 * the import folder's cache, keyed by path, to skip, re-import, create or update, and deletes the
 * local content copy. The entry in progress lives in instance fields that startElement resets, so
 * the handler holds only one document at a time.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.folder.FolderHistory;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.impex.AbstractIndexImportHandler;
import com.belrorel.importfolder.helper.CrawlerHelper;
import com.belrorel.importfolder.helper.ftp.FtpFile;
import com.belrorel.importfolder.helper.sftp.SFTPFile;
import com.belrorel.importfolder.helper.smb3.SMB3File;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.spring.Context;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jcifs.smb.SmbFile;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This handler is used to import documents based on an index coordinate file
 */
public class ImportFolderIndexHandler extends AbstractIndexImportHandler {

	/**
	 * Used only for persistence errors raised while looking up a referenced document; import
	 * progress and failures go to the crawler's own log.
	 */
	private static final Logger log = LoggerFactory.getLogger(ImportFolderIndexHandler.class);

	/**
	 * Supplies the import log, the interrupt flag, the before/after import hooks and error
	 * reporting.
	 */
	protected Crawler crawler;

	/**
	 * Templates by name, the same map the caller passed in; template elements and updateTemplate
	 * add entries, so later documents reuse the same template objects.
	 */
	protected Map<String, Template> templates;

	/**
	 * Resolved once in the constructor; base of the folders created for documents and source of
	 * the tenant id for new documents and templates.
	 */
	protected Folder targetFolder;

	protected ImportFolder importFolder;

	/**
	 * Local content copy obtained from the path element; deleteDocumentFile removes it after each
	 * entry unless it is the source file itself.
	 */
	protected File documentFile;

	/**
	 * Provider-specific handle of the source (SmbFile, SMB3File, FtpFile, SFTPFile or File), read
	 * for its modification time and passed to deleteImportedFile.
	 */
	protected Object sourceFile;

	/**
	 * Text of the current entry's path element; key into the import folder cache and fallback for
	 * the file name.
	 */
	private String currentPath;

	/**
	 * Makes the interrupt warning appear only once per handler.
	 */
	private boolean interruptRequested = false;

	/**
	 * False when the id attribute named no document of the target tenant, which makes
	 * endDocumentElement skip the entry.
	 */
	private boolean referencedDocumentExists = true;

	public ImportFolderIndexHandler(ImportFolder importFolder, Crawler crawler, Map<String, Template> templates,
			Collection<Folder> workspaces, Tenant tenant) throws PersistenceException {
		super();
		this.importFolder = importFolder;
		this.crawler = crawler;
		this.templates = templates;
		this.workspaces = workspaces;
		this.tenant = tenant;
		this.importOwner = Crawler.IMPORTFOLDER_USERNAME;

		// Failing here means no element is parsed without a folder to file documents in.
		FolderDAO folderDao = FolderDAO.get();
		targetFolder = folderDao.findFolder(importFolder.getTargetFolderId());
		if (targetFolder == null)
			throw new PersistenceException("Target Folder %d not found.".formatted(importFolder.getTargetFolderId()));
	}

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		// Once an interrupt is seen, every later element is ignored, so the rest of the index is
		// skipped without aborting the SAX parse.
		if (checkInterruptRequest())
			return;

		// Only document start tags open a new entry; other start tags only carry text collected by
		// characters.
		if (!localname.equalsIgnoreCase("document"))
			return;

		// Every per-document field is reset so values from the previous entry cannot leak into
		// this one.
		currentDocument = new Document();
		getCurrentDocument().setTenantId(targetFolder.getTenantId());
		currentAttribute = null;
		currentPath = null;
		documentFile = null;
		sourceFile = null;
		if (attributes.getLength() != 0) {
			setDocumentAttributes(attributes);
		}

		try {
			DocumentDAO documentDao = DocumentDAO.get();
			Document existingDocument = null;

			// An id of 0 means no reference; a document found in another tenant is treated as not
			// found.
			if (currentDocument.getId() != 0L) {
				existingDocument = documentDao.findById(currentDocument.getId(), true);
				if (existingDocument != null && existingDocument.getTenantId() != targetFolder.getTenantId())
					existingDocument = null;
				if (existingDocument == null)
					crawler.getLog().warn("cannot find referenced document ID: {}", currentDocument.getId());
			}

			referencedDocumentExists = (existingDocument != null);

			// The stored document replaces the new one, keeping only the customid from the index,
			// so later elements change the stored document itself.
			if (referencedDocumentExists) {
				// Exists so an update of the metadata, or move must occur
				if (StringUtils.isNotEmpty(currentDocument.getCustomId()))
					existingDocument.setCustomId(currentDocument.getCustomId());
				currentDocument = existingDocument;
			}
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Reads only the id and customid attributes, matched by exact qualified name; any other
	 * attribute is ignored.
	 */
	private void setDocumentAttributes(Attributes attributes) {
		int length = attributes.getLength();
		for (int i = 0; i < length; i += 1) {
			if (attributes.getQName(i).equals("id"))
				currentDocument.setId(Long.parseLong(attributes.getValue(i)));

			if (attributes.getQName(i).equals("customid"))
				currentDocument.setCustomId(attributes.getValue(i));
		}
	}

	/**
	 * Returns true for as long as the crawler is interrupted; the warning is logged on the first
	 * true result only.
	 */
	private boolean checkInterruptRequest() {
		if (crawler != null && crawler.isInterrupt()) {
			if (!interruptRequested) {
				crawler.getLog().warn("Interrupt was requested, the elaboration of the index file has been stopped");
				interruptRequested = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs for each finished document entry: resolves its folder, then takes the cached-path
	 * branch or the create/update branch, and finally hands the source to the crawler's
	 * deleteImportedFile.
	 */
	@Override
	protected void endDocumentElement() {
		// Cache of paths this import folder has already imported, each with its import date and
		// document id.
		ImportFolderCache cache = Context.get(ImportFolderCacheManager.class).getCache(importFolder.getId());

		try {
			User owner = UserDAO.get().findByUsername(Crawler.IMPORTFOLDER_USERNAME);

			crawler.getLog().debug("Inspecting document {}({}) - {}", getCurrentDocument().getId(),
					getCurrentDocument().getCustomId(), getCurrentDocument().getFileName());

			if (currentDocument.getId() != 0L && !referencedDocumentExists) {
				// If the metadata are based on an invalid ID, we
				// skip it and do nothing
				crawler.getLog().debug("Skip referenced document {}({}) - {} because not found in the repository",
						getCurrentDocument().getId(), getCurrentDocument().getCustomId(),
						getCurrentDocument().getFileName());
				return;
			}

			// The folder must be set before any create or checkin, because createDocument copies
			// it and duplicate detection searches by its id.
			fixCurrentDocumentTargetFolder(owner);

			// One history record serves every step of this entry and is handed to the document
			// manager calls.
			DocumentHistory transaction = new DocumentHistory();
			transaction.setEvent(DocumentEvent.STORED);
			transaction.setComment("");
			transaction.setUser(owner);

			// Example: a path a/b.pdf already in the cache goes to the timestamp check; a new
			// path, or no path at all, takes the create/update branch.
			if (currentPath != null && cache.get(currentPath) != null) {
				// If we have only the path coming from the index file we
				// look for it into the cache
				endDocumentElementWithPathInCache(cache, transaction);
			} else {
				endDocumentElementWithoutPathInCache(cache, transaction);
			}

			CrawlerHelper helper = CrawlerHelper.getInstance(importFolder, crawler);
			crawler.deleteImportedFile(sourceFile, currentPath, helper, importFolder, owner, getCurrentDocument());
		} catch (Exception t) {
			crawler.onError(importFolder, (Document) currentDocument, currentPath, t);
			crawler.getLog().error("Error importing document '{}'", getCurrentDocument().getFileName());
		} finally {
			// The content copy is removed whether the import succeeded or not.
			deleteDocumentFile();
		}
	}

	/**
	 * Handles entries with no path or with a path not yet cached. A known id gets a new version or
	 * a metadata update. Without an id, when the folder prevents duplicates, the first document
	 * with the same file name in the target folder is updated in place; otherwise a new document
	 * is created.
	 */
	private void endDocumentElementWithoutPathInCache(ImportFolderCache cache, DocumentHistory transaction) {
		DocumentDAO documentDao = DocumentDAO.get();

		try {
			if (currentDocument.getId() != 0L) {
				transaction.setDocument(currentDocument);
				checkinOrUpdateDocument(transaction);
			} else {
				if (importFolder.isPreventDuplications()) {
					List<Document> existingDocs = documentDao.findByFileNameAndParentFolderId(
							currentDocument.getFolderId(), currentDocument.getFileName(), null,
							currentDocument.getTenantId(), null);

					if (existingDocs.isEmpty()) {
						createDocument(transaction);
					} else {
						transaction.setDocument(existingDocs.get(0));
						currentDocument.setId(existingDocs.get(0).getId());
						checkinOrUpdateDocument(transaction);
					}
				} else {
					createDocument(transaction);
				}
			}

			// Records the path with the current time, so a later run takes the cached branch and
			// re-imports only if the source is newer.
			if (currentPath != null)
				cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(), currentDocument.getId()));
		} catch (Exception e) {
			crawler.onError(importFolder, (Document) currentDocument, currentPath, e);
			crawler.getLog().error("Error importing {}", currentPath, e);
		} finally {
			deleteDocumentFile();
		}
	}

	/**
	 * Re-imports a cached path only when its source is newer than the last import.
	 */
	private void endDocumentElementWithPathInCache(ImportFolderCache cache, DocumentHistory transaction)
			throws IOException, PersistenceException {
		ImportFolderCache.CacheEntry entry = cache.get(currentPath);
		Date lastImported = entry.getDate();

		// The time comes from the provider handle when a non-empty content copy exists; otherwise
		// from the index date. With neither, or with an unknown provider, it stays 0, so any
		// lastImported date after the epoch triggers no re-import.
		long sourceFileTimeMillis = 0;
		if (isDocFileAvailable() && sourceFile != null) {
			if ("smb".equals(importFolder.getProvider())) {
				SmbFile smbFile = (SmbFile) sourceFile;
				sourceFileTimeMillis = smbFile.lastModified();
			} else if ("smb2".equals(importFolder.getProvider()) || "smb3".equals(importFolder.getProvider())) {
				SMB3File smbFile = (SMB3File) sourceFile;
				sourceFileTimeMillis = smbFile.getLastModified().getTime();
			} else if ("ftp".equals(importFolder.getProvider()) || "ftps".equals(importFolder.getProvider())) {
				FtpFile ftpFile = (FtpFile) sourceFile;
				sourceFileTimeMillis = ftpFile.getTimestamp().getTimeInMillis();
			} else if ("sftp".equals(importFolder.getProvider())) {
				SFTPFile sftpFile = (SFTPFile) sourceFile;
				sourceFileTimeMillis = sftpFile.getLastModified().getTime();
			} else if ("file".equals(importFolder.getProvider())) {
				sourceFileTimeMillis = ((File) sourceFile).lastModified();
			}
		} else if (currentDocument.getDate() != null) {
			sourceFileTimeMillis = currentDocument.getDate().getTime();
		}

		// Example: imported at 10:00 and source modified at 10:05 gives compareTo < 0 and a
		// re-import; modified at 09:55 leaves the entry untouched.
		if (lastImported.compareTo(new Date(sourceFileTimeMillis)) < 0)
			reimportExistingEntry(entry, cache, transaction);
	}

	/**
	 * Targets the document id stored in the cache; if that document no longer exists, a new one is
	 * created and the cache entry is pointed at its id.
	 */
	private void reimportExistingEntry(ImportFolderCache.CacheEntry entry, ImportFolderCache cache,
			DocumentHistory transaction) throws PersistenceException {
		// We found a newer version, so we must re-import this docID
		currentDocument.setId(entry.getDocId());

		DocumentDAO documentDao = DocumentDAO.get();
		Document existingDocument = documentDao.findById(entry.getDocId());

		try {
			if (existingDocument != null) {
				transaction.setDocument(existingDocument);
				checkinOrUpdateDocument(transaction);
			} else {
				createDocument(transaction);
			}

			cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(),
					existingDocument != null ? existingDocument.getId() : currentDocument.getId()));
		} catch (Exception e) {
			crawler.onError(importFolder, existingDocument, currentPath, e);
			crawler.getLog().error("Error importing {}", currentPath, e);
		} finally {
			deleteDocumentFile();
		}
	}

	/**
	 * Acts only when the document has no folder, so documents loaded by id are not moved. Example:
	 * path invoices/north/a.pdf places the document in invoices/north resolved by createPath below
	 * the target folder; a.pdf alone places it in the target folder.
	 */
	private void fixCurrentDocumentTargetFolder(User owner) throws PersistenceException {
		if (getCurrentDocument() instanceof Document document) {
			if (document.getFolder() == null) {
				String path = currentPath;
				if (path.contains("/")) {
					path = path.substring(0, path.lastIndexOf('/'));
					FolderHistory transaction = new FolderHistory();
					transaction.setUser(owner);
					FolderDAO folderDAO = FolderDAO.get();
					document.setFolder(folderDAO.createPath(targetFolder, path, true, transaction));
				} else
					document.setFolder(targetFolder);
			}
		}
	}

	/**
	 * A missing or zero-length copy counts as unavailable, which turns a checkin into a
	 * metadata-only update.
	 */
	private boolean isDocFileAvailable() {
		if (documentFile != null && documentFile.exists() && documentFile.length() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Creates the new document inside the document management
	 * 
	 * @param transaction the current transaction
	 * 
	 * @throws PersistenceException error on the persistence layer
	 */
	private void createDocument(DocumentHistory transaction) throws PersistenceException {
		// A brand-new document (id 0) needs its content copy on disk; otherwise creation fails
		// before anything is stored.
		if ((currentDocument.getId() == 0L) && (documentFile == null || !documentFile.exists()))
			throw new PersistenceException("Unable to find the file for document %s".formatted(getCurrentDocument()
					.getFileName()));

		// Extends the template first so every attribute of the document has a definition in it.
		updateTemplate((Document) currentDocument);

		DocumentDAO documentDao = DocumentDAO.get();
		// A fresh Document is filled from the parsed one, so only the fields copied below reach
		// the repository at creation.
		Document doc = new Document();

		// The file name from the index wins; otherwise the last segment of the path is used.
		if (StringUtils.isNotEmpty(getCurrentDocument().getFileName()))
			doc.setFileName(getCurrentDocument().getFileName());
		else
			doc.setFileName(FileUtil.getName(currentPath));

		if (getCurrentDocument() instanceof Document document) {
			doc.setFolder(document.getFolder());
			doc.setTags(document.getTags());
		}
		doc.setLocale(getCurrentDocument().getLocale());
		doc.setColor(getCurrentDocument().getColor());
		if (getCurrentDocument().getTemplate() != null) {
			// Reloads the template by id so the document refers to the persisted template.
			Template currentDocTemplate = TemplateDAO.get().findById(getCurrentDocument().getTemplate().getId(), true);
			doc.setTemplate(currentDocTemplate);
		}
		doc.setAttributes(getCurrentDocument().getAttributes());

		transaction.setDocument(doc);
		transaction.setPathOld(currentPath);

		Crawler.beforeDocumentImported(importFolder, transaction);

		// Custom id, immutability and date are applied after creation and saved by a second store.
		Document document = DocumentManager.get().create(documentFile, doc, transaction).getDocument();
		document = documentDao.initialize(document);

		/*
		 * Check that there is no other document with the same customId
		 */
		if (documentDao.findByCustomId(getCurrentDocument().getCustomId(), getCurrentDocument().getTenantId()) == null)
			document.setCustomId(getCurrentDocument().getCustomId());

		// Immutability is only switched on here, never off.
		if (getCurrentDocument().isImmutable())
			document.setImmutable(getCurrentDocument().isImmutable());

		if (getCurrentDocument().getDate() != null)
			document.setDate(getCurrentDocument().getDate());
		documentDao.store(document);

		crawler.afterDocumentImported(importFolder, transaction);
		// Later steps, the cache entry and deleteImportedFile, read the created document's id from
		// currentDocument.
		currentDocument = document;
	}

	/**
	 * Checkins the new version
	 * 
	 * @param transaction the current transaction
	 * 
	 * @throws PersistenceException error on the persistence layer
	 */
	private void checkinOrUpdateDocument(DocumentHistory transaction) throws PersistenceException {
		// Only acts on a Document. A non-empty content copy becomes a new version named after the
		// path's last segment; otherwise the stored document, reloaded by id, receives the parsed
		// metadata.
		if (currentDocument instanceof Document doc) {
			transaction.setDocument(doc);
			transaction.setPathOld(currentPath);
			Crawler.beforeDocumentImported(importFolder, transaction);

			if (isDocFileAvailable()) {
				transaction.setComment("imported new file version");
				DocumentManager.get().checkin(transaction.getDocId(), documentFile, FileUtil.getName(currentPath), true, doc,
						transaction);
			} else {
				transaction.setComment("updated new metadata");
				DocumentManager.get().update(DocumentDAO.get().findById(transaction.getDocId()), doc, transaction);
			}

			crawler.afterDocumentImported(importFolder, transaction);
		}
	}

	/**
	 * Automatically extend the template so that can contains all the elements
	 * 
	 * @param doc the document being elaborated
	 * 
	 * @throws PersistenceException error on the persistence layer
	 */
	private void updateTemplate(Document doc) throws PersistenceException {
		// Adds each document attribute missing from the template, copying the label (or the name
		// when the label is empty), the flags and the type; attributes the template already has
		// stay unchanged. The template is stored and the shared map refreshed only when something
		// was added.
		Template template = doc.getTemplate();
		if (template == null)
			return;

		TemplateDAO templateDao = TemplateDAO.get();
		template = templateDao.initialize(template);

		boolean updated = false;
		for (String name : doc.getAttributeNames()) {
			if (!template.getAttributes().containsKey(name)) {
				Attribute extAttribute = new Attribute();
				if (StringUtils.isNotEmpty(doc.getAttributes().get(name).getLabel()))
					extAttribute.setLabel(doc.getAttributes().get(name).getLabel());
				else
					extAttribute.setLabel(name);
				extAttribute.setMandatory(doc.getAttributes().get(name).isMandatory());
				extAttribute.setHidden(doc.getAttributes().get(name).isHidden());
				extAttribute.setReadonly(doc.getAttributes().get(name).isReadonly());
				extAttribute.setType(doc.getAttributes().get(name).getType());
				template.getAttributes().put(name, extAttribute);
				updated = true;
			}
		}

		if (updated) {
			templateDao.store(template);
			templates.put(template.getName(), template);
		}
	}

	/**
	 * Turns the buffered text of template and path end tags into fields; every other end tag that
	 * gets past the early returns goes to endElementLegacyAttributes.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (checkInterruptRequest())
			return;

		try {
			// End tags outside any document element are ignored.
			if (currentDocument == null)
				return;

			if ("impex".equals(localName))
				return;

			if ("attributes".equals(localName))
				return;

			if ("attribute".equals(localName)) {
				// Clears the text so the next attribute starts empty.
				buffer = new StringBuilder();
				return;
			}

			endElementLegacyAttributes(localName);

			// Now retrieve properties
			Template template = null;
			// A known template name is reused; an unknown one is created in the target tenant,
			// stored and added to the shared map so later documents reuse it. Blank text leaves
			// the template unchanged.
			if ("template".equals(localName)) {
				TemplateDAO templateDao = TemplateDAO.get();
				if (StringUtils.isNotEmpty(buffer.toString().trim())) {
					if (templates.keySet().contains(buffer.toString().trim())) {
						template = templates.get(buffer.toString().trim());
					} else {
						template = new Template();
						template.setTenantId(targetFolder.getTenantId());
						template.setName(buffer.toString().trim());
						template.setDescription("");
						templateDao.store(template);
						templates.put(buffer.toString().trim(), template);
					}
					getCurrentDocument().setTemplate(template);
				}
			}

			if ("path".equals(localName)) {

				String path = buffer.toString().trim();
				currentPath = path;

				// The helper yields both a local content copy and the provider handle for the same
				// path.
				CrawlerHelper helper = CrawlerHelper.getInstance(importFolder, crawler);
				documentFile = helper.getContentFile(path);
				sourceFile = helper.getFile(path);
			}
		} catch (Exception e) {
			crawler.getLog().error("Error retrieving values of document '{}'", getCurrentDocument().getFileName(), e);
		}
		// Reached only when no early return fired, so the text of impex and attributes end tags
		// stays in the buffer.
		buffer = new StringBuilder();
	}

	/**
	 * When the provider handle is that same local File, the file is kept, so a local source is not
	 * deleted by this method.
	 */
	private void deleteDocumentFile() {
		if (documentFile != null && (!(sourceFile instanceof File) || !documentFile.equals(sourceFile)))
			FileUtil.delete(documentFile);
	}

	/**
	 * SAX may split one element's text over several calls, so text is only appended here and read
	 * at endElement.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		for (int i = 0; i < length; i++) {
			buffer.append(ch[i + start]);
		}
	}
}
