/*
 * Writes a semicolon-separated CSV index with one row per document version in an Archive. The
 * constructor fixes the column order: fixed document columns first, then every extended attribute
 * name found on the entries. It then builds a name-to-column map and caches the tenant's template
 * and filler names by id. marshall writes the header, then builds each row as an all-blank list
 * that the private setters fill by looking up column positions in headerLine. An entry that throws
 * is logged and left out, and the remaining entries are still written.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Version;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.filler.Filler;
import com.belrorel.core.filler.FillerDAO;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.util.csv.CSVFileWriter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the generation of the CSV Archive index
 */
public class IndexCSV extends CSVFileWriter {

	/**
	 * The quoted T is a literal character and the pattern has no zone or milliseconds, so dates
	 * come out in the JVM default time zone.
	 */
	private static final String YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";

	private static final String FILLER = "filler";

	private static final String FILLMODE = "fillmode";

	private static final String TEMPLATE = "template";

	private static final String PUBLISHED = "published";

	private static final String STOPPUBLISHING = "stoppublishing";

	private static final String STARTPUBLISHING = "startpublishing";

	private static final String DATE = "date";

	private static final String CREATION = "creation";

	private static final String IMMUTABLE = "immutable";

	private static final String TAGS = "tags";

	private static final String STATUS = "status";

	private static final String LANGUAGE = "language";

	private static final String PATHEXTENDED = "pathextended";

	private static final String PATH = "path";

	private static final String FILENAME = "filename";

	private static final String CUSTOMID = "customid";

	private static final String ID = "id";

	private static final String VERSION = "version";

	private static final String FILEVERSION = "fileversion";

	private static final String REVISION = "revision";

	private static final String FILESIZE = "filesize";

	private static final String COLOR = "color";

	private static final String COMMENT = "comment";

	private static final Logger log = LoggerFactory.getLogger(IndexCSV.class);

	private Archive archive;

	/**
	 * Column name to zero-based index; its size sets how many cells each row gets.
	 */
	private Map<String, Integer> header = new HashMap<>();

	/**
	 * Ordered column names; written as the header row and searched with indexOf to find a column's
	 * position.
	 */
	private List<String> headerLine = new ArrayList<>();

	/**
	 * Template id to name, loaded once in the constructor so rows show names instead of ids.
	 */
	private Map<Long, String> templateNames = new HashMap<>();

	private Map<Long, String> fillerNames = new HashMap<>();

	public IndexCSV(File file) throws IOException, PersistenceException {
		// Uses a fresh Archive when the caller supplies none.
		this(file, new Archive());
	}

	public IndexCSV(File file, Archive archive) throws IOException, PersistenceException {
		// Fields are separated by ';' and quoted with '"'.
		super(file.getAbsolutePath(), ';', '\"', false);
		this.archive = archive;

		// Generate the initial part of the CSV header
		headerLine.add(ID);
		headerLine.add(CUSTOMID);
		headerLine.add(FILENAME);
		headerLine.add(VERSION);
		headerLine.add(FILEVERSION);
		headerLine.add(REVISION);
		headerLine.add(FILESIZE);
		headerLine.add(DATE);
		headerLine.add(CREATION);
		headerLine.add(LANGUAGE);
		headerLine.add(STATUS);
		headerLine.add(PUBLISHED);
		headerLine.add(STARTPUBLISHING);
		headerLine.add(STOPPUBLISHING);
		headerLine.add(IMMUTABLE);
		headerLine.add(TAGS);
		headerLine.add(PATH);
		headerLine.add(PATHEXTENDED);

		// Some more attributes at the end of the CSV header
		headerLine.add(COLOR);
		headerLine.add(COMMENT);
		headerLine.add(TEMPLATE);
		headerLine.add(FILLER);
		headerLine.add(FILLMODE);

		// Add all extended attributes
		VersionDAO verDao = VersionDAO.get();

		for (Version entry : archive.getEntries()) {
			// Each entry is reloaded by id with the flag set to true before its attribute names
			// are read. New names are appended in first-seen order. For example, entries with
			// attributes [a, b] and [b, c] add the columns a, b, c once each.
			entry = verDao.findById(entry.getId(), true);
			for (String attribute : entry.getAttributeNames()) {
				if (!headerLine.contains(attribute))
					headerLine.add(attribute);
			}
		}

		// Names in headerLine are unique because of the contains check, so header gets exactly one
		// index per column and its size equals headerLine's size.
		int column = 0;
		for (String field : headerLine)
			header.put(field, column++);

		// Load all templates
		templateNames = TemplateDAO.get().findAll(archive.getTenantId()).stream()
				.collect(Collectors.toMap(t -> t.getId(), t -> t.getName()));

		fillerNames = FillerDAO.get().findAll(archive.getTenantId()).stream()
				.collect(Collectors.toMap(Filler::getId, Filler::getName));
	}

