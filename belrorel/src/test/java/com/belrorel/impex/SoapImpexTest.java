/*
 * Calls the impex SOAP service published under /services/Impex through SoapImpexClient, with
 * session ids created in-process by SessionManager instead of by a login. With the admin's session
 * it creates an export archive and is refused a second one with the same name. It looks archives
 * up by name (null for an unknown one), adds a document, closes the archive and deletes it, which
 * only sets the deleted flag. A user stored with just a name and the default tenant is refused
 * creation, and the admin then finds no archive by that name.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.document.Document;
import com.belrorel.core.security.SessionManager;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.impex.webservice.soap.client.SoapImpexClient;

/**
 * The impex SOAP service that the server publishes, called through its client
 */
class SoapImpexTest {

	@Test
	void managesExportArchivesOfAnAdministrator() throws Exception {
		ArchiveTestSupport.start();
		SoapImpexClient client = new SoapImpexClient(
				"http://127.0.0.1:%d/services/Impex".formatted(ServerTestSupport.start().getPort()));
		String sid = SessionManager.get().newSession(UserDAO.get().findByUsername("admin")).getSid();
		Document document = ArchiveTestSupport.document("/soap", "soap.txt", "content");

		long id = client.createExportArchive(sid, "soap", "by SOAP");
		// A second archive with an existing name is refused with an exception.
		assertThrows(Exception.class, () -> client.createExportArchive(sid, "soap", "again"));
		assertEquals(id, client.getArchiveIdByName(sid, "soap"));
		assertNull(client.getArchiveIdByName(sid, "missing"));

		client.addDocumentToExportArchive(sid, id, document.getId());
		assertEquals(1, ArchiveDAO.get().findById(id, true).getEntries().size());
		client.closeExportArchive(sid, id);
		// The one-argument findById is enough here because only the status and flags are read, not
		// the entries.
		assertEquals(Archive.Status.CLOSED, ArchiveDAO.get().findById(id).getStatus());
		client.deleteExportArchive(sid, id);
		assertEquals(1, ArchiveDAO.get().findById(id).getDeleted());

		User user = new User("soapuser");
		// The user gets only the default tenant and no other setup; the refusal below shows it
		// lacks the admin's rights to create archives.
		user.setTenantId(Tenant.DEFAULT_ID);
		UserDAO.get().store(user);
		String userSid = SessionManager.get().newSession(user).getSid();
		assertThrows(Exception.class, () -> client.createExportArchive(userSid, "refused", ""));
		// The lookup uses the admin's session, so a null result means the archive was not created,
		// not that the user cannot see it.
		assertNull(client.getArchiveIdByName(sid, "refused"));
	}
}
