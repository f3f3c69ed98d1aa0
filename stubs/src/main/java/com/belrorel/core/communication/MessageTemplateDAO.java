package com.belrorel.core.communication;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;

/**
 * Stand-in for the document server's data access object of the {@link MessageTemplate}s
 */
public interface MessageTemplateDAO extends PersistentObjectDAO<MessageTemplate> {

	/**
	 * Finds the template with the given name in the given language. When there is none, the
	 * template in the language without the country is taken (it for it_IT), and at last the
	 * English one.
	 * 
	 * @param name name of the template
	 * @param language the language, a locale string like it_IT; null stands for English
	 * @param tenantId identifier of the tenant
	 * 
	 * @return the template, or null if there is none
	 * 
	 * @throws PersistenceException error in the database
	 */
	public MessageTemplate findByNameAndLanguage(String name, String language, long tenantId)
			throws PersistenceException;
}
