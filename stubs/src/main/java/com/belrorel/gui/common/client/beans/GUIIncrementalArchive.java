package com.belrorel.gui.common.client.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the document server's GUIIncrementalArchive: the GWT bean of the configuration of
 * incremental export archives: the prefix of the archives' names, the frequency in days of a new
 * archive, the folder whose documents are archived and the templates of the documents to archive.
 */
public class GUIIncrementalArchive implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private String prefix;

	/**
	 * Days between two archives
	 */
	private int frequency;

	/**
	 * The folder to archive, null for no restriction on the folder
	 */
	private GUIFolder folder;

	/**
	 * The templates of the documents to archive; empty for any template
	 */
	private List<GUITemplate> templates = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public GUIFolder getFolder() {
		return folder;
	}

	public void setFolder(GUIFolder folder) {
		this.folder = folder;
	}

	/**
	 * @param templates the templates, null for none
	 */
	public void setTemplates(List<GUITemplate> templates) {
		this.templates = templates != null ? templates : new ArrayList<>();
	}

	/**
	 * The identifiers of the templates, in their order
	 * 
	 * @return a new list
	 */
	public List<Long> getTemplateIds() {
		List<Long> ids = new ArrayList<>();
		for (GUITemplate template : templates)
			ids.add(template.getId());
		return ids;
	}
}
