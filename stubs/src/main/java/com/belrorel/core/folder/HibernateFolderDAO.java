package com.belrorel.core.folder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.user.User;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link FolderDAO}
 */
@Repository("folderDAO")
public class HibernateFolderDAO extends HibernatePersistentObjectDAO<Folder> implements FolderDAO {

	/**
	 * Guards against a loop in the parents
	 */
	private static final int MAX_DEPTH = 1000;

	/**
	 * Id of the root folder of the default tenant
	 */
	private static final long ROOT_ID = 5L;

	protected HibernateFolderDAO() {
		super(Folder.class);
		log = LoggerFactory.getLogger(HibernateFolderDAO.class);
	}

	@Override
	public Folder findFolder(long folderId) throws PersistenceException {
		return findFolder(folderId, false);
	}

	@Override
	public Folder findFolder(long folderId, boolean initialize) throws PersistenceException {
		Folder folder = findById(folderId, initialize);
		return folder != null && folder.getDeleted() == 0 ? folder : null;
	}

	@Override
	public Folder findRoot(long tenantId) throws PersistenceException {
		List<Folder> roots = findByWhere("_entity.id = _entity.parentId and _entity.tenantId = :tenantId",
				Map.of("tenantId", tenantId), "order by _entity.id", null);
		return roots.isEmpty() ? null : roots.get(0);
	}

	@Override
	public List<Folder> findWorkspaces(long tenantId) throws PersistenceException {
		return findByWhere("_entity.type = :type and _entity.tenantId = :tenantId and _entity.id <> _entity.parentId",
				Map.of("type", Folder.TYPE_WORKSPACE, "tenantId", tenantId), "order by _entity.name", null);
	}

	@Override
	public synchronized Folder createTenantFolders(long tenantId) throws PersistenceException {
		Folder root = findRoot(tenantId);
		if (root == null) {
			// The clients take the id 5 for the root: the first folder of the database gets it
			if (queryForList("select count(*) from ld_folder", Long.class).get(0) == 0)
				jdbcUpdate("alter table ld_folder alter column ld_id restart with " + ROOT_ID);
			root = new Folder(Folder.ROOT_NAME);
			root.setTenantId(tenantId);
			store(root);
			// The root is its own parent
			root.setParentId(root.getId());
			store(root);
		}
		createPath(root, Folder.DEFAULT_WORKSPACE_NAME, false, null);
		return root;
	}

	@Override
	public synchronized Folder createPath(Folder parent, String path, boolean inheritRights,
			FolderHistory transaction) throws PersistenceException {
		if (parent == null)
			throw new PersistenceException("No parent folder for the path %s".formatted(path));
		if (path == null)
			return parent;

		Folder current = parent;
		for (String name : path.replace('\\', '/').split("/")) {
			if (name.isEmpty())
				continue;
			Folder child = findChild(current, name);
			if (child == null)
				child = createChild(current, name, inheritRights, transaction);
			current = child;
		}
		return current;
	}

	private Folder findChild(Folder parent, String name) throws PersistenceException {
		List<Folder> children = findByWhere(
				"_entity.parentId = :parentId and _entity.name = :name and _entity.id <> _entity.parentId",
				Map.of("parentId", parent.getId(), "name", name), "order by _entity.id", null);
		return children.isEmpty() ? null : children.get(0);
	}

	private Folder createChild(Folder parent, String name, boolean inheritRights, FolderHistory transaction)
			throws PersistenceException {
		Folder folder = new Folder(name);
		folder.setTenantId(parent.getTenantId());
		folder.setParentId(parent.getId());
		folder.setType(parent.isRoot() ? Folder.TYPE_WORKSPACE : Folder.TYPE_DEFAULT);
		if (transaction != null) {
			folder.setCreatorId(transaction.getUserId());
			folder.setCreator(transaction.getUsername());
		}
		if (inheritRights) {
			folder.setSecurityRef(parent.getSecurityRef() != null ? parent.getSecurityRef() : parent.getId());
		} else {
			folder.setReaderIds(findReaderIds(parent.getId()));
		}
		store(folder);
		log.debug("Created folder {} in folder {}", name, parent.getId());

		if (transaction != null)
			saveHistory(folder, transaction, FolderHistory.EVENT_FOLDER_CREATED);
		return folder;
	}

	private void saveHistory(Folder folder, FolderHistory transaction, String event) throws PersistenceException {
		FolderHistory history = new FolderHistory(transaction);
		history.setTenantId(folder.getTenantId());
		history.setEvent(event);
		history.setDate(new Date());
		history.setFolderId(folder.getId());
		history.setFilename(folder.getName());
		history.setPath(computePathExtended(folder.getId()));
		history.setLastModified(new Date());
		execute(session -> {
			session.persist(history);
			return null;
		});
	}

	@Override
	public String computePathExtended(long folderId) throws PersistenceException {
		return execute(session -> {
			Folder folder = session.get(Folder.class, folderId);
			if (folder == null)
				return null;
			StringBuilder path = new StringBuilder();
			int depth = 0;
			while (folder != null && !folder.isRoot() && depth++ < MAX_DEPTH) {
				path.insert(0, folder.getName()).insert(0, '/');
				folder = session.get(Folder.class, folder.getParentId());
			}
			return path.length() == 0 ? "/" : path.toString();
		});
	}

	@Override
	public Collection<Long> findFolderIdInTree(long rootId, boolean includeDeleted) throws PersistenceException {
		String deletedCondition = includeDeleted ? "" : " and f.deleted = 0";
		return execute(session -> {
			Set<Long> ids = new LinkedHashSet<>();
			Folder root = session.get(Folder.class, rootId);
			if (root == null || (!includeDeleted && root.getDeleted() != 0))
				return ids;
			ids.add(rootId);
			List<Long> level = List.of(rootId);
			int depth = 0;
			while (!level.isEmpty() && depth++ < MAX_DEPTH) {
				List<Long> children = session.createQuery(
						"select f.id from Folder f where f.parentId in (:parents) and f.id <> f.parentId"
								+ deletedCondition,
						Long.class).setParameter("parents", level).list();
				level = new ArrayList<>();
				for (Long child : children)
					if (ids.add(child))
						level.add(child);
			}
			return ids;
		});
	}

	@Override
	public boolean isReadAllowed(long folderId, long userId) throws PersistenceException {
		User user = execute(session -> session.get(User.class, userId));
		if (user == null || user.getDeleted() != 0)
			return false;
		if (user.isAdmin())
			return true;
		return findReaderIds(folderId).contains(userId);
	}

	/**
	 * The readers that apply to a folder: its own, or those of the folder it references
	 */
	private Set<Long> findReaderIds(long folderId) throws PersistenceException {
		return execute(session -> {
			Folder folder = session.get(Folder.class, folderId);
			if (folder == null)
				return new HashSet<Long>();
			if (folder.getSecurityRef() != null) {
				Folder reference = session.get(Folder.class, folder.getSecurityRef());
				if (reference != null)
					folder = reference;
			}
			return new HashSet<>(folder.getReaderIds());
		});
	}
}
