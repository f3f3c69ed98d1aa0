/*
 * Imports documents from an archive by reacting to SAX events for an XML index, one document
 * element at a time. startElement starts a fresh Document and reads its custom id. endElement
 * fills in the template, filler and source file from each closed child element's text.
 * endDocumentElement then consults the archive's cache and either skips the document, creates it,
 * or applies the archive's custom-id policy to an existing one. The template and filler maps
 * loaded in the constructor are shared lookups, and new templates are added to them during the
 * run.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.filler.Filler;
import com.belrorel.core.filler.FillerDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.util.spring.Context;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IndexImportHandler extends AbstractIndexImportHandler {

	protected Map<String, Template> templates;

	protected Map<String, Filler> fillers;

	protected File docFile;

	protected ArchiveImporter importer;

	private String transactionId;

	/**
	 * Building the lookup maps with Collectors.toMap throws IllegalStateException if two templates
	 * or two fillers of the tenant share a name.
	 */
	public IndexImportHandler(Archive archive, ArchiveImporter importer, Collection<Folder> workspaces, Tenant tenant,
			String transactionId) throws PersistenceException {
		this.archive = archive;
		this.importer = importer;
		this.tenant = tenant;
		this.workspaces = workspaces;
		this.transactionId = transactionId;
		this.templates = TemplateDAO.get().findAll(archive.getTenantId()).stream()
				.collect(Collectors.toMap(t -> t.getName(), t -> t));
		this.fillers = FillerDAO.get().findAll(archive.getTenantId()).stream()
				.collect(Collectors.toMap(Filler::getName, t -> t));
	}

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		// Each document element replaces the document being built, so every child element that
		// follows applies to this one.
		if (localname.equalsIgnoreCase("document")) {
			currentDocument = new Document();
			currentDocument.setTenantId(archive.getTenantId());
			currentAttribute = null;
			if (attributes.getLength() != 0)
				setDocumentAttributes(attributes);
		}
	}

	private void setDocumentAttributes(Attributes attributes) {
		// Only the attribute with the qualified name "customid" is read, and never when the
		// archive's policy is SKIP, which leaves the custom id unset.
		for (int i = 0; i < attributes.getLength(); i++) {
			/*
			 * Get the custom ID only if the archive's import policy is not SKIP
			 */
			if (!archive.getImportCustomId().equals(Archive.CustomIdPolicy.SKIP)
					&& attributes.getQName(i).equals("customid"))
				currentDocument.setCustomId(attributes.getValue(i));
		}
	}

	@Override
	protected void endDocumentElement() {
		// The cache is re-read for every document, and a document whose custom id is already a key
		// is skipped without touching the database.
		try {
			ArchiveCacheManager cacheManager = Context.get(ArchiveCacheManager.class);
			ArchiveCache cache = cacheManager.getCache(archive);
			cache.read();

			importer.getLog().info("Importing document '{}'", currentDocument.getFileName());

			if (cache.containsKey(currentDocument.getCustomId())) {
				importer.getLog().info("The document '{}' has already been imported", currentDocument.getFileName());
				return;
			}

			importNewDocument(cache);
		} catch (Exception e) {
			importer.getLog().error("Error reading cache for archive '{}'", archive.getName(), e);
		} finally {
			// Runs whether the document was imported, skipped or failed, so the importer is
			// notified once per document element.
			importer.following();
		}
	}

	/**
	 * Looks up a stored document with the same custom id and tenant; all changes are made as the
	 * "_impex" user. The result is recorded in the cache as XML custom id mapped to the stored
	 * document's custom id, and any failure only increments the error count.
	 */
	private void importNewDocument(ArchiveCache cache) {
		try {
			DocumentDAO documentDao = DocumentDAO.get();

			Document document = documentDao.findByCustomId(currentDocument.getCustomId(), currentDocument.getTenantId(),
					true);

			UserDAO userDao = UserDAO.get();
			User owner = userDao.findByUsername("_impex");

			if (document != null) {
				document = endDocumentElementExistingCustomId(document, owner);
			} else {
				DocumentHistory transaction = new DocumentHistory();
				transaction.setEvent(DocumentEvent.STORED);
				transaction.setComment("");
				transaction.setUser(owner);
				transaction.setTenantId(archive.getTenantId());

				updateTemplate((Document) currentDocument);
				document = createDocument(transaction);
				// Make sure to set the custom ID to the one found in the XML
				document.setCustomId(currentDocument.getCustomId());
				documentDao.store(document);
				importer.setImported(importer.getImported() + 1);
			}

			cache.put(currentDocument.getCustomId(), document.getCustomId());
			cache.append();
		} catch (Exception e) {
			importer.setErrors(importer.getErrors() + 1);
			importer.getLog().error("Error importing document '{}'", currentDocument.getFileName(), e);
		}
	}

	/**
	 * Applies the archive's custom-id policy to a document that already exists. NEW_DOCUMENT
	 * creates a separate document, and the new one is returned. Otherwise an immutable document is
	 * left unchanged with a warning. A mutable one is checked in from docFile as a release for
	 * NEW_VERSION or a sub-version for NEW_SUBVERSION; any other policy changes nothing, and the
	 * existing document is returned.
	 */
	private Document endDocumentElementExistingCustomId(Document document, User owner) throws PersistenceException {
		if (archive.getImportCustomId().equals(Archive.CustomIdPolicy.NEW_DOCUMENT)) {
			/*
			 * The policy is that if a document with the same custom id
			 * already exists, then we want to create a new document
			 */
			DocumentHistory transaction = new DocumentHistory();
			transaction.setEvent(DocumentEvent.STORED);
			transaction.setComment("");
			transaction.setUser(owner);
			transaction.setTenantId(archive.getTenantId());

			updateTemplate((Document) currentDocument);
			document = createDocument(transaction);
			importer.setImported(importer.getImported() + 1);
		} else {
			if (document.isImmutable()) {
				importer.getLog().warn(
						"The document '{}' is immutable, so the document '{}' cannot be imported",
						document.getFileName(), currentDocument.getFileName());
			} else {
				DocumentHistory transaction = new DocumentHistory();
				transaction.setEvent(DocumentEvent.CHECKEDIN);
				transaction.setUser(owner);
				transaction.setTenantId(archive.getTenantId());

				// The check-in works from a copy carrying this import's transaction id, so
				// currentDocument itself is not changed.
				Document currentDoc = new Document(currentDocument);
				currentDoc.setTransactionId(transactionId);

				importer.getLog().info("Checking-in document {}", currentDocument);

				/*
				 * The policy is to create a new version
				 */
				if (archive.getImportCustomId().equals(Archive.CustomIdPolicy.NEW_VERSION)) {
					transaction.setComment("new document release version");
					// The boolean flag is the only difference between the two check-ins: true for
					// a new release, false for a sub-version.
					DocumentManager.get().checkin(document.getId(), docFile, document.getFileName(), true, currentDoc,
							transaction);
					importer.setUpdated(importer.getUpdated() + 1);
					importer.getLog().info("The document '{}' has a new release with document '{}'",
							document.getFileName(), currentDocument.getFileName());
				}

				/*
				 * The policy is to create a new sub-version
				 */
				if (archive.getImportCustomId().equals(Archive.CustomIdPolicy.NEW_SUBVERSION)) {
					transaction.setComment("new document sub-version");
					DocumentManager.get().checkin(document.getId(), docFile, document.getFileName(), false, currentDoc,
							transaction);
					importer.setUpdated(importer.getUpdated() + 1);
					importer.getLog().info("The document '{}' has a new subversion with document '{}'",
							document.getFileName(), currentDocument.getFileName());
				}
			}
		}
		return document;
	}

	/**
	 * Builds the new document from a copy of currentDocument with its id and record version
	 * cleared. docFile must already have been set by a path element, because it is both the
	 * content and the file name.
	 */
	protected Document createDocument(DocumentHistory transaction) throws PersistenceException {
		Document doc = new Document(currentDocument);
		doc.setId(0);
		doc.setRecordVersion(0L);
		doc.setTransactionId(transactionId);
		doc.setFileName(docFile.getName());

		Document document = DocumentManager.get().create(docFile, doc, transaction).getDocument();

		importer.getLog().info("The document '{}' has been imported", currentDocument.getFileName());
		return document;
	}

	/**
	 * Adds to the document's template any of the document's attributes that it lacks, skipping
	 * attributes that have a parent and labelling unlabelled ones with their name. For example,
	 * with template attributes {a} and document attributes {a, b}, b is copied with label "b" and
	 * the template is stored.
	 */
	private void updateTemplate(Document doc) throws PersistenceException {
		Template template = doc.getTemplate();
		if (template == null)
			return;

		template = TemplateDAO.get().initialize(template);
		doc.setTemplate(template);

		boolean updated = false;
		for (String name : doc.getAttributeNames()) {
			if (template.getAttributes().containsKey(name))
				continue;

			Attribute extAttribute = new Attribute(doc.getAttributes().get(name));
			if (StringUtils.isNotEmpty(extAttribute.getParent()))
				continue;
			if (StringUtils.isEmpty(extAttribute.getLabel())) {
				extAttribute.setLabel(extAttribute.getName());
			}
			template.getAttributes().put(name, extAttribute);
			updated = true;
		}

		if (updated) {
			TemplateDAO.get().store(template);
			// Keeps the shared name map pointing at the stored template, so later documents see
			// the added attributes.
			templates.put(template.getName(), template);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		try {
			// Container elements carry no value, so they return before the buffer is reset.
			if ("impex".equals(localName) || "attributes".equals(localName) || "attribute".equals(localName)) {
				return;
			}

			endElementLegacyAttributes(localName);

			if ("template".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim())) {
				TemplateDAO templateDao = TemplateDAO.get();
				Template template = null;
				// A known template name is reused. An unknown one creates an empty template only
				// if the archive allows importing templates; otherwise the document's template is
				// set to null.
				if (templates.keySet().contains(buffer.toString().trim())) {
					template = templates.get(buffer.toString().trim());
				} else if (archive.isImportTemplate()) {
					template = new Template();
					template.setTenantId(archive.getTenantId());
					template.setName(buffer.toString().trim());
					template.setDescription("");
					templateDao.store(template);
					templates.put(buffer.toString().trim(), template);
				}
				currentDocument.setTemplate(template);
			}
			if ("filler".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim())) {
				// An unknown filler name leaves the filler id unchanged.
				Filler filler = fillers.get(buffer.toString().trim());
				if (filler != null)
					currentDocument.setFillerId(filler.getId());
			}

			if ("path".equals(localName)) {
				ArchiveManager archiveManager = Context.get(ArchiveManager.class);
				String relativePath = buffer.toString().trim();
				docFile = null;
				// The path is normalised first, so "a/../../x" becomes "../x" and is rejected.
				// Absolute paths are rejected as well, and docFile stays null when the path is
				// refused.
				Path normalized = Paths.get(relativePath).normalize();
				if (normalized.getRoot() != null || normalized.startsWith(".."))
					throw new IllegalArgumentException("Invalid document path '%s'".formatted(relativePath));
				docFile = new File(archiveManager.getArchiveDirectory(archive), relativePath);
			}
		} catch (Exception e) {
			importer.getLog().error("Error retrieving values of document '%s'".formatted(currentDocument.getFileName()),
					e);
		}
		// Reset after every handled element, including when an error was logged, so the text of
		// one element doesn't spill into the next.
		buffer = new StringBuilder();
	}
}
