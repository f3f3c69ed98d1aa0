package com.belrorel.core.history;

import java.util.Date;

import com.belrorel.core.PersistentObject;
import com.belrorel.core.security.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/**
 * Stand-in for the document server's base of the history records: who did what (the event key),
 * when, in which session, with which comment, on which path and file name before and after the
 * operation.
 */
@MappedSuperclass
public abstract class History extends PersistentObject {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_userid")
	private Long userId;

	@Column(name = "ld_username", length = 255)
	private String username;

	@Column(name = "ld_date")
	private Date date = new Date();

	/**
	 * The key of the event, like event.stored
	 */
	@Column(name = "ld_event", length = 255)
	protected String event;

	@Column(name = "ld_comment", length = 4000)
	private String comment;

	@Column(name = "ld_sessionid", length = 255)
	private String sessionId;

	@Column(name = "ld_folderid")
	private Long folderId;

	@Column(name = "ld_path", length = 4000)
	private String path;

	@Column(name = "ld_pathold", length = 4000)
	private String pathOld;

	@Column(name = "ld_filename", length = 255)
	private String filename;

	@Column(name = "ld_filenameold", length = 255)
	private String filenameOld;

	/**
	 * Copies every field but the id from another history record
	 */
	protected void copyAttributesFrom(History source) {
		setTenantId(source.getTenantId());
		setDeleted(source.getDeleted());
		this.userId = source.userId;
		this.username = source.username;
		this.date = source.date;
		this.event = source.event;
		this.comment = source.comment;
		this.sessionId = source.sessionId;
		this.folderId = source.folderId;
		this.path = source.path;
		this.pathOld = source.pathOld;
		this.filename = source.filename;
		this.filenameOld = source.filenameOld;
	}

	/**
	 * Records who did the operation; null clears the user
	 */
	public void setUser(User user) {
		if (user == null) {
			this.userId = null;
			this.username = null;
		} else {
			this.userId = user.getId();
			this.username = user.getUsername();
		}
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPathOld() {
		return pathOld;
	}

	public void setPathOld(String pathOld) {
		this.pathOld = pathOld;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilenameOld() {
		return filenameOld;
	}

	public void setFilenameOld(String filenameOld) {
		this.filenameOld = filenameOld;
	}
}
