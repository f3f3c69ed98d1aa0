package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.document.Version;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.filler.FillerDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.io.ResourceUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;

/**
 * The index descriptor. This is a XML file that contains the UTF-8 encoded list
 * of all documents.
 */
public class Index {
	public static final String ARCHIVE_VERSION = "9.3.1";

	private static final Logger log = LoggerFactory.getLogger(Index.class);

	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Attribute dates carry the day only, as the index handler reads them
	 */
	private DateFormat attributeDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private NumberFormat decimalFormat = new DecimalFormat("####################.#####");

	private NumberFormat integerFormat = new DecimalFormat("####################");

	private File file;

	private Archive archive;

	private long count;

	private String sizeDisplay = "";

	protected String programVersion = "";

	protected String archiveVersion = "";

	public Index(Archive archive) {
		this.archive = archive;
	}

	public Index(File file) {
		this.file = file;
	}

	public Index(byte[] indexContent, IndexHandler handler) throws ParserConfigurationException, SAXException,
			IOException {
		unmarshall(indexContent, handler);
	}

	/**
	 * Loads an XML index. In this case file Index.xml
	 * 
	 * @param file the index file
	 * @param handler to handle the documents while parser is running
	 * 
	 * @throws IOException I/O error in reading the index
	 * @throws ParserConfigurationException raised by SAX
	 * @throws SAXException raised by SAX
	 */
	public Index(File file, IndexHandler handler) throws IOException, ParserConfigurationException, SAXException {
		this.file = file;
		unmarshall(handler);
	}

	public Index(byte[] indexContent, IndexImportHandler handler) throws ParserConfigurationException, SAXException,
			IOException {
		unmarshall(indexContent, handler);
	}

	public File getFile() {
		return file;
	}

	/**
	 * Marshall this object into a XML document, acording to the UTF-8 DTD
	 * encoding
	 * 
	 * @throws IOException in case of error
	 * @throws PersistenceException Error in the database
	 */
	public void marshall() throws IOException, PersistenceException {
		try (Writer writer = new BufferedWriter(new PrintWriter(file, "UTF-8"), 4096)) {
			marshall(writer);
		}
	}

	/**
	 * Marshall this object into a XML document, acording to the UTF-8 DTD
	 * encoding
	 * 
	 * @param writer Where to send the output
	 * 
	 * @throws IOException in case of error
	 * @throws PersistenceException Error in the database
	 */
	public void marshall(Writer writer) throws IOException, PersistenceException {
		log.info("Marshall index file");

		writeImpexParams(writer);

		VersionDAO verDao = VersionDAO.get();

		// iterate over the given entries
		for (Version version : archive.getEntries()) {
			// Get the version data from the DB
			version = verDao.findById(version.getId(), true);

			if (version.getDigest() == null) {
				verDao.updateDigest(version);
			}

			writeDocument(writer, version);

			// If there are extended attributes,write them into index file
			if (!version.getAttributes().isEmpty()) {
				writer.write("\n    <attributes>\n");

				writeExtendedAttributes(writer, version);

				writer.write("    </attributes>");
			}

			// Close the document record
			writer.write("\n  </document>\n");
		}

		// Close
		writer.write("</impex>");

		log.info("Index file completed");
	}

