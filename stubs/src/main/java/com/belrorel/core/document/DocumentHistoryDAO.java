package com.belrorel.core.document;

import java.util.List;
import java.util.Map;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link DocumentHistory} records
 */
public interface DocumentHistoryDAO extends PersistentObjectDAO<DocumentHistory> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static DocumentHistoryDAO get() {
		return Context.get(DocumentHistoryDAO.class);
	}

	/**
	 * Runs an HQL query, on any entity
	 * 
	 * @param query the query, with named parameters :name
	 * @param parameters the values of the parameters, may be null
	 * @param max the most rows to return, null for no limit
	 * 
	 * @return the rows: an entity or a value for a single selection, an array for several
	 */
	public List<Object> findByQuery(String query, Map<String, Object> parameters, Integer max)
			throws PersistenceException;
}
