package com.belrorel.impex;

import com.belrorel.core.PersistentObject;
import com.belrorel.core.document.Version;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

/**
 * An archive: a named set of document versions that is exported to a folder of the server
 * (mode EXPORT), or a folder of the server that is imported back (mode IMPORT).<br>
 * The entries are the versions, joined in the table ld_archive_entry (ld_archiveid,
 * ld_versionid). Mode, status and custom ID policy are stored as the ordinals of their enums, the
 * same numbers the queries and the user interface use.<br>
 * The entries are loaded eagerly, because the DAOs hand out detached archives. The archive is not
 * kept in the second-level cache, since its entries are also removed with plain SQL.
 */
@Entity
@Table(name = "ld_archive")
public class Archive extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether the archive is written to the export folder or read from the import folder. The
	 * ordinal is stored: IMPORT is 0, EXPORT is 1.
	 */
	public enum Mode {
		IMPORT, EXPORT
	}

	/**
	 * Life cycle of an archive. An export archive is OPEN while documents are added, CLOSED when
	 * it is ready to be built, then FINALIZED once built; an import archive is OPEN until the
	 * import starts, CLOSED while it runs, then FINALIZED. ERROR marks a failed build or import.
	 * The ordinal is stored: OPEN is 0.
	 */
	public enum Status {
		OPEN, CLOSED, FINALIZED, ERROR
	}

	/**
	 * What an import does with the custom ID of an archived document. SKIP ignores the custom IDs
	 * of the archive, so every document is imported as a new one; with the other policies the
	 * custom ID is imported and, when a document with that custom ID already exists,
	 * NEW_DOCUMENT creates another document, NEW_VERSION checks in a new release version and
	 * NEW_SUBVERSION a new sub-version of the existing document. The ordinal is stored.
	 */
	public enum CustomIdPolicy {
		SKIP, NEW_DOCUMENT, NEW_VERSION, NEW_SUBVERSION
	}

	/**
	 * Unique among the not deleted archives of a tenant. An export archive is written in a folder
	 * of this name.
	 */
	@Column(name = "ld_name", length = 255, nullable = false)
	private String name;

	@Column(name = "ld_description", length = 4000)
	private String description;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "ld_mode", nullable = false)
	private Mode mode = Mode.EXPORT;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "ld_status", nullable = false)
	private Status status = Status.OPEN;

	/**
	 * For an export archive the size in bytes of its files; for an import archive the number of
	 * documents read from its index, 0 while not yet read
	 */
	@Column(name = "ld_size", nullable = false)
	private long size = 0;

	@Column(name = "ld_creation", nullable = false)
	private Date creation = new Date();

	@Column(name = "ld_creatorid", nullable = false)
	private long creatorId = 0;

	@Column(name = "ld_creatorname", length = 255)
	private String creatorName;

	/**
	 * Identifier of the user that closed the archive, 0 while it is open
	 */
	@Column(name = "ld_closerid", nullable = false)
	private long closerId = 0;

	@Column(name = "ld_closername", length = 255)
	private String closerName;

	/**
	 * When the archive was closed
	 */
	@Column(name = "ld_closure")
	private Date closure;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "ld_importcustomid", nullable = false)
	private CustomIdPolicy importCustomId = CustomIdPolicy.SKIP;

	/**
	 * Whether an import creates the templates of the archive that the tenant does not have
	 */
	@Column(name = "ld_importtemplate", nullable = false)
	private boolean importTemplate = false;

	/**
	 * The archived versions, in the order of their identifiers
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "ld_archive_entry", joinColumns = @JoinColumn(name = "ld_archiveid"), inverseJoinColumns = @JoinColumn(name = "ld_versionid"))
	@OrderBy("id asc")
	private Set<Version> entries = new LinkedHashSet<>();

	public Archive() {
	}

	/**
	 * Adds a version to the entries
	 * 
	 * @param version the version to add
	 * 
	 * @return true if the version was added, false if it is null or the archive already has it
	 *         (a stored version is recognized by its identifier)
	 */
	public boolean addEntry(Version version) {
		if (version == null)
			return false;
		if (version.getId() != 0L && getEntries().stream().anyMatch(entry -> entry.getId() == version.getId()))
			return false;
		return getEntries().add(version);
	}

	/**
	 * The archived versions. When the archive is read from an index, they are the index's
	 * {@link IndexVersion}s.
	 * 
	 * @return the modifiable set of the entries
	 */
	public Set<Version> getEntries() {
		if (entries == null)
			entries = new LinkedHashSet<>();
		return entries;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getCreation() {
		return creation;
	}

	public void setCreation(Date creation) {
		this.creation = creation;
	}

	public long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public long getCloserId() {
		return closerId;
	}

	public void setCloserId(long closerId) {
		this.closerId = closerId;
	}

	public String getCloserName() {
		return closerName;
	}

	public void setCloserName(String closerName) {
		this.closerName = closerName;
	}

	public Date getClosure() {
		return closure;
	}

	public void setClosure(Date closure) {
		this.closure = closure;
	}

	public CustomIdPolicy getImportCustomId() {
		return importCustomId;
	}

	public void setImportCustomId(CustomIdPolicy importCustomId) {
		this.importCustomId = importCustomId;
	}

	public boolean isImportTemplate() {
		return importTemplate;
	}

	public void setImportTemplate(boolean importTemplate) {
		this.importTemplate = importTemplate;
	}

	@Override
	public String toString() {
		return "%d - %s".formatted(getId(), name);
	}
}
