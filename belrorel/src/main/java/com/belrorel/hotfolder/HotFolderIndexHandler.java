/*
 * Turns an XML index of documents sitting in a hot folder into imports. It works as a SAX handler:
 * text is gathered by characters, and endElement reads it when each element closes to fill the
 * current document, the target file and the target folder. When a document element closes,
 * endDocumentElement either creates the document or uploads a new revision, based on the
 * per-folder import cache. It then records the path in the cache, may delete the file, and calls
 * back the crawler. Templates named in the index, and new attribute names on them, are created on
 * the server and kept in two maps. One map is keyed by name and the other by id.
 */
package com.belrorel.hotfolder;

import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.impex.IndexHandler;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.importfolder.ImportFolderCacheManager;
import com.belrorel.util.TagUtil;
import com.belrorel.util.spring.Context;
import com.belrorel.webservice.model.WSAttribute;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.model.WSTemplate;

import java.io.File;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the SAX events for the Hot Folder feature.
 */
public class HotFolderIndexHandler extends IndexHandler {

	/**
	 * Receives afterDocumentImported and onError for each document, and following() once each
	 * document element has been handled.
	 */
	protected HotFolderCrawler crawler;

	/**
	 * Record for the document element being parsed; a new one is created at each opening document
	 * tag.
	 */
	protected WSDocument currentDocument;

	/**
	 * Text of the element being closed; endElement replaces it with a new builder after handling
	 * each non-container tag, including when that handling fails.
	 */
	protected StringBuilder buffer = new StringBuilder();

	/**
	 * Held from the name element until a typed value element closes and builds the attribute.
	 */
	protected String currentAttributeName;

	/**
	 * Held as text and parsed with Integer.parseInt only when a value element closes, so it must
	 * hold a number by then.
	 */
	protected String currentWSAttributeMandatory;

	protected String currentWSAttributeHidden;

	protected String currentWSAttributePosition;

	protected String currentWSAttributeType;

	protected String currentWSAttributeLabel;

	/**
	 * When non-empty it decides the target folder instead of the directory part of path, so its
	 * element must close before path does.
	 */
	protected String currentPathExtended;

	/**
	 * Kept in step with templatesIds: every template created or extended here is put in both maps.
	 */
	protected Map<String, WSTemplate> templates;

	protected Map<Long, WSTemplate> templatesIds;

	/**
	 * Folder id under which relative paths from the index are created.
	 */
	protected long targetFolder;

	protected ImportFolder importFolder;

	/**
	 * File named by the path element, resolved against the import folder; null when that path
	 * leads outside it.
	 */
	protected File docFile;

	/**
	 * Folder id the new document is created in, resolved when the path element closes.
	 */
	private long currentFolder;

	/**
	 * Path text as written in the index; used as the cache key and in error reports.
	 */
	private String currentPath;

