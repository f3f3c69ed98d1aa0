package com.belrorel.impex;

import com.belrorel.i18n.I18N;
import com.belrorel.util.io.ZipUtil;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Verifier of an archive folder as the export writes it: the index (index.zip holding index.xml,
 * or index.xml) and the documents' files under docs/. The checks, in order:
 * <ol>
 * <li>resources: the index and the docs folder exist;</li>
 * <li>documents number: the count declared by the index matches its documents;</li>
 * <li>documents: every file listed by the index is in the folder;</li>
 * <li>hashes: every file has the digest written in the index.</li>
 * </ol>
 * The hashes check runs only when the checks before it passed.
 */
public class DefaultVerifier extends ArchiveVerifier {

	private static final Logger log = LoggerFactory.getLogger(DefaultVerifier.class);

	private static final String INDEX_XML = "index.xml";

	private static final String INDEX_ZIP = "index.zip";

	/**
	 * Reads the index of the archive folder
	 * 
	 * @param rootDir the archive folder
	 * @param handler the handler that reads the index; its archive becomes the index's archive
	 * 
	 * @throws ParserConfigurationException error on the parser
	 * @throws SAXException error on the XML processing
	 * @throws IOException the index cannot be read
	 */
	public DefaultVerifier(File rootDir, IndexHandler handler)
			throws ParserConfigurationException, SAXException, IOException {
		this.rootDir = rootDir;

		// index.zip takes precedence over index.xml, as in the import.
		File indexZip = new File(rootDir, INDEX_ZIP);
		byte[] content;
		if (indexZip.exists()) {
			try (ZipUtil zipUtil = new ZipUtil()) {
				content = zipUtil.getEntryBytes(indexZip, INDEX_XML);
			}
		} else {
			content = FileUtils.readFileToByteArray(new File(rootDir, INDEX_XML));
		}
		index = new Index(content, handler);
	}

	/**
	 * Runs all the checks and writes their outcome in the report. An unexpected error stops the
	 * checks, is written in the report and makes the archive not valid.
	 * 
	 * @return true if the archive is valid
	 */
	@Override
	public boolean verify() {
		try {
			validateResources();

			initFilesMap(getDocsDir());
			validateDocsNumber();

			// Run even when the count is wrong, to report which files are missing.
			validateDocs();

			// The digests are compared only when every file is there.
			if (isCheckDocs())
				validateHashes();

			valid = isCheckResources() && isCheckDocsNumber() && isCheckDocs() && isCheckHashes();
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
			addLocalizedError("verificationerror", e.getMessage());
			valid = false;
		}

		if (valid)
			addLocalizedInfo("archivevalid");
		else
			addLocalizedError("archivenotvalid");
		return valid;
	}

	/**
	 * Checks that the index and the docs folder exist, and that the index was read
	 */
	protected void validateResources() {
		addLocalizedInfo("checkresourcesstart");

		if (!new File(rootDir, INDEX_ZIP).exists() && !new File(rootDir, INDEX_XML).exists()) {
			addLocalizedError("checkresourcenotfound", "'%s'".formatted(INDEX_XML));
			checkResources = false;
		}

		if (!getDocsDir().isDirectory()) {
			addLocalizedError("checkresourcenotfound", "'%s'".formatted(getDocsDir().getName()));
			checkResources = false;
		}

		if (index == null || index.getArchive() == null) {
			addLocalizedError("checkresourcenotfound", "'%s'".formatted(INDEX_XML));
			checkResources = false;
		}

		if (checkResources)
			addLocalizedInfo("checkresources", I18N.message("passed", logsLocale));
		else
			addLocalizedError("checkresources", I18N.message("failed", logsLocale));
	}
}
