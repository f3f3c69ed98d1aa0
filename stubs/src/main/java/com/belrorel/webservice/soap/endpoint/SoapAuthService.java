package com.belrorel.webservice.soap.endpoint;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.server.Server;
import com.belrorel.util.spring.Context;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.soap.AuthService;

import jakarta.jws.WebService;

/**
 * Stand-in for the document server's Auth SOAP service. The stand-in knows the credentials of
 * the administrator only: the password is the setting server.password and the API key the
 * setting server.apikey; without the setting there is no such login.
 */
@WebService(endpointInterface = "com.belrorel.webservice.soap.AuthService", serviceName = "Auth", targetNamespace = "http://ws.belrorel.com")
public class SoapAuthService extends AbstractService implements AuthService {

	@Override
	public String login(String username, String password) {
		return User.ADMIN_USERNAME.equals(username) ? openSession(Server.PASSWORD, password) : null;
	}

	@Override
	public String loginApiKey(String apiKey) {
		return openSession(Server.APIKEY, apiKey);
	}

	/**
	 * Opens a session of the administrator if the given secret is the value of the setting
	 * 
	 * @return the session's id, or null
	 */
	private static String openSession(String setting, String given) {
		String secret = Context.get().getConfig().getProperty(setting);
		if (secret == null || !secret.equals(given))
			return null;
		try {
			return SessionManager.get().newSession(UserDAO.get().findByUsername(User.ADMIN_USERNAME)).getSid();
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public boolean valid(String sid) {
		return SessionManager.get().get(sid) != null;
	}

	@Override
	public void logout(String sid) {
		SessionManager.get().kill(sid);
	}
}
