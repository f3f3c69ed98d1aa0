/*
 * Builds an Archive from an XML index as a SAX parser walks it. Attributes on the root "impex"
 * element fill archive-level fields and the handler's own count, size-display and version strings.
 * Each "document" start creates a new IndexVersion that carries the archive's tenant id. Character
 * data gathers in one shared buffer, and each closing tag applies the trimmed text to the current
 * document or to its current extended attribute. A closing "document" appends that version to the
 * archive's entries, so callers read getArchive() and the other getters only after parsing ends.
 */
package com.belrorel.impex;

import com.belrorel.core.document.AbstractDocument;
import com.belrorel.core.document.Document;
import com.belrorel.core.filler.Fillable;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.util.io.FileUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML handler which reads an expanded description of an archive
 */
public class IndexHandler extends DefaultHandler {

	private static final Logger log = LoggerFactory.getLogger(IndexHandler.class);

	/**
	 * Filled across the whole parse; its tenant id must be set before the first document starts,
	 * because each new version copies it.
	 */
	protected Archive archive = new Archive();

	/**
	 * The document that closing tags write into; each "document" start replaces it. A child
	 * element before any "document" start finds it null.
	 */
	protected AbstractDocument currentDocument;

	/**
	 * Set only by a "name" element, and cleared at each document start. So valuetype, editor,
	 * flags, setid and the value elements must follow a "name" element within the same document.
	 */
	protected Attribute currentAttribute;

	/**
	 * Read from the root's "count" attribute and not checked against the number of entries; it
	 * stays 0 if the attribute is absent.
	 */
	protected long count;

	protected String sizeDisplay;

	/**
	 * Collects every character chunk since the last reset, including whitespace between child
	 * tags, which is why each reader trims it.
	 */
	protected StringBuilder buffer = new StringBuilder();

	protected String programVersion;

	protected String archiveVersion;

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		// Matching here ignores case, while endElement compares names exactly. Both use the local
		// name, which the parser reports only when namespace processing is on.
		if (localname.equalsIgnoreCase("impex")) {
			if (attributes.getLength() != 0)
				readArchiveAttributes(attributes);
		}

