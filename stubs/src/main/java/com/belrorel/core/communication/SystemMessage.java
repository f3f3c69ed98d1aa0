package com.belrorel.core.communication;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's system message: a {@link Message} the users read inside the
 * application, with its priority, whether a read confirmation is asked (1) or not (0) and the
 * days it is shown. Table ld_systemmessage, recipients in ld_recipient.
 */
@Entity
@Table(name = "ld_systemmessage")
public class SystemMessage extends Message {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_prio", nullable = false)
	private int prio = 0;

	@Column(name = "ld_confirmation", nullable = false)
	private int confirmation = 0;

	/**
	 * Days from the sent date during which the message is shown
	 */
	@Column(name = "ld_datescope", nullable = false)
	private int dateScope = 0;

	public void setPrio(int prio) {
		this.prio = prio;
	}

	public void setConfirmation(int confirmation) {
		this.confirmation = confirmation;
	}

	public void setDateScope(int dateScope) {
		this.dateScope = dateScope;
	}
}
