package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.util.io.ZipUtil;
import com.belrorel.web.data.AbstractDataServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is responsible for feeding the grid of the archive folders that wait in the import
 * directory of the session's tenant, to be imported with ImpexService.startImport or deleted with
 * ImpexService.deleteFolder.<br>
 * A folder is listed when it holds an index (index.zip or index.xml) and its import has not been
 * started yet: starting an import renames the folder to &lt;name&gt;.archive.&lt;id&gt;. The
 * folders are sorted by name, at most max of them. For each folder: its name, the description and
 * the documents count read from the header of its index (empty and -1 when the index cannot be
 * read) and the date of its last change.
 */
public class ImpexFoldersDataServlet extends AbstractDataServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ImpexFoldersDataServlet.class);

	private static final String INDEX_XML = "index.xml";

	private static final String INDEX_ZIP = "index.zip";

	/**
	 * Name of a folder whose import has been started, for example a1.archive.15
	 */
	private static final Pattern STARTED_IMPORT = Pattern.compile(".+\\.archive\\.\\d+");

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response, Session session, Integer max,
			Locale locale) throws PersistenceException, IOException {
		List<File> folders = getWaitingFolders(ImpexServiceImpl.getImportDirectory(session.getTenantName()), max);

		DateFormat df = getDateFormat();

		PrintWriter writer = response.getWriter();
		writer.write("<list>");
		for (File folder : folders) {
			Index header = readHeader(folder);

			writer.print("<folder>");
			// Free text goes inside CDATA, as in the other grids.
			writer.print(String.format("<name><![CDATA[%s]]></name>", folder.getName()));
			writer.print(String.format("<description><![CDATA[%s]]></description>",
					header != null ? StringUtils.defaultString(header.getArchive().getDescription()) : ""));
			writer.print(String.format("<docs>%d</docs>", header != null ? header.getCount() : -1L));
			writer.print(String.format("<date>%s</date>", df.format(new Date(folder.lastModified()))));
			writer.print("</folder>");
		}
		writer.write("</list>");
	}

	/**
	 * The archive folders of the import directory whose import has not been started, sorted by
	 * name
	 */
	private List<File> getWaitingFolders(File importDir, Integer max) {
		File[] files = importDir.listFiles();
		if (files == null)
			return List.of();

		return Arrays.stream(files)
				.filter(file -> file.isDirectory() && !STARTED_IMPORT.matcher(file.getName()).matches())
				.filter(file -> new File(file, INDEX_ZIP).exists() || new File(file, INDEX_XML).exists())
				.sorted(Comparator.comparing(File::getName)).limit(max != null && max > 0 ? max : Long.MAX_VALUE)
				.toList();
	}

	/**
	 * Reads the header of the folder's index; index.zip takes precedence over index.xml
	 * 
	 * @return the index with the header's data, or null if the index cannot be read
	 */
	private Index readHeader(File folder) {
		try {
			byte[] content;
			File indexZip = new File(folder, INDEX_ZIP);
			if (indexZip.exists()) {
				try (ZipUtil zipUtil = new ZipUtil()) {
					content = zipUtil.getEntryBytes(indexZip, INDEX_XML);
				}
			} else {
				content = FileUtils.readFileToByteArray(new File(folder, INDEX_XML));
			}
			return new Index(content, new IndexHeaderHandler());
		} catch (Exception e) {
			log.warn("Unable to read the index of {}: {}", folder.getPath(), e.getMessage());
			return null;
		}
	}
}
