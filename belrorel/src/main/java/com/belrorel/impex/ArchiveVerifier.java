/*
 * Checks an archive folder on disk against its index, collecting localized results in a report.
 * getInstance accepts only an existing directory holding index.zip or index.xml and returns a
 * DefaultVerifier for it. The check methods read rootDir, index and digestMap, so these must be
 * set, and initFilesMap run, before any check. The checks are meant to run in order (document
 * count, existence, hashes), because each check's pass/fail line also depends on the flags the
 * earlier checks cleared.
 */
package com.belrorel.impex;

import com.belrorel.core.document.Version;
import com.belrorel.i18n.I18N;
import com.belrorel.impex.application.Database;
import com.belrorel.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public abstract class ArchiveVerifier {
	private static final String FAILED = "failed";
	
	private static final String PASSED = "passed";

	private static final Logger log = LoggerFactory.getLogger(ArchiveVerifier.class);

	/**
	 * All flags start true and are only ever set to false by the checks, so a failure stays
	 * recorded for the life of the instance.
	 */
	protected boolean checkResources = true;
	protected boolean checkDocsNumber = true;
	protected boolean checkDocs = true;
	protected boolean checkHashes = true;
	protected boolean valid = true;

	protected File rootDir;

	protected Locale logsLocale = Locale.getDefault();

	/**
	 * Receives every info and error line in the order the checks produce them; setReport replaces
	 * the whole list.
	 */
	private List<String> report = new ArrayList<>();

	/**
	 * Map with file paths as keys and corresponding digests to map all
	 * documents files stored on the disk.
	 */
	protected Map<String, String> digestMap = new HashMap<String, String>();

	protected Index index;

	public boolean isCheckResources() {
		return checkResources;
	}

	public boolean isCheckDocsNumber() {
		return this.checkDocsNumber;
	}

	/**
	 * True only when the count check also passed, so a count mismatch makes the existence check
	 * read as failed even if every file was found.
	 */
	public boolean isCheckDocs() {
		if (checkDocsNumber && checkDocs)
			return true;
		else
			return false;
	}

	/**
	 * True only when all three checks passed.
	 */
	public boolean isCheckHashes() {
		if (checkDocsNumber && checkDocs && checkHashes)
			return true;
		else
			return false;
	}

	/**
	 * Build a verifier for the given folder
	 * 
	 * @param dir the destination folder
	 * 
	 * @return the verifier instance
	 * 
	 * @throws ParserConfigurationException error on the parser
	 * @throws SAXException                 error on the XML processing
	 * @throws IOException                  error on the filesystem
	 */
	public static ArchiveVerifier getInstance(File dir)
			throws ParserConfigurationException, SAXException, IOException {
		return getInstance(dir, new IndexHandler());
	}

	/**
	 * Build a verifier for the given folder
	 * 
	 * @param dir     the destination folder
	 * @param handler the index handler
	 * 
	 * @return the verifier instance
	 * 
	 * @throws ParserConfigurationException error on the parser
	 * @throws SAXException                 error on the XML processing
	 * @throws IOException                  error on the filesystem
	 */
	public static ArchiveVerifier getInstance(File dir, IndexHandler handler)
			throws ParserConfigurationException, SAXException, IOException {

		// A null or non-directory argument is rejected before any file lookup.
		if (dir == null || !dir.isDirectory())
			throw new IOException("Not a valid folder");

		// Either the zipped or the plain index is enough to recognize the folder; nothing is
		// parsed here, so the declared parser exceptions can only come from building the
		// DefaultVerifier.
		if (new File(dir, "index.zip").exists() || new File(dir, "index.xml").exists())
			return new DefaultVerifier(dir, handler);
		else
			throw new IOException("The folder %s is not recognized as an archive folder".formatted(dir.getPath()));
	}

	public abstract boolean verify();

	protected void addLocalizedInfo(String messageKey) {
		addLocalizedInfo(messageKey, null);
	}

	protected void addLocalizedInfo(String messageKey, String param) {
		// The parameter goes in as the single message argument; the one-argument overload passes
		// null.
		String message = I18N.message(messageKey, logsLocale, new Object[] { param });
		log.info(message);
		report.add(message);
	}

	protected void addLocalizedError(String messageKey) {
		addLocalizedError(messageKey, null);
	}

	protected void addLocalizedError(String messageKey, String param) {
		String message = I18N.message(messageKey, logsLocale, new Object[] { param });
		log.info(message);
		// Only the report line gets the localized "error" prefix, as in "Error: <message>"; the
		// logged text has no prefix.
		report.add("%s: %s".formatted(I18N.message("error", logsLocale), message));
	}

	public boolean isValid() {
		return valid;
	}

	public File getDocsDir() {
		return new File(rootDir, "docs");
	}

	/**
	 * Walks the tree recursively and keys each file by its path relative to rootDir with forward
	 * slashes: rootDir /a/arc and file /a/arc/docs/1/x.pdf give length 6+1=7 and key
	 * "docs/1/x.pdf". parent must lie inside rootDir.
	 */
	protected void initFilesMap(File parent) {
		File[] filesArray = null;
		filesArray = parent.listFiles();
		// listFiles returns null for a non-directory or an I/O error, in which case nothing is
		// added.
		if (filesArray != null) {
			for (int i = 0; i < filesArray.length; ++i) {
				if (filesArray[i].isDirectory())
					initFilesMap(filesArray[i]);
				else {
					int basepathLength = rootDir.getPath().length() + 1;
					digestMap.put(filesArray[i].getPath().replace("\\", "/").substring(basepathLength),
							FileUtil.computeDigest(filesArray[i]));
				}
			}
		}
		return;
	}

	protected void validateDocsNumber() {
		addLocalizedInfo("checkdocsnumstart");

		long count = index.getCount();
		int entriesCount = 0;
		// Without an archive or with no entries, the index count is compared against the document
		// count in Database instead.
		if (index.getArchive() != null && CollectionUtils.isNotEmpty(index.getArchive().getEntries())) {
			entriesCount = index.getArchive().getEntries().size();
		} else {
			entriesCount = Database.getInstance().countDocuments();
		}
		
		// Only this mismatch clears checkDocsNumber; the disk mismatch below adds an error line
		// but leaves the flag, so with count 10, entries 10 and 12 files the summary still says
		// passed.
		if (count != entriesCount) {
			addLocalizedError("checkdocsnumindexarchive");
			checkDocsNumber = false;
		}

		if (digestMap.size() != count) {
			addLocalizedError("checkdocsnumindexdocs");
		}
		
		if (checkDocsNumber)
			addLocalizedInfo("checkdocsnum", I18N.message(PASSED, logsLocale));
		else
			addLocalizedError("checkdocsnum", I18N.message(FAILED, logsLocale));
	}

	protected void validateDocs() {
		addLocalizedInfo("checkdocsexistencestart");

		// Requires a non-null archive in the index; each entry is cast to IndexVersion and looked
		// up by disk path, the same key form initFilesMap uses.
		for (Version entry : index.getArchive().getEntries()) {
			IndexVersion indexEntry = (IndexVersion) entry;
			if (!digestMap.containsKey(indexEntry.getDiskPath())) {
				addLocalizedError("checkfilenotfound", "'%s'".formatted(indexEntry.getDiskPath()));
				checkDocs = false;
			}
		}

		if (checkDocsNumber && checkDocs)
			addLocalizedInfo("checkdocsexistence", I18N.message(PASSED, logsLocale));
		else
			addLocalizedError("checkdocsexistence", I18N.message(FAILED, logsLocale));
	}

	protected void validateHashes() {
		addLocalizedInfo("checkhashesstart");
		for (Version entry : index.getArchive().getEntries()) {
			IndexVersion indexEntry = (IndexVersion) entry;
			String digest = indexEntry.getDigest();
			// A file missing from disk gives null from the map, which never equals the stored
			// digest, so it is reported here as altered as well.
			if (!digest.equals(digestMap.get(indexEntry.getDiskPath()))) {
				addLocalizedError("checkhashesfilealtered", "'%s'".formatted(indexEntry.getFileName()));
				checkHashes = false;
			}
		}

		if (checkDocsNumber && checkDocs && checkHashes)
			addLocalizedInfo("checkhashes", I18N.message(PASSED, logsLocale));
		else
			addLocalizedError("checkhashes", I18N.message(FAILED, logsLocale));

	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getReport() {
		return report;
	}

	public void setReport(List<String> report) {
		this.report = report;
	}

	/**
	 * Defines the locale to use for logs localization
	 * 
	 * @param logsLocale the locale
	 */
	public void setLogsLocale(Locale logsLocale) {
		this.logsLocale = logsLocale;
	}

	public String getArchiveName() {
		return index.getArchive().getName();
	}

	public Index getIndex() {
		return index;
	}
}
