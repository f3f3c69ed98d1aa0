package com.belrorel.web.service;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrorel.core.security.Session;
import com.belrorel.core.security.SessionManager;
import com.belrorel.gui.common.client.ServerException;

import jakarta.servlet.http.HttpServlet;

/**
 * Stand-in for the document server's base of the GWT services. The GWT front-end and its RPC
 * dispatcher are not here: the caller binds the session of the current thread with
 * {@link #bindSession(String)}, as the dispatcher does with the request's session, and then calls
 * the service's methods.
 */
public abstract class AbstractRemoteService extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<String> currentSid = new ThreadLocal<>();

	public static void bindSession(String sid) {
		currentSid.set(sid);
	}

	/**
	 * The session of the current call
	 * 
	 * @throws ServerException if no open session is bound
	 */
	protected Session validateSession() throws ServerException {
		Session session = SessionManager.get().get(currentSid.get());
		if (session == null)
			throw new ServerException("Invalid session");
		return session;
	}

	/**
	 * Logs the error and throws it to the caller as a ServerException; it never returns
	 */
	protected Object throwServerException(Session session, Logger log, Throwable t) throws ServerException {
		log.error(t.getMessage(), t);
		throw new ServerException(t.getMessage());
	}

	/**
	 * Runs the operation in a thread of its own and waits for it up to ten seconds; a longer
	 * operation goes on after the call has returned
	 */
	protected void executeLongRunningOperation(String name, Callable<Void> operation, Session session) {
		Thread thread = new Thread(() -> {
			try {
				operation.call();
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).error("%s failed: %s".formatted(name, e.getMessage()), e);
			}
		}, name);
		thread.start();
		try {
			thread.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
