/*
 * Writes the session tenant's import folders as an XML list. Each record becomes one folder
 * element with the id, display address, provider, a localized type label, the imported-documents
 * counter and an enabled marker. Address, provider and type are wrapped in CDATA sections. With no
 * folders the response is an empty list element.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.core.sequence.SequenceDAO;
import com.belrorel.i18n.I18N;
import com.belrorel.util.Context;
import com.belrorel.web.data.AbstractDataServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates an XML resource describing the import folders
 * 
 */
public class ImportFoldersDataServlet extends AbstractDataServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response, Session session, Integer max, Locale locale)
			throws PersistenceException, IOException {
		PrintWriter writer = response.getWriter();
		writer.write("<list>");

		Context context = Context.get();
		ImportFolderDAO dao = context.getBean(ImportFolderDAO.class);
		SequenceDAO sDao = context.getBean(SequenceDAO.class);

		List<ImportFolder> records = dao.findAll(session.getTenantId());
		for (ImportFolder importFolder : records) {
			writer.print("<folder>");
			writer.print("<id>" + importFolder.getId() + "</id>");
			writer.print("<src><![CDATA[" + importFolder.getDisplayUrl() + "]]></src>");

			writer.print("<provider><![CDATA[" + importFolder.getProvider() + "]]></provider>");
			String type = "";
			if (importFolder.getProvider() != null) {
				// All smb-prefixed providers share one rule: the message key is the provider plus
				// "share", for example "smb2share". A null or unrecognized provider leaves the
				// type empty.
				if (importFolder.getProvider().startsWith(ImportFolder.PROVIDER_SMB))
					type = I18N.message(importFolder.getProvider() + "share", locale);
				else if (importFolder.getProvider().equals(ImportFolder.PROVIDER_FTP))
					type = I18N.message("fftp", locale);
				else if (importFolder.getProvider().equals(ImportFolder.PROVIDER_FTPS))
					type = I18N.message("ftps", locale);
				else if (importFolder.getProvider().equals(ImportFolder.PROVIDER_SFTP))
					type = I18N.message("sftp", locale);
				else if (importFolder.getProvider().equals(ImportFolder.PROVIDER_FILE))
					type = I18N.message("localfolder", locale);
			}
			writer.print("<type><![CDATA[" + type + "]]></type>");
			// Reads the same sequence key (Crawler.COUNTER_SEQUENCE, folder id, tenant) that
			// resetCounter sets to 0.
			writer.print("<docs>" + sDao.getCurrentValue(Crawler.COUNTER_SEQUENCE, importFolder.getId(), importFolder.getTenantId()) + "</docs>");
			// A stored enabled value of 1 is written as "0"; any other value is written as "2".
			writer.print("<eenabled>" + (importFolder.getEnabled() == 1 ? "0" : "2") + "</eenabled>");
			writer.print("</folder>");
		}

		writer.write("</list>");
	}
}
