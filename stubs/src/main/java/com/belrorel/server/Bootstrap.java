package com.belrorel.server;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;

/**
 * Initial data of the stand-in server: the users admin and _importfolder of the default tenant,
 * when missing (the tenant and its folders are made by the tenant's data access object)
 */
public class Bootstrap {

	public static void initialize() throws PersistenceException {
		UserDAO userDao = UserDAO.get();
		for (String username : new String[] { User.ADMIN_USERNAME, "_importfolder" })
			if (userDao.findByUsername(username) == null) {
				User user = new User(username);
				user.setTenantId(Tenant.DEFAULT_ID);
				user.setName(username);
				userDao.store(user);
			}
	}
}
