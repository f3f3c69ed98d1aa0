package com.belrorel.core.runtime;

/**
 * Stand-in for the document server's list of the licensed features. The key is the name under
 * which the licence lists the feature.
 */
public enum Feature {

	IMPEX, IMPORT_REMOTE_FOLDERS, IMPORT_LOCAL_FOLDERS;

	public String key() {
		return name();
	}
}
