package com.belrorel.gui.common.client.beans;

import java.io.Serializable;

/**
 * Stand-in for the document server's GUIFolder: the GWT bean of a folder, here with only its
 * identifier and name.
 */
public class GUIFolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
