package com.belrorel.core.document;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import com.belrorel.core.folder.Folder;

import jakarta.persistence.AssociationOverride;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's document: the current metadata of a file in a folder. Each
 * change makes a {@link Version} that copies them. Table ld_document, attributes in
 * ld_document_ext joined by ld_docid, tags in ld_tag. The export fields tell which archive holds
 * the document (ld_exportstatus 1 while an archive holds it); ld_transactionid marks the documents
 * reserved by a running import; ld_docref is the document a shortcut points to.
 */
@Entity
@Table(name = "ld_document")
@AssociationOverride(name = "attributes", joinTable = @JoinTable(name = "ld_document_ext", joinColumns = @JoinColumn(name = "ld_docid")))
public class Document extends AbstractDocument {

	private static final long serialVersionUID = 1L;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ld_folderid")
	private Folder folder;

	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "ld_tag", joinColumns = @JoinColumn(name = "ld_docid"))
	@Column(name = "ld_tag", length = 255)
	private Set<String> tags = new HashSet<>();

	/**
	 * The document a shortcut points to; null for a document
	 */
	@Column(name = "ld_docref")
	private Long docRef;

	@Column(name = "ld_exportstatus", nullable = false)
	private int exportStatus = 0;

	@Column(name = "ld_exportid")
	private Long exportId;

	@Column(name = "ld_exportname", length = 255)
	private String exportName;

	@Column(name = "ld_exportversion", length = 10)
	private String exportVersion;

	@Column(name = "ld_transactionid", length = 255)
	private String transactionId;

	public Document() {
	}

	/**
	 * A copy of the metadata of another document or version, id and record version included;
	 * from a document also its folder and the fields of a document
	 */
	public Document(AbstractDocument source) {
		copyAttributes(source);
		setId(source.getId());
		setRecordVersion(source.getRecordVersion());
		if (source instanceof Document document) {
			this.folder = document.folder;
			this.docRef = document.docRef;
			this.exportStatus = document.exportStatus;
			this.exportId = document.exportId;
			this.exportName = document.exportName;
			this.exportVersion = document.exportVersion;
			this.transactionId = document.transactionId;
		}
	}

	@Override
	public Long getFolderId() {
		return folder != null ? folder.getId() : null;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	@Override
	public Set<String> getTags() {
		if (tags == null)
			tags = new HashSet<>();
		return tags;
	}

	/**
	 * Sets a copy of the given tags, which also rewrites ld_tgs; null means no tags
	 */
	@Override
	public void setTags(Set<String> tags) {
		Set<String> copy = new TreeSet<>();
		if (tags != null)
			tags.stream().filter(t -> t != null && !t.isBlank()).map(String::trim).forEach(copy::add);
		this.tags = new HashSet<>(copy);
		super.setTags(copy);
	}

	public Long getDocRef() {
		return docRef;
	}

	public void setDocRef(Long docRef) {
		this.docRef = docRef;
	}

	public int getExportStatus() {
		return exportStatus;
	}

	public void setExportStatus(int exportStatus) {
		this.exportStatus = exportStatus;
	}

	public Long getExportId() {
		return exportId;
	}

	public void setExportId(Long exportId) {
		this.exportId = exportId;
	}

	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public String getExportVersion() {
		return exportVersion;
	}

	public void setExportVersion(String exportVersion) {
		this.exportVersion = exportVersion;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
