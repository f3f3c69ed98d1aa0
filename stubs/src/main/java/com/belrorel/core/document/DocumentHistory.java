package com.belrorel.core.document;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's history record of a document (table ld_history). The
 * operations of the {@link DocumentManager} take one as the transaction: it says who acts and
 * with which comment, and the manager completes and stores it.
 */
@Entity
@Table(name = "ld_history")
public class DocumentHistory extends AbstractDocumentHistory {

	private static final long serialVersionUID = 1L;

	public DocumentHistory() {
	}

	/**
	 * A copy of another record, without its id
	 */
	public DocumentHistory(DocumentHistory source) {
		copyAttributesFrom(source);
	}

	/**
	 * Sets the event's key
	 */
	public void setEvent(DocumentEvent event) {
		this.event = event != null ? event.toString() : null;
	}

	/**
	 * The document, when it is a {@link Document}
	 */
	@Override
	public Document getDocument() {
		return super.getDocument() instanceof Document document ? document : null;
	}
}
