package com.belrorel.core.document;

/**
 * Stand-in for the document server's status of a document, stored as its ordinal in ld_status:
 * 0 unlocked, 1 checked out, 2 locked, 3 archived.
 */
public enum DocumentStatus {
	UNLOCKED, CHECKEDOUT, LOCKED, ARCHIVED;
}
