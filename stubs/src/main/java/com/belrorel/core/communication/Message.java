package com.belrorel.core.communication;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.belrorel.core.PersistentObject;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MappedSuperclass;

/**
 * Stand-in for the document server's base of the messages, the system messages and the e-mails:
 * an author, a subject, a text, the sent date and the recipients. A persistent message keeps its
 * recipients in the table ld_recipient, joined by ld_messageid; they are loaded eagerly.
 */
@MappedSuperclass
public abstract class Message extends PersistentObject {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_author", length = 255)
	private String author;

	@Column(name = "ld_subject", length = 1000)
	private String subject;

	@Column(name = "ld_messagetext", length = 4000)
	private String messageText;

	@Column(name = "ld_sentdate")
	private Date sentDate;

	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "ld_recipient", joinColumns = @JoinColumn(name = "ld_messageid"))
	private Set<Recipient> recipients = new HashSet<>();

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public Set<Recipient> getRecipients() {
		return recipients;
	}

	/**
	 * @param recipients the recipients, null for none
	 */
	public void setRecipients(Set<Recipient> recipients) {
		this.recipients = recipients != null ? recipients : new HashSet<>();
	}

	/**
	 * Adds a recipient; one equal to a recipient already there is not added again
	 */
	public void addRecipient(Recipient recipient) {
		recipients.add(recipient);
	}
}
