/*
 * Pairs an FTPFile from a server listing with the full remote path it was found at, since the
 * listing entry holds only its own name. The accessors, mutators, equals, hashCode and toString
 * overridden here all delegate to the wrapped entry, so the state inherited from FTPFile is left
 * unset. Only getPath and getWrappedFile read this class's own fields.
 */
package com.belrorel.importfolder.helper.ftp;

import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFile extends FTPFile {

	private static final long serialVersionUID = 1L;

	/**
	 * Full remote path such as "/in/sub/a.pdf"; getName returns only the listing name.
	 */
	private String path;

	/**
	 * Null when built from a path alone, as FTPHelper does for downloads; then only getPath and
	 * getWrappedFile work, and every delegating method throws NullPointerException.
	 */
	private FTPFile wrappedFile;

	public FtpFile(String path, FTPFile wrappedFile) {
		this.path = path;
		this.wrappedFile = wrappedFile;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality ignores the path and follows the wrapped entry's own equals, matching hashCode,
		// so two FtpFiles at different paths that wrap equal entries compare equal.
		return obj instanceof FtpFile && wrappedFile.equals(((FtpFile) obj).wrappedFile);
	}

	@Override
	public String getGroup() {
		return wrappedFile.getGroup();
	}

	@Override
	public int getHardLinkCount() {
		return wrappedFile.getHardLinkCount();
	}

	@Override
	public String getLink() {
		return wrappedFile.getLink();
	}

	@Override
	public String getName() {
		return wrappedFile.getName();
	}

	@Override
	public String getRawListing() {
		return wrappedFile.getRawListing();
	}

	@Override
	public long getSize() {
		return wrappedFile.getSize();
	}

	@Override
	public Calendar getTimestamp() {
		return wrappedFile.getTimestamp();
	}

	@Override
	public int getType() {
		return wrappedFile.getType();
	}

	@Override
	public String getUser() {
		return wrappedFile.getUser();
	}

	@Override
	public boolean hasPermission(int access, int permission) {
		return wrappedFile.hasPermission(access, permission);
	}

	@Override
	public int hashCode() {
		return wrappedFile.hashCode();
	}

	@Override
	public boolean isDirectory() {
		return wrappedFile.isDirectory();
	}

	@Override
	public boolean isFile() {
		return wrappedFile.isFile();
	}

	@Override
	public boolean isSymbolicLink() {
		return wrappedFile.isSymbolicLink();
	}

	@Override
	public boolean isUnknown() {
		return wrappedFile.isUnknown();
	}

	@Override
	public boolean isValid() {
		return wrappedFile.isValid();
	}

	@Override
	public void setGroup(String group) {
		wrappedFile.setGroup(group);
	}

	@Override
	public void setHardLinkCount(int links) {
		wrappedFile.setHardLinkCount(links);
	}

	@Override
	public void setLink(String link) {
		wrappedFile.setLink(link);
	}

	@Override
	public void setName(String name) {
		wrappedFile.setName(name);
	}

	@Override
	public void setPermission(int access, int permission, boolean value) {
		wrappedFile.setPermission(access, permission, value);
	}

	@Override
	public void setRawListing(String rawListing) {
		wrappedFile.setRawListing(rawListing);
	}

	@Override
	public void setSize(long size) {
		wrappedFile.setSize(size);
	}

	@Override
	public void setTimestamp(Calendar date) {
		wrappedFile.setTimestamp(date);
	}

	@Override
	public void setType(int type) {
		wrappedFile.setType(type);
	}

	@Override
	public void setUser(String user) {
		wrappedFile.setUser(user);
	}

	@Override
	public String toFormattedString() {
		return wrappedFile.toFormattedString();
	}

	@Override
	public String toFormattedString(String format) {
		return wrappedFile.toFormattedString(format);
	}

	@Override
	public String toString() {
		return wrappedFile.toString();
	}

	public String getPath() {
		return path;
	}

	public FTPFile getWrappedFile() {
		return wrappedFile;
	}
}
