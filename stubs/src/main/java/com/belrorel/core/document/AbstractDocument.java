package com.belrorel.core.document;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.belrorel.core.filler.Fillable;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.ExtensibleObject;
import com.belrorel.core.metadata.Template;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

/**
 * Stand-in for the document server's base of {@link Document} and {@link Version}: the metadata
 * a document has and a version copies. The flags immutable, signed and published are kept as 0 or
 * 1; the status is the ordinal of {@link DocumentStatus}; the tags are also kept as one
 * comma-separated string (ld_tgs). The template is referenced by ld_templateid, written through
 * {@link #setTemplateId(Long)} or {@link #setTemplate(Template)}.
 */
@MappedSuperclass
public abstract class AbstractDocument extends ExtensibleObject implements Fillable {

	private static final long serialVersionUID = 1L;

	@Column(name = "ld_filename", length = 255)
	private String fileName;

	/**
	 * The version of the metadata, like 1.0
	 */
	@Column(name = "ld_version", length = 10)
	private String version;

	/**
	 * The version of the file, like 1.0
	 */
	@Column(name = "ld_fileversion", length = 10)
	private String fileVersion;

	@Column(name = "ld_revision", length = 255)
	private String revision;

	/**
	 * The date of the last change
	 */
	@Column(name = "ld_date")
	private Date date;

	@Column(name = "ld_creation")
	private Date creation = new Date();

	@Column(name = "ld_creator", length = 255)
	private String creator;

	@Column(name = "ld_creatorid", nullable = false)
	private long creatorId = 0;

	@Column(name = "ld_publisher", length = 255)
	private String publisher;

