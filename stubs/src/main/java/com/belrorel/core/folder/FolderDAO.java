package com.belrorel.core.folder;

import java.util.Collection;
import java.util.List;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.PersistentObjectDAO;
import com.belrorel.util.spring.Context;

/**
 * Stand-in for the document server's data access object of the {@link Folder}s
 */
public interface FolderDAO extends PersistentObjectDAO<Folder> {

	/**
	 * Looks up the DAO bean from the Spring context
	 */
	static FolderDAO get() {
		return Context.get(FolderDAO.class);
	}

	/**
	 * The folder with the given id, or null when there is none or it is deleted
	 */
	public Folder findFolder(long folderId) throws PersistenceException;

	/**
	 * The folder with the given id, or null when there is none or it is deleted
	 * 
	 * @param initialize true to load the collections as well
	 */
	public Folder findFolder(long folderId, boolean initialize) throws PersistenceException;

	/**
	 * The root folder of the tenant, or null when the tenant has none
	 */
	public Folder findRoot(long tenantId) throws PersistenceException;

	/**
	 * The workspaces of the tenant, by name
	 */
	public List<Folder> findWorkspaces(long tenantId) throws PersistenceException;

	/**
	 * Makes sure the folders of a path exist under a parent folder, creating the missing ones in
	 * the parent's tenant. The path is made of names separated by slashes (or backslashes), like
	 * "a/b/c" or "/a/b"; empty names are skipped. A folder created right under the root is a
	 * workspace. For each folder created a copy of the transaction is stored as its history.
	 * 
	 * @param parent the folder the path starts from
	 * @param path the names of the folders
	 * @param inheritRights true to have the new folders take their readers from the parent,
	 *        false to give them a copy of the parent's readers
	 * @param transaction who creates the folders; may be null for no history
	 * 
	 * @return the last folder of the path, or the parent when the path has no names
	 */
	public Folder createPath(Folder parent, String path, boolean inheritRights, FolderHistory transaction)
			throws PersistenceException;

	/**
	 * The path of a folder from the root, like /Default/a/b; the root's path is /
	 * 
	 * @return the path, or null when there is no such folder
	 */
	public String computePathExtended(long folderId) throws PersistenceException;

	/**
	 * The ids of a folder and of all the folders below it
	 * 
	 * @param rootId the top folder
	 * @param includeDeleted true to also go through the deleted folders
	 */
	public Collection<Long> findFolderIdInTree(long rootId, boolean includeDeleted) throws PersistenceException;

	/**
	 * Tells if the user may read the folder: the administrator may read every folder, the others
	 * only those that list them among the readers
	 */
	public boolean isReadAllowed(long folderId, long userId) throws PersistenceException;

	/**
	 * Creates the root folder and the Default workspace of a tenant, when missing
	 * 
	 * @return the root folder
	 */
	public Folder createTenantFolders(long tenantId) throws PersistenceException;
}
