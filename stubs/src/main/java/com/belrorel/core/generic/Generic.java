package com.belrorel.core.generic;

import com.belrorel.core.PersistentObject;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * Stand-in for the document server's generic record: a row of free fields (strings, integers and
 * a double) identified by a type, a subtype and an optional qualifier, for the settings that
 * have no table of their own. Type, subtype, qualifier and tenant are unique together. Table
 * ld_generic.
 */
@Entity
@Table(name = "ld_generic", uniqueConstraints = @UniqueConstraint(columnNames = { "ld_type", "ld_subtype",
		"ld_qualifier", "ld_tenantid" }))
public class Generic extends PersistentObject {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_type", length = 255, nullable = false)
	private String type;

	@Column(name = "ld_subtype", length = 255)
	private String subtype;

	@Column(name = "ld_qualifier")
	private Long qualifier;

	@Column(name = "ld_string1", length = 4000)
	private String string1;

	@Column(name = "ld_string2", length = 4000)
	private String string2;

	@Column(name = "ld_integer1")
	private Long integer1;

	@Column(name = "ld_integer2")
	private Long integer2;

	@Column(name = "ld_integer3")
	private Long integer3;

	@Column(name = "ld_double1")
	private Double double1;

	public Generic() {
	}

	public Generic(String type, String subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public Long getQualifier() {
		return qualifier;
	}

	public void setQualifier(Long qualifier) {
		this.qualifier = qualifier;
	}

	public String getString1() {
		return string1;
	}

	public void setString1(String string1) {
		this.string1 = string1;
	}

	public String getString2() {
		return string2;
	}

	public void setString2(String string2) {
		this.string2 = string2;
	}

	public Long getInteger1() {
		return integer1;
	}

	public void setInteger1(Long integer1) {
		this.integer1 = integer1;
	}

	public Long getInteger2() {
		return integer2;
	}

	public void setInteger2(Long integer2) {
		this.integer2 = integer2;
	}

	public Long getInteger3() {
		return integer3;
	}

	public void setInteger3(Long integer3) {
		this.integer3 = integer3;
	}

	public Double getDouble1() {
		return double1;
	}

	public void setDouble1(Double double1) {
		this.double1 = double1;
	}

	@Override
	public String toString() {
		return "%s.%s".formatted(type, subtype);
	}
}
