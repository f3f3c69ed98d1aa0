package com.belrorel.core.filler;

import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link Filler}s
 */
public interface FillerDAO extends PersistentObjectDAO<Filler> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static FillerDAO get() {
		return Context.get(FillerDAO.class);
	}
}
