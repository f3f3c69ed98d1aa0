/*
 * Keeps imported document versions in an in-memory HSQLDB database behind one lazily created
 * instance, so they can be queried with SQL and summarised. The private constructor connects and
 * then calls createSchema, which rebuilds two tables: one row per version, and one row per named
 * extended attribute. insert writes a batch of versions and their attributes in one transaction.
 * search runs a caller-supplied clause, rebuilds each version with its attributes and keeps up to
 * maxResults of them. collectTemplates and collectLanguages read that stored results list, so they
 * reflect only the last search.
 */
package com.belrorel.impex.application;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.Version;
import com.belrorel.core.i18n.Language;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.impex.IndexVersion;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

public class Database {

	/**
	 * Shared by every method. It stays null if loading the driver or connecting failed in the
	 * constructor, because that exception is only printed.
	 */
	private Connection con;

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static Database instance;

	/**
	 * Replaced by each search and then read by getResults, collectTemplates and collectLanguages.
	 */
	private List<IndexVersion> results = new ArrayList<IndexVersion>();

	/**
	 * A TreeMap keyed by template name, so iteration follows natural String order.
	 */
	private Map<String, Template> templates = new TreeMap<String, Template>();

	private Map<String, Language> languages = new TreeMap<String, Language>();

	private int maxResults = 1000;

	/**
	 * True only when the last search met at least maxResults + 1 rows.
	 */
	private boolean thereAreMoreResults = false;

	public static Database getInstance() {
		if (instance == null)
			instance = new Database("");
		return instance;
	}

