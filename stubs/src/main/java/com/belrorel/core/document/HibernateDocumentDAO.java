package com.belrorel.core.document;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.folder.FolderDAO;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link DocumentDAO}
 */
@Repository("documentDAO")
public class HibernateDocumentDAO extends HibernatePersistentObjectDAO<Document> implements DocumentDAO {

	@Autowired
	private DocumentHistoryDAO historyDao;

	@Autowired
	private FolderDAO folderDao;

	protected HibernateDocumentDAO() {
		super(Document.class);
		log = LoggerFactory.getLogger(HibernateDocumentDAO.class);
	}

	@Override
	public Document findByCustomId(String customId, long tenantId) throws PersistenceException {
		return findByCustomId(customId, tenantId, false);
	}

	@Override
	public Document findByCustomId(String customId, long tenantId, boolean initialize) throws PersistenceException {
		if (customId == null)
			return null;
		List<Document> documents = findByWhere("_entity.customId = :customId and _entity.tenantId = :tenantId",
				Map.of("customId", customId, "tenantId", tenantId), "order by _entity.id", 1);
		Document document = documents.isEmpty() ? null : documents.get(0);
		return initialize ? initialize(document) : document;
	}

	@Override
	public List<Document> findByFileNameAndParentFolderId(Long folderId, String fileName, Long excludeId,
			Long tenantId, Integer max) throws PersistenceException {
		StringBuilder where = new StringBuilder("_entity.fileName = :fileName");
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("fileName", fileName);
		if (folderId != null) {
			where.append(" and _entity.folder.id = :folderId");
			parameters.put("folderId", folderId);
		}
		if (excludeId != null) {
			where.append(" and _entity.id <> :excludeId");
			parameters.put("excludeId", excludeId);
		}
		if (tenantId != null) {
			where.append(" and _entity.tenantId = :tenantId");
			parameters.put("tenantId", tenantId);
		}
		return findByWhere(where.toString(), parameters, "order by _entity.id", max);
	}

	@Override
	public List<Long> findDocIdByFolder(long folderId, Integer max) throws PersistenceException {
		return queryForList("select ld_id from ld_document where ld_deleted = 0 and ld_folderid = :folderId order by ld_id",
				Map.of("folderId", folderId), Long.class, max);
	}

	@Override
	public void saveDocumentHistory(Document document, DocumentHistory history) throws PersistenceException {
		if (history.getDocument() != document)
			history.setDocument(document);
		history.setTenantId(document.getTenantId());
		if (history.getDocId() == null && document.getId() != 0)
			history.setDocId(document.getId());
		if (history.getPath() == null && document.getFolder() != null)
			history.setPath(folderDao.computePathExtended(document.getFolder().getId()));
		historyDao.store(history);
	}
}
