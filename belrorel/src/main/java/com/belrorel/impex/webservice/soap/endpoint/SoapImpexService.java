/*
 * Exposes export archive handling as a SOAP endpoint, and every operation first runs
 * checkAdministrator on the session id. Creating an archive and looking one up by name also call
 * validateSession to get the user whose tenant scopes the name lookup. Adding documents, closing
 * and deleting delegate to a new ImpexServiceImpl, passing the session that SessionManager holds
 * for the id, and rethrow any ServerException as a WebserviceException carrying the same message
 * and cause.
 */
package com.belrorel.impex.webservice.soap.endpoint;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.user.User;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.impex.Archive;
import com.belrorel.impex.ArchiveDAO;
import com.belrorel.impex.ImpexServiceImpl;
import com.belrorel.impex.webservice.soap.ImpexService;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.WebserviceException;

import java.util.List;

import jakarta.jws.WebService;

@WebService(endpointInterface = "com.belrorel.impex.webservice.soap.ImpexService", serviceName = "Impex", targetNamespace = "http://ws.belrorel.com")
public class SoapImpexService extends AbstractService implements ImpexService {

	@Override
	public long createExportArchive(String sid, String name, String description)
			throws WebserviceException, PersistenceException {
		checkAdministrator(sid);
		User user = validateSession(sid);

		ArchiveDAO archiveDao = ArchiveDAO.get();
		// The lookup is scoped to the caller's tenant, so only a clash within that tenant rejects
		// the name.
		Archive arc = archiveDao.findByName(name, user.getTenantId());
		if (arc != null)
			throw new PersistenceException("Archive named %s already exists".formatted(name));

		// A new archive starts OPEN in EXPORT mode, owned by the calling user and tenant;
		// closeExportArchive later moves it to CLOSED.
		arc = new Archive();
		arc.setName(name);
		arc.setDescription(description);
		arc.setTenantId(user.getTenantId());
		arc.setCreatorId(user.getId());
		arc.setCreatorName(user.getFullName());
		arc.setStatus(Archive.Status.OPEN);
		arc.setMode(Archive.Mode.EXPORT);
		archiveDao.store(arc);

		// The identifier is read only after store has run.
		return arc.getId();
	}

	@Override
	public void addDocumentToExportArchive(String sid, long archiveId, long docId)
			throws WebserviceException, PersistenceException {
		checkAdministrator(sid);

		ImpexServiceImpl service = new ImpexServiceImpl();
		try {
			// The single document id is wrapped in a one-element list.
			service.addDocuments(SessionManager.get().get(sid), archiveId, List.of(docId));
		} catch (ServerException e) {
			throw new WebserviceException(e.getMessage(), e);
		}
	}

	@Override
	public void closeExportArchive(String sid, long archiveId) throws WebserviceException, PersistenceException {
		checkAdministrator(sid);

		ImpexServiceImpl service = new ImpexServiceImpl();
		try {
			// Closing is only a status change to CLOSED through the service.
			service.setStatus(SessionManager.get().get(sid), archiveId, Archive.Status.CLOSED);
		} catch (ServerException e) {
			throw new WebserviceException(e.getMessage(), e);
		}
	}

	@Override
	public void deleteExportArchive(String sid, long archiveId) throws WebserviceException, PersistenceException {
		checkAdministrator(sid);

		ImpexServiceImpl service = new ImpexServiceImpl();
		try {
			// Deletion is left to the service, which receives the session held for this id.
			service.delete(SessionManager.get().get(sid), archiveId);
		} catch (ServerException e) {
			throw new WebserviceException(e.getMessage(), e);
		}

	}

	@Override
	public Long getArchiveIdByName(String sid, String name) throws WebserviceException, PersistenceException {
		checkAdministrator(sid);
		User user = validateSession(sid);

		ArchiveDAO archiveDao = ArchiveDAO.get();
		Archive arc = archiveDao.findByName(name, user.getTenantId());
		// A missing archive returns null, which the boxed Long return type allows.
		if (arc != null)
			return arc.getId();
		else
			return null;
	}

}
