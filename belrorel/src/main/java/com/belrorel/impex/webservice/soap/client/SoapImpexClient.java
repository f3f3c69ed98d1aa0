/*
 * A client-side implementation of ImpexService for export archives: it extends SoapClient typed on
 * ImpexService and forwards each call, with the same arguments, to the inherited client proxy.
 * Every method returns that proxy's result or lets its exceptions propagate, adding no logic of
 * its own.
 */
package com.belrorel.impex.webservice.soap.client;

import com.belrorel.core.PersistenceException;
import com.belrorel.gui.common.client.ServerException;
import com.belrorel.impex.webservice.soap.ImpexService;
import com.belrorel.webservice.WebserviceException;
import com.belrorel.webservice.soap.client.SoapClient;

/**
 * A client of the Impex SOAP Web Service
 */
public class SoapImpexClient extends SoapClient<ImpexService> implements ImpexService {

	public SoapImpexClient(String endpoint, int gzipThreshold, boolean log, int timeout) {
		super(endpoint, ImpexService.class, gzipThreshold, log, timeout);
	}

	public SoapImpexClient(String endpoint) {
		// The short form passes -1 as gzip threshold and timeout and true for logging, leaving
		// their meaning to SoapClient.
		super(endpoint, ImpexService.class, -1, true, -1);
	}

	@Override
	public long createExportArchive(String sid, String name, String description)
			throws WebserviceException, PersistenceException {
		// The client field comes from SoapClient, built in the constructor for ImpexService.
		return client.createExportArchive(sid, name, description);
	}

	@Override
	public void addDocumentToExportArchive(String sid, long archiveId, long docId)
			throws WebserviceException, PersistenceException, ServerException {
		client.addDocumentToExportArchive(sid, archiveId, docId);
	}

	@Override
	public void closeExportArchive(String sid, long archiveId) throws WebserviceException, PersistenceException {
		client.closeExportArchive(sid, archiveId);
	}

	@Override
	public void deleteExportArchive(String sid, long archiveId) throws WebserviceException, PersistenceException {
		client.deleteExportArchive(sid, archiveId);
	}

	@Override
	public Long getArchiveIdByName(String sid, String name) throws WebserviceException, PersistenceException {
		// The boxed Long is passed back exactly as the proxy returns it, so callers must allow for
		// null.
		return client.getArchiveIdByName(sid, name);
	}
}
