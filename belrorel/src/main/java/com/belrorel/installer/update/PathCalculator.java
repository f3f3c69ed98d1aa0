/*
 * Fills in ld_path for each non-deleted folder whose ld_path is null, using the JDBC settings in
 * the properties file named by the first argument, then prints how many rows changed. For each
 * such folder, computePath climbs the parent links with one query per level over the same
 * connection.
 */
package com.belrorel.installer.update;

import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Calculates all the paths in the DB.
 */
public class PathCalculator {

	public static void main(String[] args) throws IOException, ClassNotFoundException, SQLException {
		Properties config = new Properties();
		config.load(new FileReader(args[0]));
		Class.forName(config.getProperty("jdbc.driver"));

		long count = 0;
		try (Connection con = DriverManager.getConnection(config.getProperty("jdbc.url"),
				config.getProperty("jdbc.username"), config.getProperty("jdbc.password"));) {
			try (PreparedStatement update = con.prepareStatement("update ld_folder set ld_path=? where ld_id=?");) {
				try (Statement stmt = con.createStatement()) {
					try (ResultSet rs = stmt.executeQuery(
							"select ld_id, ld_name, ld_parentid, ld_path from ld_folder where ld_deleted=0 and ld_path is null");) {
						while (rs.next()) {
							long id = rs.getLong(1);
							String name = rs.getString(2);
							long parent = rs.getLong(3);
							String path = computePath(id, parent, name, con);

							update.setString(1, path);
							update.setLong(2, id);
							count += update.executeUpdate();
						}
					}
				}
			}
		}

		System.out.println("Calculated %d paths".formatted(count));
	}

	private static String computePath(long id, long parent, String name, Connection con) throws SQLException {
		PreparedStatement query = con
				.prepareStatement("select ld_id, ld_name, ld_parentid from ld_folder where ld_deleted=0 and ld_id = ?");
		String path = !"/".equals(name) ? Long.toString(id) : "/";
		// Climbing stops at a folder that is its own parent or at the root named "/". For folder 7
		// under 4 under root 1, the path grows "7", "4/7", then "/4/7", with the root adding only
		// the slash.
		while (id != parent && !name.equals("/")) {
			query.setLong(1, parent);
			ResultSet rs = query.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
				name = rs.getString(2);
				parent = rs.getLong(3);
				String p = (!name.equals("/") ? "%s".formatted(id) : "");
				path = p + "/%s".formatted(path);
			} else {
				// Parent not found, stop climbing
				rs.close();
				break;
			}

			rs.close();
		}
		query.close();
		// If the climb ended without reaching the root, because a parent is missing or deleted or
		// a folder is its own parent, the leading slash is added here.
		if (!path.startsWith("/"))
			path = "/%s".formatted(path);
		return path;
	}
}
