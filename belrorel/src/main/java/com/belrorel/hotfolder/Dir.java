package com.belrorel.hotfolder;

import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.spring.Context;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a local directory containing files to import
 */
public class Dir {

	private String path;

	private Long targetFolderId;

	private Integer maxSize = null;

	private String includes = "*.pdf,*.doc,*.xls";

	private String excludes = "*~,#*#,.#*,%*%,._*,.DS_Store";

	private String tags = "";

	private String language="en";
	
	private Long templateId;

	private int depth = 20;

	private int delImport = 0;

	private static Dir instance;
	
	/**
	 * Lazily created shared instance; the configuration is read once, on the first call.
	 */
	public static Dir get() {
		if (instance == null)
			instance = new Dir();
		return instance;
	}
	
	/**
	 * Reads folder.0.* from the Spring context. folder.0.target is required and must be a number
	 * after trimming, otherwise construction throws. Only the exact value true enables delete.
	 * Path, depth, includes, excludes and locale are always set from configuration, replacing the
	 * field initializers; tags and template are set only when non-empty, so tags otherwise stay
	 * empty.
	 */
	private Dir() { 
		ContextProperties config = Context.get().getBean(ContextProperties.class);
		setPath(config.getProperty("folder.0.path"));
		setDelImport("true".equals(config.getProperty("folder.0.delete"))?1:0);
		setDepth(config.getInt("folder.0.depth"));
		setExcludes(config.getProperty("folder.0.excludes"));
		setIncludes(config.getProperty("folder.0.includes"));
		setLanguage(config.getProperty("folder.0.locale"));
		setTargetFolderId(Long.parseLong(config.getProperty("folder.0.target").trim()));
		setMaxSize(null);
		
		if (StringUtils.isNotEmpty(config.getProperty("folder.0.template")))
			setTemplateId(Long.parseLong(config.getProperty("folder.0.template")));
		
		if (StringUtils.isNotEmpty(config.getProperty("folder.0.tags")))
			setTags(config.getProperty("folder.0.tags"));
	}

	public String getPath() {
		return path;
	}

	public File getRoot() {
		return new File(path);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Long getTargetFolderId() {
		return targetFolderId;
	}

	public void setTargetFolderId(Long targetFolderId) {
		this.targetFolderId = targetFolderId;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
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

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getDelImport() {
		return delImport;
	}

	public void setDelImport(int delImport) {
		this.delImport = delImport;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Gets the relative path of a file
	 * 
	 * @param file the file of which you want to get the path
	 * @return path with respect to the current local folder
	 * 
	 */
	public String getRelativePath(File file) {
		String absolutePath = file.getAbsolutePath();

		File localFolder = new File(getPath());
		String localPath = localFolder.getAbsolutePath();
		// Assumes the file lies under the root and strips the root's length. Example: root /in and
		// file /in/a/b.pdf give a/b.pdf; the root itself gives an empty string.
		String relativePath = absolutePath.substring(localPath.length());

		// Convert separator in case of Windows
		relativePath = relativePath.replace('\\', '/');

		// Remove the leading slash
		if (relativePath.startsWith("/"))
			relativePath = relativePath.substring(1);

		return relativePath;
	}

	/**
	 * Creates a file appending a relative path to the current local folder
	 * 
	 * @param relativePath path relative to the current local folder
	 * @return the corresponding file
	 */
	public File getFile(String relativePath) {
		// Joins with '/' regardless of platform.
		return new File("%s/%s".formatted(getPath(), relativePath));
	}
}
