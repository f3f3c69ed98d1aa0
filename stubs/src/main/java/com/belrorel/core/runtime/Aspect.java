package com.belrorel.core.runtime;

/**
 * Stand-in for the document server's aspects: optional behaviours that each {@link RunLevel} can
 * turn on or off. SAVEHISTORY records the history of the documents' events.
 */
public enum Aspect {
	SAVEHISTORY
}
