package com.belrorel.impex;

import com.belrorel.core.document.Version;

/**
 * A document of an archive index: the version data written in the index, plus where the document
 * is. It is read from an index.xml and never stored: the archive read from an index has these as
 * its entries.
 */
public class IndexVersion extends Version {

	private static final long serialVersionUID = 1L;

	/**
	 * The folder path of the document in the repository, like /Default/letters (the
	 * &lt;pathextended&gt; element)
	 */
	private String path;

	/**
	 * The file of the document, relative to the archive folder and without a leading slash, like
	 * docs/Default/letters/a.pdf (the &lt;path&gt; element)
	 */
	private String diskPath;

	public IndexVersion() {
		super();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDiskPath() {
		return diskPath;
	}

	public void setDiskPath(String diskPath) {
		this.diskPath = diskPath;
	}
}