		if (localname.equalsIgnoreCase("document")) {
			currentDocument = new IndexVersion();
			currentDocument.setTenantId(archive.getTenantId());
			currentAttribute = null;

			if (attributes.getLength() != 0) {
				setVersionAttributes(attributes);
			}
		}
	}

	/**
	 * Every attribute passes through all the readers, and each reader acts only on its own names,
	 * so unknown names are ignored. A non-numeric id, creatorid, closerid or count throws
	 * NumberFormatException and stops the parse. An empty size is skipped instead.
	 */
	private void readArchiveAttributes(Attributes attributes) {
		final int length = attributes.getLength();

		for (int attributeIndex = 0; attributeIndex < length; attributeIndex++) {
			String attributeName = attributes.getQName(attributeIndex);
			String attributeValue = attributes.getValue(attributeIndex);

			readIndexId(attributeName, attributeValue);

			if (attributeName.equals("description"))
				archive.setDescription(attributeValue);

			readIndexDates(attributeName, attributeValue);

			readCreator(attributeName, attributeValue);
			readIndexCloser(attributeName, attributeValue);

			if (attributeName.equals("size") && StringUtils.isNotEmpty(attributeValue))
				archive.setSize(Long.parseLong(attributeValue));

			if (attributeName.equals("sizedisplay"))
				this.sizeDisplay = attributeValue;

			if (attributeName.equals("count"))
				this.count = Long.parseLong(attributeValue);

			readIndexVersion(attributeName, attributeValue);
		}
	}

	private void readIndexId(String attributeName, String attributeValue) {
		if (attributeName.equals("id"))
			archive.setId(Long.parseLong(attributeValue));
		if (attributeName.equals("name"))
			archive.setName(attributeValue);
	}

	private void readIndexVersion(String attributeName, String attributeValue) {
		if (attributeName.equals("programversion"))
			this.programVersion = attributeValue;

		if (attributeName.equals("archiveversion"))
			this.archiveVersion = attributeValue;
	}

	/**
	 * Reads the index closer data
	 * 
	 * @param attributeName current xml attribute
	 * @param attributeValue current xml attribute value
	 */
	private void readIndexCloser(String attributeName, String attributeValue) {
		if (attributeName.equals("closerid"))
			archive.setCloserId(Long.parseLong(attributeValue));
		if (attributeName.equals("closer"))
			archive.setCloserName(attributeValue);
	}

	/**
	 * Reads the index creator
	 * 
	 * @param attributeName current xml attribute
	 * @param attributeValue current xml attribute value
	 */
	private void readCreator(String attributeName, String attributeValue) {
		if (attributeName.equals("creatorid"))
			archive.setCreatorId(Long.parseLong(attributeValue));
		if (attributeName.equals("creator"))
			archive.setCreatorName(attributeValue);
	}

	/**
	 * Reads the index dates
	 * 
	 * @param attributeName current xml attribute
	 * @param attributeValue current xml attribute value
	 */
	private void readIndexDates(String attributeName, String attributeValue) {
		// Unparseable creation or closure text leaves the date unset without logging.
		// DateFormat.parse reads from the start of the text and may ignore trailing characters
		// such as seconds.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		if (attributeName.equals("creation"))
			try {
				archive.setCreation(df.parse(attributeValue));
			} catch (ParseException e) {
				// nothing to do
			}
		if (attributeName.equals("closure"))
			try {
				archive.setClosure(df.parse(attributeValue));
			} catch (ParseException e) {
				// nothing to do
			}
	}

	/**
	 * The id passes through a Document before it is stored as the version's docId. Non-numeric
	 * text throws NumberFormatException out of startElement.
	 */
	private void setVersionAttributes(Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			if (attributes.getQName(i).equals("id")) {
				Document dummyDoc = new Document();
				dummyDoc.setId(Long.parseLong(attributes.getValue(i)));
				((IndexVersion) currentDocument).setDocId(dummyDoc.getId());
			}
			if (attributes.getQName(i).equals("customid")) {
				currentDocument.setCustomId(attributes.getValue(i));
			}
		}
	}

	protected void endDocumentElement() {
		// Adds the same object the readers fill, not a copy.
		archive.getEntries().add((IndexVersion) currentDocument);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The buffer is not reset for these three tags, so text gathered before them carries over
		// to the next closing tag, where trimming removes the whitespace.
		if ("impex".equals(localName)) {
			// Nothing to do
		} else if ("attributes".equals(localName)) {
			// Nothing to do
		} else if ("attribute".equals(localName)) {
			// Nothing to do
		} else {
			// Every reader below checks the tag itself, so at most one of them acts on a given
			// name. For "document" itself none of them acts, and the buffer is only cleared.
			if ("document".equals(localName))
				endDocumentElement();

			readPath(localName);
			readImmutable(localName);
			readVersions(localName);
			readDates(localName);
			readUsers(localName);
			readStatus(localName);
			readLanguage(localName);
			readFileName(localName);
			readFileSize(localName);
			readColor(localName);
			readSigned(localName);

			if ("tags".equals(localName))
				currentDocument.setTgs(buffer.toString().trim());

			if ("comment".equals(localName))
				currentDocument.setComment(buffer.toString().trim());

			if ("digest".equals(localName))
				currentDocument.setDigest(buffer.toString().trim());

			if ("path".equals(localName)) {
				IndexVersion currentVersion = (IndexVersion) currentDocument;
				currentVersion.setDiskPath(buffer.toString().trim());
				// Only one leading slash is removed: "/a/b" becomes "a/b", while "//a" becomes
				// "/a".
				if (currentVersion.getDiskPath().startsWith("/"))
					currentVersion.setDiskPath(currentVersion.getDiskPath().substring(1));
			}

			readPublished(localName);
			readTemplate(localName);
			readFiller(localName);
			readFillMode(localName);
			readExtendedAttributes(localName);

			// Cleared after the readers run, so each element's text is read exactly once.
			buffer = new StringBuilder();
		}
	}

	protected void readSigned(String localName) {
		if ("signed".equals(localName))
			try {
				String currentSigned = buffer.toString().trim();
				// "1" gives true and any other integer gives false. Empty or non-numeric text is
				// logged and leaves the flag unchanged.
				currentDocument.setSigned(Integer.parseInt(currentSigned) == 1);
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
	}

	protected void readColor(String localName) {
		if ("color".equals(localName)) {
			currentDocument.setColor(buffer.toString().trim());
		}
	}

	protected void readPublished(String localName) {
		if ("published".equals(localName))
			try {
				String currentPublished = buffer.toString().trim();
				currentDocument.setPublished(Integer.parseInt(currentPublished) == 1);
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
	}

	protected void readUsers(String localName) {
		if ("creator".equals(localName))
			currentDocument.setCreator(buffer.toString().trim());
		// Unlike the flag readers, a non-numeric creatorid or publisherid is not caught, and its
		// NumberFormatException ends the parse.
		if ("creatorid".equals(localName))
			currentDocument.setCreatorId(Long.parseLong(buffer.toString().trim()));
		if ("publisher".equals(localName))
			currentDocument.setPublisher(buffer.toString().trim());
		if ("publisherid".equals(localName))
			currentDocument.setPublisherId(Long.parseLong(buffer.toString().trim()));
	}

	protected void readExtendedAttributes(String localName) {
		// Both formats use the default locale's symbols, so the decimal separator in the index
		// must match it. They are built on every closing tag, even when no value element is read.
		NumberFormat decimalFormat = new DecimalFormat("####################.#####");
		NumberFormat integerFormat = new DecimalFormat("####################");

		readExtendedAttribute(localName);
		readExtendedAttributeEditor(localName);
		readExtendedAttributeSetId(localName);
		readExtendedAttributeFlags(localName);
		readExtendedAttributeParent(localName);
		readExtendedAttributeType(localName);

		// At most one value element is read per closing tag, and the type-setting readers above
		// run first on their own tags.
		if ("stringvalue".equals(localName))
			readExtendedAttributeStringValue();
		else if ("intvalue".equals(localName))
			readExtendedAttributeIntValue(localName, integerFormat);
		else if ("doublevalue".equals(localName))
			readExtendedAttributeDoubleValue(localName, decimalFormat);
		else if ("datevalue".equals(localName))
			readExtendedAttributeDateValue(localName);
	}

	private void readExtendedAttributeType(String localName) {
		if ("valuetype".equals(localName)) {
			// An explicit valuetype always wins: the value readers below set a type only while it
			// is still the -1 sentinel, and a later valuetype overwrites whatever they set.
			currentAttribute.setType(Integer.parseInt(buffer.toString().trim()));
		}
	}

	private void readExtendedAttributeParent(String localName) {
		if ("parent".equals(localName)) {
			currentAttribute.setParent(buffer.toString().trim());
		}
	}

	/**
	 * Each flag is true for "1" or "true", the form the index is written in.
	 */
	private void readExtendedAttributeFlags(String localName) {
		if ("hidden".equals(localName)) {
			try {
				String hiddenStr = buffer.toString().trim();
				// Empty text or any other word gives false; Boolean.parseBoolean accepts "true" in
				// any case.
				currentAttribute.setHidden("1".equals(hiddenStr) || Boolean.parseBoolean(hiddenStr));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}

		if ("readonly".equals(localName))
			try {
				String readonlyStr = buffer.toString().trim();
				currentAttribute.setReadonly("1".equals(readonlyStr) || Boolean.parseBoolean(readonlyStr));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}

		if ("multiple".equals(localName)) {
			try {
				String multipleStr = buffer.toString().trim();
				currentAttribute.setMultiple("1".equals(multipleStr) || Boolean.parseBoolean(multipleStr));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
		}
	}

	private void readExtendedAttributeEditor(String localName) {
		if ("editor".equals(localName)) {
			// A non-numeric editor, like a non-numeric valuetype, throws NumberFormatException out
			// of endElement.
			currentAttribute.setEditor(Integer.parseInt(buffer.toString().trim()));
		}
	}

	private void readExtendedAttribute(String localName) {
		if ("name".equals(localName)) {
			currentAttribute = new Attribute();
			// -1 marks the type as not yet known, so the first value element or a valuetype
			// element can fill it in.
			currentAttribute.setType(-1);
			// The trimmed text of the "name" element is the key under which the attribute is
			// stored on the current document.
			currentDocument.getAttributes().put(buffer.toString().trim(), currentAttribute);
		}
	}

	/**
	 * Reads the date attribute
	 * 
	 * @param localName current xml attribute
	 */
	private void readExtendedAttributeDateValue(String localName) {
		// Empty text still fixes the type as date but leaves the value unset. Text that does not
		// match year-month-day is logged.
		if (currentAttribute.getType() == -1)
			currentAttribute.setType(Attribute.TYPE_DATE);

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		try {
			if (StringUtils.isNotEmpty(buffer.toString().trim()))
				currentAttribute.setDateValue(df.parse(buffer.toString().trim()));
		} catch (ParseException e) {
			logCustomAttributeError(localName, e);
		}
	}

	/**
	 * Reads the double attribute
	 * 
	 * @param localName current xml attribute
	 * @param decimalFormat decimal format
	 */
	private void readExtendedAttributeDoubleValue(String localName, NumberFormat decimalFormat) {
		if (currentAttribute.getType() == -1)
			currentAttribute.setType(Attribute.TYPE_DOUBLE);

		try {
			if (StringUtils.isNotEmpty(buffer.toString().trim()))
				currentAttribute.setDoubleValue((decimalFormat.parse(buffer.toString().trim())).doubleValue());
		} catch (ParseException e) {
			logCustomAttributeError(localName, e);
		}
	}

	/**
	 * Reads the integer attribute
	 * 
	 * @param localName current xml attribute
	 * @param integerFormat integer format
	 */
	private void readExtendedAttributeIntValue(String localName, NumberFormat integerFormat) {
		if (currentAttribute.getType() == -1)
			currentAttribute.setType(Attribute.TYPE_INT);

		try {
			if (StringUtils.isNotEmpty(buffer.toString().trim())) {
				// The integer pattern still parses fractions, so "3.7" gives a Double and
				// longValue() truncates it to 3.
				Number intValue = integerFormat.parse(buffer.toString().trim());
				currentAttribute.setIntValue(intValue.longValue());
			}
		} catch (ParseException e) {
			logCustomAttributeError(localName, e);
		}
	}

	/**
	 * Reads the string attribute
	 */
	private void readExtendedAttributeStringValue() {
		if (currentAttribute.getType() == -1)
			currentAttribute.setType(Attribute.TYPE_STRING);
		// Empty text is stored as an empty string, unlike the other value types, which skip it.
		currentAttribute.setStringValue(buffer.toString().trim());
	}

	/**
	 * Reads the multi attribute set identifier
	 * 
	 * @param localName current xml attribute
	 */
	private void readExtendedAttributeSetId(String localName) {
		// Empty text is skipped; non-numeric text throws NumberFormatException.
		if ("setid".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim()))
			currentAttribute.setSetId(Long.parseLong(buffer.toString().trim()));
	}

	protected void readFileSize(String localName) {
		if ("filesize".equals(localName))
			try {
				currentDocument.setFileSize(Long.parseLong(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
	}

	protected void readFileName(String localName) {
		if ("filename".equals(localName)) {
			currentDocument.setFileName(buffer.toString().trim());
			// The document type comes from FileUtil.getExtension applied to the file name just
			// stored.
			currentDocument.setType(FileUtil.getExtension(currentDocument.getFileName()));
		}
	}

	protected void readLanguage(String localName) {
		if ("language".equals(localName)) {
			currentDocument.setLanguage(buffer.toString().trim());
		}
	}

	protected void readStatus(String localName) {
		if ("status".equals(localName))
			try {
				currentDocument.setStatus(Integer.parseInt(buffer.toString().trim()));
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
	}

	protected void readTemplate(String localName) {
		if ("template".equals(localName))
			currentDocument.setTemplateName(buffer.toString().trim());
	}

	protected void readFiller(String localName) {
		if ("filler".equals(localName))
			currentDocument.setFillerName(buffer.toString().trim());
	}

	protected void readFillMode(String localName) {
		if ("fillmode".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim()))
			currentDocument.setFillMode(Fillable.FillMode.valueOf(buffer.toString().trim()));
	}

	protected void readDates(String localName) {
		// One pattern serves date, creation and both publishing dates. An empty date is logged as
		// a parse error, while empty creation or publishing dates are skipped.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		if ("date".equals(localName))
			try {
				currentDocument.setDate(df.parse(buffer.toString().trim()));
			} catch (ParseException e) {
				logElementError(localName, e);
			}
		if ("creation".equals(localName) && StringUtils.isNotEmpty(buffer.toString().trim()))
			try {
				currentDocument.setCreation(df.parse(buffer.toString().trim()));
			} catch (ParseException e) {
				logElementError(localName, e);
			}

		readPublishingDates(localName, df);
	}

	protected void readPublishingDates(String localName, DateFormat df) {
		if ("startpublishing".equals(localName))
			try {
				if (buffer != null && StringUtils.isNotEmpty(buffer.toString().trim()))
					currentDocument.setStartPublishing(df.parse(buffer.toString().trim()));
			} catch (ParseException e) {
				logElementError(localName, e);
			}
		if ("stoppublishing".equals(localName))
			try {
				if (buffer != null && StringUtils.isNotEmpty(buffer.toString().trim()))
					currentDocument.setStopPublishing(df.parse(buffer.toString().trim()));
			} catch (ParseException e) {
				logElementError(localName, e);
			}
	}

	protected void readVersions(String localName) {
		if ("version".equals(localName))
			currentDocument.setVersion(buffer.toString().trim());
		if ("fileversion".equals(localName))
			currentDocument.setFileVersion(buffer.toString().trim());
		if ("revision".equals(localName))
			currentDocument.setRevision(buffer.toString().trim());
	}

	protected void readImmutable(String localName) {
		if ("immutable".equals(localName))
			try {
				String currentImmutable = buffer.toString().trim();
				currentDocument.setImmutable(Integer.parseInt(currentImmutable) == 1);
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
	}

	private void readPath(String localName) {
		// "pathextended" sets the version's path, while the "path" element in endElement sets its
		// disk path.
		if ("pathextended".equals(localName))
			try {
				((IndexVersion) currentDocument).setPath(buffer.toString().trim());
			} catch (NumberFormatException e) {
				logElementError(localName, e);
			}
	}

	/**
	 * Logs an exception on custom attributes reading
	 * 
	 * @param localName current xml attribute
	 * @param e Parser error
	 */
	private void logCustomAttributeError(String localName, ParseException e) {
		log.warn("custom attribute {}: {}", localName, e.getMessage());
	}

	/**
	 * Logs an exception on a standard element
	 * 
	 * @param localName current xml attribute
	 * @param e Parser error
	 */
	private void logElementError(String localName, Exception e) {
		log.warn("element <{}>: {}", localName, e.getMessage());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		for (int i = 0; i < length; i++) {
			buffer.append(ch[i + start]);
		}
	}

	public Archive getArchive() {
		return archive;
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

	public AbstractDocument getCurrentDocument() {
		// After parsing this is the last document started, which is also the last entry in the
		// archive if its closing tag was reached.
		return currentDocument;
	}
}
