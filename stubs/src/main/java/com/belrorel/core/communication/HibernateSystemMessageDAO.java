package com.belrorel.core.communication;

import com.belrorel.core.HibernatePersistentObjectDAO;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link SystemMessageDAO}
 */
@Repository("systemMessageDAO")
public class HibernateSystemMessageDAO extends HibernatePersistentObjectDAO<SystemMessage> implements SystemMessageDAO {

	protected HibernateSystemMessageDAO() {
		super(SystemMessage.class);
		log = LoggerFactory.getLogger(HibernateSystemMessageDAO.class);
	}
}
