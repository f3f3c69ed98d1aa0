package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.core.document.Document;

class ArchiveRoundTripTest {

	@BeforeAll
	static void start() throws Exception {
		ArchiveTestSupport.start();
	}

	@Test
	void buildsAnArchive() throws Exception {
		Document a = ArchiveTestSupport.document("/roundtrip", "a.txt", "first");
		Document b = ArchiveTestSupport.document("/roundtrip/sub", "b.txt", "second");
		long id = ArchiveTestSupport.closedArchive("roundtrip", List.of(a.getId(), b.getId()));
		File dir = ArchiveTestSupport.build(id);
		for (String f : dir.list()) System.out.println("FILE " + f);
		assertTrue(new File(dir, "index.zip").exists());
		assertTrue(new File(dir, "docs/Default/roundtrip/sub/b.txt").exists());
		ArchiveVerifier verifier = ArchiveVerifier.getInstance(dir);
		boolean valid = verifier.verify();
		verifier.getReport().forEach(l -> System.out.println("REPORT " + l));
		assertTrue(valid);
	}
}
