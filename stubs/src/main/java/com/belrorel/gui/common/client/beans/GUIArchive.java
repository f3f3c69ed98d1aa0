package com.belrorel.gui.common.client.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the document server's GUIArchive: the GWT bean of an import/export archive. Mode,
 * status and custom ID policy are the ordinals of the server's enums.
 */
public class GUIArchive implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private String name;

	private String description;

	/**
	 * Ordinal of the archive's mode
	 */
	private int mode;

	/**
	 * Ordinal of the archive's status
	 */
	private int status;

	/**
	 * Size in bytes
	 */
	private long size;

	private Date creation;

	private long creatorId;

	private String creatorName;

	private Date closure;

	private long closerId;

	private String closerName;

	/**
	 * Ordinal of the policy on the custom IDs of an import
	 */
	private int importCustomId;

	/**
	 * Whether an import creates the missing templates
	 */
	private boolean importTemplate;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getCreation() {
		return creation;
	}

	public void setCreation(Date creation) {
		this.creation = creation;
	}

	public long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public Date getClosure() {
		return closure;
	}

	public void setClosure(Date closure) {
		this.closure = closure;
	}

	public long getCloserId() {
		return closerId;
	}

	public void setCloserId(long closerId) {
		this.closerId = closerId;
	}

	public String getCloserName() {
		return closerName;
	}

	public void setCloserName(String closerName) {
		this.closerName = closerName;
	}

	public int getImportCustomId() {
		return importCustomId;
	}

	public void setImportCustomId(int importCustomId) {
		this.importCustomId = importCustomId;
	}

	public boolean isImportTemplate() {
		return importTemplate;
	}

	public void setImportTemplate(boolean importTemplate) {
		this.importTemplate = importTemplate;
	}
}
