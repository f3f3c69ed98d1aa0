package com.belrorel.core.security;

import java.util.List;
import java.util.Map;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.folder.FolderDAO;

import jakarta.annotation.PostConstruct;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link TenantDAO}. When the
 * bean starts it creates the default tenant, with its folders, if the database has none.
 */
@Repository("tenantDAO")
public class HibernateTenantDAO extends HibernatePersistentObjectDAO<Tenant> implements TenantDAO {

	@Autowired
	@Lazy
	private FolderDAO folderDao;

	protected HibernateTenantDAO() {
		super(Tenant.class);
		log = LoggerFactory.getLogger(HibernateTenantDAO.class);
	}

	/**
	 * Creates the default tenant when it is missing, as the server's installation does. In an
	 * empty database it gets the id {@link Tenant#DEFAULT_ID}.
	 */
	@PostConstruct
	public void createDefaultTenant() throws PersistenceException {
		if (findById(Tenant.DEFAULT_ID) != null || findByName(Tenant.DEFAULT_NAME) != null)
			return;
		Tenant tenant = new Tenant(Tenant.DEFAULT_NAME);
		store(tenant);
		if (tenant.getId() != Tenant.DEFAULT_ID)
			log.warn("The default tenant got the id {} instead of {}", tenant.getId(), Tenant.DEFAULT_ID);
	}

	private Tenant findByName(String name) throws PersistenceException {
		List<Tenant> tenants = findByWhere("_entity.name = :name", Map.of("name", name), null, null);
		return tenants.isEmpty() ? null : tenants.get(0);
	}

	@Override
	public String getTenantName(long tenantId) throws PersistenceException {
		Tenant tenant = findById(tenantId);
		return tenant != null ? tenant.getName() : null;
	}

	/**
	 * A new tenant gets its root folder and Default workspace
	 */
	@Override
	public void store(Tenant tenant) throws PersistenceException {
		boolean newTenant = tenant.getId() == 0;
		super.store(tenant);
		if (newTenant)
			folderDao.createTenantFolders(tenant.getId());
	}
}
