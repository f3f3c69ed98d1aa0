package com.belrorel.gui.common.client.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the document server's GUIImportFolder: the GWT bean of an import folder, the
 * settings the web client edits.
 */
public class GUIImportFolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	/**
	 * The path to read; for an SMB share the whole path, host included.
	 */
	private String path;

	private String domain;

	private String username;

	private String password;

	private String host;

	private Integer port;

	private int depth;

	private boolean enabled;

	private boolean delImport;

	private boolean importEmpty;

	private String excludes;

	private String includes;

	/**
	 * Maximum size of the files to import, in KB; null means no limit.
	 */
	private Long maxSize;

	private String provider;

	private String tags;

	private Long templateId;

	private Long fillerId;

	/**
	 * Ordinal of the fill mode, or null when none is set.
	 */
	private Integer fillMode;

	private String language;

	private Date startDate;

	private int updatePolicy;

	private boolean inheritRights;

	private boolean preventDuplications;

	private boolean recordHistory;

	private long batch;

	private String automation;

	private String automationAfter;

	private String automationEnd;

	/**
	 * The folder documents are imported into.
	 */
	private GUIFolder target;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDelImport() {
		return delImport;
	}

	public void setDelImport(boolean delImport) {
		this.delImport = delImport;
	}

	public boolean isImportEmpty() {
		return importEmpty;
	}

	public void setImportEmpty(boolean importEmpty) {
		this.importEmpty = importEmpty;
	}

	public String getExcludes() {
		return excludes;
	}

	public void setExcludes(String excludes) {
		this.excludes = excludes;
	}

	public String getIncludes() {
		return includes;
	}

	public void setIncludes(String includes) {
		this.includes = includes;
	}

	public Long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(Long maxSize) {
		this.maxSize = maxSize;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Long getFillerId() {
		return fillerId;
	}

	public void setFillerId(Long fillerId) {
		this.fillerId = fillerId;
	}

	public Integer getFillMode() {
		return fillMode;
	}

	public void setFillMode(Integer fillMode) {
		this.fillMode = fillMode;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getUpdatePolicy() {
		return updatePolicy;
	}

	public void setUpdatePolicy(int updatePolicy) {
		this.updatePolicy = updatePolicy;
	}

	public boolean isInheritRights() {
		return inheritRights;
	}

	public void setInheritRights(boolean inheritRights) {
		this.inheritRights = inheritRights;
	}

	public boolean isPreventDuplications() {
		return preventDuplications;
	}

	public void setPreventDuplications(boolean preventDuplications) {
		this.preventDuplications = preventDuplications;
	}

	public boolean isRecordHistory() {
		return recordHistory;
	}

	public void setRecordHistory(boolean recordHistory) {
		this.recordHistory = recordHistory;
	}

	public long getBatch() {
		return batch;
	}

	public void setBatch(long batch) {
		this.batch = batch;
	}

	public String getAutomation() {
		return automation;
	}

	public void setAutomation(String automation) {
		this.automation = automation;
	}

	public String getAutomationAfter() {
		return automationAfter;
	}

	public void setAutomationAfter(String automationAfter) {
		this.automationAfter = automationAfter;
	}

	public String getAutomationEnd() {
		return automationEnd;
	}

	public void setAutomationEnd(String automationEnd) {
		this.automationEnd = automationEnd;
	}

	public GUIFolder getTarget() {
		return target;
	}

	public void setTarget(GUIFolder target) {
		this.target = target;
	}
}
