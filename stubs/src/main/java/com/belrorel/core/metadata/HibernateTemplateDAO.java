package com.belrorel.core.metadata;

import com.belrorel.core.HibernatePersistentObjectDAO;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link TemplateDAO}
 */
@Repository("templateDAO")
public class HibernateTemplateDAO extends HibernatePersistentObjectDAO<Template> implements TemplateDAO {

	protected HibernateTemplateDAO() {
		super(Template.class);
		log = LoggerFactory.getLogger(HibernateTemplateDAO.class);
	}
}