	public void marshall() {
		log.info("Write the CSV header");
		writeFields(headerLine);

		log.info("Iterate the archive entries");
		VersionDAO verDao = VersionDAO.get();
		FolderDAO folderDao = FolderDAO.get();
		// Counts rows only for the debug log; it advances only after a row is actually written.
		int row = 1;
		for (Version entry : archive.getEntries()) {
			try {
				// The entry is initialised through the DAO before any of its fields are read.
				entry = verDao.initialize(entry);
				List<String> line = new ArrayList<>();
				// Fill in the row with empty values
				for (int i = 0; i < header.size(); i++)
					line.add("");

				line.set(headerLine.indexOf(ID), Long.toString(entry.getDocId()));
				setCustomId(entry, line);
				setFileName(entry, line);
				setVersion(entry, line);
				line.set(headerLine.indexOf(FILESIZE), Long.toString(entry.getFileSize()));
				setDates(entry, line);
				if (entry.getLanguage() != null)
					line.set(headerLine.indexOf(LANGUAGE), entry.getLanguage());
				// Status is written as its enum ordinal, and the published and immutable flags as
				// 1 or 0.
				line.set(headerLine.indexOf(STATUS), Integer.toString(entry.getStatus().ordinal()));
				line.set(headerLine.indexOf(PUBLISHED), Integer.toString(entry.isPublished() ? 1 : 0));
				line.set(headerLine.indexOf(IMMUTABLE), Integer.toString(entry.isImmutable() ? 1 : 0));
				setPublishing(entry, line);
				setTags(entry, line);

				String pathExtended = folderDao.computePathExtended(entry.getFolderId());
				// Collapses runs of slashes. For example, "docs/%s/%s" with "/Default/Sub" and
				// "a.pdf" gives "docs//Default/Sub/a.pdf", which becomes "docs/Default/Sub/a.pdf".
				pathExtended = pathExtended.replaceAll("/+", "/");
				line.set(headerLine.indexOf(PATHEXTENDED), pathExtended);
				line.set(headerLine.indexOf(PATH), "docs/%s/%s".formatted(pathExtended, entry.getFileName())
						.replaceAll("/+", "/"));

				if (entry.getColor() != null)
					line.set(headerLine.indexOf(COLOR), entry.getColor());
				if (entry.getComment() != null)
					line.set(headerLine.indexOf(COMMENT), entry.getComment());

				setTemplate(entry, line);
				setFiller(entry, line);
				setFillMode(entry, line);

				// Add the extended attributes
				setExtendedAttributes(entry, line);

				// Writing happens last, so an exception earlier in the block leaves no partial row
				// in the file.
				writeFields(line);
				log.debug("Written row {}: {}", row++, entry);
			} catch (Exception e) {
				// The failing entry is skipped and the loop moves on to the next one.
				log.error("Error prrocessing entry {}", entry);
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Fills one cell for each attribute the entry carries. The header was built from these same
	 * entries, so each name normally has a column. A name missing from headerLine would give -1,
	 * and line.set would then throw into marshall's catch.
	 */
	private void setExtendedAttributes(Version entry, List<String> line) {
		if (CollectionUtils.isEmpty(entry.getAttributeNames()))
			return;

		// One formatter serves all of this entry's date attributes.
		DateFormat df = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
		for (String name : entry.getAttributeNames()) {
			int column = headerLine.indexOf(name);
			Attribute attribute = entry.getAttribute(name);
			setExtendedAttribute(line, df, column, attribute);
		}
	}

	private void setExtendedAttribute(List<String> line, DateFormat df, int column, Attribute attribute) {
		// A null value of any type leaves the cell blank.
		switch (attribute.getType()) {
		// attribute types whose value is stored as an integer
		case Attribute.TYPE_INT, Attribute.TYPE_USER, Attribute.TYPE_FOLDER, Attribute.TYPE_DOCUMENT:
			if (attribute.getIntValue() != null)
				line.set(column, attribute.getIntValue().toString());
			break;
		// The Double's own toString is used, so no locale formatting is applied.
		case Attribute.TYPE_DOUBLE:
			if (attribute.getDoubleValue() != null)
				line.set(column, attribute.getDoubleValue().toString());
			break;
		case Attribute.TYPE_DATE:
			if (attribute.getDateValue() != null)
				line.set(column, df.format(attribute.getDateValue()));
			break;
		// Booleans follow the same 1/0 encoding as the published and immutable columns.
		case Attribute.TYPE_BOOLEAN:
			if (attribute.getBooleanValue() != null)
				line.set(column, (attribute.getBooleanValue()) ? "1" : "0");
			break;
		// String attributes, and any type not listed above, are written from the string value.
		default:
			if (attribute.getStringValue() != null)
				line.set(column, attribute.getStringValue());
		}
	}

	/**
	 * The name is written only when the id is set and found in the cache; an unknown template id
	 * leaves the cell blank.
	 */
	private void setTemplate(Version entry, List<String> line) {
		if (entry.getTemplateId() != null && templateNames.get(entry.getTemplateId()) != null)
			line.set(headerLine.indexOf(TEMPLATE), templateNames.get(entry.getTemplateId()));
	}

	/**
	 * Same rule as setTemplate, using the filler cache.
	 */
	private void setFiller(Version entry, List<String> line) {
		if (entry.getFillerId() != null && fillerNames.get(entry.getFillerId()) != null)
			line.set(headerLine.indexOf(FILLER), fillerNames.get(entry.getFillerId()));
	}

	private void setFillMode(Version entry, List<String> line) {
		// The fill mode is written as its enum constant name.
		if (entry.getFillMode() != null)
			line.set(headerLine.indexOf(FILLMODE), entry.getFillMode().name());
	}

	private void setTags(Version entry, List<String> line) {
		// Tags are copied exactly as the entry holds them; null or empty leaves the cell blank.
		if (StringUtils.isNotEmpty(entry.getTgs()))
			line.set(headerLine.indexOf(TAGS), entry.getTgs());
	}

	private void setPublishing(Version entry, List<String> line) {
		// Start and stop publishing dates share the same pattern as the other date columns.
		DateFormat df = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
		if (entry.getStartPublishing() != null)
			line.set(headerLine.indexOf(STARTPUBLISHING), df.format(entry.getStartPublishing()));
		if (entry.getStopPublishing() != null)
			line.set(headerLine.indexOf(STOPPUBLISHING), df.format(entry.getStopPublishing()));
	}

	private void setDates(Version entry, List<String> line) {
		DateFormat df = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
		if (entry.getDate() != null)
			line.set(headerLine.indexOf(DATE), df.format(entry.getDate()));
		if (entry.getCreation() != null)
			line.set(headerLine.indexOf(CREATION), df.format(entry.getCreation()));
	}

	private void setVersion(Version entry, List<String> line) {
		// Each of the three version strings is written only when non-empty, so null and "" both
		// stay blank.
		if (StringUtils.isNotEmpty(entry.getVersion()))
			line.set(headerLine.indexOf(VERSION), entry.getVersion());
		if (StringUtils.isNotEmpty(entry.getFileVersion()))
			line.set(headerLine.indexOf(FILEVERSION), entry.getFileVersion());
		if (StringUtils.isNotEmpty(entry.getRevision()))
			line.set(headerLine.indexOf(REVISION), entry.getRevision());
	}

	private void setFileName(Version entry, List<String> line) {
		// A null file name leaves the cell blank, though PATH is still built from it.
		if (entry.getFileName() != null)
			line.set(headerLine.indexOf(FILENAME), entry.getFileName());
	}

	private void setCustomId(Version entry, List<String> line) {
		// A null custom id leaves the cell blank.
		if (entry.getCustomId() != null)
			line.set(headerLine.indexOf(CUSTOMID), entry.getCustomId());
	}
}