	/**
	 * Writes a string containing the definition of the extended attributes to
	 * the writer passed as argument
	 * 
	 * @param writer Where to send the output
	 * @param version The document version
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	private void writeExtendedAttributes(Writer writer, Version version) throws IOException {
		for (String attributeName : version.getAttributeNames()) {
			Attribute attribute = version.getAttributes().get(attributeName);

			// Create a row of the attributes table of the Index.xml
			Object[] attributesParams = prepareExtendedAttributeParams(attributeName, attribute, version);
			writeExtendedAttribute(writer, attributeName, version, attributesParams);

			writer.write("\n");
		}
	}

	private Object[] prepareExtendedAttributeParams(String attributeName, Attribute attribute, Version version) {
		Object[] attributesParams = new Object[13];
		for (int i = 0; i < attributesParams.length; i++) {
			Object value = null;
			switch (i) {
			case 0:
				value = attributeName;
				break;
			case 1:
				value = attribute.isMandatory();
				break;
			case 2:
				value = attribute.getPosition();
				break;
			case 3:
				value = getAttributeValue(attributeName, version);
				break;
			case 4:
				value = StringUtils.trimToEmpty(attribute.getLabel());
				break;
			case 5:
				value = attribute.getType();
				break;
			case 6:
				value = getValueForParameter6(attributeName, attribute, version);
				break;
			case 7:
				value = getValueForParameter7(attributeName, attribute, version);
				break;
			case 8:
				value = getValueForParameter8(attributeName, attribute, version);
				break;
			case 9:
				value = getValueForParameter9(attributeName, attribute, version);
				break;
			case 10:
				value = getValueForParameter10(attributeName, attribute, version);
				break;
			case 11:
				value = getValueForParameter11(attributeName, attribute, version);
				break;
			case 12:
				value = attribute.isReadonly();
				break;
			default:
				break;
			}
			attributesParams[i] = value;
		}
		return attributesParams;
	}

	private Object getValueForParameter11(String attributeName, Attribute attribute, Version version) {
		Object value;
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_USER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_FOLDER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_DOCUMENT) {
			value = attribute.getParent() != null ? attribute.getParent() : "";
		} else
			value = attribute.isReadonly();
		return value;
	}

	private Object getValueForParameter10(String attributeName, Attribute attribute, Version version) {
		Object value;
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_USER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_FOLDER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_DOCUMENT) {
			value = attribute.isMultiple();
		} else
			value = attribute.getParent() != null ? attribute.getParent() : "";
		return value;
	}

	private Object getValueForParameter9(String attributeName, Attribute attribute, Version version) {
		Object value;
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_USER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_FOLDER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_DOCUMENT) {
			value = attribute.isHidden();
		} else
			value = attribute.isMultiple();
		return value;
	}

	private Object getValueForParameter8(String attributeName, Attribute attribute, Version version) {
		Object value;
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_USER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_FOLDER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_DOCUMENT) {
			value = attribute.getEditor();
		} else
			value = attribute.isHidden();
		return value;
	}

	private Object getValueForParameter7(String attributeName, Attribute attribute, Version version) {
		Object value;
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_USER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_FOLDER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_DOCUMENT) {
			value = attribute.getSetId() != null ? integerFormat.format(attribute.getSetId()) : "";
		} else
			value = attribute.getEditor();
		return value;
	}

	private Object getValueForParameter6(String attributeName, Attribute attribute, Version version) {
		Object value;
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_USER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_FOLDER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_DOCUMENT) {
			value = attribute.getStringValue();
		} else
			value = attribute.getSetId() != null ? integerFormat.format(attribute.getSetId()) : "";
		return value;
	}

	private Object getAttributeValue(String attributeName, Version version) {
		Object value;
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_DATE) {
			if (version.getAttribute(attributeName).getValue() != null)
				value = attributeDateFormat.format(version.getAttribute(attributeName).getValue());
			else
				value = "";
		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_DOUBLE) {
			if (version.getAttribute(attributeName).getValue() != null)
				value = decimalFormat.format(version.getAttribute(attributeName).getDoubleValue());
			else
				value = "";
		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_INT
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_BOOLEAN
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_USER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_FOLDER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_DOCUMENT) {
			if (version.getAttribute(attributeName).getIntValue() != null)
				value = integerFormat.format(version.getAttribute(attributeName).getIntValue());
			else
				value = "";
		} else {
			if (version.getAttribute(attributeName).getValue() != null)
				value = version.getAttribute(attributeName).getValue();
			else
				value = "";
		}
		return value;
	}

	/**
	 * Writes a string containing the definition of the extended attributes to
	 * the writer passed as argument
	 * 
	 * @param writer Where to send the output
	 * @param attributeName name of the attribute
	 * @param version The document version
	 * @param attributesParams the values to fill the template with
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	private void writeExtendedAttribute(Writer writer, String attributeName, Version version, Object[] attributesParams)
			throws IOException {
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_STRING) { // If
																	// the
																	// key
																	// is
																	// a
																	// String
																	// attribute
			// Create the XML string representing a String attribute
			writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/attributes_template_string.xml"),
					attributesParams));

		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_INT) { // If
																			// the
																			// key
																			// is
																			// a
																			// Int
																			// attribute
			// Create the XML string representing an Int attribute
			writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/attributes_template_int.xml"),
					attributesParams));

		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_BOOLEAN) { // If
																			// the
																			// key
																			// is
																			// a
																			// Bool
																			// attribute
			// Create the XML string representing a boolean attribute
			writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/attributes_template_boolean.xml"),
					attributesParams));

		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_DOUBLE) { // If
																			// the
																			// key
																			// is
																			// a
																			// Double
																			// attribute
			// Create the XML string representing a double attribute
			writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/attributes_template_double.xml"),
					attributesParams));

		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_DATE) { // If
																			// the
																			// key
																			// is
																			// a
																			// Date
																			// attribute
			// Create the XML string representing a date attribute
			writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/attributes_template_date.xml"),
					attributesParams));

		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_USER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_FOLDER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_DOCUMENT) { // If
																			// the
																			// key
																			// is
																			// a
																			// User
																			// or
																			// Folder
																			// or
																			// Doc
																			// attribute
			// Create the XML string representing a user attribute
			writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/attributes_template_user.xml"),
					attributesParams));
		}
	}

	/**
	 * Writes all the params relative to a document to the writer passed as
	 * argument
	 * 
	 * @param writer Where to send the output
	 * @param version The document version
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws PersistenceException error in the database layer
	 */
	private void writeDocument(Writer writer, Version version) throws PersistenceException, IOException {
		log.debug("Write version {},{},{} ({})", version.getId(), version.getFileVersion(), version.getRevision(),
				version.getFileName());

		// Get the document's folder
		Folder versionFolder = FolderDAO.get().findFolder(version.getFolderId());

		Object[] docParams = new Object[29];
		for (int i = 0; i < docParams.length; i++) {
			docParams[i] = getValue(version, versionFolder, i);
		}

		// Create the docsTable XML string
		writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/document_template.xml"), docParams));
	}

