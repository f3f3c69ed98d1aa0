package com.belrorel.core.generic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link GenericDAO}
 */
@Repository("genericDAO")
public class HibernateGenericDAO extends HibernatePersistentObjectDAO<Generic> implements GenericDAO {

	protected HibernateGenericDAO() {
		super(Generic.class);
		log = LoggerFactory.getLogger(HibernateGenericDAO.class);
	}

	@Override
	public List<Generic> findByTypeAndSubtype(String type, String subtype, Long qualifier, Long tenantId)
			throws PersistenceException {
		List<String> conditions = new ArrayList<>();
		Map<String, Object> parameters = new HashMap<>();
		if (type != null) {
			conditions.add("_entity.type = :type");
			parameters.put("type", type);
		}
		if (subtype != null) {
			conditions.add("_entity.subtype = :subtype");
			parameters.put("subtype", subtype);
		}
		if (qualifier != null) {
			conditions.add("_entity.qualifier = :qualifier");
			parameters.put("qualifier", qualifier);
		}
		if (tenantId != null) {
			conditions.add("_entity.tenantId = :tenantId");
			parameters.put("tenantId", tenantId);
		}
		return findByWhere(conditions.isEmpty() ? null : String.join(" and ", conditions), parameters,
				"order by _entity.type, _entity.subtype, _entity.id", null);
	}
}
