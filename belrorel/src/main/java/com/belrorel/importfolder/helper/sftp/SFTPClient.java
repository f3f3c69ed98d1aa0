package com.belrorel.importfolder.helper.sftp;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/**
 * Holds an open SFTP connection: the SSH session, the channel opened on it and the same channel
 * seen as SFTP channel. The connection is opened and configured by the caller (credentials, host
 * key checking, current remote directory); this class only operates on it and closes it in
 * {@link #logout()}. Relative paths are resolved by the server against the channel's current
 * directory.
 */
public class SFTPClient {

	private static final Logger log = LoggerFactory.getLogger(SFTPClient.class);

	private Session session;

	private Channel channel;

	private ChannelSftp sftpChannel;

	/**
	 * Constructor
	 * 
	 * @param session the connected SSH session
	 * @param channel the connected channel opened on the session
	 * @param sftpChannel the same channel as SFTP channel
	 */
	public SFTPClient(Session session, Channel channel, ChannelSftp sftpChannel) {
		this.session = session;
		this.channel = channel;
		this.sftpChannel = sftpChannel;
	}

	/**
	 * Lists a remote directory. The entries are returned as sent by the server, so the "." and ".."
	 * entries are included.
	 * 
	 * @param path the remote directory
	 * 
	 * @return the entries of the directory
	 * 
	 * @throws SftpException if the directory cannot be listed
	 */
	public List<LsEntry> ls(String path) throws SftpException {
		return new ArrayList<>(sftpChannel.ls(path));
	}

	/**
	 * Downloads a remote file, writing its content into the given stream. The stream is not
	 * closed.
	 * 
	 * @param path the remote file
	 * @param os where to write the content
	 * 
	 * @throws SftpException if the file cannot be read
	 */
	public void retrieveFile(String path, OutputStream os) throws SftpException {
		sftpChannel.get(path, os);
	}

	/**
	 * Deletes a remote file
	 * 
	 * @param path the remote file
	 * 
	 * @throws SftpException if the file cannot be deleted
	 */
	public void rm(String path) throws SftpException {
		sftpChannel.rm(path);
	}

	/**
	 * Deletes a remote directory, that must be empty
	 * 
	 * @param path the remote directory
	 * 
	 * @throws SftpException if the directory cannot be deleted
	 */
	public void rmdir(String path) throws SftpException {
		sftpChannel.rmdir(path);
	}

	/**
	 * Closes the channel and disconnects the session. Calling it more than once is harmless.
	 */
	public void logout() {
		if (sftpChannel != null)
			sftpChannel.exit();
		if (channel != null)
			channel.disconnect();
		if (session != null)
			session.disconnect();
		log.debug("***   SFTP session disconnected.   ***");
	}
}
