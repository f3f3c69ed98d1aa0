/*
 * Handles the SAX events of a hot folder index: element text is gathered into a buffer, each
 * closing element copies the trimmed text onto the document being built, and the closing document
 * element imports the file it names. Import decisions rest on the per-folder cache. A path never
 * seen is created as a new document. A path whose file changed after its last import gets a new
 * revision, or is created again if the stored document is gone, and the cache entry is then
 * refreshed. Templates named in the index are looked up by name, created on demand and widened
 * with any attributes they lack, with both template maps kept in step.
 */
package com.belrorel.hotfolder;

import com.belrorel.core.metadata.Attribute;
import com.belrorel.impex.IndexHandler;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderCache;
import com.belrorel.importfolder.ImportFolderCacheManager;
import com.belrorel.importfolder.ImportFolderCrawler;
import com.belrorel.util.Context;
import com.belrorel.util.TagUtil;
import com.belrorel.webservice.model.WSAttribute;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.model.WSTemplate;

import java.io.File;
import java.io.IOException;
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
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An implementation of IndexHandler for the ImportFolder
 */
public class HotFolderIndexHandler extends IndexHandler {

	/**
	 * Receives the import and error callbacks; its log gets the per-file messages, and following()
	 * is called once for each document element.
	 */
	protected ImportFolderCrawler crawler;

	protected WSDocument currentDocument;

	/**
	 * Text gathered since the last buffer reset; it is read and trimmed when an element closes.
	 */
	protected StringBuilder buffer = new StringBuilder();

	/**
	 * Attribute scratch values from the name, label, mandatory, position and hidden elements; they
	 * are only read when a value element closes, so they must come before the value inside each
	 * attribute.
	 */
	protected String currentAttributeName;

	protected String currentWSAttributeMandatory;

	protected String currentWSAttributeHidden;

	protected String currentWSAttributePosition;

	protected String currentWSAttributeType;

	protected String currentWSAttributeLabel;

	/**
	 * Read when the path element closes, so it only takes effect if it comes before path inside
	 * the document element.
	 */
	protected String currentPathExtended;

	/**
	 * Same templates as templatesIds, keyed by name; every change in this class is written to both
	 * maps.
	 */
	protected Map<String, WSTemplate> templates;

	protected Map<Long, WSTemplate> templatesIds;

	/**
	 * Folder id under which relative paths are created.
	 */
	protected long targetFolder;

	protected ImportFolder importFolder;

	/**
	 * File resolved from the path element, or null when that path points outside the import
	 * folder.
	 */
	protected File docFile;

	/**
	 * Folder id the document will be created in, set when the path element closes.
	 */
	private long currentFolder;

	/**
	 * Path relative to the import folder, used as the cache key and in callbacks.
	 */
	private String currentPath;

