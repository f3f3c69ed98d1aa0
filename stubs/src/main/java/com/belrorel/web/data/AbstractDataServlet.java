package com.belrorel.web.data;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Session;
import com.belrorel.web.util.ServletUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for the document server's base of the servlets that feed the grids with XML: checks the
 * session (parameter sid), reads the optional parameters max and locale and writes an uncached
 * UTF-8 XML answer.
 */
public abstract class AbstractDataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(AbstractDataServlet.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Session session;
		try {
			session = ServletUtil.validateSession(request);
		} catch (ServletException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return;
		}
		String max = request.getParameter("max");
		String locale = request.getParameter("locale");
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
		response.setHeader("Expires", "0");
		response.setHeader("Pragma", "no-cache");
		try {
			service(request, response, session, max != null && !max.isEmpty() ? Integer.valueOf(max) : null,
					locale != null && !locale.isEmpty() ? Locale.forLanguageTag(locale.replace('_', '-'))
							: session.getUser().getLocale());
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
			throw new ServletException(e.getMessage(), e);
		}
	}

	protected abstract void service(HttpServletRequest request, HttpServletResponse response, Session session,
			Integer max, Locale locale) throws PersistenceException, IOException;

	/**
	 * The format of the dates in the XML
	 */
	protected DateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	}
}
