package com.belrorel.core.document;

import java.util.List;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link Version}s
 */
public interface VersionDAO extends PersistentObjectDAO<Version> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static VersionDAO get() {
		return Context.get(VersionDAO.class);
	}

	/**
	 * The versions of a document, the newest first
	 */
	public List<Version> findByDocId(long docId) throws PersistenceException;

	/**
	 * Computes the digest of the version's file in the store and saves it in the version
	 */
	public void updateDigest(Version version) throws PersistenceException;
}
