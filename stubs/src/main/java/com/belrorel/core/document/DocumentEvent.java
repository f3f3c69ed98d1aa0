package com.belrorel.core.document;

/**
 * Stand-in for the document server's events of a document's life. A history record stores the
 * event's key, which {@link #toString()} gives, like event.stored.
 */
public enum DocumentEvent {
	STORED("event.stored"), CHANGED("event.changed"), CHECKEDIN("event.checkedin"), EXPORTED("event.exported");

	private final String key;

	private DocumentEvent(String key) {
		this.key = key;
	}

	/**
	 * The key stored in the history records, like event.stored
	 */
	@Override
	public String toString() {
		return key;
	}
}
