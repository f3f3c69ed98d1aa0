package com.belrorel.webservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the document server's web service bean of a document: its metadata, the dates as
 * yyyy-MM-dd HH:mm:ss, the status as the ordinal of the document's status (0 unlocked), the flags
 * as 0 or 1, the tags and the extended attributes.
 */
public class WSDocument {

	private long id;

	private long folderId;

	private String fileName;

	private String version;

	private String fileVersion;

	private String date;

	private String creation;

	private String creator;

	private long creatorId;

	private String publisher;

	private int status;

	private String type;

	private String language;

	private long fileSize;

	private int indexed;

	private int signed;

	private int immutable;

	private int published = 1;

	private String startPublishing;

	private String stopPublishing;

	private String customId;

	private String comment;

	private Long templateId;

	private List<String> tags = new ArrayList<>();

	private List<WSAttribute> attributes = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCreation() {
		return creation;
	}

	public void setCreation(String creation) {
		this.creation = creation;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getIndexed() {
		return indexed;
	}

	public void setIndexed(int indexed) {
		this.indexed = indexed;
	}

	public int getSigned() {
		return signed;
	}

	public void setSigned(int signed) {
		this.signed = signed;
	}

	public int getImmutable() {
		return immutable;
	}

	public void setImmutable(int immutable) {
		this.immutable = immutable;
	}

	public int getPublished() {
		return published;
	}

	public void setPublished(int published) {
		this.published = published;
	}

	public String getStartPublishing() {
		return startPublishing;
	}

	public void setStartPublishing(String startPublishing) {
		this.startPublishing = startPublishing;
	}

	public String getStopPublishing() {
		return stopPublishing;
	}

	public void setStopPublishing(String stopPublishing) {
		this.stopPublishing = stopPublishing;
	}

	public String getCustomId() {
		return customId;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public List<WSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<WSAttribute> attributes) {
		this.attributes = attributes;
	}

	public void addAttribute(WSAttribute attribute) {
		attributes.add(attribute);
	}

	@Override
	public String toString() {
		return "%d - %s".formatted(id, fileName);
	}
}
