package com.belrorel.core.document;

import com.belrorel.core.history.History;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

/**
 * Stand-in for the document server's base of the history records about a document: the
 * document's id, version, file version and file size at the time of the event. The document
 * object itself is only kept in memory, for the code that handles the record before it is stored.
 */
@MappedSuperclass
public abstract class AbstractDocumentHistory extends History {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_docid")
	private Long docId;

	@Column(name = "ld_version", length = 10)
	private String version;

	@Column(name = "ld_fileversion", length = 10)
	private String fileVersion;

	@Column(name = "ld_filesize")
	private Long fileSize;

	@Transient
	private AbstractDocument document;

	@Override
	protected void copyAttributesFrom(History source) {
		super.copyAttributesFrom(source);
		if (source instanceof AbstractDocumentHistory adh) {
			this.docId = adh.docId;
			this.version = adh.version;
			this.fileVersion = adh.fileVersion;
			this.fileSize = adh.fileSize;
			this.document = adh.document;
		}
	}

	public AbstractDocument getDocument() {
		return document;
	}

	/**
	 * Sets the document and takes from it the document id (for a version, the id of its
	 * document), the file name, the folder, the version, the file version and the file size. A
	 * document not stored yet leaves the document id as it is.
	 */
	public void setDocument(AbstractDocument document) {
		this.document = document;
		if (document == null)
			return;
		long id = document instanceof Version v ? v.getDocId() : document.getId();
		if (id != 0)
			this.docId = id;
		setFilename(document.getFileName());
		setFolderId(document.getFolderId());
		this.version = document.getVersion();
		this.fileVersion = document.getFileVersion();
		this.fileSize = document.getFileSize();
	}

	public Long getDocId() {
		return docId;
	}

	public void setDocId(Long docId) {
		this.docId = docId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}
}
