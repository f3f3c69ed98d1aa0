package com.belrorel.web.util;

import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Stand-in for the document server's servlet utilities: the session is named by the request
 * parameter sid.
 */
public class ServletUtil {

	/**
	 * The session of the request
	 * 
	 * @throws ServletException if the request names no open session
	 */
	public static Session validateSession(HttpServletRequest request) throws ServletException {
		Session session = SessionManager.get().get(request.getParameter("sid"));
		if (session == null)
			throw new ServletException("Invalid session");
		return session;
	}
}