	@Column(name = "ld_publisherid", nullable = false)
	private long publisherId = 0;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "ld_status", nullable = false)
	private DocumentStatus status = DocumentStatus.UNLOCKED;

	/**
	 * The file's extension, lower case
	 */
	@Column(name = "ld_type", length = 255)
	private String type;

	/**
	 * The locale, as a language tag like en or it_IT
	 */
	@Column(name = "ld_language", length = 10)
	private String language;

	@Column(name = "ld_filesize", nullable = false)
	private long fileSize = 0;

	@Column(name = "ld_indexed", nullable = false)
	private int indexingStatus = 0;

	@Column(name = "ld_signed", nullable = false)
	private int signed = 0;

	@Column(name = "ld_immutable", nullable = false)
	private int immutable = 0;

	@Column(name = "ld_published", nullable = false)
	private int published = 1;

	@Column(name = "ld_startpublishing")
	private Date startPublishing;

	@Column(name = "ld_stoppublishing")
	private Date stopPublishing;

	@Column(name = "ld_customid", length = 200)
	private String customId;

	/**
	 * SHA-256 of the file, hexadecimal
	 */
	@Column(name = "ld_digest", length = 255)
	private String digest;

	/**
	 * The tags, comma-separated
	 */
	@Column(name = "ld_tgs", length = 1000)
	private String tgs;

	@Column(name = "ld_color", length = 255)
	private String color;

	@Column(name = "ld_comment", length = 4000)
	private String comment;

	@Column(name = "ld_templateid")
	private Long templateId;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ld_templateid", insertable = false, updatable = false)
	private Template template;

	@Column(name = "ld_templatename", length = 255)
	private String templateName;

	@Column(name = "ld_fillerid")
	private Long fillerId;

	/**
	 * The name of the filler, as read from an index before it is resolved to an id
	 */
	@Transient
	private String fillerName;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "ld_fillmode")
	private FillMode fillMode = FillMode.ALL;

	/**
	 * The id of the folder that contains the document
	 */
	public abstract Long getFolderId();

	/**
	 * Copies the metadata of another document or version: everything but the id, the dates of the
	 * record and what is specific of a document or of a version. The attributes are copied one by
	 * one.
	 */
	public void copyAttributes(AbstractDocument source) {
		setTenantId(source.getTenantId());
		this.fileName = source.fileName;
		this.version = source.version;
		this.fileVersion = source.fileVersion;
		this.revision = source.revision;
		this.date = source.date;
		this.creation = source.creation;
		this.creator = source.creator;
		this.creatorId = source.creatorId;
		this.publisher = source.publisher;
		this.publisherId = source.publisherId;
		this.status = source.status;
		this.type = source.type;
		this.language = source.language;
		this.fileSize = source.fileSize;
		this.indexingStatus = source.indexingStatus;
		this.signed = source.signed;
		this.immutable = source.immutable;
		this.published = source.published;
		this.startPublishing = source.startPublishing;
		this.stopPublishing = source.stopPublishing;
		this.customId = source.customId;
		this.digest = source.digest;
		this.color = source.color;
		this.comment = source.comment;
		this.templateId = source.templateId;
		this.template = source.template;
		this.templateName = source.templateName;
		this.fillerId = source.fillerId;
		this.fillerName = source.fillerName;
		this.fillMode = source.fillMode;
		setTags(source.getTags());
		setAttributes(source.getAttributes());
	}

	/**
	 * Sets a copy of the given attributes: a map of its own with copies of the attributes
	 */
	@Override
	public void setAttributes(Map<String, Attribute> attributes) {
		Map<String, Attribute> copy = new HashMap<>();
		if (attributes != null)
			attributes.forEach((name, attribute) -> copy.put(name, attribute != null ? new Attribute(attribute) : null));
		super.setAttributes(copy);
	}

	/**
	 * The tags, from the comma-separated ld_tgs
	 */
	public Set<String> getTags() {
		Set<String> tags = new TreeSet<>();
		if (tgs != null)
			Arrays.stream(tgs.split(",")).map(String::trim).filter(t -> !t.isEmpty()).forEach(tags::add);
		return tags;
	}

	/**
	 * Sets the tags, which also rewrites ld_tgs; null means no tags
	 */
	public void setTags(Set<String> tags) {
		this.tgs = tags == null || tags.isEmpty() ? null
				: tags.stream().filter(t -> t != null && !t.isBlank()).map(String::trim).sorted()
						.collect(Collectors.joining(","));
	}

	/**
	 * Sets the tags from a set of words, each one a tag; null means no tags
	 */
	public void setTagsFromWords(Set<String> words) {
		setTags(words);
	}

	public Locale getLocale() {
		if (language == null || language.isBlank())
			return null;
		String[] parts = language.trim().replace('-', '_').split("_", 3);
		return switch (parts.length) {
		case 1 -> new Locale(parts[0]);
		case 2 -> new Locale(parts[0], parts[1]);
		default -> new Locale(parts[0], parts[1], parts[2]);
		};
	}

	public void setLocale(Locale locale) {
		this.language = locale != null ? locale.toString() : null;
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

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getCreation() {
		return creation;
	}

	public void setCreation(Date creation) {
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

	public long getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(long publisherId) {
		this.publisherId = publisherId;
	}

	public DocumentStatus getStatus() {
		return status;
	}

	public void setStatus(DocumentStatus status) {
		this.status = status;
	}

	/**
	 * Sets the status from its ordinal
	 * 
	 * @throws ArrayIndexOutOfBoundsException when no status has that ordinal
	 */
	public void setStatus(int status) {
		this.status = DocumentStatus.values()[status];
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

	public int getIndexingStatus() {
		return indexingStatus;
	}

	public void setIndexingStatus(int indexingStatus) {
		this.indexingStatus = indexingStatus;
	}

	public boolean isSigned() {
		return signed == 1;
	}

	/**
	 * 1 when signed, else 0
	 */
	public int getSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed ? 1 : 0;
	}

	public void setSigned(int signed) {
		this.signed = signed;
	}

	public boolean isImmutable() {
		return immutable == 1;
	}

	/**
	 * 1 when immutable, else 0
	 */
	public int getImmutable() {
		return immutable;
	}

	public void setImmutable(boolean immutable) {
		this.immutable = immutable ? 1 : 0;
	}

	public void setImmutable(int immutable) {
		this.immutable = immutable;
	}

	public boolean isPublished() {
		return published == 1;
	}

	/**
	 * 1 when published, else 0
	 */
	public int getPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published ? 1 : 0;
	}

	public void setPublished(int published) {
		this.published = published;
	}

	public Date getStartPublishing() {
		return startPublishing;
	}

	public void setStartPublishing(Date startPublishing) {
		this.startPublishing = startPublishing;
	}

	public Date getStopPublishing() {
		return stopPublishing;
	}

	public void setStopPublishing(Date stopPublishing) {
		this.stopPublishing = stopPublishing;
	}

	public String getCustomId() {
		return customId;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getTgs() {
		return tgs;
	}

	public void setTgs(String tgs) {
		this.tgs = tgs;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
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

	/**
	 * Sets the template by id; a template object of another id is dropped
	 */
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
		if (template != null && (templateId == null || template.getId() != templateId.longValue()))
			template = null;
	}

	public Template getTemplate() {
		return template;
	}

	/**
	 * Sets the template, with its id and name
	 */
	public void setTemplate(Template template) {
		this.template = template;
		this.templateId = template != null && template.getId() != 0 ? template.getId() : null;
		this.templateName = template != null ? template.getName() : null;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	@Override
	public Long getFillerId() {
		return fillerId;
	}

	@Override
	public void setFillerId(Long fillerId) {
		this.fillerId = fillerId;
	}

	public String getFillerName() {
		return fillerName;
	}

	public void setFillerName(String fillerName) {
		this.fillerName = fillerName;
	}

	@Override
	public FillMode getFillMode() {
		return fillMode;
	}

	@Override
	public void setFillMode(FillMode fillMode) {
		this.fillMode = fillMode;
	}

	@Override
	public String toString() {
		return "%d - %s".formatted(getId(), fileName);
	}
}
