/*
 * Serves import folder history records as an XML document. service opens a list root element,
 * retrieveRecords queries non-deleted rows (optionally filtered by request parameters, newest
 * first), and printRecord writes each row as a history element. Each row arrives as an Object[]
 * whose positions follow the select clause, so printRecord's column indexes depend on that
 * clause's order.
 */
package com.belrorel.importfolder.web;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.DocumentHistoryDAO;
import com.belrorel.core.security.Session;
import com.belrorel.core.util.IconSelector;
import com.belrorel.util.io.FileUtil;
import com.belrorel.util.sql.SqlUtil;
import com.belrorel.web.data.AbstractDataServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Export of Import Folder histories
 */
public class ImportFolderHistoriesDataServlet extends AbstractDataServlet {

	/**
	 * Used both as the request parameter name and as the named query parameter, so the two must
	 * stay identical.
	 */
	private static final String EVENT = "event";

	private static final String IMPORT_FOLDER_ID = "importFolderId";

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response, Session session, Integer max,
			Locale locale) throws PersistenceException, IOException {

		DateFormat df = this.getDateFormat();

		PrintWriter writer = response.getWriter();
		writer.write("<list>");

		// Iterate over records composing the response XML document
		for (Object gridRecord : retrieveRecords(request, max)) {
			// Columns follow the select order, for example index 0 is event, 1 is date and 10 is
			// id.
			Object[] cols = (Object[]) gridRecord;
			printRecord(writer, cols, df);
		}

		writer.write("</list>");
	}

	private void printRecord(PrintWriter writer, Object[] cols, DateFormat df) {
		writer.print("<history>");

		// The id is emitted first even though it is selected eleventh (index 10).
		writer.write("<id>%d</id>".formatted(((Number) cols[10]).longValue()));
		writer.print(String.format("<event>%s</event>", cols[0]));
		// SqlUtil converts the raw date column into a value the servlet's DateFormat can format.
		writer.print(String.format("<date>%s</date>", df.format(SqlUtil.getColumnDateValue(cols[1]))));

		if (cols[2] != null)
			writer.print(String.format("<comment><![CDATA[%s]]></comment>", cols[2]));

		if (cols[3] != null) {
			writer.print(String.format("<filename><![CDATA[%s]]></filename>", cols[3]));
			// The icon name comes from the filename's extension, passed to IconSelector, keeping
			// only the base name of the selected icon.
			writer.print(String.format("<icon>%s</icon>",
					FileUtil.getBaseName(IconSelector.selectIcon(FileUtil.getExtension((String) cols[3])))));
		}

		if (cols[4] != null)
			writer.print("<folderId>%d</folderId>".formatted(((Number) cols[4]).longValue()));

		if (cols[5] != null)
			writer.print("<docId>%d</docId>".formatted(((Number) cols[5]).longValue()));

		if (cols[6] != null)
			writer.print(String.format("<path><![CDATA[%s]]></path>", cols[6]));

		if (cols[7] != null)
			writer.write(String.format("<color><![CDATA[%s]]></color>", cols[7]));

		if (cols[8] != null)
			writer.write(String.format("<source><![CDATA[%s%s]]></source>", cols[8], cols[9]));

		if (cols[11] != null)
			writer.write("<size>%d</size>".formatted(((Number) cols[11]).longValue()));

		writer.print("</history>");
	}

	@SuppressWarnings("unchecked")
	private List<?> retrieveRecords(final HttpServletRequest request, final Integer max) throws PersistenceException {
		Map<String, Object> params = new HashMap<>();

		// The "1 = 1" lets every optional filter be appended uniformly with a leading "and".
		StringBuilder query = new StringBuilder(
				"select A.event, A.date, A.comment, A.filename, A.folderId, A.docId, A.path, A.color, A.pathOld, A.filenameOld, A.id, A.fileSize "
						+ "from ImportFolderHistory A where 1 = 1 and A.deleted = 0 ");

		if (request.getParameter(IMPORT_FOLDER_ID) != null) {
			query.append(" and A.importFolderId = :importFolderId");
			// A non-numeric value makes Long.parseLong throw NumberFormatException before any
			// query runs.
			params.put(IMPORT_FOLDER_ID, Long.parseLong(request.getParameter(IMPORT_FOLDER_ID)));
		}

		if (request.getParameter(EVENT) != null) {
			query.append(" and A.event = :event");
			params.put(EVENT, request.getParameter(EVENT));
		}

		query.append(" order by A.date desc ");
		// When no max is supplied, at most 100 records are returned.
		return DocumentHistoryDAO.get().findByQuery(query.toString(), params, max != null ? max : 100);
	}
}
