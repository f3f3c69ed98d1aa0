package com.belrorel.core.sequence;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link Sequence}s: named counters
 * of an object in a tenant, which start from 0
 */
public interface SequenceDAO extends PersistentObjectDAO<Sequence> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static SequenceDAO get() {
		return Context.get(SequenceDAO.class);
	}

	/**
	 * Increments the counter by 1, creating it when missing
	 * 
	 * @return the new value
	 */
	public long next(String name, long objectId, long tenantId) throws PersistenceException;

	/**
	 * Sets the counter to a value, creating it when missing
	 */
	public void reset(String name, long objectId, long tenantId, long value) throws PersistenceException;

	/**
	 * The value of the counter, 0 when it does not exist
	 */
	public long getCurrentValue(String name, long objectId, long tenantId) throws PersistenceException;
}
