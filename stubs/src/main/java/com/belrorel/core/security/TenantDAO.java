package com.belrorel.core.security;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link Tenant}s. Storing a new
 * tenant also creates its root folder and its Default workspace.
 */
public interface TenantDAO extends PersistentObjectDAO<Tenant> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static TenantDAO get() {
		return Context.get(TenantDAO.class);
	}

	/**
	 * The name of the tenant with the given id, or null when there is no such tenant
	 */
	public String getTenantName(long tenantId) throws PersistenceException;
}
