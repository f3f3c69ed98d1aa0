package com.belrorel.core.generic;

import java.util.List;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link Generic}s
 */
public interface GenericDAO extends PersistentObjectDAO<Generic> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static GenericDAO get() {
		return Context.get(GenericDAO.class);
	}

	/**
	 * The generics of a type; each argument left null matches any value
	 * 
	 * @param type the type, null for any
	 * @param subtype the subtype, null for any
	 * @param qualifier the qualifier, null for any
	 * @param tenantId the tenant, null for any
	 * 
	 * @return the generics ordered by type, subtype and id
	 */
	public List<Generic> findByTypeAndSubtype(String type, String subtype, Long qualifier, Long tenantId)
			throws PersistenceException;
}
