package com.belrorel.core.security.user;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link User}s
 */
public interface UserDAO extends PersistentObjectDAO<User> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static UserDAO get() {
		return Context.get(UserDAO.class);
	}

	/**
	 * The user with the given username, or null
	 */
	public User findByUsername(String username) throws PersistenceException;
}
