/*
 * Saves incremental archive definitions through the impex service, runs IncrementalArchiveCreator
 * from the Spring context by hand, and inspects the archives it makes, whose names begin with the
 * definition's prefix and an underscore. The tests check that documents of the definition's folder
 * are appended to the open archive, and that an archive older than the frequency is closed and a
 * new one opened. They also check that the template filter applies and that definitions whose
 * prefixes share a start keep separate archives. The server starts once for the class and
 * documents stay between tests, so each test uses its own folders and prefixes.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.generic.GenericDAO;
import com.belrorel.gui.common.client.beans.GUIFolder;
import com.belrorel.gui.common.client.beans.GUIIncrementalArchive;
import com.belrorel.gui.common.client.beans.GUITemplate;
import com.belrorel.util.spring.Context;

class IncrementalArchiveTest {

	@BeforeAll
	static void start() throws Exception {
		ArchiveTestSupport.start();
	}

	/**
	 * Builds the GUI bean with frequency 1, only the folder's id and one template bean per id; an
	 * empty list sets no template filter.
	 */
	private static GUIIncrementalArchive save(String prefix, Document inFolder, List<Long> templateIds) throws Exception {
		GUIIncrementalArchive incremental = new GUIIncrementalArchive();
		incremental.setPrefix(prefix);
		incremental.setFrequency(1);
		GUIFolder folder = new GUIFolder();
		folder.setId(inFolder.getFolder().getId());
		incremental.setFolder(folder);
		incremental.setTemplates(templateIds.stream().map(id -> {
			GUITemplate template = new GUITemplate();
			template.setId(id);
			return template;
		}).toList());
		return ArchiveTestSupport.service.saveIncremental(incremental);
	}

	/**
	 * An underscore is a LIKE wildcard, so it is escaped with '!' to match only a literal one. For
	 * example, "inc" gives "inc!_%", which matches "inc_…" but not "incX…", and "pre" does not
	 * match the archives of "pre2". Ordering by id puts the oldest archive first.
	 */
	private static List<Archive> archives(String prefix) throws Exception {
		return ArchiveDAO.get().findByWhere("_entity.name like :prefix escape '!'", Map.of("prefix", prefix + "!_%"),
				"order by _entity.id", null);
	}

	/**
	 * The creator is run directly instead of waiting for the scheduler, so each step's result can
	 * be checked right after the call.
	 */
	private static void runCreator() {
		Context.get(IncrementalArchiveCreator.class).run();
	}

	@Test
	void appendsToTheOpenArchiveUntilItsTimeIsOver() throws Exception {
		Document first = ArchiveTestSupport.document("/incremental", "first.txt", "1");
		GUIIncrementalArchive saved = save("inc", first, List.of());
		assertEquals(first.getFolder().getId(), ArchiveTestSupport.service.loadIncremental(saved.getId()).getFolder().getId());

		runCreator();
		// The two-argument findById with true is used wherever getEntries is read.
		Archive archive = ArchiveDAO.get().findById(archives("inc").get(0).getId(), true);
		assertEquals(1, archive.getEntries().size());
		// The creator writes the archive's id into the exported document's exportId.
		assertEquals(archive.getId(), DocumentDAO.get().findById(first.getId()).getExportId());

		ArchiveTestSupport.document("/incremental", "second.txt", "2");
		// A document in another folder stays out
		ArchiveTestSupport.document("/elsewhere", "other.txt", "3");
		runCreator();
		// The run added to the archive that was already open instead of creating a second one.
		assertEquals(1, archives("inc").size());
		assertEquals(2, ArchiveDAO.get().findById(archive.getId(), true).getEntries().size());

		// The frequency has elapsed: the archive is closed and the next one opened
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.add(Calendar.DATE, -2);
		archive = ArchiveDAO.get().findById(archive.getId(), true);
		// Moving the creation two days back puts the archive past its frequency of 1, so the next
		// run closes it.
		archive.setCreation(twoDaysAgo.getTime());
		ArchiveDAO.get().store(archive);
		ArchiveTestSupport.document("/incremental", "third.txt", "3");
		runCreator();
		List<Archive> all = archives("inc");
		assertEquals(2, all.size());
		assertEquals(Archive.Status.CLOSED, all.get(0).getStatus());
		// third.txt still went into the old archive before it was closed (three entries), and the
		// new archive is open.
		assertEquals(3, ArchiveDAO.get().findById(all.get(0).getId(), true).getEntries().size());
		assertEquals(Archive.Status.OPEN, all.get(1).getStatus());

		// The session id is the body of the API-key login, then used to read the incremental list
		// with type=0.
		String sid = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:%d/login?apikey=test-key"
				.formatted(ServerTestSupport.start().getPort()))).build(), HttpResponse.BodyHandlers.ofString()).body();
		String list = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
				"http://127.0.0.1:%d/data/incrementalarchives.xml?sid=%s&type=0".formatted(ServerTestSupport.start().getPort(), sid)))
				.build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(list.contains("<prefix><![CDATA[inc]]></prefix>"), list);

		ArchiveTestSupport.service.deleteIncremental(saved.getId());
		// Deleting keeps the record and sets its deleted flag to 1, which GenericDAO finds under
		// the same id.
		assertEquals(1, GenericDAO.get().findById(saved.getId()).getDeleted());
	}

	@Test
	void filtersByTemplate() throws Exception {
		Document contract = ArchiveTestSupport.document("/templated", "contract.txt", "1");
		// Restricts the definition to template id 0.
		save("tpl", contract, List.of(0L));
		runCreator();
		// Only the documents without a template: the contract has one
		assertEquals(0, ArchiveDAO.get().findById(archives("tpl").get(0).getId(), true).getEntries().size());
	}

	@Test
	void keepsToTheArchivesOfItsPrefix() throws Exception {
		// The archive of "pre2", whose prefix starts with "pre", already holds the document
		Document doc = ArchiveTestSupport.document("/prefixed", "prefixed.txt", "1");
		// The "pre2" definition is saved and run first, so its archive already holds the document
		// when "pre" runs; each still ends with one entry.
		save("pre2", doc, List.of());
		runCreator();
		save("pre", doc, List.of());
		runCreator();
		assertEquals(1, ArchiveDAO.get().findById(archives("pre").get(0).getId(), true).getEntries().size());
		assertEquals(1, ArchiveDAO.get().findById(archives("pre2").get(0).getId(), true).getEntries().size());
	}
}
