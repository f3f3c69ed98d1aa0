package com.belrorel.importfolder.helper.sftp;

import java.util.Date;

import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.SftpATTRS;

/**
 * Wraps an entry of an SFTP listing paired with its full remote path. The path is built by the
 * caller and never derived from the entry. Instances built with a null entry (a bare path, e.g. an
 * index file or a path read from an index) can serve only {@link #getPath()}, {@link #getName()}
 * and {@link #toString()}; the attribute getters then throw {@link IllegalStateException} because
 * no listing attributes are known.
 */
public class SFTPFile {

	private String path;

	private LsEntry wrappedEntry;

	/**
	 * Constructor
	 * 
	 * @param path the full remote path of the entry
	 * @param wrappedEntry the listing entry, may be null when only the path is known
	 */
	public SFTPFile(String path, LsEntry wrappedEntry) {
		this.path = path;
		this.wrappedEntry = wrappedEntry;
	}

	/**
	 * The full remote path, exactly as given to the constructor.
	 * 
	 * @return the remote path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * The file name as listed by the server. Without a listing entry, the last segment of the path
	 * is used.
	 * 
	 * @return the file name
	 */
	public String getName() {
		if (wrappedEntry != null)
			return wrappedEntry.getFilename();
		if (path == null)
			return null;
		String p = path;
		while (p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/**
	 * Whether the listed entry is a directory. Symbolic links are not followed, so a link to a
	 * directory is not a directory here.
	 * 
	 * @return true if the entry is a directory
	 */
	public boolean isDirectory() {
		return getAttrs().isDir();
	}

	/**
	 * The size in bytes as listed by the server.
	 * 
	 * @return the size in bytes
	 */
	public long getSize() {
		return getAttrs().getSize();
	}

	/**
	 * The modification time as listed by the server, with a precision of one second.
	 * 
	 * @return the last modification date
	 */
	public Date getLastModified() {
		// The protocol carries an unsigned 32 bit count of seconds since the epoch
		return new Date(Integer.toUnsignedLong(getAttrs().getMTime()) * 1000L);
	}

	private SftpATTRS getAttrs() {
		if (wrappedEntry == null)
			throw new IllegalStateException("No listing attributes available for " + path);
		return wrappedEntry.getAttrs();
	}

	/**
	 * The remote path, so that logging works also for instances without a listing entry.
	 */
	@Override
	public String toString() {
		return path;
	}
}
