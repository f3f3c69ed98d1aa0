/*
 * Checks a tool that fills ld_path for rows of ld_folder, reading its JDBC settings from a
 * properties file. The test creates the table in an in-memory HSQLDB database and writes a
 * context.properties that points at it. It then runs the tool on that file and reads every stored
 * path back through the same statement.
 */
package com.belrorel.installer.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathCalculatorTest {

	/**
	 * A named in-memory database is shared inside the JVM while a connection to it is open, so the
	 * tool's own connection sees the table created here.
	 */
	private static final String URL = "jdbc:hsqldb:mem:pathcalculator";

	@TempDir
	Path dir;

	@Test
	void climbsToTheRootFolder() throws Exception {
		// This connection stays open until the checks end, which keeps the in-memory table alive
		// across the tool's run.
		try (Connection con = DriverManager.getConnection(URL, "SA", ""); Statement stmt = con.createStatement()) {
			stmt.execute("create table ld_folder (ld_id bigint, ld_name varchar(255), ld_parentid bigint, "
					+ "ld_path varchar(255), ld_deleted int)");
			// root 5, 5/4, 5/4/7; 8 under a missing parent, 12 under the deleted 11; 9 already has
			// its path and 10 is deleted
			stmt.execute("insert into ld_folder values (5, '/', 5, null, 0), (4, 'a', 5, null, 0), (7, 'b', 4, null, 0), "
					+ "(8, 'c', 99, null, 0), (11, 'd', 5, '/11', 1), (12, 'e', 11, null, 0), (9, 'f', 5, '/x', 0), "
					+ "(10, 'g', 5, null, 1)");

			Path config = dir.resolve("context.properties");
			try (FileWriter writer = new FileWriter(config.toFile())) {
				writer.write("jdbc.driver=org.hsqldb.jdbc.JDBCDriver\njdbc.url=%s\njdbc.username=SA\njdbc.password=\n"
						.formatted(URL));
			}
			PathCalculator.main(new String[] { config.toString() });

			Map<Long, String> paths = new HashMap<>();
			try (ResultSet rs = stmt.executeQuery("select ld_id, ld_path from ld_folder")) {
				while (rs.next())
					paths.put(rs.getLong(1), rs.getString(2));
			}
			// Paths are built from ids, not names: root 5 stays "/", 4 gives "/4" and 7 under it
			// gives "/4/7". 8, whose parent is missing, and 12, whose parent is deleted, fall back
			// to "/" plus their own id. 9 keeps "/x" and the deleted 10 stays null.
			assertEquals("/", paths.get(5L));
			assertEquals("/4", paths.get(4L));
			assertEquals("/4/7", paths.get(7L));
			assertEquals("/8", paths.get(8L));
			assertEquals("/12", paths.get(12L));
			assertEquals("/x", paths.get(9L));
			assertNull(paths.get(10L));
		}
	}
}
