/*
 * Parses an archive index with SAX and, for each document element, starts a fresh index version
 * that carries the archive's tenant id and its customid attribute; all other elements are ignored.
 */
package com.belrorel.impex;

import com.belrorel.core.folder.Folder;
import com.belrorel.core.security.Tenant;

import java.io.File;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class reads an archive index and extracts the CustomIds
 */
public class CustomIdsExtractorHandler extends AbstractIndexImportHandler {

	protected File docFile;
	protected ArchiveImporter importer;

	/**
	 * Sets the inherited archive, tenant and workspaces fields, which the element callbacks read.
	 */
	public CustomIdsExtractorHandler(Archive archive, ArchiveImporter importer, Collection<Folder> workspaces,
			Tenant tenant) {
		super();
		this.archive = archive;
		this.importer = importer;
		this.tenant = tenant;
		this.workspaces = workspaces;
	}

	@Override
	public void startElement(String uri, String localname, String tagName, Attributes attributes) throws SAXException {
		if (localname.equalsIgnoreCase("document")) {
			// Each document element replaces the previous currentDocument.
			currentDocument = new IndexVersion();
			currentDocument.setTenantId(archive.getTenantId());
			for (int i = 0; i < attributes.getLength(); i++) {
				// Unlike the case-insensitive element check, the attribute name must match
				// exactly, so a "CustomId" attribute is skipped.
				if (attributes.getQName(i).equals("customid"))
					currentDocument.setCustomId(attributes.getValue(i));
			}
		}
	}
}
