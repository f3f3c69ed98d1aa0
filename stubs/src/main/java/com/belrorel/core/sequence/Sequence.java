package com.belrorel.core.sequence;

import com.belrorel.core.PersistentObject;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * Stand-in for the document server's sequence: a named counter of an object (like the counter of
 * the imports of an import folder) in a tenant. Name, object id and tenant are unique together.
 * Table ld_sequence.
 */
@Entity
@Table(name = "ld_sequence", uniqueConstraints = @UniqueConstraint(columnNames = { "ld_name", "ld_objectid",
		"ld_tenantid" }))
public class Sequence extends PersistentObject {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_name", length = 255, nullable = false)
	private String name;

	@Column(name = "ld_objectid", nullable = false)
	private long objectId;

	@Column(name = "ld_value", nullable = false)
	private long value = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
