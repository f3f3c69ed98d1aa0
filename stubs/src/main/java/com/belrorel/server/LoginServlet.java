package com.belrorel.server;

import java.io.IOException;

import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.util.spring.Context;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Login of the stand-in server (/login): the parameter apikey must be the administrator's API key of
 * the settings (server.apikey), and the answer is the id of a new session of the administrator, to
 * pass as the parameter sid to the other servlets.
 */
public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String apiKey = Context.get().getConfig().getProperty(Server.APIKEY);
			String given = request.getParameter("apikey");
			User user = apiKey != null && apiKey.equals(given) ? UserDAO.get().findByUsername(User.ADMIN_USERNAME) : null;
			if (user == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid API key");
				return;
			}
			Session session = SessionManager.get().newSession(user);
			response.setContentType("text/plain");
			response.getWriter().write(session.getSid());
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
