package com.belrorel.core.communication;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link MessageTemplateDAO}
 */
@Repository("messageTemplateDAO")
public class HibernateMessageTemplateDAO extends HibernatePersistentObjectDAO<MessageTemplate>
		implements MessageTemplateDAO {

	private static final String ENGLISH = "en";

	protected HibernateMessageTemplateDAO() {
		super(MessageTemplate.class);
		log = LoggerFactory.getLogger(HibernateMessageTemplateDAO.class);
	}

	@Override
	public MessageTemplate findByNameAndLanguage(String name, String language, long tenantId)
			throws PersistenceException {
		// The languages to try, in order: it_IT, then it, then en.
		Set<String> languages = new LinkedHashSet<>();
		if (StringUtils.isNotEmpty(language)) {
			languages.add(language);
			languages.add(StringUtils.substringBefore(language, "_"));
		}
		languages.add(ENGLISH);

		for (String lang : languages) {
			List<MessageTemplate> templates = findByWhere(
					"_entity.name = :name and _entity.language = :language and _entity.tenantId = :tenantId",
					Map.of("name", name, "language", lang, "tenantId", tenantId), "order by _entity.id", 1);
			if (!templates.isEmpty())
				return templates.get(0);
		}
		return null;
	}
}
