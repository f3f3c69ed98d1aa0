/*
 * Persists and queries import folder history records through the generic Hibernate DAO base. It
 * adds three operations: lookup by import folder, purging of records older than a number of days,
 * and storing a record after tying it to a document.
 */
package com.belrorel.importfolder;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

import jakarta.transaction.Transactional;

/**
 * Hibernate implementation of {@link ImportFolderHistoryDAO}
 */
@Repository("importFolderHistoryDAO")
@Transactional
public class HibernateImportFolderHistoryDAO extends HibernatePersistentObjectDAO<ImportFolderHistory>
		implements ImportFolderHistoryDAO {

	private HibernateImportFolderHistoryDAO() {
		super(ImportFolderHistory.class);
		log = LoggerFactory.getLogger(HibernateImportFolderHistoryDAO.class);
	}

	@Override
	public List<ImportFolderHistory> findByImportFolderId(long importFolderId, String order)
			throws PersistenceException {
		// The importFolderId is bound as a named parameter, and the order string is passed
		// unchanged to findByWhere.
		return findByWhere("_entity.importFolderId = :importFolderId", Map.of("importFolderId", importFolderId),
				order, null);
	}

	@Override
	public void cleanOldHistories(int days) throws PersistenceException {
		// The cutoff is now minus whole days in milliseconds, computed in long arithmetic so large
		// day counts do not overflow int; 30 days moves it back 2,592,000,000 ms. Rows whose
		// ld_date is earlier than the cutoff are removed by a direct SQL delete.
		Date oldest = new Date(System.currentTimeMillis() - days * 86400000L);
		jdbcUpdate("delete from ld_importfolder_history where ld_date < :oldest", Map.of("oldest", oldest));
	}

	@Override
	public void store(ImportFolderHistory history, Document document) throws PersistenceException {
		// The document is attached before the generic store, so the saved history row always
		// references it.
		history.setDocument(document);
		store(history);
	}
}
