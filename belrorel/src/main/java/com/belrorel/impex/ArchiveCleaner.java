package com.belrorel.impex;

import com.belrorel.enterprise.cleaner.Cleaner;
import com.belrorel.util.spring.Context;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This cleaner deletes the folder of a deleted archive as well as all of its
 * contents.
 */
public class ArchiveCleaner extends Cleaner {

	private Collection<String> deletedArchivePaths = new ArrayList<>();

	public ArchiveCleaner() {
		setDbScript("sql/clean-impex.sql");
	}

	@Override
	protected void afterDbUpdate() {
		// Runs after the database script. An I/O failure on one directory is logged and the loop
		// continues with the rest.
		for (String archivePath : deletedArchivePaths) {
			try {
				FileUtils.deleteDirectory(new File(archivePath));
			} catch (IOException e) {
				log.warn(e.getMessage());
			}
		}
	}

	@Override
	protected void beforeDbUpdate() {
		// Cleared so paths collected in a previous run are not deleted again.
		deletedArchivePaths.clear();

		log.debug("Looking for deleted archives");
		ArchiveManager archiveManager = Context.get(ArchiveManager.class);
		try (Statement stmt = connection.createStatement();
				PreparedStatement live = connection.prepareStatement(
						"select count(*) from ld_archive where ld_deleted = 0 and ld_name = ? and ld_tenantid = ?")) {
			ResultSet rs = stmt.executeQuery(
					"select A.ld_name, A.ld_tenantid from ld_archive A where A.ld_deleted > 0;");
			while (rs.next()) {
				// A deleted archive's name ends with ".<id>", which is not in its folder's name
				String name = StringUtils.substringBeforeLast(rs.getString(1), ".");
				// A live archive of the same name uses the same folder
				live.setString(1, name);
				live.setLong(2, rs.getLong(2));
				try (ResultSet namesakes = live.executeQuery()) {
					if (namesakes.next() && namesakes.getLong(1) > 0)
						continue;
				}
				deletedArchivePaths.add(archiveManager.getArchiveDirectory(Archive.Mode.EXPORT, name, "", rs.getLong(2))
						.getPath().replace("//", "/"));
			}

			log.debug("The number of deleted archives is: {}", deletedArchivePaths.size());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
