/*
 * Imports documents listed in an index file: semicolon-separated, double-quoted, with a first row
 * naming the columns. The constructor resolves the target folder and tenant and maps each header
 * name to its column index. importDocuments then takes each data row in turn: it builds a Document
 * (new, or the stored one named by an id column), fetches content through the provider's
 * CrawlerHelper, and creates, checks in or updates it. A per-folder ImportFolderCache keyed by the
 * path column separates first imports from reimports, which depend on the source file's
 * last-modified time.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.document.DocumentStatus;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.folder.FolderHistory;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.importfolder.helper.CrawlerHelper;
import com.belrorel.importfolder.helper.ftp.FtpFile;
import com.belrorel.importfolder.helper.sftp.SFTPFile;
import com.belrorel.importfolder.helper.smb3.SMB3File;
import com.belrorel.util.TagUtil;
import com.belrorel.util.csv.CSVFileReader;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.spring.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexCSV extends CSVFileReader implements Closeable {

	private static final String ERROR_PARSING_DATE = "Error parsing date {}";

	// Fields
	private static final String TEMPLATE = "template";

	private static final String PUBLISHED = "published";

	private static final String STOPPUBLISHING = "stoppublishing";

	private static final String STARTPUBLISHING = "startpublishing";

	private static final String DATE = "date";

	private static final String CREATION = "creation";

	private static final String IMMUTABLE = "immutable";

	private static final String SIGNED = "signed";

	private static final String TAGS = "tags";

	private static final String STATUS = "status";

	private static final String LANGUAGE = "language";

	private static final String PATHEXTENDED = "pathextended";

	private static final String PATH = "path";

	private static final String FILENAME = "filename";

	private static final String CUSTOMID = "customid";

	private static final String COLOR = "color";

	private static final String ID = "id";

	private Logger log = LoggerFactory.getLogger(IndexCSV.class);

	private File inputFile;

	/**
	 * Maps each column name to its zero-based index, filled once from the first row. Names must
	 * match the lowercase constants exactly, and a repeated name keeps the later column.
	 */
	private Map<String, Integer> header = new HashMap<>();

	/**
	 * Keyed by template name; readTemplate and readLine look names up here.
	 */
	private Map<String, Template> templates;

	/**
	 * readPathExtended compares the first segment of a pathextended value with these folders'
	 * names.
	 */
	private Collection<Folder> workspaces;

	private Crawler crawler;

	private ImportFolder importFolder;

	/**
	 * Only makes sure the interrupt warning is logged once.
	 */
	private boolean interruptRequested = false;

	private Folder targetFolder;

	/**
	 * Content file of the current row, from helper.getContentFile; deleteDocumentFile removes it
	 * after each row unless it is the source file itself.
	 */
	private File docFile;

	/**
	 * Provider-specific handle from helper.getFile (File, SmbFile, SMB3File, FtpFile or SFTPFile);
	 * processDocumentInCache casts it according to the provider.
	 */
	private Object sourceFile;

	private Tenant tenant;

	// Index of the last data row read
	private int rowIndex = 0;

	public IndexCSV(ImportFolder importFolder, File inputFile) throws IOException, PersistenceException {
		// Leaves crawler, templates and workspaces null, while importDocuments, readTemplate (for
		// names other than #del#) and readPathExtended dereference them.
		this(null, importFolder, null, null, inputFile);
	}

	public IndexCSV(Crawler crawler, ImportFolder importFolder, Map<String, Template> templates,
			Collection<Folder> workspaces, File inputFile) throws IOException, PersistenceException {
		// Separator ';' and quote '"', the same settings count() uses.
		super(inputFile.getAbsolutePath(), ';', '"');

		this.inputFile = inputFile;
		this.importFolder = importFolder;
		this.crawler = crawler;
		this.templates = templates;
		this.workspaces = workspaces;

		FolderDAO folderDao = FolderDAO.get();
		targetFolder = folderDao.findFolder(importFolder.getTargetFolderId(), true);
		if (targetFolder == null) {
			// Closing first releases the reader opened by the super constructor before the
			// exception leaves.
			close();
			throw new IOException("Target Folder %d not found.".formatted(importFolder.getTargetFolderId()));
		}

		this.tenant = TenantDAO.get().findById(importFolder.getTenantId(), true);

		// Consumes the header row, so the next readFields returns the first data row;
		// "id;filename;path" maps id to 0, filename to 1 and path to 2.
		List<String> row = readFields();
		int column = 0;
		for (String name : row) {
			header.put(name, column++);
		}

		// When a crawler is present, messages go to its log and appear with the rest of the crawl.
		if (crawler != null)
			log = crawler.getLog();

		if (log.isInfoEnabled())
			log.info("Extreacted header line: {}", row.stream().collect(Collectors.joining(",")));
	}

	public long count() throws IOException {
		long count = 0;
		// Uses a separate reader from the start of the file, so the import's position is not
		// disturbed. It skips the header and counts rows until the first empty result: a header
		// plus three rows gives 3.
		try (CSVFileReader csv = new CSVFileReader(inputFile.getAbsolutePath(), ';', '"')) {
			List<String> row = csv.readFields();
			while (!row.isEmpty()) {
				row = csv.readFields();
				if (!row.isEmpty())
					count++;
			}
			return count;
		}
	}

	/**
	 * Reads a single fields line
	 */
	private Document readLine(List<String> row, User owner) throws IOException {
		if (row == null || row.isEmpty())
			return null;

		// Created per row because SimpleDateFormat keeps mutable state. The pattern has no zone,
		// so values are read in the JVM's default time zone; the four date readers and date
		// attributes share it.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String currentField = null;
		Document doc = new Document();
		doc.setTenantId(tenant.getId());

		// Runs outside the try, so its IOException skips the field logging. When an id is given,
		// doc becomes the stored entity, and the readers below overwrite its fields in memory.
		doc = readId(row, doc);

		// Each reader returns its own column name, so when a later reader throws, currentField
		// names the last one that returned. Boolean, status and numeric errors surface as
		// IOException; date errors are only logged by their readers.
		try {
			currentField = readCustomID(row, doc);
			currentField = readFileName(row, doc);
			currentField = readLanguage(row, doc);
			currentField = readTemplate(row, doc);
			currentField = readTags(row, doc);
			currentField = readColor(row, doc);
			currentField = readStatus(row, doc);
			currentField = readSigned(row, doc);
			currentField = readImmutable(row, doc);
			currentField = readPublished(row, doc);
			currentField = readCreation(row, df, doc);
			currentField = readDate(row, df, doc);
			currentField = readStartPublishing(row, df, doc);
			currentField = readStopPublishing(row, df, doc);
			currentField = readPathExtended(row, owner, doc);
			// Extended attributes are read only for a template that is set and present in the
			// templates map.
			if (doc.getTemplate() != null && templates.containsKey(doc.getTemplate().getName()))
				currentField = readExtendedAttributes(row, df, doc);
		} catch (Exception e) {
			if (currentField != null)
				log.error("Error processing field {}", currentField);
			throw new IOException(e);
		}

		return doc;
	}

	private String readExtendedAttributes(List<String> row, DateFormat df, Document doc) {
		String currentField = null;
		// Loop over all the template attributes
		for (String attName : doc.getTemplate().getAttributeNames().stream().filter(name -> header.get(name) != null)
				.toList()) {
			currentField = attName;
			Integer headerIndex = header.get(attName);
			String val = row.get(headerIndex);
			if (StringUtils.isEmpty(val))
				continue;

			Attribute att = doc.getTemplate().getAttribute(attName);
			if (att == null)
				continue;

			try {
				// Works on a copy, so the template's own attribute definition is never modified.
				Attribute attribute = new Attribute(att);
				// In this way we remove initialization and validations
				// because when setting the extended attribute values we need
				// to ignore initialization and validations performed at
				// template level
				attribute.setInitialization(null);
				attribute.setValidation(null);

				// " 42 " becomes 42 for integer and user attributes. Booleans are true only for
				// "1", so "true" gives false. Dates use the row's pattern, and any other type
				// stores the trimmed text.
				switch (attribute.getType()) {
				case Attribute.TYPE_INT:
					attribute.setIntValue(Long.parseLong(val.trim()));
					break;
				case Attribute.TYPE_DOUBLE:
					attribute.setDoubleValue(Double.parseDouble(val.trim()));
					break;
				case Attribute.TYPE_DATE:
					attribute.setDateValue(df.parse(val.trim()));
					break;
				case Attribute.TYPE_USER:
					attribute.setIntValue(Long.parseLong(val.trim()));
					break;
				case Attribute.TYPE_BOOLEAN:
					attribute.setBooleanValue("1".equals(val.trim()));
					break;
				default:
					attribute.setStringValue(val.trim());
					break;
				}

				doc.setAttribute(attName, attribute);
			} catch (Exception e) {
				// A bad value for one attribute is only logged: that attribute stays unset and the
				// loop continues with the others.
				log.error(e.getMessage(), e);
			}
		}
		// Returns the last attribute name visited, or null when none qualified.
		return currentField;
	}

	/**
	 * Makes sure the pathextended is properly formed.
	 * 
	 * @param row The current row
	 * 
	 * @return The normalized value
	 */
	private String adjustPathExtended(List<String> row) {
		// Callers must first check that the column exists, since a null index would fail on
		// unboxing. "Finance/Invoices" becomes "/Finance/Invoices".
		String pathExtended = row.get(header.get(PATHEXTENDED));
		if (StringUtils.isNotEmpty(pathExtended) && !pathExtended.startsWith("/"))
			pathExtended = "/%s".formatted(pathExtended.trim());
		return pathExtended;
	}

	private String readPathExtended(List<String> row, User owner, Document doc) throws PersistenceException {
		if (header.containsKey(PATHEXTENDED)) {
			String specifiedPathExtended = adjustPathExtended(row);

			// Manage pathExtended
			if (StringUtils.isNotEmpty(specifiedPathExtended)) {
				String targetPathExtended = specifiedPathExtended;
				// Check if the path starts with one of the given workspaces,
				// otherwise place it inside the Default workspace
				Folder workspace = workspaces.stream()
						.filter(w -> specifiedPathExtended.startsWith("/%s".formatted(w.getName()))).findFirst()
						.orElse(null);
				if (workspace == null) {
					targetPathExtended = "/Default%s".formatted(specifiedPathExtended);
					log.debug("Forcing path {} to {}", specifiedPathExtended, targetPathExtended);
				}

				FolderDAO folderDAO = FolderDAO.get();
				Folder root = folderDAO.findRoot(doc.getTenantId());
				FolderHistory transaction = new FolderHistory();
				transaction.setUser(owner);

				// createPath receives the path relative to the root without its leading slash,
				// such as "Default/Sales/Q1". Setting the folder here makes setTargetFolder ignore
				// the path column for placement.
				Folder docFolder = folderDAO.createPath(root, StringUtils.substringAfter(targetPathExtended, "/"), true,
						transaction);
				doc.setFolder(docFolder);
			}
		}
		return PATHEXTENDED;
	}

	private String readStopPublishing(List<String> row, DateFormat df, Document doc) {
		if (header.containsKey(STOPPUBLISHING)) {
			String stoppublishing = row.get(header.get(STOPPUBLISHING));
			if (StringUtils.isNotEmpty(stoppublishing)) {
				try {
					// An unparsable date is logged and the field keeps its previous value; the row
					// is still imported. The same applies to the other date columns.
					doc.setStopPublishing(df.parse(stoppublishing.trim()));
				} catch (ParseException e) {
					log.error(ERROR_PARSING_DATE, stoppublishing);
				}
			}
		}
		return STOPPUBLISHING;
	}

	private String readStartPublishing(List<String> row, DateFormat df, Document doc) {
		if (header.containsKey(STARTPUBLISHING)) {
			String startpublishing = row.get(header.get(STARTPUBLISHING));
			if (StringUtils.isNotEmpty(startpublishing)) {
				try {
					doc.setStartPublishing(df.parse(startpublishing.trim()));
				} catch (ParseException e) {
					log.error(ERROR_PARSING_DATE, startpublishing);
				}
			}
		}
		return STARTPUBLISHING;
	}

	private String readDate(List<String> row, DateFormat df, Document doc) {
		if (header.containsKey(DATE)) {
			String date = row.get(header.get(DATE));
			if (StringUtils.isNotEmpty(date)) {
				try {
					doc.setDate(df.parse(date.trim()));
				} catch (ParseException e) {
					log.error(ERROR_PARSING_DATE, date);
				}
			}
		}
		return DATE;
	}

	private String readCreation(List<String> row, DateFormat df, Document doc) {
		if (header.containsKey(CREATION)) {
			String creation = row.get(header.get(CREATION));
			if (StringUtils.isNotEmpty(creation)) {
				try {
					doc.setCreation(df.parse(creation.trim()));
				} catch (ParseException e) {
					log.error(ERROR_PARSING_DATE, creation);
				}
			}
		}
		return CREATION;
	}

	private String readPublished(List<String> row, Document doc) {
		if (header.containsKey(PUBLISHED)) {
			String published = row.get(header.get(PUBLISHED));
			if (StringUtils.isNotEmpty(published))
				doc.setPublished(Integer.parseInt(published.trim()) == 1);
		}
		return PUBLISHED;
	}

	private String readImmutable(List<String> row, Document doc) {
		if (header.containsKey(IMMUTABLE)) {
			String immutable = row.get(header.get(IMMUTABLE));
			if (StringUtils.isNotEmpty(immutable))
				doc.setImmutable(Integer.parseInt(immutable.trim()) == 1);
		}
		return IMMUTABLE;
	}

	private String readSigned(List<String> row, Document doc) {
		if (header.containsKey(SIGNED)) {
			String signed = row.get(header.get(SIGNED));
			if (StringUtils.isNotEmpty(signed))
				doc.setSigned(Integer.parseInt(signed.trim()) == 1);
		}
		return SIGNED;
	}

	private String readStatus(List<String> row, Document doc) {
		if (header.containsKey(STATUS)) {
			String status = row.get(header.get(STATUS));
			if (StringUtils.isNotEmpty(status)) {
				int code = Integer.parseInt(status.trim());
				// The code is an index into DocumentStatus.values(), so 0 is the first constant.
				// An out-of-range code throws and the row fails, and reordering the enum changes
				// the meaning of existing files.
				doc.setStatus(DocumentStatus.values()[code]);
			}
		}
		return STATUS;
	}

	private String readColor(List<String> row, Document doc) {
		if (header.containsKey(COLOR)) {
			String color = row.get(header.get(COLOR));
			// Unlike the other columns there is no emptiness check, so the cell is set untrimmed
			// even when empty.
			doc.setColor(color);
		}
		return COLOR;
	}

	private String readTags(List<String> row, Document doc) {
		if (header.containsKey(TAGS)) {
			String tags = row.get(header.get(TAGS));
			if (StringUtils.isNotEmpty(tags))
				doc.setTagsFromWords(TagUtil.extractTags(tenant.getName(), tags.trim()));
		}
		return TAGS;
	}

	private String readTemplate(List<String> row, Document doc) {
		if (header.containsKey(TEMPLATE)) {
			String template = row.get(header.get(TEMPLATE));
			if (StringUtils.isNotEmpty(template)) {
				// "#del#" clears the template reference, id and name. A name not in the templates
				// map leaves the document's template unchanged.
				if (isDelete(template)) {
					doc.setTemplate(null);
					doc.setTemplateId(null);
					doc.setTemplateName(null);
				} else if (templates.get(template) != null) {
					doc.setTemplate(templates.get(template));
					doc.setTemplateId(doc.getTemplate().getId());
					doc.setTemplateName(doc.getTemplate().getName());
				}
			}
		}
		return TEMPLATE;
	}

	private String readLanguage(List<String> row, Document doc) {
		if (header.containsKey(LANGUAGE)) {
			String language = row.get(header.get(LANGUAGE));
			if (StringUtils.isNotEmpty(language))
				doc.setLanguage(language.trim());
		}
		return LANGUAGE;
	}

	private String readFileName(List<String> row, Document doc) {
		if (header.containsKey(FILENAME)) {
			String fileName = row.get(header.get(FILENAME));
			if (StringUtils.isNotEmpty(fileName))
				doc.setFileName(fileName.trim());
		}
		return FILENAME;
	}

	private String readCustomID(List<String> row, Document doc) {
		if (header.containsKey(CUSTOMID)) {
			String customId = row.get(header.get(CUSTOMID));
			if (StringUtils.isNotEmpty(customId)) {
				// "#del#" clears the custom id; any other value is trimmed and set.
				if (isDelete(customId))
					doc.setCustomId(null);
				else
					doc.setCustomId(customId.trim());
			}
		}
		return CUSTOMID;
	}

	private Document readId(List<String> row, Document data) throws IOException {
		// A value that is not numeric throws NumberFormatException here; readLine does not catch
		// it, so processRow's catch reports the row.
		if (header.get(ID) != null && StringUtils.isNotEmpty(row.get(header.get(ID))))
			data.setId(Long.parseLong(row.get(header.get(ID)).trim()));

		// Lookup the referenced document if specified
		if (data.getId() != 0L) {
			DocumentDAO docDAO = DocumentDAO.get();
			try {
				// The stored document must exist and belong to the same tenant. Both failures, and
				// any lookup error, become one IOException naming the id.
				Document referencedDocument = docDAO.findById(data.getId(), true);
				if (referencedDocument == null || referencedDocument.getTenantId() != tenant.getId())
					throw new IOException("referenced document not found");
				data = referencedDocument;
			} catch (Exception e) {
				throw new IOException("Referenced document %d not found".formatted(data.getId()));
			}
		}
		return data;
	}

	private boolean isDelete(String val) {
		if (val == null)
			return false;
		// Compared after trimming and with exact case: " #del# " matches, "#DEL#" does not.
		return "#del#".equals(val.trim());
	}

	/**
	 * Imports the documents corresponding to the index file.
	 * 
	 * @throws PersistenceException Error in the data layer
	 */
	public void importDocuments() throws PersistenceException {
		// Load the cache of the imported files
		ImportFolderCache cache = Context.get(ImportFolderCacheManager.class).getCache(importFolder.getId());

		UserDAO userDao = UserDAO.get();
		// Every document is created and updated as the user registered under
		// Crawler.IMPORTFOLDER_USERNAME.
		User owner = userDao.findByUsername(Crawler.IMPORTFOLDER_USERNAME);

		CrawlerHelper helper = CrawlerHelper.getInstance(importFolder, crawler);
		// processRow returns false only when the rows run out; a failing row still returns true,
		// so one bad row never stops the import. The interrupt flag is checked after each row.
		while (processRow(cache, helper, owner)) {
			if (checkInterruptRequest())
				return;
		}
	}

	/**
	 * Process the current row
	 */
	private boolean processRow(ImportFolderCache cache, CrawlerHelper helper, User owner) {
		Document currentDocument = null;
		try {
			// Extract line tokens
			List<String> row = readFields();
			rowIndex++;
			// A null or empty row marks the end of the data.
			if (CollectionUtils.isEmpty(row))
				return false;

			// Transform the list in a document object
			currentDocument = readLine(row, owner);
			if (currentDocument == null) {
				log.warn("Unable read line {}", rowIndex);
				return false;
			}
			log.debug("Row {}: Inspecting document {}", rowIndex, currentDocument.getFileName());

			// A missing path column yields null, which setTargetFolder maps to the target folder
			// itself.
			String currentPath = readPath(row);
			setTargetFolder(currentDocument, currentPath, owner);

			log.debug("currentPath: {}", currentPath);

			// Get the document contents
			docFile = helper.getContentFile(currentPath);
			boolean documentFileExists = docFile != null && docFile.exists();
			if (currentDocument.getId() == 0L && !documentFileExists) {
				log.warn("Unable to find the file for document {}", currentDocument.getFileName());
				return true;
			}

			sourceFile = helper.getFile(currentPath);

			log.debug("originalFile: {}", sourceFile);

			DocumentHistory transaction = new DocumentHistory();
			transaction.setEvent(DocumentEvent.STORED);
			transaction.setComment("");
			transaction.setUser(owner);

			// Check if the incoming document was already imported, in that case
			// we must simply create a new version
			if (currentDocument.getId() == 0L && cache.get(currentPath) != null)
				processDocumentInCache(currentDocument, currentPath, rowIndex, transaction, cache);
			else
				processDocumentNotInCache(currentDocument, currentPath, documentFileExists, rowIndex, transaction,
						cache);

			// Delete the processed file
			crawler.deleteImportedFile(sourceFile, currentPath, helper, importFolder, owner, currentDocument);
		} catch (Exception t) {
			crawler.onError(importFolder, currentDocument, "", t);

			// Prepend the row index
			log.error("Row {}: Error importing document '{}'", rowIndex,
					currentDocument != null ? currentDocument.getFileName() : "", t);
		} finally {
			// The content file is cleaned up whatever the outcome.
			deleteDocumentFile();
		}

		return true;
	}

	private void processDocumentNotInCache(Document currentDocument, String currentPath, boolean docFileExists,
			int rowIndex, DocumentHistory transaction, ImportFolderCache cache) {
		// The file was not yet archived, so update the destination
		try {
			// A non-zero id means readId loaded the stored document.
			if (currentDocument.getId() != 0L)
				updateExistingDocument(currentDocument, currentPath, docFileExists, transaction);
			else
				currentDocument = importNewDocument(currentDocument, currentPath, transaction);

			// The entry records path, current time and document id, so a later run over the same
			// path takes processDocumentInCache and compares the file against this time. Without a
			// path nothing is cached.
			if (currentPath != null)
				cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(), currentDocument.getId()));
		} catch (PersistenceException | IOException e) {
			crawler.onError(importFolder, currentDocument, currentPath, e);
			log.error("Row %d: Error importing %s".formatted(rowIndex, currentPath), e);
		} finally {
			deleteDocumentFile();
		}
	}

	private Document importNewDocument(Document currentDocument, String currentPath, DocumentHistory transaction)
			throws PersistenceException {
		DocumentDAO documentDao = DocumentDAO.get();

		// This is a brand new document
		Document doc = new Document(currentDocument);
		if (StringUtils.isNotEmpty(currentDocument.getFileName()))
			doc.setFileName(currentDocument.getFileName());
		else
			doc.setFileName(FileUtil.getName(currentPath));

		transaction.setDocument(doc);
		transaction.setPathOld(currentPath);

		// The static before hook runs on the transaction before creation, and the instance after
		// hook runs once the document is stored.
		Crawler.beforeDocumentImported(importFolder, transaction);
		Document document = DocumentManager.get().create(docFile, doc, transaction).getDocument();

		// Assign the custom ID only if no other document already uses it
		if (documentDao.findByCustomId(currentDocument.getCustomId(), currentDocument.getTenantId()) == null)
			document.setCustomId(currentDocument.getCustomId());
		if (currentDocument.isImmutable())
			document.setImmutable(currentDocument.isImmutable());
		if (currentDocument.getDate() != null)
			document.setDate(currentDocument.getDate());
		if (currentDocument.getCreation() != null)
			document.setCreation(currentDocument.getCreation());
		documentDao.store(document);

		crawler.afterDocumentImported(importFolder, transaction);

		return document;
	}

	private void updateExistingDocument(Document currentDocument, String currentPath, boolean docFileExists,
			DocumentHistory transaction) throws PersistenceException {
		if (docFileExists) {
			// New content received
			transaction.setComment("new document release version");
			// New content: the stored document is checked in with the file, a name taken from the
			// path, and the row's document as metadata source.
			DocumentManager.get().checkin(currentDocument.getId(), docFile, FileUtil.getName(currentPath), true, currentDocument,
					transaction);
		} else {
			// Metadata received
			transaction.setComment("metadata updated");
			// Metadata only: the freshly loaded stored copy is updated from the row's document.
			DocumentManager.get().update(DocumentDAO.get().findById(currentDocument.getId()), currentDocument,
					transaction);
		}

		transaction.setDocument(currentDocument);
		transaction.setPathOld(currentPath);

		crawler.afterDocumentImported(importFolder, transaction);
	}

	private void processDocumentInCache(Document currentDocument, String currentPath, int rowIndex,
			DocumentHistory transaction, ImportFolderCache cache) throws IOException, PersistenceException {
		// The document was previously imported, let's try to see if it was
		// modified since the last import
		ImportFolderCache.CacheEntry entry = cache.get(currentPath);

		Date lastImported = entry.getDate();
		long sourceFileTimeMillis = 0;

		// The last-modified time is read according to the provider. A provider with no branch
		// here, or a missing source, leaves 0, which never triggers a reimport.
		if ("smb".equals(importFolder.getProvider())) {
			sourceFileTimeMillis = getSMBSourceFileLastModified(sourceFileTimeMillis);
		} else if (isRecentSMB()) {
			sourceFileTimeMillis = getSMB3SourceFileLastModified(sourceFileTimeMillis);
		} else if ("ftp".equals(importFolder.getProvider()) || "ftps".equals(importFolder.getProvider())) {
			sourceFileTimeMillis = getFTPSourceFileLastModified(sourceFileTimeMillis);
		} else if (isSecureFTP()) {
			sourceFileTimeMillis = getSecureFTPSourceFileLastModified(sourceFileTimeMillis);
		} else if ("file".equals(importFolder.getProvider())) {
			sourceFileTimeMillis = ((File) sourceFile).lastModified();
		}

		// The local file was modified after the lastImported date,
		// so we can proceed with reimport
		if (lastImported.compareTo(new Date(sourceFileTimeMillis)) < 0) {
			reImportExistingDocument(currentDocument, currentPath, rowIndex, transaction, cache, entry);
		}
	}

	/**
	 * Returns the given default when the source is null; the three sibling getters follow the same
	 * rule.
	 */
	private long getSecureFTPSourceFileLastModified(long sourceFileTimeMillis) {
		SFTPFile ftpFile = (SFTPFile) sourceFile;
		log.debug("ftpFile: {}", ftpFile);
		if (ftpFile == null) {
			log.error("ftpFile IS NULL");
		} else {
			log.debug("ftpFile.getLastModified(): {}", ftpFile.getLastModified());
			sourceFileTimeMillis = ftpFile.getLastModified().getTime();
		}
		return sourceFileTimeMillis;
	}

	private long getFTPSourceFileLastModified(long sourceFileTimeMillis) {
		FtpFile ftpFile = (FtpFile) sourceFile;
		if (ftpFile == null) {
			log.error("ftpFile IS NULL");
		} else {
			log.debug("ftpFile.getTimestamp(): {}", ftpFile.getTimestamp().getTimeInMillis());
			sourceFileTimeMillis = ftpFile.getTimestamp().getTimeInMillis();
		}
		return sourceFileTimeMillis;
	}

	private long getSMB3SourceFileLastModified(long sourceFileTimeMillis) {
		SMB3File smbFile = (SMB3File) sourceFile;
		if (smbFile == null) {
			log.error("smbFile IS NULL");
		} else {
			log.debug("smbFile.getLastModified(): {}", smbFile.getLastModified().getTime());
			sourceFileTimeMillis = smbFile.getLastModified().getTime();
		}
		return sourceFileTimeMillis;
	}

	/**
	 * lastModified can throw SmbException, which propagates to processRow's catch.
	 */
	private long getSMBSourceFileLastModified(long sourceFileTimeMillis) throws SmbException {
		SmbFile smbFile = (SmbFile) sourceFile;
		if (smbFile == null) {
			log.error("smbFile IS NULL");
		} else {
			log.debug("smbFile.lastModified(): {}",
					smbFile.lastModified());
			sourceFileTimeMillis = smbFile.lastModified();
		}
		return sourceFileTimeMillis;
	}

	private boolean isSecureFTP() {
		if (!"sftp".equals(importFolder.getProvider()))
			return false;
		return true;
	}

	private boolean isRecentSMB() {
		if (!"smb2".equals(importFolder.getProvider()) && !"smb3".equals(importFolder.getProvider()))
			return false;
		return true;
	}

	private void reImportExistingDocument(Document currentDocument, String currentPath, int rowIndex,
			DocumentHistory transaction, ImportFolderCache cache, ImportFolderCache.CacheEntry entry)
			throws PersistenceException {
		DocumentDAO documentDao = DocumentDAO.get();
		// The cached id may point to a deleted document; a null result leads to reimportDocument
		// creating a fresh one.
		Document document = documentDao.findById(entry.getDocId());

		transaction.setPathOld(currentPath);

		try {
			if (document != null) {
				transaction.setComment("new document release version");
				transaction.setDocument(document);
				Crawler.beforeDocumentImported(importFolder, transaction);
				DocumentManager.get().checkin(entry.getDocId(), docFile, FileUtil.getName(currentPath), true, currentDocument,
						transaction);
				crawler.afterDocumentImported(importFolder, transaction);
			} else {
				document = reimportDocument(currentDocument, currentPath, transaction);
			}

			// Records the id of the checked-in or new document and the current time, so the next
			// run compares against this import.
			cache.put(new ImportFolderCache.CacheEntry(currentPath, new Date(), document.getId()));
		} catch (Exception e) {
			crawler.onError(importFolder, document, currentPath, e);
			log.error("Row {}: Error importing {}", rowIndex, currentPath);
			log.error(e.getMessage(), e);
		} finally {
			deleteDocumentFile();
		}
	}

	private Document reimportDocument(Document currentDocument, String currentPath, DocumentHistory transaction)
			throws PersistenceException {
		// The cached document no longer exists, let's store it from scratch
		Document doc = new Document();
		doc.setTenantId(targetFolder.getTenantId());
		if (StringUtils.isNotEmpty(currentDocument.getFileName()))
			doc.setFileName(currentDocument.getFileName());
		else
			doc.setFileName(FileUtil.getName(currentPath));
		doc.setFolder(currentDocument.getFolder());
		doc.setLocale(currentDocument.getLocale());
		doc.setTags(currentDocument.getTags());
		doc.setTemplate(currentDocument.getTemplate());
		doc.setStatus(currentDocument.getStatus());
		doc.setImmutable(currentDocument.isImmutable());
		doc.setSigned(currentDocument.isSigned());
		doc.setAttributes(currentDocument.getAttributes());

		transaction.setDocument(doc);
		transaction.setPathOld(currentPath);

		Crawler.beforeDocumentImported(importFolder, transaction);
		Document document = DocumentManager.get().create(docFile, doc, transaction).getDocument();

		// Assign the custom ID only if no other document already uses it
		DocumentDAO documentDao = DocumentDAO.get();
		if (documentDao.findByCustomId(currentDocument.getCustomId(), targetFolder.getTenantId()) == null)
			document.setCustomId(currentDocument.getCustomId());
		if (currentDocument.isImmutable())
			document.setImmutable(currentDocument.isImmutable());
		if (currentDocument.getDate() != null)
			document.setDate(currentDocument.getDate());
		if (currentDocument.getCreation() != null)
			document.setCreation(currentDocument.getCreation());
		documentDao.store(document);

		crawler.afterDocumentImported(importFolder, transaction);

		return document;
	}

	private void setTargetFolder(Document currentDocument, String currentPath, User owner) throws PersistenceException {
		// Skipped when readPathExtended has already placed the document.
		if (currentDocument.getFolder() == null) {
			// Determine the path in the belrorel repository
			String docPathInBelroRel = currentPath;
			if (docPathInBelroRel != null && docPathInBelroRel.contains("/")) {
				// The directory part of the path is recreated under the target folder, so
				// "in/sub/a.pdf" gives "in/sub". A null path or one without a slash uses the
				// target folder directly.
				docPathInBelroRel = currentPath.substring(0, currentPath.lastIndexOf('/'));
				FolderHistory transaction = new FolderHistory();
				transaction.setUser(owner);
				FolderDAO folderDAO = FolderDAO.get();
				currentDocument.setFolder(folderDAO.createPath(targetFolder, docPathInBelroRel, true, transaction));
			} else {
				currentDocument.setFolder(targetFolder);
			}
		}
	}

	private String readPath(List<String> row) {
		// Extract the path of the relative document
		String currentPath = null;
		if (header.get(PATH) != null)
			currentPath = row.get(header.get(PATH));
		return currentPath;
	}

	private boolean checkInterruptRequest() {
		// Check if was requested to interrupt
		if (crawler.isInterrupt()) {
			if (!interruptRequested) {
				log.warn("Interrupt was requested, the elaboration of the index file has been stopped");
				interruptRequested = true;
			}
			return true;
		} else
			return false;
	}

	private void deleteDocumentFile() {
		// Delete the document file
		if (docFile != null && (!(sourceFile instanceof File) || !docFile.equals(sourceFile)))
			FileUtil.delete(docFile);
	}
}