	/**
	 * This variable contains the logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(HotFolderIndexHandler.class);

	public HotFolderIndexHandler(ImportFolder importFolder, HotFolderCrawler crawler, long targetFolder,
			Map<String, WSTemplate> templates) {
		super();
		this.importFolder = importFolder;
		this.crawler = crawler;
		this.templates = templates;
		this.templatesIds = new HashMap<Long, WSTemplate>();
		this.targetFolder = targetFolder;

		// Create a secondary map of templates
		for (String name : templates.keySet()) {
			WSTemplate template = templates.get(name);
			// Builds the id index from the name map; if two templates share an id, the one
			// iterated last wins.
			templatesIds.put(template.getId(), template);
		}
	}

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		// Only a document tag (any case) starts a new record; other opening tags are ignored
		// because their data is read when they close.
		if (localname.equalsIgnoreCase("document")) {
			currentDocument = new WSDocument();
			currentAttributeName = "";
			currentWSAttributeMandatory = "";
			currentWSAttributePosition = "";
			currentWSAttributeType = "";
			currentWSAttributeLabel = "";
			currentPathExtended = "";
			// check if the Document's tag has attributes
			if (attributes.getLength() != 0) {
				// Only the qualified name customid is read; if it appears more than once, the last
				// value wins.
				setDocumentAttributes(attributes);
			}
		}
	}

	/**
	 * Extracts the documents's attributes and sets them in the
	 * currentDocument.
	 * 
	 * @param attributes the set of attributes to set
	 */
	private void setDocumentAttributes(Attributes attributes) {
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			if (attributes.getQName(i).equals("customid")) {
				currentDocument.setCustomId(attributes.getValue(i));
			}
		}
	}

	@Override
	protected void endDocumentElement() {
		// Cache of paths already imported from this import folder, with the date of import and the
		// server document id.
		ImportFolderCache cache = Context.get(ImportFolderCacheManager.class).getCache(importFolder.getId());
		// Stays true unless the file is missing or the import throws; the finally block deletes
		// the file only while it is true.
		boolean fileFound = true;
		try {
			log.debug("Inspecting document {}", currentDocument.getFileName());

			// Returning here still runs the finally block, so the crawler moves on but nothing is
			// deleted.
			if (docFile == null || !docFile.exists()) {
				log.debug("Unable to find the file for document {}", currentDocument.getFileName());
				fileFound = false;
				return;
			}

			// Retrieve the document
			if (cache.get(currentPath) != null) {
				// A cached path is imported again only when the file changed after the cached
				// date.
				ImportFolderCache.CacheEntry entry = cache.get(currentPath);
				// Importa il documento solo se e' stato aggiuntonel file di indice
				// successivamente all'ultima importazione
				Date lastImported = entry.getDate();
				// Example: cached at 10:00 and file modified at 10:05 gives compareTo below zero,
				// so it is reimported. If the file is older, nothing is imported, fileFound stays
				// true and the file may still be deleted.
				long originalFileTimeMillis = docFile.lastModified(); // Mills
				if (lastImported.compareTo(new Date(originalFileTimeMillis)) < 0) {
					// A null result means the cached id no longer resolves on the server, so the
					// document is created again from the index data.
					WSDocument document = DMS.get().getDocument(entry.getDocId());
					try {
						if (document != null) {
							// Uploads the file as a new revision with an empty comment, then
							// reports a CHECKEDIN event for the existing id.
							DMS.get().uploadNewRevision(document.getId(), docFile, "");
							DocumentHistory transaction = new DocumentHistory();
							transaction.setEvent(DocumentEvent.CHECKEDIN.toString());
							transaction.setDocId(document.getId());
							crawler.afterDocumentImported(importFolder, transaction);
						} else {
							// Runs before creation so that the template already defines every
							// attribute name the document carries.
							updateTemplate(currentDocument);
							WSDocument doc = new WSDocument();
							doc.setFileName(docFile.getName());
							doc.setFolderId(currentFolder);
							doc.setLanguage(currentDocument.getLanguage());
							doc.setTags(currentDocument.getTags());
							doc.setTemplateId(currentDocument.getTemplateId());
							doc.setAttributes(currentDocument.getAttributes());
							doc.setCustomId(currentDocument.getCustomId());
							// Immutable is copied only when zero or positive, and the date only
							// when set.
							if (currentDocument.getImmutable() >= 0)
								doc.setImmutable(currentDocument.getImmutable());
							if (currentDocument.getDate() != null)
								doc.setDate(currentDocument.getDate());
							doc.setPublished(currentDocument.getPublished());
							doc.setStartPublishing(currentDocument.getStartPublishing());
							doc.setStopPublishing(currentDocument.getStopPublishing());

							WSDocument wsdoc = DMS.get().createDocument(doc, docFile);
							DocumentHistory transaction = new DocumentHistory();
							transaction.setEvent(DocumentEvent.STORED.toString());
							transaction.setDocId(wsdoc.getId());
							transaction.setFolderId(currentFolder);
							transaction.setFilename(docFile.getName());
							crawler.afterDocumentImported(importFolder, transaction);

							// Reassigned so that the cache entry below stores the id of the newly
							// created document.
							document = wsdoc;
						}

						// Store the document's data in the cache for detecting
						// later changes
						cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(), document.getId()));
					} catch (Throwable e) {
						// The failure goes to the crawler, and the file is kept because fileFound
						// becomes false.
						log.error(e.getMessage(), e);
						crawler.onError(importFolder, null, currentPath, e);
						log.error("Error importing " + currentPath, e);
						fileFound = false;
					}
				}
			} else {
				// Path not in the cache: always create a new document, then cache the path with
				// the current time.
				try {
					updateTemplate(currentDocument);
					WSDocument doc = new WSDocument();
					doc.setFileName(docFile.getName());
					doc.setFolderId(currentFolder);
					doc.setLanguage(currentDocument.getLanguage());
					doc.setTags(currentDocument.getTags());
					doc.setTemplateId(currentDocument.getTemplateId());
					doc.setAttributes(currentDocument.getAttributes());
					doc.setCustomId(currentDocument.getCustomId());
					if (currentDocument.getImmutable() >= 0)
						doc.setImmutable(currentDocument.getImmutable());
					if (currentDocument.getDate() != null)
						doc.setDate(currentDocument.getDate());
					if (currentDocument.getCreation() != null)
						doc.setCreation(currentDocument.getCreation());
					doc.setPublished(currentDocument.getPublished());
					doc.setStartPublishing(currentDocument.getStartPublishing());
					doc.setStopPublishing(currentDocument.getStopPublishing());

					WSDocument wsdoc = DMS.get().createDocument(doc, docFile);
					DocumentHistory transaction = new DocumentHistory();
					transaction.setEvent(DocumentEvent.STORED.toString());
					transaction.setDocId(wsdoc.getId());
					transaction.setFolderId(currentFolder);
					transaction.setFilename(docFile.getName());
					crawler.afterDocumentImported(importFolder, transaction);

					// Store the document's data in the cache for detecting
					// later changes
					cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(), wsdoc.getId()));
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
					crawler.onError(importFolder, null, currentPath, e);
					log.error("Error importing " + currentPath, e);
					fileFound = false;
				}
			}
		} catch (Throwable t) {
			// Catches failures outside the inner try blocks, such as the cache lookup or the file
			// checks.
			crawler.onError(importFolder, null, currentPath, t);
			log.error("Error importing document '{}'", currentDocument.getFileName());
			fileFound = false;
		} finally {
			try {
				// Deletion runs only when the folder is set to delete imported files and the file
				// was found. A failed import keeps the file. forceDelete throws when it cannot
				// delete, which is caught below.
				if (importFolder.isDelImport() && fileFound) {
					FileUtils.forceDelete(docFile);
					if (!docFile.exists()) {
						log.warn("Deleted file: " + docFile.getName());
					} else {
						log.warn("Unable to delete file: " + docFile.getName());
					}
				}
			} catch (Exception e) {
				log.warn("Unable to delete file: " + docFile.getName());
			}

			// Called whether the import succeeded, failed or was skipped for a missing file.
			crawler.following();
		}
	}

	/**
	 * Adds to the document's template each attribute name the template lacks. Label, mandatory,
	 * hidden, position and type come from the document's first attribute with that name. The
	 * template is stored once if anything was added; a store failure is only logged, and the maps
	 * are updated anyway.
	 */
	private void updateTemplate(WSDocument doc) {
		// If the document has no template then we don't update the template
		if (doc.getTemplateId() == null)
			return;

		boolean updated = false;

		// The id was set when the template element closed, which adds it to templatesIds, so the
		// lookup finds it.
		WSTemplate template = templatesIds.get(doc.getTemplateId());
		for (String name : listAttributeNames(doc)) {
			if (!template.listAttributeNames().contains(name)) {
				WSAttribute extAttribute = new WSAttribute();
				// Example: an attribute named amount with an empty label gets the label amount.
				if (StringUtils.isNotEmpty(attribute(doc, name).getLabel()))
					extAttribute.setLabel(attribute(doc, name).getLabel());
				else
					extAttribute.setLabel(name);
				extAttribute.setMandatory(attribute(doc, name).getMandatory());
				extAttribute.setHidden(attribute(doc, name).getHidden());
				extAttribute.setPosition(attribute(doc, name).getPosition());
				extAttribute.setType(attribute(doc, name).getType());
				extAttribute.setName(name);
				template.addAttribute(extAttribute);
				updated = true;
			}
		}
		if (updated) {
			try {
				DMS.get().storeTemplate(template);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			this.templates.put(template.getName(), template);
			this.templatesIds.put(template.getId(), template);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The index uses the T-separated form and values are sent in the space-separated form.
		// Both formatters are created per call, so no formatter state is shared between calls.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		DateFormat dfWS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {

			// Container elements: keep the buffer as it is
			if ("impex".equals(localName) || "attributes".equals(localName) || "attribute".equals(localName)) {
				return;
			} else if ("document".equals(localName)) {
				// Runs the import, then falls through the checks below; none match document, and
				// the buffer is reset.
				endDocumentElement();
			}

			// General document properties
			if ("immutable".equals(localName))
				currentDocument.setImmutable(Integer.parseInt(buffer.toString().trim()));
			if ("version".equals(localName))
				currentDocument.setVersion(buffer.toString().trim());
			if ("fileversion".equals(localName))
				currentDocument.setFileVersion(buffer.toString().trim());
			// Text that does not parse is ignored silently and the date stays unset; number parse
			// errors in the elements above go to the outer catch instead.
			if ("date".equals(localName)) {
				try {
					Date date = df.parse(buffer.toString().trim());
					currentDocument.setDate(dfWS.format(date));
				} catch (ParseException e) {

				}
			}
			// Empty creation text is skipped and the creation date stays unset.
			if ("creation".equals(localName)) {
				if (StringUtils.isNotEmpty(buffer.toString().trim())) {
					Date date;
					try {
						date = df.parse(buffer.toString().trim());
						currentDocument.setCreation(dfWS.format(date));	
					} catch (ParseException e) {

					}
				}
			}
			if ("creator".equals(localName))
				currentDocument.setCreator(buffer.toString().trim());
			if ("creatorid".equals(localName))
				currentDocument.setCreatorId(Long.parseLong(buffer.toString().trim()));
			if ("publisher".equals(localName))
				currentDocument.setPublisher(buffer.toString().trim());
			if ("status".equals(localName))
				currentDocument.setStatus(Integer.parseInt(buffer.toString().trim()));
			if ("type".equals(localName))
				currentDocument.setType(buffer.toString().trim());
			if ("language".equals(localName))
				currentDocument.setLanguage(buffer.toString().trim());
			if ("filename".equals(localName))
				currentDocument.setFileName(buffer.toString().trim());
			if ("filesize".equals(localName))
				currentDocument.setFileSize(Long.parseLong(buffer.toString().trim()));
			if ("signed".equals(localName))
				currentDocument.setSigned(Integer.parseInt(buffer.toString().trim()));

			if ("tags".equals(localName)) {
				currentDocument.setTags(new ArrayList<String>(TagUtil.extractTags("default", buffer.toString().trim())));
			}
			WSTemplate template = null;
			// A known template name reuses that template; an unknown one is created with an empty
			// description, stored and registered in both maps before its id is set on the
			// document.
			if ("template".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim())) {
				if (this.templates.keySet().contains(buffer.toString().trim())) {
					template = this.templates.get(buffer.toString().trim());
				} else {
					template = new WSTemplate();
					template.setName(buffer.toString().trim());
					template.setDescription("");
					DMS.get().storeTemplate(template);
					this.templates.put(buffer.toString().trim(), template);
					this.templatesIds.put(template.getId(), template);
				}
				currentDocument.setTemplateId(template.getId());
			}

			if ("pathextended".equals(localName)) {
				currentPathExtended = buffer.toString().trim();
			}

			// Retrieve the file path and path of the folder
			if ("path".equals(localName)) {
				// Example: ../x.pdf normalizes to a file outside the import folder, so docFile
				// becomes null and endDocumentElement skips the entry.
				String path = buffer.toString().trim();
				currentPath = path;

				docFile = new File(importFolder.getPath(), path);
				if (!isInsideFolder(new File(importFolder.getPath(), ""), docFile)) {
					log.warn("Path {} points outside of the hot folder", path);
					docFile = null;
				}

				// With pathextended set, a leading slash creates the path from a fixed root
				// folder, and anything else is created under targetFolder.
				if (StringUtils.isNotEmpty(currentPathExtended)) {
					if (currentPathExtended.startsWith("/")) {
						// absolute path: start from the root folder
						currentFolder = DMS.get().createPath(5L, currentPathExtended).getId();
					} else {
						currentFolder = DMS.get().createPath(targetFolder, currentPathExtended).getId();
					}					
				} else {
					// Example: a/b/file.pdf creates a/b under targetFolder; a bare file.pdf goes
					// straight into targetFolder.
					if (path.contains("/")) {
						path = path.substring(0, path.lastIndexOf('/'));
						currentFolder = DMS.get().createPath(targetFolder, path).getId();						
					} else
						currentFolder = targetFolder;
				}
			}

			// Retrieve the document's metadata
			if ("published".equals(localName)) {

				// A non-numeric value is logged and ignored, leaving published unchanged.
				try {
					currentDocument.setPublished(
							(Integer.parseInt(buffer.toString().trim())));
				} catch (NumberFormatException e) {
					log.warn("element <published>: " + e.getMessage());
				}
			}
			if ("startpublishing".equals(localName)) {

				try {
					// Empty or malformed text fails to parse, is logged, and leaves the value
					// unset.
					Date date = df.parse(buffer.toString().trim());
					currentDocument.setStartPublishing(dfWS.format(date));
				} catch (ParseException e) {
					log.warn("element <startpublishing>: " + e.getMessage());
				}
			}
			if ("stoppublishing".equals(localName)) {
				try {
					Date date = df.parse(buffer.toString().trim());
					currentDocument.setStopPublishing(dfWS.format(date));
				} catch (ParseException e) {
					log.warn("element <stoppublishing>: " + e.getMessage());

				}
			}

			// Retrieve the value of an attribute of a document,
			// <name>
			if ("name".equals(localName))
				currentAttributeName = buffer.toString().trim();

			// Label, mandatory, position and hidden are held like name and used by whichever typed
			// value element closes next.
			if ("label".equals(localName))
				currentWSAttributeLabel = buffer.toString().trim();

			if ("mandatory".equals(localName))
				currentWSAttributeMandatory = buffer.toString().trim();

			if ("position".equals(localName))
				currentWSAttributePosition = buffer.toString().trim();

			if ("hidden".equals(localName))
				currentWSAttributeHidden = buffer.toString().trim();

			// Each typed value element adds one attribute built from the held parts. A non-numeric
			// mandatory, hidden or position throws into the outer catch, and the attribute is
			// dropped.
			if ("stringvalue".equals(localName)) {
				WSAttribute attribute = new WSAttribute();
				attribute.setLabel(currentWSAttributeLabel);
				attribute.setMandatory(Integer.parseInt(currentWSAttributeMandatory));
				attribute.setHidden(Integer.parseInt(currentWSAttributeHidden));
				attribute.setPosition(Integer.parseInt(currentWSAttributePosition));
				attribute.setType(Attribute.TYPE_STRING);
				attribute.setStringValue(buffer.toString().trim());
				attribute.setName(currentAttributeName);
				currentDocument.addAttribute(attribute);
			}

			if ("intvalue".equals(localName)) {
				WSAttribute attribute = new WSAttribute();
				attribute.setLabel(currentWSAttributeLabel);
				attribute.setMandatory(Integer.parseInt(currentWSAttributeMandatory));
				attribute.setHidden(Integer.parseInt(currentWSAttributeHidden));
				attribute.setPosition(Integer.parseInt(currentWSAttributePosition));
				attribute.setType(Attribute.TYPE_INT);
				// Integer attributes are parsed as long, so values beyond the int range are
				// accepted.
				attribute.setIntValue(Long.parseLong(buffer.toString().trim()));
				attribute.setName(currentAttributeName);
				currentDocument.addAttribute(attribute);
			}

			if ("doublevalue".equals(localName)) {
				WSAttribute attribute = new WSAttribute();
				attribute.setLabel(currentWSAttributeLabel);
				attribute.setMandatory(Integer.parseInt(currentWSAttributeMandatory));
				attribute.setHidden(Integer.parseInt(currentWSAttributeHidden));
				attribute.setPosition(Integer.parseInt(currentWSAttributePosition));
				attribute.setType(Attribute.TYPE_DOUBLE);
				attribute.setDoubleValue(Double.parseDouble(buffer.toString().trim()));
				attribute.setName(currentAttributeName);
				currentDocument.addAttribute(attribute);
			}

			if ("datevalue".equals(localName)) {
				WSAttribute attribute = new WSAttribute();
				attribute.setLabel(currentWSAttributeLabel);
				attribute.setMandatory(Integer.parseInt(currentWSAttributeMandatory));
				attribute.setHidden(Integer.parseInt(currentWSAttributeHidden));
				attribute.setPosition(Integer.parseInt(currentWSAttributePosition));
				attribute.setType(Attribute.TYPE_DATE);
				// Unlike the date element, a parse failure here reaches the outer catch and the
				// attribute is not added.
				Date date = df.parse(buffer.toString().trim());				
				attribute.setDateValue(dfWS.format(date));
				attribute.setName(currentAttributeName);
				currentDocument.addAttribute(attribute);
			}

			buffer = new StringBuilder();
		} catch (Throwable e) {
			// Logs the error and resets the buffer so that the text of the failed element does not
			// carry into the next one.
			log.error("Error retrieving values of document '" + currentDocument.getFileName() + "'");
			log.error(e.getMessage(), e);
			buffer = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver the text of one element in several chunks; they are appended in order
		// until endElement consumes them.
		for (int i = 0; i < length; i++) {
			buffer.append(ch[i + start]);
		}
	}

	public WSDocument getCurrentWSDocument() {
		return currentDocument;
	}

	/**
	 * Names in attribute order; duplicates are kept.
	 */
	private Collection<String> listAttributeNames(WSDocument doc) {
		List<String> names = new ArrayList<String>();
		for (WSAttribute att : doc.getAttributes()) {
			names.add(att.getName());
		}
		return names;
	}

	private static boolean isInsideFolder(File base, File file) {
		// Both paths are made absolute and normalized so that dot-dot segments are resolved before
		// the prefix check.
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so a folder named hot does not contain
		// hotter/x.
		return filePath.startsWith(basePath);
	}

	/**
	 * Returns the first attribute with this name, or null if there is none.
	 */
	private WSAttribute attribute(WSDocument doc, String name) {
		for (WSAttribute att : doc.getAttributes()) {
			if (att.getName().equals(name))
				return att;
		}
		return null;
	}
}
