/*
 * Persists import folders and enforces the import-folder quota. store and the crawler both call
 * validateCount, which checks the folder count first against the tenant QuotaUtil returns for -1,
 * then against the given tenant. When a count exceeds the quota it throws
 * ImportFoldersQuotaException, and once a threshold percentage is reached it sends an alert from a
 * background thread. delete marks a folder with a nonzero code and removes its cache.
 */
package com.belrorel.importfolder;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Tenant;
import com.belrorel.enterprise.QuotaUtil;

import jakarta.annotation.Resource;
import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of {@link ImportFolderDAO}
 */
@Repository("importFolderDAO")
@Transactional
public class HibernateImportFolderDAO extends HibernatePersistentObjectDAO<ImportFolder> implements ImportFolderDAO {

	/**
	 * Injected cache manager whose per-folder cache is removed when a folder is deleted.
	 */
	@Resource(name = "importFolderCacheManager")
	private ImportFolderCacheManager cacheManager;

	private HibernateImportFolderDAO() {
		super(ImportFolder.class);
		log = LoggerFactory.getLogger(HibernateImportFolderDAO.class);
	}

	public ImportFolderCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(ImportFolderCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	@Override
	public void delete(long importFolderId, int code) throws PersistenceException {
		// The code is stored through setDeleted, so a nonzero value is required.
		if (code == 0)
			throw new IllegalArgumentException("code cannot be 0");

		// Nothing is changed when checkStoringAspect reports false.
		if (!checkStoringAspect())
			return;
		ImportFolder importFolder = findById(importFolderId);
		if (importFolder != null) {
			importFolder.setDeleted(code);
			saveOrUpdate(importFolder);
			cacheManager.deleteCache(importFolder.getId());
		}
	}

	@Override
	public List<ImportFolder> findByProvider(String provider) throws PersistenceException {
		return findByWhere("_entity.provider = :provider", Map.of("provider", provider), null, null);
	}

	@Override
	public void store(ImportFolder importFolder) throws PersistenceException {
		// An id of 0 is treated as a new record, so one extra folder is counted against the quota.
		validateCount(QuotaUtil.retrieveTenant(importFolder.getTenantId()), importFolder.getId() == 0);
		super.store(importFolder);
	}

	/**
	 * Synchronized on the class, so concurrent stores and crawls run their count checks one at a
	 * time.
	 */
	public static synchronized void validateCount(Tenant tenant, boolean addingNewRecord) throws PersistenceException {
		validateTenant(addingNewRecord, QuotaUtil.retrieveTenant(-1));
		validateTenant(addingNewRecord, tenant);
	}

	private static void validateTenant(boolean addingNewRecord, Tenant tenant) throws PersistenceException {
		Long max = tenant.getImportFoldersQuota();
		// A null or negative quota means no check. Example: with a quota of 10 and 10 folders an
		// update passes, but adding a folder makes 11 and throws.
		if (max != null && max >= 0) {
			ImportFolderDAO dao = ImportFolderDAO.get();
			// For the system tenant, count is given null instead of a tenant id.
			long totalRecords = dao.count(tenant.isSystem() ? null : tenant.getId());
			if (addingNewRecord)
				totalRecords++;

			// The threshold alert runs before the quota test, so it can fire even when the store
			// is then rejected.
			checkTenantThreshold(tenant, totalRecords);

			if (totalRecords > max) {
				String message = "The number of import folders exceeds the quota of %d in tenant %s".formatted(max,
						tenant);
				LoggerFactory.getLogger(HibernateImportFolderDAO.class).error(message);
				throw new ImportFoldersQuotaException(message);
			}
		}
	}

	private static synchronized void checkTenantThreshold(Tenant tenant, long totalRecords) {
		if (tenant == null)
			return;
		if (totalRecords == 0)
			return;

		if (tenant.getImportFoldersQuota() != null && tenant.getQuotaThreshold() != null) {
			// The threshold is the quota times the percentage, rounded: a quota of 10 at 80
			// percent gives 8, so alerts start at 8 folders.
			long threshold = Math.round(tenant.getImportFoldersQuota().longValue()
					* tenant.getQuotaThreshold().intValue() / 100d);

			if (totalRecords >= threshold) {
				// Schedule an asynchronous quota alert notification
				new Thread(() -> QuotaUtil
						.notifyQuotaAlert(QuotaUtil.QuotaCounts.builder().tenant(tenant).importFolders(totalRecords).build())).start();
			}
		}
	}
}
