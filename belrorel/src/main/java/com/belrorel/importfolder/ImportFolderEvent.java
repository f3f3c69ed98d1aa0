/*
 * Lists the import folder history events and converts them to and from dotted key strings.
 */
package com.belrorel.importfolder;

public enum ImportFolderEvent {
	IMPORTED, UPDATED, ERROR, FILE_NOT_DELETED;

	/**
	 * For example, "event.importfolder.file.not.deleted" becomes "FILE_NOT_DELETED".
	 */
	public static ImportFolderEvent fromKey(String key) {
		return ImportFolderEvent
				.valueOf(key.contains(".") ? key.replace("event.importfolder.", "").toUpperCase().replace(".", "_")
						: key);
	}

	public String toKey() {
		return "event.importfolder.%s".formatted(name().toLowerCase().replace("_", "."));
	}

	@Override
	public String toString() {
		return toKey();
	}
}
