package com.belrorel.server;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.communication.MessageTemplate;
import com.belrorel.core.communication.MessageTemplateDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.util.spring.Context;

/**
 * Initial data of the stand-in server, made when missing: the users admin, _importfolder and
 * _impex of the default tenant, and the message templates that the plug-ins send (the tenant and
 * its folders are made by the tenant's data access object)
 */
public class Bootstrap {

	public static void initialize() throws PersistenceException {
		UserDAO userDao = UserDAO.get();
		for (String username : new String[] { User.ADMIN_USERNAME, "_importfolder", "_impex" })
			if (userDao.findByUsername(username) == null) {
				User user = new User(username);
				user.setTenantId(Tenant.DEFAULT_ID);
				user.setName(username);
				userDao.store(user);
			}

		MessageTemplateDAO templateDao = Context.get(MessageTemplateDAO.class);
		if (templateDao.findByNameAndLanguage("impex.arc", "en", Tenant.DEFAULT_ID) == null)
			templateDao.store(new MessageTemplate("impex.arc", "Archive $archive.name",
					"The archive $archive.name has been built: $archive.status, $archive.size bytes."));
		if (templateDao.findByNameAndLanguage("impex.inc", "en", Tenant.DEFAULT_ID) == null)
			templateDao.store(new MessageTemplate("impex.inc", "Incremental archive $archive.name",
					"The incremental archive $archive.name has been closed with $archive.entries.size() documents."));
	}
}
