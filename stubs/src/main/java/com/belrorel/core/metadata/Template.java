package com.belrorel.core.metadata;

import jakarta.persistence.AssociationOverride;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's template: a named set of attribute definitions that
 * documents of that template carry. Table ld_template, attributes in ld_template_ext joined by
 * ld_templateid.
 */
@Entity
@Table(name = "ld_template")
@AssociationOverride(name = "attributes", joinTable = @JoinTable(name = "ld_template_ext", joinColumns = @JoinColumn(name = "ld_templateid")))
public class Template extends ExtensibleObject {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_name", length = 255, nullable = false)
	private String name;

	@Column(name = "ld_description", length = 2000)
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return name;
	}
}
