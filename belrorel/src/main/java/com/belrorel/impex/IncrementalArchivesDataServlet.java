/*
 * Serves the UI an XML list of the current tenant's incremental archive configurations. It
 * validates the session, reads the locale and type request parameters, and loads every generic of
 * the incremental archive type for the session's tenant. Each one whose integer1 equals the
 * requested type becomes an archive element with its id, prefix, frequency and type, all wrapped
 * in a single list element.
 */
package com.belrorel.impex;

import com.belrorel.core.generic.Generic;
import com.belrorel.core.generic.GenericDAO;
import com.belrorel.core.security.Session;
import com.belrorel.i18n.I18N;
import com.belrorel.web.util.ServletUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to generate data for the UI listing all incremental archives to manage.
 */
public class IncrementalArchivesDataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerFactory.getLogger(IncrementalArchivesDataServlet.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			Session session = ServletUtil.validateSession(request);
			String locale = request.getParameter("locale");
			// A missing or non-numeric type parameter throws NumberFormatException, which the
			// catch below wraps in a ServletException.
			int type = Integer.parseInt(request.getParameter("type"));
			
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
			response.setHeader("Expires", "0");
			response.setHeader("Pragma", "no-cache");

			GenericDAO dao = GenericDAO.get();
			// Passing the session tenant id limits the list to that tenant's configurations.
			List<Generic> generics = dao.findByTypeAndSubtype(IncrementalArchiveCreator.GENERIC_TYPE, null, null, session.getTenantId());

			PrintWriter writer = response.getWriter();
			writer.write("<list>");
			
			for (Generic generic : generics) {
				if (generic.getInteger1() != type) {
					// we want only archives of the desired type
					continue;
				}
				writer.print("<archive>");
				writer.print(String.format("<id>%d</id>", generic.getId()));
				writer.print(String.format("<prefix><![CDATA[%s]]></prefix>", generic.getSubtype()));
				writer.print(String.format("<frequency>%d</frequency>", generic.getInteger2()));
				writer.print(String.format("<type>%d</type>", generic.getInteger1()));
				// The label is always the localized "default" message, whatever the type value.
				writer.print(String.format("<typelabel><![CDATA[%s]]></typelabel>", I18N.message("default", locale)));
				writer.print("</archive>");
			}
			
			writer.write("</list>");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Servlet and IO exceptions are rethrown unchanged; any other exception is wrapped
			// with its cause kept.
			if (e instanceof ServletException se)
				throw se;
			if (e instanceof IOException ioe)
				throw ioe;
			throw new ServletException(e.getMessage(), e);
		}
	}
}
