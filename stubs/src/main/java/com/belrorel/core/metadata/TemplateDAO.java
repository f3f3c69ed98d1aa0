package com.belrorel.core.metadata;

import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link Template}s
 */
public interface TemplateDAO extends PersistentObjectDAO<Template> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static TemplateDAO get() {
		return Context.get(TemplateDAO.class);
	}
}
