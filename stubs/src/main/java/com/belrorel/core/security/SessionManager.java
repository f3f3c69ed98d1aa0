package com.belrorel.core.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.user.User;

/**
 * Stand-in for the document server's session manager: the open sessions by id
 */
public class SessionManager {

	private static final SessionManager instance = new SessionManager();

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();

	public static SessionManager get() {
		return instance;
	}

	/**
	 * Opens a session for the user
	 */
	public Session newSession(User user) throws PersistenceException {
		Session session = new Session(user, TenantDAO.get().findById(user.getTenantId()));
		sessions.put(session.getSid(), session);
		return session;
	}

	/**
	 * The open session with the given id, or null
	 */
	public Session get(String sid) {
		return sid != null ? sessions.get(sid) : null;
	}

	public void kill(String sid) {
		if (sid != null)
			sessions.remove(sid);
	}
}
