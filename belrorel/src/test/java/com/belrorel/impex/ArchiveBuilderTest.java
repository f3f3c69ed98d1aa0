/*
 * Checks what building an export archive writes and reports. It checks the folder's files, an
 * index.xml that validates against the impex.xsd written beside it, and a CSV index whose header
 * names status once and whose first row has the header's width. It also checks that telling the
 * closer adds one system message, and that an interrupted copy counts one error in the report. The
 * builder's private methods are reached through reflection on the builder bean.
 */
package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;

import com.belrorel.core.communication.SystemMessageDAO;
import com.belrorel.core.document.Document;
import com.belrorel.util.io.ZipUtil;
import com.belrorel.util.spring.Context;

class ArchiveBuilderTest {

	@Test
	void writesTheArchiveFolder() throws Exception {
		ArchiveTestSupport.start();
		File dir = ArchiveTestSupport.exportedArchive("built");

		for (String name : new String[] { "index.zip", "index.csv.zip", "impex.xsd", "index.html",
				"docs/Default/built/a.txt", "docs/Default/built/sub/b.txt" })
			assertTrue(new File(dir, name).exists(), name);
		try (ZipUtil zip = new ZipUtil()) {
			byte[] index = zip.getEntryBytes(new File(dir, "index.zip"), "index.xml");
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(dir, "impex.xsd"))
					.newValidator().validate(new StreamSource(new ByteArrayInputStream(index)));
			String[] csv = new String(zip.getEntryBytes(new File(dir, "index.csv.zip"), "index.csv"),
					StandardCharsets.UTF_8).split("\n");
			assertEquals(1, Arrays.stream(csv[0].split(";")).filter("status"::equals).count());
			// A limit of -1 keeps trailing empty fields, so a row that ends in blank values still
			// counts its full width.
			assertEquals(csv[0].split(";", -1).length, csv[1].split(";", -1).length);
		}

		// The closer is told by a system message
		long messages = SystemMessageDAO.get().count(null);
		// sendMessage is private, so it is invoked by reflection on the bean, with the export
		// archive built above.
		Method sendMessage = ArchiveBuilder.class.getDeclaredMethod("sendMessage", Archive.class);
		sendMessage.setAccessible(true);
		sendMessage.invoke(Context.get(ArchiveBuilder.class),
				ArchiveDAO.get().findByModeAndName(Archive.Mode.EXPORT, "built", null).get(0));
		assertEquals(messages + 1, SystemMessageDAO.get().count(null));
	}

	@Test
	void countsAnInterruptedCopyAsAnError() throws Exception {
		ArchiveTestSupport.start();
		Document doc = ArchiveTestSupport.document("/interrupted", "c.txt", "third");
		long id = ArchiveTestSupport.closedArchive("interrupted", List.of(doc.getId()));
		ArchiveBuilder builder = Context.get(ArchiveBuilder.class);
		// The interrupt is set before the build, so the copy of the single document stops and the
		// report's error count ends in 1.
		builder.interrupt();
		try {
			ArchiveTestSupport.build(id);
			assertTrue(builder.prepareReport(Locale.ENGLISH).endsWith(": 1"));
		} finally {
			// A run clears the interrupt
			builder.run();
		}
	}
}
