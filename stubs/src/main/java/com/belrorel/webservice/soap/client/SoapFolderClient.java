package com.belrorel.webservice.soap.client;

import com.belrorel.webservice.model.WSFolder;
import com.belrorel.webservice.soap.FolderService;

import java.util.List;

/**
 * Stand-in for the document server's client of the Folder SOAP service
 */
public class SoapFolderClient extends SoapClient<FolderService> implements FolderService {

	public SoapFolderClient(String endpoint) {
		super(endpoint, FolderService.class, -1, true, -1);
	}

	@Override
	public WSFolder getFolder(String sid, long folderId) {
		return client.getFolder(sid, folderId);
	}

	@Override
	public WSFolder findByPath(String sid, String path) {
		return client.findByPath(sid, path);
	}

	@Override
	public List<WSFolder> listChildren(String sid, long folderId) {
		return client.listChildren(sid, folderId);
	}

	@Override
	public List<WSFolder> getPath(String sid, long folderId) {
		return client.getPath(sid, folderId);
	}

	@Override
	public void delete(String sid, long folderId) {
		client.delete(sid, folderId);
	}

	@Override
	public WSFolder createPath(String sid, long parentId, String path) {
		return client.createPath(sid, parentId, path);
	}

	@Override
	public void rename(String sid, long folderId, String name) {
		client.rename(sid, folderId, name);
	}

	@Override
	public WSFolder create(String sid, WSFolder folder) {
		return client.create(sid, folder);
	}
}
