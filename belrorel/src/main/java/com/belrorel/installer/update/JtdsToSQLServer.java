/*
 * Rewrites the jdbc.url in the properties file named by the first argument from the jTDS SQL
 * Server form into the Microsoft driver form, then stores the file back in place. Any other URL
 * makes the program exit without writing.
 */
package com.belrorel.installer.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * This class converts an jTDS connection string into a Microsoft connection
 * string
 */
public class JtdsToSQLServer {

	public static void main(String[] args) throws IOException {
		Properties config = new Properties();
		config.load(new FileReader(args[0]));
		String src = config.getProperty("jdbc.url");

		if (!src.startsWith("jdbc:jtds:sqlserver:")) {
			System.out.println("Current database is not SQL Server, no need to touch the configuration");
			System.exit(0);
		}
		System.out.println("Found SQL Server connection URL: %s".formatted(src));

		URL url = new URL(src.replace("jdbc:jtds:sqlserver", "http"));
		String host = url.getHost();
		int port = url.getPort();
		if (port == -1)
			port = 1433;
		String database = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
		if (database.contains(";"))
			database = database.substring(0, database.indexOf(';'));
		String instance = "";
		if (url.getPath().contains("instance=")) {
			// Nine is the length of "instance=", so the value after it is taken up to the next
			// ';', giving SQL1. Without it, instanceName stays empty.
			instance = url.getPath().substring(url.getPath().lastIndexOf("instance=") + 9);
			if (instance.contains(";"))
				instance = instance.substring(0, instance.indexOf(';'));
		}

		String template = "jdbc:sqlserver://%s:%d;databaseName=%s;instanceName=%s";
		String dst = String.format(template, host, port, database, instance);
		System.out.println("New converted SQL Server URL: %s".formatted(dst));
		config.setProperty("jdbc.url", dst);

		write(config, new File(args[0]));
	}

	private static void write(Properties prop, File file) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(file)) {
			prop.store(fos, "");
			fos.flush();
		}
	}
}
