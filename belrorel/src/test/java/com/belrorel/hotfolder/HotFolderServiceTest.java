package com.belrorel.hotfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;

/**
 * The hot folder service started, restarted and stopped with its script, as a process of its own
 * on the stand-in server: each run of the crawler stops at the licence check
 */
class HotFolderServiceTest {

	private final Set<Long> pids = new HashSet<>();

	private Path home;

	private long pid() throws Exception {
		long pid = Long.parseLong(Files.readString(home.resolve("pid")).trim());
		pids.add(pid);
		return pid;
	}

	private static boolean alive(long pid) {
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	private void script(String command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("sh", home.resolve("bin/hotfolder.sh").toString(), command)
				.inheritIO();
		builder.environment().put("HOTFOLDER_CP",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		assertEquals(0, builder.start().waitFor());
	}

	private static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 120 && !condition.getAsBoolean(); i++)
			Thread.sleep(500);
		assertTrue(condition.getAsBoolean());
	}

	private String read(String file) {
		try {
			return Files.readString(home.resolve(file));
		} catch (Exception e) {
			return "";
		}
	}

	private boolean logged(String text) {
		return read("logs/hotfolder.log").contains(text);
	}

	@Test
	void startsRestartsAndStops() throws Exception {
		String url = "http://127.0.0.1:" + ServerTestSupport.start().getPort();
		home = ServerTestSupport.newFolder("home");
		Files.createDirectories(home.resolve("bin"));
		Files.createDirectories(home.resolve("conf"));
		Files.copy(Path.of("src/main/dist/bin/hotfolder.sh"), home.resolve("bin/hotfolder.sh"),
				StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(home.resolve("conf/context.properties"), """
				url=%s
				apikey=test-key
				folder.0.path=%s
				folder.0.target=5
				folder.0.enabled=true
				schedule.delay.HotFolderCrawler=0
				""".formatted(url, home.resolve("in").toString().replace('\\', '/')));
		try {
			script("start");
			await(() -> logged("Feature not enabled on the server"));
			long first = pid();
			assertTrue(alive(first));

			script("restart");
			await(() -> !alive(first));
			await(() -> logged("HotFolder started") && !read("pid").isBlank());
			long second = pid();
			assertNotEquals(first, second);
			await(() -> alive(second));

			script("stop");
			await(() -> !alive(second));
			assertFalse(Files.exists(home.resolve("pid")));
		} finally {
			for (long pid : pids)
				ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
		}
	}
}