	private Object getValue(Version version, Folder versionFolder, int paramIndex) throws PersistenceException {
		FolderDAO folderDao = FolderDAO.get();
		DocumentDAO docDao = DocumentDAO.get();
		Object value = null;
		switch (paramIndex) {
		case 0:
			value = integerFormat.format(version.getDocId());
			break;
		case 1:
			value = StringUtils.trimToEmpty(version.getCustomId());
			break;
		case 2:
			value = StringUtils.trimToEmpty(version.getFileName());
			break;
		case 3:
			value = StringUtils.trimToEmpty(version.getVersion());
			break;
		case 4:
			value = StringUtils.trimToEmpty(version.getFileVersion());
			break;
		case 5:
			value = formatDate(version.getCreation());
			break;
		case 6:
			value = StringUtils.trimToEmpty(version.getCreator());
			break;
		case 7:
			value = integerFormat.format(version.getCreatorId());
			break;
		case 8:
			value = formatDate(version.getDate());
			break;
		case 9:
			value = StringUtils.trimToEmpty(version.getPublisher());
			break;
		case 10:
			value = integerFormat.format(version.getPublisherId());
			break;
		case 11:
			value = StringUtils.trimToEmpty(version.getLanguage());
			break;
		case 12:
			value = StringUtils.trimToEmpty(version.getTgs());
			break;
		case 13:
			value = Integer.toString(version.getStatus().ordinal());
			break;
		case 14:
			value = Integer.toString(version.isSigned() ? 1 : 0);
			break;
		case 15:
			value = Integer.toString(version.isImmutable() ? 1 : 0);
			break;
		case 16:
			value = StringUtils.trimToEmpty(version.getDigest());
			break;
		case 17:
			value = Integer.toString(version.isPublished() ? 1 : 0);
			break;
		case 18:
			value = formatDate(version.getStartPublishing());
			break;
		case 19:
			value = formatDate(version.getStopPublishing());
			break;
		case 20:
			// Put the path into the index
			String path = "docs%s/%s".formatted(folderDao.computePathExtended(versionFolder.getId()),
					version.getFileName());
			path = path.replace("//", "/");
			value = path;
			break;
		case 21:
			Document doc = docDao.findById(version.getDocId());
			value = folderDao.computePathExtended(doc.getFolder().getId());
			break;
		case 22:
			value = StringUtils.trimToEmpty(version.getComment());
			break;
		case 23:
			value = StringUtils.trimToEmpty(version.getColor());
			break;
		case 24:
			value = integerFormat.format(version.getFileSize());
			break;
		case 25:
			value = StringUtils.trimToEmpty(version.getTemplateName());
			break;
		case 26:
			value = StringUtils.trimToEmpty(version.getRevision());
			break;
		case 27:
			value = version.getFillerId() != null ? FillerDAO.get().findById(version.getFillerId()).getName() : "";
			break;
		case 28:
			value = version.getFillMode().name();
			break;
		default:
			break;
		}
		return value;
	}

	private String formatDate(Date date) {
		return date != null ? df.format(date) : "";
	}

