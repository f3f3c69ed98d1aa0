package com.belrorel.core.document;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.store.Store;
import com.belrorel.core.store.StoreResource;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link VersionDAO}
 */
@Repository("versionDAO")
public class HibernateVersionDAO extends HibernatePersistentObjectDAO<Version> implements VersionDAO {

	@Autowired
	private Store store;

	protected HibernateVersionDAO() {
		super(Version.class);
		log = LoggerFactory.getLogger(HibernateVersionDAO.class);
	}

	@Override
	public List<Version> findByDocId(long docId) throws PersistenceException {
		return findByWhere("_entity.docId = :docId", Map.of("docId", docId),
				"order by _entity.versionDate desc, _entity.id desc", null);
	}

	@Override
	public void updateDigest(Version version) throws PersistenceException {
		try {
			version.setDigest(store.getDigest(StoreResource.builder().document(version).build()));
		} catch (IOException | IllegalStateException e) {
			throw new PersistenceException("Cannot compute the digest of version %s: %s".formatted(version,
					e.getMessage()), e);
		}
		store(version);
	}
}
