package com.belrorel.enterprise.cleaner;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrorel.util.io.ResourceUtil;

/**
 * Stand-in for the document server's cleaner: one step of the database maintenance.
 * {@link #clean(Connection)} calls {@link #beforeDbUpdate()}, then runs the statements of the SQL
 * script set with {@link #setDbScript(String)}, then calls {@link #afterDbUpdate()}; the hooks reach
 * the database through {@link #connection}. The script is a classpath resource of statements ended
 * by ';', where the lines starting with -- are comments. A failing statement stops the cleaning
 * before the after hook. The connection is used as it is given: with auto-commit off, the caller
 * commits.
 */
public abstract class Cleaner {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * The connection of the current cleaning
	 */
	protected Connection connection;

	/**
	 * The classpath resource of the SQL script, null for none
	 */
	private String dbScript;

	public void setDbScript(String dbScript) {
		this.dbScript = dbScript;
	}

	/**
	 * Cleans the database
	 * 
	 * @param connection the connection to the database
	 * 
	 * @throws IOException the script cannot be read
	 * @throws SQLException a statement of the script failed
	 */
	public void clean(Connection connection) throws IOException, SQLException {
		this.connection = connection;
		beforeDbUpdate();
		if (dbScript != null) {
			List<String> statements = parseScript(ResourceUtil.readAsString(dbScript));
			log.debug("Running {} statements of {}", statements.size(), dbScript);
			try (Statement stmt = connection.createStatement()) {
				for (String sql : statements)
					stmt.executeUpdate(sql);
			}
		}
		afterDbUpdate();
	}

	/**
	 * Called before the script runs
	 */
	protected void beforeDbUpdate() {
		// Nothing to do by default
	}

	/**
	 * Called after the script ran
	 */
	protected void afterDbUpdate() {
		// Nothing to do by default
	}

	/**
	 * Splits the script into its statements, at the ';' outside the quoted strings, leaving out
	 * the comment lines and the empty statements
	 */
	private static List<String> parseScript(String script) {
		StringBuilder text = new StringBuilder();
		for (String line : script.split("\\r?\\n"))
			if (!line.trim().startsWith("--"))
				text.append(line).append('\n');

		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (char c : text.toString().toCharArray()) {
			if (c == '\'')
				quoted = !quoted;
			if (c == ';' && !quoted) {
				addStatement(statements, current);
				current = new StringBuilder();
			} else {
				current.append(c);
			}
		}
		addStatement(statements, current);
		return statements;
	}

	private static void addStatement(List<String> statements, StringBuilder statement) {
		String sql = statement.toString().trim();
		if (!sql.isEmpty())
			statements.add(sql);
	}
}