	/**
	 * Writes all the params relative to the archive to the writer passed as
	 * argument
	 * 
	 * @param writer Where to send the output
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws PersistenceException error in the database layer
	 */
	private void writeImpexParams(Writer writer) throws IOException, PersistenceException {
		ArchiveDAO archiveDao = ArchiveDAO.get();
		ContextProperties context = new ContextProperties();

		Object[] impexParams = new Object[16];
		for (int i = 0; i < impexParams.length; i++) {
			Object value = null;
			switch (i) {
			case 0:
				value = integerFormat.format(archive.getId());
				break;
			case 1:
				value = archive.getName();
				break;
			case 2:
				value = !StringUtils.isEmpty(archive.getDescription()) ? archive.getDescription() : "-";
				break;
			case 3:
				value = archive.getCreation();
				break;
			case 4:
				value = integerFormat.format(archive.getCreatorId());
				break;
			case 5:
				value = archive.getCreatorName();
				break;
			case 6:
				value = archive.getClosure();
				break;
			case 7:
				value = integerFormat.format(archive.getCloserId());
				break;
			case 8:
				value = archive.getCloserName();
				break;
			case 9:
				value = integerFormat.format(archive.getSize());
				break;
			case 10:
				value = FileUtil.getDisplaySize(archive.getSize(), "en");
				break;
			case 11:
				value = integerFormat.format(archiveDao.findArchivedIds(archive.getId()).size());
				break;
			case 12:
				value = context.getProperty("product.release");
				break;
			case 13:
				value = ARCHIVE_VERSION;
				break;
			default:
				break;
			}
			impexParams[i] = value;
		}

		writer.write(MessageFormat.format(ResourceUtil.readAsString("/templates/impex_template.xml"), impexParams));
	}

	/**
	 * Loads an XML index. In this case file Index.xml
	 * 
	 * @throws IOException I/O error in reading the index
	 * @throws ParserConfigurationException raised by SAX
	 * @throws SAXException raised by SAX
	 */
	public void unmarshall() throws IOException, ParserConfigurationException, SAXException {
		unmarshall(null);
	}

	/**
	 * Loads an XML index. In this case file Index.xml
	 * 
	 * @param dataHandler to handle the documents while parser is running
	 * 
	 * @throws IOException I/O error in reading the index
	 * @throws ParserConfigurationException raised by SAX
	 * @throws SAXException raised by SAX
	 */
	public void unmarshall(IndexHandler dataHandler) throws IOException, ParserConfigurationException, SAXException {
		if (file == null)
			return;
		unmarshall(FileUtils.readFileToByteArray(file), dataHandler);
	}

	/**
	 * Loads an XML index. In this case file Index.xml
	 * 
	 * @param indexContent the XML index as a byte array
	 * @param dataHandler to handle the documents while parser is running
	 * 
	 * @throws IOException I/O error in reading the index
	 * @throws ParserConfigurationException raised by SAX
	 * @throws SAXException raised by SAX
	 */
	public void unmarshall(byte[] indexContent, IndexHandler dataHandler) throws ParserConfigurationException,
			SAXException, IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(indexContent);
		unmarshall(is, dataHandler);
	}

	/**
	 * Loads an XML index. In this case file Index.xml
	 * 
	 * @param is the XML index input strem to unmarshall
	 * @param dataHandler to handle the documents while parser is running
	 * 
	 * @throws IOException I/O error in reading the index
	 * @throws ParserConfigurationException raised by SAX
	 * @throws SAXException raised by SAX
	 */
	public void unmarshall(InputStream is, IndexHandler dataHandler) throws ParserConfigurationException, SAXException,
			IOException {
		IndexHandler handler = dataHandler;
		if (handler == null)
			handler = new IndexHandler();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		} catch (SAXNotRecognizedException e) {
			// ignore in case the parser dosen't support these properties
		}

		try {
			if (file != null)
				saxParser.parse(file, handler);
			else
				saxParser.parse(new InputSource(is), handler);

			archive = handler.getArchive();
		} catch (SAXNotRecognizedException e) {
			// ignore in case the parser dosen't support these properties
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		count = handler.getCount();
		sizeDisplay = handler.getSizedisplay();
		programVersion = handler.getProgramVersion();
		archiveVersion = handler.getArchiveVersion();
	}

	public Archive getArchive() {
		return archive;
	}

	public void setArchive(Archive archive) {
		this.archive = archive;
	}

	public long getCount() {
		return count;
	}

	public String getSizedisplay() {
		return sizeDisplay;
	}

	public String getProgramVersion() {
		return programVersion;
	}

	public String getArchiveVersion() {
		return archiveVersion;
	}
}
