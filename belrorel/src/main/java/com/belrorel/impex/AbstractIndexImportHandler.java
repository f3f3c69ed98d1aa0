/*
 * Extends the index handler so that, at the end of each element, a fixed series of readers fills
 * the current document from the element text collected in buffer. The pathextended element then
 * places the document in a folder path that is created as needed. tenant gives the context for tag
 * parsing. workspaces decides whether a path already starts with a workspace name, and importOwner
 * names the user recorded on the folder creation.
 */
package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.document.Document;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.folder.FolderHistory;
import com.belrorel.core.security.Tenant;
import com.belrorel.core.security.user.User;
import com.belrorel.core.security.user.UserDAO;
import com.belrorel.util.TagUtil;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler is an abstract extension of the IndexHandler useful to be
 * used by specific importers implementations requiring the
 * &lt;pathextended&gt; tag
 */
public abstract class AbstractIndexImportHandler extends IndexHandler {

	private static final Logger log = LoggerFactory.getLogger(AbstractIndexImportHandler.class);

	protected Tenant tenant;

	protected Collection<Folder> workspaces;

	protected String importOwner;

	protected void endElementLegacyAttributes(final String localName) throws PersistenceException {
		if ("document".equals(localName)) {
			// endDocumentElement runs before the readers, so a closing document element is
			// finished first.
			endDocumentElement();
		}

		readImmutable(localName);
		readVersions(localName);
		readDates(localName);
		readUsers(localName);
		readStatus(localName);
		readLanguage(localName);
		readFileName(localName);
		readFileSize(localName);
		readColor(localName);
		readSigned(localName);

		// Tag parsing needs tenant to be set, since its name is passed as the context.
		if ("tags".equals(localName))
			currentDocument.setTagsFromWords(TagUtil.extractTags(tenant.getName(), buffer.toString().trim()));

		readPublished(localName);
		readTemplate(localName);
		readFiller(localName);
		readFillMode(localName);
		readExtendedAttributes(localName);
		readPathExtended(localName);
	}

	private void readPathExtended(final String localName) throws PersistenceException {
		if ("pathextended".equals(localName)) {
			String pathExtended = buffer.toString().trim();
			// The path is given a leading slash, so the workspace prefix test and substringAfter
			// both see "/Sales/x" for input "Sales/x".
			if (!pathExtended.startsWith("/"))
				pathExtended = "/%s".formatted(pathExtended);
			Folder workspace = null;
			for (Folder w : workspaces) {
				// Matching is a plain string prefix test on the workspace name, and the first
				// match in iteration order wins.
				if (pathExtended.startsWith("/%s".formatted(w.getName()))) {
					workspace = w;
					break;
				}
			}

			// A path under no known workspace is placed beneath /Default, so "/x/y" becomes
			// "/Default/x/y".
			if (workspace == null) {
				log.debug("Forcing path {} to /Default {}", pathExtended, pathExtended);
				pathExtended = "/Default%s".formatted(pathExtended);
			}

			FolderDAO folderDAO = FolderDAO.get();
			Folder root = folderDAO.findRoot(currentDocument.getTenantId());

			FolderHistory transaction = new FolderHistory();
			UserDAO userDao = UserDAO.get();
			User owner = userDao.findByUsername(importOwner);
			transaction.setUser(owner);

			// The leading slash is stripped, so the path is created relative to the tenant's root
			// folder.
			Folder docFolder = folderDAO.createPath(root, StringUtils.substringAfter(pathExtended, "/"), true,
					transaction);

			// The folder is assigned only when the current document is a Document instance.
			if (currentDocument instanceof Document) {
				Document dc = (Document) currentDocument;
				dc.setFolder(docFolder);
			}
		}
	}
}
