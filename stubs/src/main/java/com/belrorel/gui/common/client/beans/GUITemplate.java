package com.belrorel.gui.common.client.beans;

import java.io.Serializable;

/**
 * Stand-in for the document server's GUITemplate: the GWT bean of a template, here with only its
 * identifier.
 */
public class GUITemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
