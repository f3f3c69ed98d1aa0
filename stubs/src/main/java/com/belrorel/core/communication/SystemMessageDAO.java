package com.belrorel.core.communication;

import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link SystemMessage}s
 */
public interface SystemMessageDAO extends PersistentObjectDAO<SystemMessage> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static SystemMessageDAO get() {
		return Context.get(SystemMessageDAO.class);
	}
}
