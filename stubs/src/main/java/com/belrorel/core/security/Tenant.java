package com.belrorel.core.security;

import com.belrorel.core.PersistentObject;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's tenant: a separate space of users, folders and documents,
 * with its quotas. The server always has the tenant {@link #DEFAULT_ID} named
 * {@link #DEFAULT_NAME}, which is also the system tenant ({@link #SYSTEM_ID}): its quotas are
 * those of the whole installation, so they count the objects of every tenant. Table ld_tenant.
 */
@Entity
@Table(name = "ld_tenant")
public class Tenant extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public static final long DEFAULT_ID = 1L;

	public static final String DEFAULT_NAME = "default";

	/**
	 * The tenant whose quotas apply to the whole installation: the default tenant
	 */
	public static final long SYSTEM_ID = DEFAULT_ID;

	@Column(name = "ld_name", length = 255, nullable = false, unique = true)
	private String name;

	/**
	 * Maximum number of import folders; null or negative means no limit
	 */
	@Column(name = "ld_qtimportfolders")
	private Long importFoldersQuota;

	/**
	 * Percentage of a quota from which an alert is sent
	 */
	@Column(name = "ld_qtthreshold")
	private Integer quotaThreshold;

	public Tenant() {
	}

	public Tenant(String name) {
		this.name = name;
	}

	/**
	 * Tells if this tenant stands for the whole installation
	 */
	public boolean isSystem() {
		return getId() == SYSTEM_ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getImportFoldersQuota() {
		return importFoldersQuota;
	}

	public void setImportFoldersQuota(Long importFoldersQuota) {
		this.importFoldersQuota = importFoldersQuota;
	}

	public Integer getQuotaThreshold() {
		return quotaThreshold;
	}

	public void setQuotaThreshold(Integer quotaThreshold) {
		this.quotaThreshold = quotaThreshold;
	}

	@Override
	public String toString() {
		return name;
	}
}
