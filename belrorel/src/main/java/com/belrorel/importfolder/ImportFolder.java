/*
 * Holds the persisted settings of one import folder: where its files live (provider, host, port,
 * path, credentials), which files qualify, and how they land in a target folder. Besides plain
 * accessors, it derives a library address and a display address from provider, host and path. It
 * also filters file names against include and exclude wildcards and maps the language column to a
 * Locale. Passwords are converted to and from a Base64 AES form; the password field holds that
 * encrypted form, so callers pass encryptPassword output to setPassword and read clear text
 * through getPasswordDecrypted.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistentObject;
import com.belrorel.core.filler.Fillable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * An Import Folder: a local or remote folder whose files are imported into a
 * target folder of the repository
 */
@Entity
@Table(name = "ld_importfolder")
@Cacheable
public class ImportFolder extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Key of the encryption of the stored passwords
	 */
	private static final byte[] PASSWORD_KEY = "ld-importfolder!".getBytes(StandardCharsets.UTF_8);

	/**
	 * One of file, smb, smb2, smb3, ftp, ftps, sftp
	 */
	@Column(name = "ld_provider", length = 255)
	private String provider = "file";

	@Column(name = "ld_path", length = 255)
	private String path;

	@Column(name = "ld_host", length = 255)
	private String host;

	@Column(name = "ld_port", length = 255)
	private String port;

	@Column(name = "ld_domain", length = 255)
	private String domain;

	@Column(name = "ld_username", length = 255)
	private String username;

	/**
	 * Holds the Base64 text produced by encryptPassword, not clear text; the copy constructor
	 * copies it as is.
	 */
	@Column(name = "ld_password", length = 255)
	private String password;

	@Column(name = "ld_enabled", nullable = false)
	private boolean enabled = true;

	@Column(name = "ld_depth", nullable = false)
	private int depth = 5;

	@Column(name = "ld_batch", nullable = false)
	private long batch = 1000;

	@Column(name = "ld_delimport", nullable = false)
	private boolean delImport = false;

	@Column(name = "ld_importempty", nullable = false)
	private boolean importEmpty = false;

	@Column(name = "ld_includes", length = 255)
	private String includes;

	@Column(name = "ld_excludes", length = 255)
	private String excludes;

	/**
	 * Maximum size of the files to import, in bytes
	 */
	@Column(name = "ld_maxsize")
	private Long maxSize;

	@Column(name = "ld_startdate")
	private Date startDate;

	@Column(name = "ld_language", length = 10)
	private String language = "en";

	@Column(name = "ld_tags", length = 4000)
	private String tags;

	/**
	 * IndexCSV resolves this id when it is constructed and fails with an IOException if the folder
	 * does not exist.
	 */
	@Column(name = "ld_targetid", nullable = false)
	private long targetFolderId;

	@Column(name = "ld_templateid")
	private Long templateId;

	@Column(name = "ld_fillerid")
	private Long fillerId;

	/**
	 * Stored as the enum ordinal, so reordering the Fillable.FillMode constants changes the
	 * meaning of rows already stored.
	 */
	@Column(name = "ld_fillmode")
	@Enumerated(EnumType.ORDINAL)
	private Fillable.FillMode fillMode;

	/**
	 * 0 checks in a new version of a changed file, 1 imports it as a new document
	 */
	@Column(name = "ld_updatepolicy", nullable = false)
	private int updatePolicy = 0;

	@Column(name = "ld_inheritrights", nullable = false)
	private boolean inheritRights = true;

	@Column(name = "ld_preventduplications", nullable = false)
	private boolean preventDuplications = false;

	@Column(name = "ld_recordhistory", nullable = false)
	private boolean recordHistory = true;

	@Column(name = "ld_automation", length = 4000)
	private String automation;

	@Column(name = "ld_automationafter", length = 4000)
	private String automationAfter;

	@Column(name = "ld_automationend", length = 4000)
	private String automationEnd;

	public ImportFolder() {
	}

	/**
	 * A copy of the source, not yet stored
	 */
	public ImportFolder(ImportFolder source) {
		// Copies the tenant and each of the 29 setting fields but not the id, so storing the copy
		// inserts a new row. Object fields such as startDate are shared by reference, not cloned.
		setTenantId(source.getTenantId());
		this.provider = source.provider;
		this.path = source.path;
		this.host = source.host;
		this.port = source.port;
		this.domain = source.domain;
		this.username = source.username;
		this.password = source.password;
		this.enabled = source.enabled;
		this.depth = source.depth;
		this.batch = source.batch;
		this.delImport = source.delImport;
		this.importEmpty = source.importEmpty;
		this.includes = source.includes;
		this.excludes = source.excludes;
		this.maxSize = source.maxSize;
		this.startDate = source.startDate;
		this.language = source.language;
		this.tags = source.tags;
		this.targetFolderId = source.targetFolderId;
		this.templateId = source.templateId;
		this.fillerId = source.fillerId;
		this.fillMode = source.fillMode;
		this.updatePolicy = source.updatePolicy;
		this.inheritRights = source.inheritRights;
		this.preventDuplications = source.preventDuplications;
		this.recordHistory = source.recordHistory;
		this.automation = source.automation;
		this.automationAfter = source.automationAfter;
		this.automationEnd = source.automationEnd;
	}

	/**
	 * The address of the folder: file://path for a local folder, smb://host/path/ for the SMB
	 * library
	 */
	public String getUrl() {
		if ("file".equals(provider))
			return "file://" + path;
		String url = "smb://%s%s".formatted(host, path.startsWith("/") ? path : "/" + path);
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * The address of the folder as shown to the user, e.g. \\host\share\folder for a share,
	 * ftp://host:21/folder for a remote folder, the path for a local folder
	 */
	public String getDisplayUrl() {
		if (provider == null || "file".equals(provider))
			return path;
		else if (provider.startsWith("smb"))
			return "\\\\%s%s".formatted(host, path.replace('/', '\\'));
		else
			return "%s://%s%s%s".formatted(provider, host, StringUtils.isNotEmpty(port) ? ":" + port : "", path);
	}

	/**
	 * Checks a file name against the comma separated wildcards of the includes and excludes: a
	 * name is allowed when it matches an include (or there are none) and no exclude
	 */
	public boolean isAllowed(String filename) {
		// A blank list never restricts. With includes "*.pdf, *.doc" and excludes "draft*":
		// "Report.PDF" passes (matching ignores case), "draft.pdf" is rejected by the exclude, and
		// "notes.txt" matches no include.
		return (StringUtils.isBlank(includes) || matches(filename, includes))
				&& (StringUtils.isBlank(excludes) || !matches(filename, excludes));
	}

	private static boolean matches(String filename, String wildcards) {
		// Each comma-separated entry is trimmed and blank entries, as in "*.pdf,,*.doc", are
		// skipped. It returns true at the first match and false when none matches.
		for (String wildcard : wildcards.split(","))
			if (StringUtils.isNotBlank(wildcard)
					&& FilenameUtils.wildcardMatch(filename, wildcard.trim(), org.apache.commons.io.IOCase.INSENSITIVE))
				return true;
		return false;
	}

	public Locale getLocale() {
		// setLocale stores Locale.toString output such as "pt_BR", so underscores are turned into
		// hyphens ("pt-BR") before forLanguageTag; a null language yields English.
		return language != null ? Locale.forLanguageTag(language.replace('_', '-')) : Locale.ENGLISH;
	}

	public void setLocale(Locale locale) {
		this.language = locale != null ? locale.toString() : null;
	}

	public String getPasswordDecrypted() {
		// Throws IllegalStateException when the stored value was not produced by encryptPassword.
		return decryptPassword(password);
	}

	public static String encryptPassword(String password) {
		if (password == null)
			return null;
		try {
			// Uses AES in ECB mode with PKCS5 padding and encodes the ciphertext as Base64. Null
			// maps to null, and any cryptographic failure is rethrown unchecked as
			// IllegalStateException.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decryptPassword(String encrypted) {
		if (encrypted == null)
			return null;
		try {
			// Must use the same transformation and key as encryptPassword, so
			// decryptPassword(encryptPassword(p)) returns p. Input that is not valid Base64 or not
			// valid ciphertext ends in IllegalStateException.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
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

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public long getBatch() {
		return batch;
	}

	public void setBatch(long batch) {
		this.batch = batch;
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

	public String getIncludes() {
		return includes;
	}

	public void setIncludes(String includes) {
		this.includes = includes;
	}

	public String getExcludes() {
		return excludes;
	}

	public void setExcludes(String excludes) {
		this.excludes = excludes;
	}

	public Long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(Long maxSize) {
		this.maxSize = maxSize;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public long getTargetFolderId() {
		return targetFolderId;
	}

	public void setTargetFolderId(long targetFolderId) {
		this.targetFolderId = targetFolderId;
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

	public Fillable.FillMode getFillMode() {
		return fillMode;
	}

	public void setFillMode(Fillable.FillMode fillMode) {
		this.fillMode = fillMode;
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
}