	/**
	 * Constructor
	 * 
	 * @param importFolder the import folder
	 * @param crawler the worker
	 * @param targetFolder the target folder
	 * @param templates the available templates
	 */
	public HotFolderIndexHandler(ImportFolder importFolder, ImportFolderCrawler crawler, long targetFolder,
			Map<String, WSTemplate> templates) {
		this.importFolder = importFolder;
		this.crawler = crawler;
		this.templates = templates;
		this.templatesIds = new HashMap<Long, WSTemplate>();
		this.targetFolder = targetFolder;

		// Builds the id index from the name map so updateTemplate can find a template from the id
		// stored on a document.
		for (String name : templates.keySet()) {
			WSTemplate template = templates.get(name);
			templatesIds.put(template.getId(), template);
		}
	}

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		// A document element starts a new document and clears the attribute scratch values and the
		// extended path.
		if (localname.equalsIgnoreCase("document")) {
			currentDocument = new WSDocument();
			currentAttributeName = "";
			currentWSAttributeMandatory = "";
			currentWSAttributePosition = "";
			currentWSAttributeType = "";
			currentWSAttributeLabel = "";
			currentPathExtended = "";

			if (attributes.getLength() != 0)
				setDocumentAttributes(attributes);
		}
	}

	/**
	 * Only the customid attribute is read; any other attribute on the document element is ignored.
	 */
	private void setDocumentAttributes(Attributes attributes) {
		int length = attributes.getLength();
		for (int i = 0; i < length; i++) {
			if (attributes.getQName(i).equals("customid"))
				currentDocument.setCustomId((attributes.getValue(i)));
		}
	}

	/**
	 * Three cases by cache state: no entry means create; an entry dated before the file's
	 * last-modified time means re-import; an entry at or after that time means nothing is done.
	 * Example: entry stamped 10:00, file modified 10:05, compareTo is negative, so a new revision
	 * is uploaded.
	 */
	@Override
	protected void endDocumentElement() {
		ImportFolderCacheManager cacheManager = (ImportFolderCacheManager) Context.get().getBean(ImportFolderCacheManager.class);
		ImportFolderCache cache = null;
		cache = cacheManager.getCache(importFolder.getId());
		// Stays true in the unchanged-file case too, so with deletion enabled an already imported,
		// unchanged file is also deleted.
		boolean fileFound = true;
		try {
			log.debug("Inspecting document {}", currentDocument.getFileName());
			if (docFile != null && docFile.exists()) {
				if (cache.get(currentPath) != null) {
					ImportFolderCache.CacheEntry entry = cache.get(currentPath);
					Date lastImported = entry.getDate();
					long originalFileTimeMillis = docFile.lastModified();
					if (lastImported.compareTo(new Date(originalFileTimeMillis)) < 0) {
						// The cached id may point to a document that no longer exists; then the
						// file is imported again as a new document.
						WSDocument document = DMS.get().getDocument(entry.getDocId());
						try {
							if (document != null) {
								// Checking in the file
								DMS.get().uploadNewRevision(document.getId(), docFile, "");
								crawler.afterDocumentImported(importFolder, null, currentPath, false);
							} else {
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
								doc.setPublished(currentDocument.getPublished());
								doc.setStartPublishing(currentDocument.getStartPublishing());
								doc.setStopPublishing(currentDocument.getStopPublishing());

								WSDocument wsdoc = DMS.get().createDocument(doc, docFile);

								crawler.afterDocumentImported(importFolder, null, currentPath, true);
								// Pointing document at the new one lets the shared cache update
								// below store the new id.
								document = wsdoc;

							}
							// Update the cache entry
							cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(), document.getId()));
						} catch (Throwable e) {
							log.error(e.getMessage(), e);
							crawler.onError(importFolder, null, currentPath, e);
							crawler.getLog().error("Error importing " + currentPath, e);
							fileFound = false;
						}
					}
				} else {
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
						// The creation date is copied only when the path is new to the cache.
						if (currentDocument.getCreation() != null)
							doc.setCreation(currentDocument.getCreation());
						doc.setPublished(currentDocument.getPublished());
						doc.setStartPublishing(currentDocument.getStartPublishing());
						doc.setStopPublishing(currentDocument.getStopPublishing());

						WSDocument wsdoc = DMS.get().createDocument(doc, docFile);

						crawler.afterDocumentImported(importFolder, null, currentPath, true);

						// Update the cache entry
						cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(), wsdoc.getId()));
					} catch (Throwable e) {
						log.error(e.getMessage(), e);
						crawler.onError(importFolder, null, currentPath, e);
						crawler.getLog().error("Error importing " + currentPath, e);
						fileFound = false;
					}
				}
			} else {
				// A missing file, or a path outside the import folder, counts as not found, so
				// nothing is deleted.
				crawler.getLog().debug("Unable to find the file for document {}", currentDocument.getFileName());
				fileFound = false;
			}
		} catch (Throwable t) {
			crawler.onError(importFolder, null, currentPath, t);
			crawler.getLog().error("Error importing document '{}'", currentDocument.getFileName());
			fileFound = false;
		} finally {
			// The file is deleted only when the folder is set to delete imports and no failure
			// cleared fileFound.
			try {
				// Delete the file after a successful import, if requested
				if (importFolder.getDelImport() == 1 && fileFound) {
					FileUtils.forceDelete(docFile);
					if (!docFile.exists())
						crawler.getLog().warn("Deleted file: " + docFile.getName());
					else
						crawler.getLog().warn("Unable to delete file: " + docFile.getName());
				}
			} catch (Exception e) {
				crawler.getLog().warn("Unable to delete file: " + docFile.getName());
			}
			// Runs for every document element, success or failure, so the crawler advances once
			// per entry.
			crawler.following();
		}
	}

	/**
	 * Adds to the document's template each attribute name it lacks, copying the label (or the name
	 * when the label is empty), flags, position and type from the document's attribute. The
	 * template is stored once, and only if something was added. Example: template with a, document
	 * with a and b, so b is added and stored.
	 */
	private void updateTemplate(WSDocument doc) {
		if (doc.getTemplateId() == null)
			return;

		boolean updated = false;
		WSTemplate template = templatesIds.get(doc.getTemplateId());
		for (String name : listAttributeNames(doc)) {
			if (template.listAttributeNames().contains(name))
				continue;
			else {
				WSAttribute extAttribute = new WSAttribute();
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
			// The maps are refreshed even if storing failed, so later documents see the widened
			// template.
			this.templates.put(template.getName(), template);
			this.templatesIds.put(template.getId(), template);
		}
	}

	/**
	 * Dispatches on the closing element's local name. The three container elements return before
	 * the buffer reset, so their whitespace carries into the next text and is removed by trim.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Index dates use the T-separated form; they are rewritten in the space-separated form the
		// document model takes.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		DateFormat dfWS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			if ("impex".equals(localName) || "attributes".equals(localName) || "attribute".equals(localName))
				return;
			else if ("document".equals(localName))
				endDocumentElement();
			else if ("immutable".equals(localName))
				currentDocument.setImmutable(Integer.parseInt(buffer.toString().trim()));
			else if ("version".equals(localName))
				currentDocument.setVersion(buffer.toString().trim());
			else if ("fileversion".equals(localName))
				currentDocument.setFileVersion(buffer.toString().trim());
			else if ("date".equals(localName)) {
				// An unparsable date is dropped without a log, and the document keeps no date.
				try {
					Date date = df.parse(buffer.toString().trim());
					currentDocument.setDate(dfWS.format(date));
				} catch (ParseException e) {
				}
			} else if ("creation".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim())) {
				try {
					Date date = df.parse(buffer.toString().trim());
					currentDocument.setCreation(dfWS.format(date));
				} catch (ParseException e) {
				}
			} else if ("creator".equals(localName))
				currentDocument.setCreator(buffer.toString().trim());
			else if ("creatorid".equals(localName))
				currentDocument.setCreatorId(Long.parseLong(buffer.toString().trim()));
			else if ("publisher".equals(localName))
				currentDocument.setPublisher(buffer.toString().trim());
			else if ("status".equals(localName))
				currentDocument.setStatus(Integer.parseInt(buffer.toString().trim()));
			else if ("type".equals(localName))
				currentDocument.setType(buffer.toString().trim());
			else if ("language".equals(localName))
				currentDocument.setLanguage(buffer.toString().trim());
			else if ("filename".equals(localName))
				currentDocument.setFileName(buffer.toString().trim());
			else if ("filesize".equals(localName))
				currentDocument.setFileSize(Long.parseLong(buffer.toString().trim()));
			else if ("signed".equals(localName))
				currentDocument.setSigned(Integer.parseInt(buffer.toString().trim()));
			else if ("tags".equals(localName)) {
				currentDocument.setTags(new ArrayList<String>(TagUtil.extractTags("default", buffer.toString().trim())));
			} else if ("template".equals(localName)) {
				// An empty template name leaves the document without a template. An unknown name
				// creates, stores and registers a template in both maps, so later documents with
				// that name reuse it.
				WSTemplate template = null;
				if (StringUtils.isNotEmpty(buffer.toString().trim())) {
					if (templates.keySet().contains(buffer.toString().trim()))
						template = templates.get(buffer.toString().trim());
					else {
						template = new WSTemplate();
						template.setName(buffer.toString().trim());
						template.setDescription("");
						DMS.get().storeTemplate(template);
						templates.put(buffer.toString().trim(), template);
						templatesIds.put(template.getId(), template);
					}
					currentDocument.setTemplateId(template.getId());
				}
			} else if ("pathextended".equals(localName))
				currentPathExtended = buffer.toString().trim();
			else if ("path".equals(localName)) {
				// The path is kept as the cache key even when it resolves outside the import
				// folder; only docFile is cleared.
				String path = buffer.toString().trim();
				currentPath = path;
				File candidate = new File(importFolder.getPath(), path);
				if (isInsideFolder(new File(importFolder.getPath(), ""), candidate)) {
					docFile = candidate;
				} else {
					docFile = null;
					log.warn("The path {} is outside of the import folder", path);
				}
				// A non-empty extended path wins; otherwise the directory part of the path is
				// used. Example: a/b/c.pdf creates a/b under the target folder, while c.pdf goes
				// straight into it. An extended path starting with / is created under folder id 5
				// instead.
				if (StringUtils.isNotEmpty(currentPathExtended)) {
					if (currentPathExtended.startsWith("/"))
						currentFolder = DMS.get().createPath(5L, currentPathExtended).getId();
					else
						currentFolder = DMS.get().createPath(targetFolder, currentPathExtended).getId();
				} else if (path.contains("/")) {
					path = path.substring(0, path.lastIndexOf('/'));
					currentFolder = DMS.get().createPath(targetFolder, path).getId();
				} else
					currentFolder = targetFolder;
			} else if ("published".equals(localName))
				try {
					currentDocument.setPublished(Integer.parseInt(buffer.toString().trim()));
				} catch (NumberFormatException e) {
					log.warn("element <published>: " + e.getMessage());
				}
			else if ("startpublishing".equals(localName)) {
				try {
					Date date = df.parse(buffer.toString().trim());
					currentDocument.setStartPublishing(dfWS.format(date));
				} catch (ParseException e) {
					log.warn("element <startpublishing>: " + e.getMessage());
				}
			} else if ("stoppublishing".equals(localName)) {
				try {
					Date date = df.parse(buffer.toString().trim());
					currentDocument.setStopPublishing(dfWS.format(date));
				} catch (ParseException e) {
					log.warn("element <stoppublishing>: " + e.getMessage());
				}
			} else if ("name".equals(localName))
				currentAttributeName = buffer.toString().trim();
			else if ("label".equals(localName))
				currentWSAttributeLabel = buffer.toString().trim();
			else if ("mandatory".equals(localName))
				currentWSAttributeMandatory = buffer.toString().trim();
			else if ("position".equals(localName))
				currentWSAttributePosition = buffer.toString().trim();
			else if ("hidden".equals(localName))
				currentWSAttributeHidden = buffer.toString().trim();
			else if ("stringvalue".equals(localName)) {
				// Each value element builds one attribute from the scratch values. A non-numeric
				// flag or value throws, the outer catch logs it, and that attribute is not added.
				WSAttribute attribute = new WSAttribute();
				attribute.setLabel(currentWSAttributeLabel);
				attribute.setMandatory(Integer.parseInt(currentWSAttributeMandatory));
				attribute.setHidden(Integer.parseInt(currentWSAttributeHidden));
				attribute.setPosition(Integer.parseInt(currentWSAttributePosition));
				attribute.setType(Attribute.TYPE_STRING);
				attribute.setStringValue(buffer.toString().trim());
				attribute.setName(currentAttributeName);
				currentDocument.addAttribute(attribute);
			} else if ("intvalue".equals(localName)) {
				WSAttribute attribute = new WSAttribute();
				attribute.setLabel(currentWSAttributeLabel);
				attribute.setMandatory(Integer.parseInt(currentWSAttributeMandatory));
				attribute.setHidden(Integer.parseInt(currentWSAttributeHidden));
				attribute.setPosition(Integer.parseInt(currentWSAttributePosition));
				attribute.setType(Attribute.TYPE_INT);
				attribute.setIntValue(Long.parseLong(buffer.toString().trim()));
				attribute.setName(currentAttributeName);
				currentDocument.addAttribute(attribute);
			} else if ("doublevalue".equals(localName)) {
				WSAttribute attribute = new WSAttribute();
				attribute.setLabel(currentWSAttributeLabel);
				attribute.setMandatory(Integer.parseInt(currentWSAttributeMandatory));
				attribute.setHidden(Integer.parseInt(currentWSAttributeHidden));
				attribute.setPosition(Integer.parseInt(currentWSAttributePosition));
				attribute.setType(Attribute.TYPE_DOUBLE);
				attribute.setDoubleValue(Double.parseDouble(buffer.toString().trim()));
				attribute.setName(currentAttributeName);
				currentDocument.addAttribute(attribute);
			} else if ("datevalue".equals(localName)) {
				WSAttribute attribute = new WSAttribute();
				attribute.setLabel(currentWSAttributeLabel);
				attribute.setMandatory(Integer.parseInt(currentWSAttributeMandatory));
				attribute.setHidden(Integer.parseInt(currentWSAttributeHidden));
				attribute.setPosition(Integer.parseInt(currentWSAttributePosition));
				attribute.setType(Attribute.TYPE_DATE);
				// Unlike the document dates, a bad attribute date is not caught here, so it ends
				// in the outer catch.
				Date date = df.parse(buffer.toString().trim());
				attribute.setDateValue(dfWS.format(date));
				attribute.setName(currentAttributeName);
				currentDocument.addAttribute(attribute);
			}
			buffer = new StringBuilder();
		} catch (Throwable e) {
			// Failures are logged with the file name and the buffer is still reset, so one bad
			// element does not stop the parse.
			log.error("Error retrieving values of document '" + currentDocument.getFileName() + "'");
			log.error(e.getMessage(), e);
			buffer = new StringBuilder();
		}
	}

	/**
	 * Called possibly several times for one text node, so chunks are appended and only read when
	 * the element closes.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		for (int i = 0; i < length; i++)
			buffer.append(ch[i + start]);
	}

	public WSDocument getCurrentWSDocument() {
		return currentDocument;
	}

	/**
	 * Compares canonical paths, so .. segments and links are resolved first. The separator is
	 * appended so that /data/in does not accept /data/inbox/x. Example: /data/in/../secret becomes
	 * /data/secret, which lacks the prefix /data/in/, so it is rejected.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath))
			return true;
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Names in attribute order, duplicates kept.
	 */
	private Collection<String> listAttributeNames(WSDocument doc) {
		List<String> names = new ArrayList<String>();
		for (WSAttribute att : doc.getAttributes()) {
			names.add(att.getName());
		}
		return names;
	}

	/**
	 * Returns the first attribute with that name, or null if there is none.
	 */
	private WSAttribute attribute(WSDocument doc, String name) {
		for (WSAttribute att : doc.getAttributes()) {
			if (att.getName().equals(name))
				return att;
		}
		return null;
	}
}
