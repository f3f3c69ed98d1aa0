/*
 * Carries a folder's id, parent id, name and numeric type as plain mutable fields with no checks;
 * toString joins name and id, so the folder Default with id 6 prints as Default(6).
 */
package com.belrorel.installer.export;

/**
 * A folder of the BelroRel server, as returned by its Folder web service
 */
public class WSFolder {

	private long id;

	private long parentId;

	private String name;

	private int type;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "%s(%d)".formatted(name, id);
	}
}
