/*
 * Writes an XML <list> of the archives for the session's tenant, filtered by the required mode and
 * optional status request parameters, both given as enum ordinals. Each archive becomes an
 * <archive> element; free text goes in CDATA sections, status and mode are written as ordinals,
 * and a server path is derived from configuration.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.core.security.TenantDAO;
import com.belrorel.util.spring.Context;
import com.belrorel.web.data.AbstractDataServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * This servlet is responsible for feeding the archives grid.
 */
public class ArchivesDataServlet extends AbstractDataServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response, Session session, Integer max,
			Locale locale) throws PersistenceException, IOException {
		// mode is required: a missing or non-numeric value throws NumberFormatException and an
		// ordinal outside Archive.Mode throws ArrayIndexOutOfBoundsException.
		int mode = Integer.parseInt(request.getParameter("mode"));
		// null means no status filter, so archives in every status are listed.
		Integer status = getStatus(request);

		// Retrieve the archives according to the search options
		List<Archive> archives = getArchives(session, Archive.Mode.values()[mode],
				status != null ? Archive.Status.values()[status] : null);

		DateFormat df = getDateFormat();

		/*
		 * Prepare the result document
		 */
		PrintWriter writer = response.getWriter();
		writer.write("<list>");
		for (Archive archive : archives) {
			writer.print("<archive>");
			writer.print(String.format("<id>%d</id>", archive.getId()));
			writer.print(String.format("<name><![CDATA[%s]]></name>", archive.getName()));
			writer.print(String.format("<description><![CDATA[%s]]></description>", archive.getDescription()));
			writer.print(String.format("<size>%d</size>", archive.getSize()));
			writer.print(String.format("<status>%d</status>", archive.getStatus().ordinal()));
			writer.print(String.format("<mode>%d</mode>", archive.getMode().ordinal()));
			writer.print(String.format("<created>%s</created>", df.format(archive.getCreation())));
			// Null names become empty CDATA rather than the text "null".
			writer.print(String.format("<creator><![CDATA[%s]]></creator>",
					StringUtils.defaultString(archive.getCreatorName())));
			writer.print(String.format("<closer><![CDATA[%s]]></closer>",
					StringUtils.defaultString(archive.getCloserName())));
			// Export archives resolve under conf.exportdir, all others under conf.importdir, then
			// tenant name then archive name: /data/export, tenant "default", archive "a1" gives
			// /data/export/default/a1.
			writer.print(String.format("<pathonserver><![CDATA[%s]]></pathonserver>",
					archive.getMode().equals(Archive.Mode.EXPORT)
							? new File(new File(Context.get().getConfig().getProperty("conf.exportdir"),
									TenantDAO.get().getTenantName(archive.getTenantId())), archive.getName())
									.getAbsolutePath()
							: new File(new File(Context.get().getConfig().getProperty("conf.importdir"),
									TenantDAO.get().getTenantName(archive.getTenantId())), archive.getName())
									.getAbsolutePath()));
			writer.print("</archive>");
		}
		writer.write("</list>");
	}

	private List<Archive> getArchives(Session session, Archive.Mode mode, Archive.Status status)
			throws PersistenceException {
		ArchiveDAO archiveDao = ArchiveDAO.get();
		List<Archive> archives = null;
		if (status != null)
			archives = archiveDao.findByModeAndStatus(mode, status, session.getTenantId());
		else
			archives = archiveDao.findByMode(mode, session.getTenantId());
		return archives;
	}

	private Integer getStatus(HttpServletRequest request) {
		Integer status = null;
		if (request.getParameter("status") != null)
			status = Integer.parseInt(request.getParameter("status"));
		return status;
	}
}
