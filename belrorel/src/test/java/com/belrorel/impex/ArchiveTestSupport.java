package com.belrorel.impex;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentEvent;
import com.belrorel.core.document.DocumentHistory;
import com.belrorel.core.document.DocumentManager;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.Tenant;
import com.belrorel.gui.common.client.beans.GUIArchive;
import com.belrorel.util.spring.Context;

/**
 * Documents to export, and archives built through the service and the builder. The builder and
 * the importer stop at the licence check, so the code behind it is called directly.
 */
public class ArchiveTestSupport {

	static final ImpexServiceImpl service = new ImpexServiceImpl();

	public static void start() throws Exception {
		ServerTestSupport.start();
		ServerTestSupport.login();
	}

	/**
	 * A document with a template and an attribute of each type
	 */
	static Document document(String folderPath, String fileName, String content) throws Exception {
		Folder root = FolderDAO.get().findWorkspaces(Tenant.DEFAULT_ID).get(0);
		Folder folder = FolderDAO.get().createPath(root, folderPath, true, null);
		Template template = TemplateDAO.get().findAll().stream().filter(t -> "Contract".equals(t.getName())).findFirst()
				.orElse(null);
		if (template == null) {
			template = new Template();
			template.setName("Contract");
			template.setDescription("");
			TemplateDAO.get().store(template);
		}
		Document doc = new Document();
		doc.setFileName(fileName);
		doc.setFolder(folder);
		doc.setTemplate(template);
		Attribute party = attribute(doc, "party", Attribute.TYPE_STRING);
		party.setStringValue("ACME");
		attribute(doc, "pages", Attribute.TYPE_INT).setIntValue(12L);
		attribute(doc, "amount", Attribute.TYPE_DOUBLE).setDoubleValue(1234.5);
		attribute(doc, "signed", Attribute.TYPE_DATE).setDateValue(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"));
		DocumentHistory transaction = new DocumentHistory();
		transaction.setEvent(DocumentEvent.STORED);
		Path file = Files.writeString(ServerTestSupport.newFolder("doc").resolve(fileName), content);
		return DocumentManager.get().create(file.toFile(), doc, transaction).getDocument();
	}

	private static Attribute attribute(Document doc, String name, int type) {
		Attribute attribute = new Attribute();
		attribute.setType(type);
		doc.setAttribute(name, attribute);
		return doc.getAttribute(name);
	}

	/**
	 * Creates an export archive with the documents and closes it
	 */
	static long closedArchive(String name, List<Long> docIds) throws Exception {
		GUIArchive archive = new GUIArchive();
		archive.setName(name);
		archive.setMode(Archive.Mode.EXPORT.ordinal());
		long id = service.save(archive).getId();
		service.addDocuments(id, docIds);
		service.setStatus(id, Archive.Status.CLOSED.ordinal());
		return id;
	}

	/**
	 * Creates, fills, closes and builds an export archive of two documents
	 * 
	 * @return the folder of the archive
	 */
	public static File exportedArchive(String name) throws Exception {
		Document a = document("/%s".formatted(name), "a.txt", "first");
		Document b = document("/%s/sub".formatted(name), "b.txt", "second");
		return build(closedArchive(name, List.of(a.getId(), b.getId())));
	}

	/**
	 * Copies an archive folder into the import area and starts its import through the service
	 * 
	 * @return the import archive
	 */
	static Archive startImport(File exported, String name, Archive.CustomIdPolicy policy) throws Exception {
		File importDir = ImpexServiceImpl.getImportDirectory(Tenant.DEFAULT_NAME);
		FileUtils.copyDirectory(exported, new File(importDir, name));
		service.startImport(name);
		Archive archive = ArchiveDAO.get().findByModeAndName(Archive.Mode.IMPORT, name, null).get(0);
		archive.setImportCustomId(policy);
		archive.setImportTemplate(true);
		ArchiveDAO.get().store(archive, false);
		return archive;
	}

	/**
	 * Imports the open import archives as the importer task does past its licence check
	 */
	static ArchiveImporter importArchives() throws Exception {
		ArchiveImporter importer = Context.get(ArchiveImporter.class);
		importer.setImported(0);
		importer.setUpdated(0);
		importer.setErrors(0);
		Method processArchives = ArchiveImporter.class.getDeclaredMethod("processArchives", Collection.class);
		processArchives.setAccessible(true);
		processArchives.invoke(importer, ArchiveDAO.get()
				.initialize(ArchiveDAO.get().findByModeAndStatus(Archive.Mode.IMPORT, Archive.Status.OPEN, null)));
		return importer;
	}

	/**
	 * Builds the archive as the builder task does past its licence check
	 * 
	 * @return the folder of the archive
	 */
	static File build(long archiveId) throws Exception {
		ArchiveBuilder builder = Context.get(ArchiveBuilder.class);
		Archive archive = ArchiveDAO.get().findById(archiveId, true);
		Method buildArchive = ArchiveBuilder.class.getDeclaredMethod("buildArchive", Archive.class);
		buildArchive.setAccessible(true);
		buildArchive.invoke(builder, archive);
		return Context.get(ArchiveManager.class).getArchiveDirectory(archive);
	}
}
