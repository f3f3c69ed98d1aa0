package com.belrorel.core.document;

import java.util.Date;

import jakarta.persistence.AssociationOverride;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's version of a document: a row that copies the document's
 * metadata as they were after a change, with the id of the document (ld_documentid), who made the
 * change, when and with which event. Table ld_version, attributes in ld_version_ext joined by
 * ld_versionid.
 */
@Entity
@Table(name = "ld_version")
@AssociationOverride(name = "attributes", joinTable = @JoinTable(name = "ld_version_ext", joinColumns = @JoinColumn(name = "ld_versionid")))
public class Version extends AbstractDocument {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_documentid", nullable = false)
	private long docId;

	@Column(name = "ld_folderid")
	private Long folderId;

	@Column(name = "ld_foldername", length = 1000)
	private String folderName;

	@Column(name = "ld_userid")
	private Long userId;

	@Column(name = "ld_username", length = 255)
	private String username;

	@Column(name = "ld_versiondate")
	private Date versionDate = new Date();

	/**
	 * The key of the event that made the version, like event.checkedin
	 */
	@Column(name = "ld_event", length = 255)
	private String event;

	public Version() {
	}

	/**
	 * A version of the given document as it is now
	 */
	public Version(Document document) {
		copyAttributes(document);
		this.docId = document.getId();
		if (document.getFolder() != null) {
			this.folderId = document.getFolder().getId();
			this.folderName = document.getFolder().getName();
		}
	}

	public long getDocId() {
		return docId;
	}

	public void setDocId(long docId) {
		this.docId = docId;
	}

	@Override
	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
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

	public Date getVersionDate() {
		return versionDate;
	}

	public void setVersionDate(Date versionDate) {
		this.versionDate = versionDate;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	@Override
	public String toString() {
		return "%d - %s %s".formatted(docId, getFileName(), getVersion());
	}
}
