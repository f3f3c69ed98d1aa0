package com.belrorel.core.communication;

/**
 * Stand-in for the document server's e-mail: a {@link Message} sent by mail, with the format of
 * its text, the mail account that sends it (-1 for the server's own), the mail folder it is filed
 * in (like outbox) and the username of the user it is sent for. It is not persistent.
 */
public class EMail extends Message {

	private static final long serialVersionUID = 1L;

	private boolean html = false;

	private long accountId = -1L;

	private String folder;

	private String username;

	public boolean isHtml() {
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		return "%s (account %d, folder %s, for %s)".formatted(getSubject(), accountId, folder, username);
	}
}
