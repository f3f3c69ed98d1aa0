package com.belrorel.core.folder;

import java.util.HashSet;
import java.util.Set;

import com.belrorel.core.PersistentObject;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

/**
 * Stand-in for the document server's folder. The folders of a tenant form a tree under its root,
 * the folder that is its own parent and is named "/"; the folders right under the root are the
 * workspaces ({@link #TYPE_WORKSPACE}), like Default. Who may read a folder is the set of the
 * readers' user ids (table ld_folder_acl); a folder with a security reference uses the readers of
 * the referenced folder instead of its own. Table ld_folder.
 */
@Entity
@Table(name = "ld_folder")
public class Folder extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_DEFAULT = 0;

	public static final int TYPE_WORKSPACE = 1;

	public static final String ROOT_NAME = "/";

	public static final String DEFAULT_WORKSPACE_NAME = "Default";

	@Column(name = "ld_name", length = 255, nullable = false)
	private String name;

	@Column(name = "ld_parentid", nullable = false)
	private long parentId;

	@Column(name = "ld_type", nullable = false)
	private int type = TYPE_DEFAULT;

	@Column(name = "ld_creator", length = 255)
	private String creator;

	@Column(name = "ld_creatorid")
	private Long creatorId;

	/**
	 * The folder whose readers apply to this one; null when this folder has its own
	 */
	@Column(name = "ld_securityref")
	private Long securityRef;

	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "ld_folder_acl", joinColumns = @JoinColumn(name = "ld_folderid"))
	@Column(name = "ld_userid")
	private Set<Long> readerIds = new HashSet<>();

	public Folder() {
	}

	public Folder(String name) {
		this.name = name;
	}

	/**
	 * Tells if this is the root of its tenant
	 */
	public boolean isRoot() {
		return getId() != 0 && parentId == getId();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public Long getSecurityRef() {
		return securityRef;
	}

	public void setSecurityRef(Long securityRef) {
		this.securityRef = securityRef;
	}

	/**
	 * The ids of the users who may read this folder, when it has no security reference
	 */
	public Set<Long> getReaderIds() {
		if (readerIds == null)
			readerIds = new HashSet<>();
		return readerIds;
	}

	/**
	 * Sets a copy of the given reader ids
	 */
	public void setReaderIds(Set<Long> readerIds) {
		this.readerIds = readerIds != null ? new HashSet<>(readerIds) : new HashSet<>();
	}

	@Override
	public String toString() {
		return name;
	}
}
