package com.belrorel.core.communication;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the document server's mail sender of a tenant. The server's mail (the SMTP
 * settings and the sending) is not here: sending an {@link EMail} writes it to the log, its
 * subject and recipients at INFO and its text at DEBUG. Nothing is sent over the network.
 */
public class EMailSender {

	private static final Logger log = LoggerFactory.getLogger(EMailSender.class);

	private final long tenantId;

	/**
	 * @param tenantId identifier of the tenant whose mail settings the server would use
	 */
	public EMailSender(long tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * "Sends" the e-mail by writing it to the log
	 * 
	 * @param email the e-mail
	 */
	public void send(EMail email) {
		String recipients = email.getRecipients().stream().map(Recipient::getAddress)
				.collect(Collectors.joining(", "));
		log.info("E-mail of tenant {} to {}: {}", tenantId, recipients, email.getSubject());
		log.debug("E-mail {}, {} text: {}", email, email.isHtml() ? "html" : "plain", email.getMessageText());
	}
}
