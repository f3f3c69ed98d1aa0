package com.belrorel.core.filler;

import com.belrorel.core.PersistentObject;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's filler: a named, configured routine that fills in the
 * metadata of documents. Only the name is kept. Table ld_filler.
 */
@Entity
@Table(name = "ld_filler")
public class Filler extends PersistentObject {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_name", length = 255, nullable = false)
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
