/*
 * Stores a history record of crawler operations, adding the import folder id and a color to the
 * common document history fields. The event is kept as the dotted key string that
 * ImportFolderEvent produces.
 */
package com.belrorel.importfolder;

import com.belrorel.core.document.AbstractDocumentHistory;
import com.belrorel.core.history.History;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Persistent entity for the history track of the operations executed by the
 * Import Folder Crawler
 * 
 */
@Entity
@Table(name = "ld_importfolder_history")
@Cacheable
public class ImportFolderHistory extends AbstractDocumentHistory {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_importfolderid")
	private long importFolderId;
	
	@Column(name = "ld_color", length = 255)
	protected String color;

	public ImportFolderHistory() {
	}

	public ImportFolderHistory(ImportFolderHistory source) {
		copyAttributesFrom(source);
	}
	
	public void setEvent(ImportFolderEvent event) {
		this.event = event != null ? event.toString() : null;
	}
	
	/**
	 * Routes through fromKey, so both a constant name and a key are stored in key form; an unknown
	 * value makes valueOf throw IllegalArgumentException.
	 */
	@Override
	public void setEvent(String event) {
		setEvent(ImportFolderEvent.fromKey(event));
	}

	public ImportFolderEvent getEventEnum() {
		if (this.event == null)
			return null;

		return ImportFolderEvent.fromKey(this.event);
	}
	
	@Override
	protected void copyAttributesFrom(History source) {
		super.copyAttributesFrom(source);
		// The folder id and color are copied only when the source is also an import folder
		// history.
		if(source instanceof ImportFolderHistory ifh) {
			this.importFolderId = ifh.importFolderId;
			this.color = ifh.color;
		}
		
	}

	public long getImportFolderId() {
		return importFolderId;
	}

	public void setImportFolderId(long importFolderId) {
		this.importFolderId = importFolderId;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * Extends the parent hash with the folder id, folding its 64 bits into an int, so it stays
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (int) (importFolderId ^ (importFolderId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Two records are equal only when the parent fields match, the classes are the same and
		// the folder ids match.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImportFolderHistory other = (ImportFolderHistory) obj;
		if (importFolderId == other.importFolderId)
			return true;
		return false;
	}
}
