package com.belrorel.core.document;

import java.util.List;
import java.util.Map;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import org.hibernate.query.Query;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link DocumentHistoryDAO}
 */
@Repository("documentHistoryDAO")
public class HibernateDocumentHistoryDAO extends HibernatePersistentObjectDAO<DocumentHistory>
		implements DocumentHistoryDAO {

	protected HibernateDocumentHistoryDAO() {
		super(DocumentHistory.class);
		log = LoggerFactory.getLogger(HibernateDocumentHistoryDAO.class);
	}

	@Override
	public List<Object> findByQuery(String query, Map<String, Object> parameters, Integer max)
			throws PersistenceException {
		return execute(session -> {
			Query<Object> hql = session.createQuery(query, Object.class);
			if (parameters != null)
				parameters.forEach(hql::setParameter);
			if (max != null && max > 0)
				hql.setMaxResults(max);
			return hql.list();
		});
	}
}
