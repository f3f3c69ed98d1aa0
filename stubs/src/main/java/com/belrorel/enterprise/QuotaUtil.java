package com.belrorel.enterprise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.TenantDAO;

/**
 * Stand-in for the document server's quota utilities: the tenant whose quotas apply, and the alert
 * when a quota's threshold is reached, written in the log.
 */
public class QuotaUtil {

	private static final Logger log = LoggerFactory.getLogger(QuotaUtil.class);

	/**
	 * The tenant with the given id; a negative id stands for the system tenant, whose quotas apply
	 * to the whole server
	 */
	public static Tenant retrieveTenant(long tenantId) throws PersistenceException {
		return TenantDAO.get().findById(tenantId < 0 ? Tenant.SYSTEM_ID : tenantId);
	}

	public static void notifyQuotaAlert(QuotaCounts counts) {
		log.warn("Quota alert for tenant {}: {} import folders", counts.tenant != null ? counts.tenant.getName() : null,
				counts.importFolders);
	}

	/**
	 * What a tenant uses of its quotas
	 */
	public static class QuotaCounts {

		private Tenant tenant;

		private Long importFolders;

		public static QuotaCounts builder() {
			return new QuotaCounts();
		}

		public QuotaCounts tenant(Tenant tenant) {
			this.tenant = tenant;
			return this;
		}

		public QuotaCounts importFolders(long importFolders) {
			this.importFolders = importFolders;
			return this;
		}

		public QuotaCounts build() {
			return this;
		}
	}
}
