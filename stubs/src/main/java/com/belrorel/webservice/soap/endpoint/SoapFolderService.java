package com.belrorel.webservice.soap.endpoint;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.folder.FolderHistory;
import com.belrorel.core.security.user.User;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.model.WSFolder;
import com.belrorel.webservice.soap.FolderService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceException;

/**
 * Stand-in for the document server's Folder SOAP service, on the folders of the session's tenant
 */
@WebService(endpointInterface = "com.belrorel.webservice.soap.FolderService", serviceName = "Folder", targetNamespace = "http://ws.belrorel.com")
public class SoapFolderService extends AbstractService implements FolderService {

	@Override
	public WSFolder getFolder(String sid, long folderId) {
		validateSession(sid);
		try {
			return toWSFolder(FolderDAO.get().findFolder(folderId));
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public WSFolder findByPath(String sid, String path) {
		User user = validateSession(sid);
		try {
			Folder folder = FolderDAO.get().findRoot(user.getTenantId());
			for (String name : path.split("/"))
				if (folder != null && !name.isEmpty()) {
					List<Folder> children = children(folder.getId(), name);
					folder = children.isEmpty() ? null : children.get(0);
				}
			return toWSFolder(folder);
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	/**
	 * The folders in a parent, all or those with the given name
	 */
	private static List<Folder> children(long parentId, String name) throws PersistenceException {
		return FolderDAO.get().findByWhere(
				"_entity.parentId = :parentId and _entity.id <> _entity.parentId and _entity.deleted = 0"
						+ (name != null ? " and _entity.name = :name" : ""),
				name != null ? Map.of("parentId", parentId, "name", name) : Map.of("parentId", parentId),
				"order by _entity.name", null);
	}

	@Override
	public List<WSFolder> listChildren(String sid, long folderId) {
		validateSession(sid);
		try {
			return children(folderId, null).stream().map(AbstractService::toWSFolder).toList();
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public List<WSFolder> getPath(String sid, long folderId) {
		validateSession(sid);
		LinkedList<WSFolder> path = new LinkedList<>();
		try {
			Folder folder = FolderDAO.get().findFolder(folderId);
			while (folder != null) {
				path.addFirst(toWSFolder(folder));
				folder = folder.isRoot() ? null : FolderDAO.get().findFolder(folder.getParentId());
			}
		} catch (PersistenceException e) {
			throw error(e);
		}
		return path;
	}

	/**
	 * Deletes the folder, the folders below it and their documents; the root cannot be deleted
	 */
	@Override
	public void delete(String sid, long folderId) {
		validateSession(sid);
		try {
			Folder folder = FolderDAO.get().findFolder(folderId);
			if (folder == null || folder.isRoot())
				throw new WebServiceException("Cannot delete the folder " + folderId);
			for (Long id : new ArrayList<>(FolderDAO.get().findFolderIdInTree(folderId, false))) {
				for (Long docId : DocumentDAO.get().findDocIdByFolder(id, null))
					DocumentDAO.get().delete(docId);
				FolderDAO.get().delete(id);
			}
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public WSFolder createPath(String sid, long parentId, String path) {
		User user = validateSession(sid);
		try {
			Folder parent = FolderDAO.get().findFolder(parentId);
			if (parent == null)
				throw new WebServiceException("Folder %d not found".formatted(parentId));
			FolderHistory transaction = new FolderHistory();
			transaction.setUser(user);
			transaction.setSessionId(sid);
			return toWSFolder(FolderDAO.get().createPath(parent, path, true, transaction));
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public void rename(String sid, long folderId, String name) {
		validateSession(sid);
		try {
			Folder folder = FolderDAO.get().findFolder(folderId);
			if (folder == null || folder.isRoot())
				throw new WebServiceException("Cannot rename the folder " + folderId);
			folder.setName(name);
			FolderDAO.get().store(folder);
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public WSFolder create(String sid, WSFolder folder) {
		return createPath(sid, folder.getParentId(), folder.getName());
	}
}
