/*
 * Holds a share entry's path and name beside its SMB metadata, and answers directory, size and
 * timestamp queries by reading that metadata's standard and basic information blocks.
 */
package com.belrorel.importfolder.helper.smb3;

import com.hierynomus.msfscc.fileinformation.FileAllInformation;

import java.util.Date;

/**
 * Wraps an entry of SMB 3 share
 * 
 */
public class SMB3File {

	private String name;

	private String path;

	/**
	 * Metadata supplied by the caller; every query method below dereferences it, so it must be
	 * non-null.
	 */
	private FileAllInformation wrappedEntry;

	public SMB3File(String path, String name, FileAllInformation wrappedEntry) {
		this.path = path;
		this.name = name;
		this.wrappedEntry = wrappedEntry;
	}

	public String getPath() {
		return path;
	}

	public FileAllInformation getWrappedEntry() {
		return wrappedEntry;
	}

	public boolean isDirectory() {
		return wrappedEntry.getStandardInformation().isDirectory();
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		// The end-of-file offset, which is the file's length in bytes.
		return wrappedEntry.getStandardInformation().getEndOfFile();
	}

	public Date getLastModified() {
		// Converts the SMB FileTime to a Date on each call.
		return wrappedEntry.getBasicInformation().getLastWriteTime().toDate();
	}

	public Date getCreation() {
		return wrappedEntry.getBasicInformation().getCreationTime().toDate();
	}
}
