package com.belrorel.core.folder;

import com.belrorel.core.history.History;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's history record of a folder (table ld_folder_history). The
 * operations of the {@link FolderDAO} take one as the transaction, saying who acts; they store a
 * copy for each folder they touch, with the folder's id, name and path.
 */
@Entity
@Table(name = "ld_folder_history")
public class FolderHistory extends History {

	private static final long serialVersionUID = 1L;

	/**
	 * The event of a folder's creation
	 */
	public static final String EVENT_FOLDER_CREATED = "event.folder.created";

	public FolderHistory() {
	}

	/**
	 * A copy of another record, without its id
	 */
	public FolderHistory(FolderHistory source) {
		copyAttributesFrom(source);
	}
}