	/**
	 * The "mem:" URL keeps the whole database in this process's memory. Loading the driver class
	 * by name registers it with DriverManager before the connection is requested. The password
	 * belongs to the "sa" user; getInstance passes an empty string.
	 */
	private Database(String password) {
		try {
			Class.forName("org.hsqldb.jdbcDriver");

			// Connect to DB
			con = DriverManager.getConnection("jdbc:hsqldb:mem:aname", "sa", password);

			createSchema();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops and recreates both tables, so each call leaves them empty. The drops have their own
	 * try, so a missing table on the first run only prints an exception. Because both drops share
	 * one block, a failure on the first drop also skips the second.
	 */
	public void createSchema() {
		// Drop the existing tables
		try {
			try (Statement stmt = con.createStatement();) {
				stmt.executeUpdate("DROP TABLE ld_version");
				stmt.executeUpdate("DROP TABLE ld_version_ext");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Create the schema in the DDBB
		try (Statement stmt = con.createStatement();) {
			// ld_id is the primary key, so no two stored rows can share an id.
			String sqlVersion = "CREATE TABLE ld_version ("
					+ "ld_id BIGINT, "
					+ "ld_documentid BIGINT, "
					+ "ld_version VARCHAR(10), "
					+ "ld_fileversion VARCHAR(10), "
					+ "ld_username VARCHAR(255), "
					+ "ld_userid BIGINT, "
					+ "ld_versiondate timestamp, "
					+ "ld_comment VARCHAR(4000), "
					+ "ld_lastmodified timestamp null, "
					+ "ld_deleted INTEGER, "
					+ "ld_immutable INTEGER, "
					+ "ld_creation timestamp, "
					+ "ld_publisherid BIGINT, "
					+ "ld_indexed INTEGER, "
					+ "ld_signed INTEGER, "
					+ "ld_status INTEGER, "
					+ "ld_filesize BIGINT, "
					+ "ld_folderid BIGINT, "
					+ "ld_creator VARCHAR(255), "
					+ "ld_creatorid BIGINT, "
					+ "ld_templatename VARCHAR(4000), "
					+ "ld_filename VARCHAR(255), "
					+ "ld_customid VARCHAR(255), "
					+ "ld_diskpath VARCHAR(255), "
					+ "ld_foldername VARCHAR(4000), "
					+ "ld_publisher VARCHAR(255), "
					+ "ld_type VARCHAR(255), "
					+ "ld_language VARCHAR(255), "
					+ "ld_digest VARCHAR(255), "
					+ "ld_tgs varchar(1000), "
					+ "primary key (ld_id))";

			stmt.executeUpdate(sqlVersion);

			// The composite key lets each version hold one value per attribute name. Which value
			// column carries the real value depends on the type, as set out in
			// insertAttributeValue.
			String sqlVersionExt = "CREATE TABLE ld_version_ext ("
					+ "ld_versionid BIGINT, "
					+ "ld_stringvalue VARCHAR(4000), "
					+ "ld_intvalue INTEGER, "
					+ "ld_doublevalue float, "
					+ "ld_datevalue timestamp null, "
					+ "ld_name VARCHAR(255), "
					+ "primary key (ld_versionid, ld_name))";

			stmt.executeUpdate(sqlVersionExt);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts every version in one transaction. Each element must be an IndexVersion; otherwise
	 * the cast fails and the whole call rolls back. On any failure the transaction is rolled back
	 * and an IllegalStateException wrapping the cause is thrown.
	 */
	public void insert(Collection<Version> versions) {
		String sqlVersion = "INSERT INTO ld_version " + "(ld_id, ld_documentid, ld_version, ld_fileversion, ld_username, ld_userid, "
				+ "ld_versiondate, ld_comment, ld_lastmodified, ld_deleted, ld_immutable, ld_creation, ld_publisherid, "
				+ "ld_indexed, ld_signed, ld_status, ld_filesize, ld_folderid, ld_creator, ld_creatorid, "
				+ "ld_templatename, ld_filename, ld_customid, ld_diskpath, ld_foldername, "
				+ "ld_publisher, ld_type, ld_language, ld_digest, ld_tgs) " + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		String sqlVersionExt = "INSERT INTO ld_version_ext "
				+ "(ld_versionid, ld_stringvalue, ld_intvalue, ld_doublevalue, ld_datevalue, ld_name) VALUES(?,?,?,?,?,?)";

		try {
			disableAutoCommit();
			try (PreparedStatement insertVersionPreparedStatement = con.prepareStatement(sqlVersion);
					PreparedStatement insertVersionExtPreparedStatement = con.prepareStatement(sqlVersionExt);) {

				boolean insertVersionExtPreparedStatementBatch = false;
				// Pay attention, we consider that all documents belong to the
				// same folder
				insertVersionPreparedStatement.setLong(6, 1000);
				// Parameters that do not vary per version are set once here. JDBC keeps parameter
				// values across addBatch, so every batched row reuses them. Parameter 6 is
				// ld_userid, 13 is ld_publisherid, 18 is ld_folderid and 20 is ld_creatorid.
				insertVersionPreparedStatement.setString(8, "");
				// This single timestamp stamps ld_lastmodified on every row of this call.
				insertVersionPreparedStatement.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				insertVersionPreparedStatement.setInt(10, 0);
				insertVersionPreparedStatement.setLong(13, 1000);
				insertVersionPreparedStatement.setInt(14, 0);
				insertVersionPreparedStatement.setLong(18, 1000);
				insertVersionPreparedStatement.setLong(20, 1000);
				for (Version vers : versions) {
					IndexVersion version = (IndexVersion) vers;
					// The document id fills both ld_id and ld_documentid, so the primary key
					// allows one row per document id.
					insertVersionPreparedStatement.setLong(1, version.getDocId());
					insertVersionPreparedStatement.setLong(2, version.getDocId());
					insertVersionPreparedStatement.setString(3, version.getVersion());
					insertVersionPreparedStatement.setString(4, version.getFileVersion());
					insertVersionPreparedStatement.setString(5, version.getUsername());
					insertVersionPreparedStatement.setTimestamp(7, new Timestamp(version.getDate().getTime()));
					insertVersionPreparedStatement.setInt(11, version.getImmutable());
					insertVersionPreparedStatement.setTimestamp(12, new Timestamp(version.getCreation().getTime()));
					insertVersionPreparedStatement.setInt(15, version.getSigned());
					// Stores the enum's ordinal, which search reads back through setStatus(int).
					insertVersionPreparedStatement.setInt(16, version.getStatus().ordinal());
					insertVersionPreparedStatement.setLong(17, version.getFileSize());
					insertVersionPreparedStatement.setString(19, version.getCreator());
					// trimToEmpty turns a null name into "", which collectTemplates skips as
					// having no template.
					insertVersionPreparedStatement.setString(21, StringUtils.trimToEmpty(version.getTemplateName()));
					insertVersionPreparedStatement.setString(22, version.getFileName());
					insertVersionPreparedStatement.setString(23, version.getCustomId());
					insertVersionPreparedStatement.setString(24, version.getDiskPath());
					// The path goes into ld_foldername; search reads that column back into both
					// path and folder name.
					insertVersionPreparedStatement.setString(25, version.getPath());
					insertVersionPreparedStatement.setString(26, version.getPublisher());
					insertVersionPreparedStatement.setString(27, version.getType());
					insertVersionPreparedStatement.setString(28, version.getLanguage());
					insertVersionPreparedStatement.setString(29, version.getDigest());
					insertVersionPreparedStatement.setString(30, version.getTgs());
					insertVersionPreparedStatement.addBatch();

					// The flag records whether any attribute row was batched, so the extension
					// batch runs only when it holds rows.
					if (CollectionUtils.isNotEmpty(version.getAttributeNames()))
						insertVersionExtPreparedStatementBatch = insertExtendedAttributes(insertVersionExtPreparedStatement,
								insertVersionExtPreparedStatementBatch, version);
				}
				// Both batches run before the single commit, so the rows of this call are stored
				// together or rolled back together.
				insertVersionPreparedStatement.executeBatch();
				insertVersionPreparedStatement.clearBatch();
				if (insertVersionExtPreparedStatementBatch) {
					insertVersionExtPreparedStatement.executeBatch();
					insertVersionExtPreparedStatement.clearBatch();
				}
				con.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				con.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new IllegalStateException("The documents could not be loaded", e);
		}
	}

	/**
	 * Adds one batched row per attribute name, keyed by the document id. That is the same value
	 * stored as ld_id, which fillExtendedAttributes queries on. Returns true once a row has been
	 * added; otherwise it hands back the incoming flag.
	 */
	private boolean insertExtendedAttributes(PreparedStatement insertVersionExtPreparedStatement,
			boolean insertVersionExtPreparedStatementBatch, IndexVersion version) throws SQLException {
		for (String attributeName : version.getAttributeNames()) {
			insertVersionExtPreparedStatement.setLong(1, version.getDocId());

			insertAttributeValue(insertVersionExtPreparedStatement, version, attributeName);

			insertVersionExtPreparedStatement.setString(6, attributeName);
			insertVersionExtPreparedStatement.addBatch();
			insertVersionExtPreparedStatementBatch = true;
		}
		return insertVersionExtPreparedStatementBatch;
	}

	/**
	 * Fills value columns 2 to 5 by attribute type, in the encoding that fillExtendedAttributes
	 * decodes. Strings go in column 2, and every other type stores a single blank there. Integer
	 * and boolean leave the double column SQL NULL, while double leaves the integer column NULL.
	 * Example: an int attribute of 5 is stored as (" ", 5, NULL, NULL). A type that matches no
	 * branch keeps the previous row's values.
	 */
	private void insertAttributeValue(PreparedStatement insertVersionExtPreparedStatement, IndexVersion version, String attributeName)
			throws SQLException {
		if (version.getAttribute(attributeName).getType() == Attribute.TYPE_STRING) {
			insertVersionExtPreparedStatement.setString(2, version.getAttributes().get(attributeName).getStringValue());
			insertVersionExtPreparedStatement.setLong(3, 0);
			insertVersionExtPreparedStatement.setDouble(4, 0);
			insertVersionExtPreparedStatement.setDate(5, null);
		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_INT
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_BOOLEAN) {
			insertVersionExtPreparedStatement.setString(2, " ");
			if (version.getAttributes().get(attributeName).getIntValue() != null)
				insertVersionExtPreparedStatement.setLong(3, version.getAttributes().get(attributeName).getIntValue());
			else
				insertVersionExtPreparedStatement.setLong(3, 0);
			insertVersionExtPreparedStatement.setNull(4, java.sql.Types.DOUBLE);
			insertVersionExtPreparedStatement.setDate(5, null);
		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_DOUBLE) {
			insertVersionExtPreparedStatement.setString(2, " ");
			insertVersionExtPreparedStatement.setNull(3, java.sql.Types.INTEGER);
			if (version.getAttributes().get(attributeName).getDoubleValue() != null)
				insertVersionExtPreparedStatement.setDouble(4, version.getAttributes().get(attributeName).getDoubleValue());
			else
				insertVersionExtPreparedStatement.setDouble(4, 0);
			insertVersionExtPreparedStatement.setDate(5, null);
		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_DATE) {
			insertVersionExtPreparedStatement.setString(2, " ");
			insertVersionExtPreparedStatement.setLong(3, 0);
			insertVersionExtPreparedStatement.setDouble(4, 0);
			Date date = version.getAttributes().get(attributeName).getDateValue();
			if (date != null)
				insertVersionExtPreparedStatement.setDate(5, new java.sql.Date(date.getTime()));
			else
				insertVersionExtPreparedStatement.setDate(5, null);
		} else if (version.getAttribute(attributeName).getType() == Attribute.TYPE_USER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_FOLDER
				|| version.getAttribute(attributeName).getType() == Attribute.TYPE_DOCUMENT) {
			insertVersionExtPreparedStatement.setString(2, version.getAttributes().get(attributeName).getStringValue());
			if (version.getAttributes().get(attributeName).getIntValue() != null)
				insertVersionExtPreparedStatement.setLong(3, version.getAttributes().get(attributeName).getIntValue());
			else
				insertVersionExtPreparedStatement.setLong(3, 0);
			insertVersionExtPreparedStatement.setDouble(4, 0);
			insertVersionExtPreparedStatement.setDate(5, null);
		}
	}

	/**
	 * A failure here is only printed, and insert carries on; insert's rollback depends on
	 * auto-commit being off.
	 */
	private void disableAutoCommit() {
		try {
			con.setAutoCommit(false);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The clause is appended verbatim after "from ld_version A". It must therefore begin with
	 * something like "where" or "order by", it may use alias A, and an empty string returns every
	 * row. SQL errors are printed, and the rows read so far are returned.
	 */
	public List<IndexVersion> search(String where) {
		results = new ArrayList<IndexVersion>();
		thereAreMoreResults = false;
		try (Statement stmt = con.createStatement();) {
			String versionQuery = "select distinct(A.*) from ld_version A " + where;

			try (ResultSet versionResultSet = stmt.executeQuery(versionQuery);) {
				int i = 0;
				IndexVersion version = null;
				while (versionResultSet.next()) {
					version = new IndexVersion();
					// Column numbers follow the CREATE TABLE order, because the query selects A.*.
					version.setId(versionResultSet.getLong(1));
					Document dummyDoc = new Document();
					dummyDoc.setId(versionResultSet.getLong(2));
					version.setDocId(dummyDoc.getId());
					version.setVersion(versionResultSet.getString(3));
					version.setFileVersion(versionResultSet.getString(4));
					version.setUsername(versionResultSet.getString(5));
					version.setUserId(versionResultSet.getLong(6));
					// getTimestamp gives null for a NULL column, and that would throw here. insert
					// always sets columns 7, 9 and 12.
					version.setVersionDate(new Date(versionResultSet.getTimestamp(7).getTime()));
					version.setDate(new Date(versionResultSet.getTimestamp(7).getTime()));
					version.setComment(versionResultSet.getString(8));
					version.setLastModified(new Date(versionResultSet.getTimestamp(9).getTime()));
					version.setDeleted(versionResultSet.getInt(10));
					version.setImmutable(versionResultSet.getInt(11));
					version.setCreation(new Date(versionResultSet.getTimestamp(12).getTime()));
					version.setPublisherId(versionResultSet.getLong(13));
					version.setIndexingStatus(versionResultSet.getInt(14));
					version.setSigned(versionResultSet.getInt(15));
					version.setStatus(versionResultSet.getInt(16));
					version.setFileSize(versionResultSet.getLong(17));
					version.setFolderId(versionResultSet.getLong(18));
					version.setCreator(versionResultSet.getString(19));
					version.setCreatorId(versionResultSet.getLong(20));
					version.setTemplateName(versionResultSet.getString(21));
					version.setFileName(versionResultSet.getString(22));
					version.setCustomId(versionResultSet.getString(23));
					version.setDiskPath(versionResultSet.getString(24));
					version.setPath(versionResultSet.getString(25));
					version.setFolderName(versionResultSet.getString(25));
					version.setPublisher(versionResultSet.getString(26));
					version.setType(versionResultSet.getString(27));
					version.setLanguage(versionResultSet.getString(28));
					version.setDigest(versionResultSet.getString(29));
					version.setTgs(versionResultSet.getString(30));

					// Runs one further query per row read, including the extra row that sets the
					// flag.
					fillExtendedAttributes(version);

					// Example with maxResults 2: rows one and two are added as i reaches 2. Row
					// three is read but not added, i becomes 3, which exceeds 2, so the flag is
					// set and the loop stops. With exactly two rows the loop ends normally and the
					// flag stays false.
					if (i < maxResults)
						results.add(version);
					i++;

					if (i > maxResults) {
						thereAreMoreResults = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Reads every attribute row of the version and infers each type from which columns are filled.
	 * User, folder and document attributes come back as TYPE_STRING whenever their stored text is
	 * not a single blank. The map replaces the version's attributes even when it is empty.
	 */
	private void fillExtendedAttributes(IndexVersion version) throws SQLException {
		try (Statement stmt = con.createStatement();) {
			String attributeVersionQuery = "select B.* from ld_version_ext B where B.ld_versionid = " + version.getId();
			try (ResultSet attributesResultSet = stmt.executeQuery(attributeVersionQuery);) {
				Map<String, Attribute> attributes = new HashMap<String, Attribute>();
				while (attributesResultSet.next()) {
					Attribute attribute = new Attribute();

					// Numbers and dates store a blank text; an integer leaves the double null, a double the integer
					if (!" ".equals(attributesResultSet.getString(2))) {
						attribute.setType(Attribute.TYPE_STRING);
						attribute.setStringValue((attributesResultSet.getString(2)));
					} else if (attributesResultSet.getObject(4) == null) {
						attribute.setType(Attribute.TYPE_INT);
						attribute.setIntValue(attributesResultSet.getLong(3));
					} else if (attributesResultSet.getObject(3) == null) {
						attribute.setType(Attribute.TYPE_DOUBLE);
						attribute.setDoubleValue(attributesResultSet.getDouble(4));
					} else {
						attribute.setType(Attribute.TYPE_DATE);
						attribute.setDateValue(attributesResultSet.getDate(5));
					}

					// Column 6 is ld_name, the attribute's key.
					attributes.put(attributesResultSet.getString(6), attribute);
				}
				version.setAttributes(attributes);
			}
		}
	}

	/**
	 * Counts distinct ld_id values, which equals the number of stored rows since ld_id is the key.
	 * Returns 0 on error.
	 */
	public int countDocuments() {
		int num = 0;
		try (Statement stmt = con.createStatement();) {
			String docsNumberQuery = "select count(distinct(A.ld_id)) from ld_version A";
			try (ResultSet docsNumberResultSet = stmt.executeQuery(docsNumberQuery);) {
				docsNumberResultSet.next();
				num = docsNumberResultSet.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * The same list instance that the last search returned.
	 */
	public List<IndexVersion> getResults() {
		return results;
	}

	/**
	 * Builds one Template per distinct non-blank template name in the last results. Each attribute
	 * name maps to a new Attribute carrying only the type from the first document seen with it.
	 * Names are used as keys untrimmed, so " a" and "a" become two templates. A null name throws
	 * at trim, but rows stored by insert hold "" instead.
	 */
	public void collectTemplates() {
		templates.clear();
		for (IndexVersion doc : results) {
			if (StringUtils.isEmpty(doc.getTemplateName().trim()))
				continue;
			Template template = templates.get(doc.getTemplateName());
			if (template == null) {
				template = new Template();
				template.setName(doc.getTemplateName());
				templates.put(doc.getTemplateName(), template);
			}

			for (String attribute : doc.getAttributeNames()) {
				if (!template.getAttributes().containsKey(attribute)) {
					Attribute extAttribute = new Attribute();
					extAttribute.setType(doc.getAttributes().get(attribute).getType());
					template.getAttributes().put(attribute, extAttribute);
				}
			}
		}
	}

	/**
	 * Maps each distinct non-blank language code in the last results to a Language built from
	 * LocaleUtils.toLocale; for example, "en_US" gives locale en_US. A code that toLocale rejects
	 * is skipped silently and tried again for each later document that carries it.
	 */
	public void collectLanguages() {
		languages.clear();
		for (IndexVersion doc : results) {
			if (StringUtils.isEmpty(doc.getLanguage().trim()))
				continue;
			Language language = languages.get(doc.getLanguage());
			if (language == null) {
				try {
					language = new Language(LocaleUtils.toLocale(doc.getLanguage()));
					languages.put(doc.getLanguage(), language);
				} catch (Exception e) {
				}
			}
		}
	}

	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * Takes effect on the next search and does not trim results already held.
	 */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public boolean isThereAreMoreResults() {
		return thereAreMoreResults;
	}

	/**
	 * Returns the live map, which collectTemplates clears and refills.
	 */
	public Map<String, Template> getTemplates() {
		return templates;
	}

	/**
	 * Returns the live map, which collectLanguages clears and refills.
	 */
	public Map<String, Language> getLanguages() {
		return languages;
	}
}
