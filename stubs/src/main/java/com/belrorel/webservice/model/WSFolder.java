package com.belrorel.webservice.model;

/**
 * Stand-in for the document server's web service bean of a folder: its id, name, parent and type
 * (0 a folder, 1 a workspace).
 */
public class WSFolder {

	private long id;

	private String name;

	private long parentId;

	private int type = 0;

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

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return name;
	}
}
