/*
 * Streams the current tenant's import folders as an XML list for a grid, one folder element per
 * entry. Each element holds the id, target folder, display URL, provider, enabled flag, a
 * localized type label and the imported-document count. The count is read from the same counter
 * sequence that the service's resetCounter sets back to zero. The max parameter is not used, so
 * every folder of the tenant is written.
 */
package com.belrorel.importfolder.web;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.i18n.I18N;
import com.belrorel.importfolder.Crawler;
import com.belrorel.importfolder.ImportFolder;
import com.belrorel.importfolder.ImportFolderDAO;
import com.belrorel.web.data.AbstractDataServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * This servlet is responsible for feed the import folders grid
 */
public class ImportFoldersDataServlet extends AbstractDataServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response, Session session, Integer max,
			Locale locale) throws PersistenceException, IOException {

		PrintWriter writer = response.getWriter();
		writer.write("<list>");

		SequenceDAO sDao = SequenceDAO.get();

		for (ImportFolder importFolder : ImportFolderDAO.get().findAll(session.getTenantId())) {
			writer.print("<folder>");

			writer.print(String.format("<id>%d</id>", importFolder.getId()));
			writer.print(String.format("<targetFolderId>%d</targetFolderId>", importFolder.getTargetFolderId()));
			// CDATA lets URLs and provider names contain characters that would otherwise break the
			// XML.
			writer.print(String.format("<src><![CDATA[%s]]></src>", importFolder.getDisplayUrl()));
			writer.print(String.format("<provider><![CDATA[%s]]></provider>", importFolder.getProvider()));
			writer.print(String.format("<eenabled>%b</eenabled>", importFolder.isEnabled()));

			// Stays empty for a null or unrecognised provider, so the type element is still
			// written.
			String type = "";
			if (importFolder.getProvider() != null) {
				// SMB variants build their message key from the provider name, e.g. smb3 looks up
				// "smb3share".
				if (importFolder.getProvider().startsWith("smb"))
					type = I18N.message(importFolder.getProvider() + "share", locale);
				else if (importFolder.getProvider().equals("ftp"))
					type = I18N.message("fftp", locale);
				else if (importFolder.getProvider().equals("ftps"))
					type = I18N.message("ftps", locale);
				else if (importFolder.getProvider().equals("sftp"))
					type = I18N.message("sftp", locale);
				else if (importFolder.getProvider().equals("file"))
					type = I18N.message("localfolder", locale);
			}
			writer.print(String.format("<type><![CDATA[%s]]></type>", type));

			// The current value of the folder's counter sequence, scoped to its id and tenant.
			writer.print(String.format("<docs>%d</docs>",
					sDao.getCurrentValue(Crawler.COUNTER_SEQUENCE, importFolder.getId(), importFolder.getTenantId())));

			writer.print("</folder>");
		}

		writer.write("</list>");
	}

}
