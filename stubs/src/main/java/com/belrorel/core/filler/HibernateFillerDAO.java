package com.belrorel.core.filler;

import com.belrorel.core.HibernatePersistentObjectDAO;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link FillerDAO}
 */
@Repository("fillerDAO")
public class HibernateFillerDAO extends HibernatePersistentObjectDAO<Filler> implements FillerDAO {

	protected HibernateFillerDAO() {
		super(Filler.class);
		log = LoggerFactory.getLogger(HibernateFillerDAO.class);
	}
}
