/*
 * Finds a user by username; a null or unmatched username gives null.
 */
package com.belrorel.core.security.user;

import java.util.List;
import java.util.Map;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link UserDAO}
 */
@Repository("userDAO")
public class HibernateUserDAO extends HibernatePersistentObjectDAO<User> implements UserDAO {

	protected HibernateUserDAO() {
		super(User.class);
		log = LoggerFactory.getLogger(HibernateUserDAO.class);
	}

	@Override
	public User findByUsername(String username) throws PersistenceException {
		if (username == null)
			return null;
		List<User> users = findByWhere("_entity.username = :username", Map.of("username", username), null, null);
		return users.isEmpty() ? null : users.get(0);
	}
}
