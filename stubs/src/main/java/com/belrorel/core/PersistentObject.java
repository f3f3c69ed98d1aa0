package com.belrorel.core;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * Stand-in for the document server's base of the persistent entities: the id, the tenant, the
 * deletion code and the dates that every ld_ table has.
 */
@MappedSuperclass
public abstract class PersistentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ld_id")
	private long id = 0;

	@Column(name = "ld_tenantid", nullable = false)
	private long tenantId = 1L;

	@Column(name = "ld_deleted", nullable = false)
	private int deleted = 0;

	@Column(name = "ld_lastmodified")
	private Date lastModified = new Date();

	@Column(name = "ld_recordversion", nullable = false)
	private long recordVersion = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public long getRecordVersion() {
		return recordVersion;
	}

	public void setRecordVersion(long recordVersion) {
		this.recordVersion = recordVersion;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass() || id == 0)
			return false;
		return id == ((PersistentObject) obj).id;
	}

	@Override
	public int hashCode() {
		return id == 0 ? System.identityHashCode(this) : Long.hashCode(id);
	}
}
