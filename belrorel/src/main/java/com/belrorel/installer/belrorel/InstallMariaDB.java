/*
 * Installs the bundled MariaDB on Windows, but only when a mariadb folder sits in the installation
 * directory. It picks a free service name and port and draws a random root password. It then
 * clears repository/db and runs the bundled MSI silently with its data directory set there. If the
 * MSI leaves that directory empty, it finds mariadb-install-db.exe, first in the MSI's log and
 * then in the registry, creates an instance with the same settings and starts it with net start.
 * On both paths the password is appended to conf/build.properties. The chosen name and port stay
 * in public static fields after run returns.
 */
package com.belrorel.installer.belrorel;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.PortUtil;
import com.belrorel.installer.util.ServiceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class InstallMariaDB {

	/**
	 * Stays empty unless run reaches the Windows branch, where it gets the name chosen by
	 * ServiceUtil.
	 */
	public static String serviceName = "";

	/**
	 * Starting candidate handed to PortUtil.findSuitablePort; run overwrites it with the port
	 * returned.
	 */
	public static int servicePort = 3350;

	public void run(AbstractUIProcessHandler handler, String[] args) {
		// args[0] is the installation directory; an empty args array throws
		// ArrayIndexOutOfBoundsException here.
		String installDir = args[0].trim();

		File embeddedMariaDB = new File(installDir, "mariadb");

		if (FileUtil.isWindows() && embeddedMariaDB.exists()) {

			List<String> command = new ArrayList<String>();
			command.add("msiexec");
			command.add("/i");
			command.add(installDir + "\\mariadb\\mariadb.msi");
			command.add("/qn");
			command.add("/norestart");
			command.add("ALLUSERS=1");
			// This one name is reused for the MSI, the instance file, the fallback instance and
			// net start.
			serviceName = ServiceUtil.findSuitableName("MariaDBldoc");
			Log.info("Using database service name %s".formatted(serviceName), null);
			command.add("SERVICENAME=%s".formatted(serviceName));
			// The msi call and the fallback mariadb-install-db call must get the same name, port
			// and root password, so all are fixed before either runs. The password is drawn for
			// each installation and kept as db.password in conf/build.properties.
			servicePort = PortUtil.findSuitablePort(servicePort);
			// 96 random bits written in base 36 give at most 19 characters of digits and lowercase
			// letters, since 36^18 < 2^96 < 36^19, so no quoting is needed in either command line.
			String password = new BigInteger(96, new SecureRandom()).toString(36);
			// The path is wrapped in quotes because the installation directory may contain spaces.
			command.add("DATADIR=\"%s\\repository\\db\"".formatted(installDir));
			command.add("PORT=%d".formatted(servicePort));
			command.add("PASSWORD=%s".formatted(password));
			command.add("UTF8=utf8");
			command.add("/L");
			command.add("%s\\mariadb\\install.log".formatted(installDir));

			// Same directory as DATADIR, written with forward slashes, which java.io.File accepts
			// on Windows.
			File dbDir = new File("%s/repository/db".formatted(installDir));

			Log.info("Clear directory: %s".formatted(dbDir), null);

			// Emptying the directory first lets the listFiles check below tell whether the MSI
			// wrote anything; leftover files would make a skipped install look successful.
			deleteDirectory(dbDir);

			dbDir.mkdir();

			try {
				Log.info("Executing command: %s".formatted(command), null);
				Exec.exec(command);
				Log.info("MariaDB installer completed", null);
			} catch (Exception e) {
				// A failing MSI is only logged, so control still reaches the empty-directory check
				// and may take the fallback path.
				Log.error(e.getMessage(), e);
			}

			/*
			 * If the installer did not populate the database directory, MariaDB is
			 * considered already installed on the system and a new instance gets
			 * created directly.
			 */
			if (dbDir.listFiles().length == 0) {
				Log.info("MariaDB was already installed in this computer", null);
				try {
					// Save the existent instance's name into file
					FileUtil.writeFile(serviceName, new File("%s/mariadb/mariadb.instance".formatted(installDir)).getPath());
					
					// Reads the log the MSI wrote through its /L option.
					File mariadbInstallDb = retrieveMariaDBInstallDbExeFromLog(new File("%s/mariadb/install.log".formatted(installDir)));

					if (mariadbInstallDb == null)
						mariadbInstallDb = retrieveMariaDBInstallDbExeFromRegistry();

					if (mariadbInstallDb == null)
						throw new IOException("Cannot locate mariadb-install-db.exe");
					
					Log.info("Creating a new MariaDB instance using the command %s".formatted(mariadbInstallDb.getAbsolutePath()), null);

					List<String> cmd = new ArrayList<String>();
					cmd.add(mariadbInstallDb.getPath());
					// Uses the same data directory, service name, port and password as were passed
					// to the msi.
					cmd.add("--datadir=\"%s\\repository\\db\"".formatted(installDir));
					cmd.add("--service=%s".formatted(serviceName));
					cmd.add("--port=%d".formatted(servicePort));
					cmd.add("--password=%s".formatted(password));
					cmd.add("-s");

					// Only exit code 0 leads to starting the service; any other code goes on
					// silently to the password step.
					int ret = Exec.exec(cmd);
					if (ret == 0) {
						Log.info("New MariaDB instance created", null);
						Log.info("Starting service %s".formatted(serviceName), null);

						Exec.exec(new String[] { "net", "start", serviceName }, null, null, 120);

						Log.info("Service %s started".formatted(serviceName), null);
					}

				} catch (Exception e) {
					Log.error(e.getMessage(), e);
				}
			}
			try {
				// Appending keeps the properties already in the file, and the step runs even if
				// both install attempts failed.
				Files.writeString(Path.of(installDir, "conf", "build.properties"), "db.password=%s%n".formatted(password),
						StandardCharsets.UTF_8, StandardOpenOption.APPEND);
			} catch (IOException e) {
				Log.error(e.getMessage(), e);
			}
			Log.info("MariaDB has been installed", null);
		} else {
			Log.info("MariaDB will not be installed", null);
		}
	}

	/**
	 * Runs only the registry lookup by hand and prints the result; getPath throws
	 * NullPointerException when nothing is found.
	 */
	public static void main(String[] args) throws IOException {
		InstallMariaDB mariadb = new InstallMariaDB();

		File mariadbInstallDb = mariadb.retrieveMariaDBInstallDbExeFromRegistry();

		System.out.println(mariadbInstallDb.getPath());
	}

	/**
	 * Retrieves from the Windows Registry the path to the mariadb-install-db.exe
	 * executable
	 * 
	 * @return the file or null
	 */
	private File retrieveMariaDBInstallDbExeFromRegistry() throws IOException {
		// The reg query output is collected here, and the loop below polls every 3 seconds until
		// some output arrives.
		StringBuilder output = new StringBuilder();
		new Exec().exec("reg query HKLM\\SOFTWARE\\", null, null, output, 120);
		
		while (output.toString().isEmpty())
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				;
			}

		try (Scanner scanner = new Scanner(new StringReader(output.toString()))) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// Every key whose name contains "mariadb", in any letter case, is tried in output
				// order, and the first whose bin folder holds the executable wins.
				if (line.toLowerCase().contains("mariadb")) {
					Log.info("Got registry key %s".formatted(line), null);

					StringBuilder sb = new StringBuilder();
					new Exec().exec("reg query \"%s\" /v INSTALLDIR".formatted(line), null, null, sb, 120);

					String value = sb.toString();
					// Keeps the text after the 6-character "REG_SZ" marker; for "INSTALLDIR
					// REG_SZ    C:\DB\" the value is "C:\DB\".
					value = value.substring(value.indexOf("REG_SZ") + 6).trim();
					Log.info("Retrieved MariaDB installation path: %s".formatted(value), null);

					File file = new File(value + "/bin/mariadb-install-db.exe");
					if (file.exists())
						return file;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves the mariadb-install-db.exe executable from the installation log.
	 * 
	 * @param installationLogFile the log file
	 * 
	 * @return the file or null
	 */
	private File retrieveMariaDBInstallDbExeFromLog(File installationLogFile) throws IOException {
		List<String> lines = new ArrayList<String>();
		// The MSI log is decoded as UTF-16; any other charset would not match the prefixes below.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(installationLogFile), StandardCharsets.UTF_16);
				BufferedReader br = new BufferedReader(in);) {
			for (String str; (str = br.readLine()) != null;) {
				if (str.startsWith("CheckDBInUse:  MySQL/MariaDB") && str.contains("CommandLine"))
					lines.add(str);
			}
		}

		// Candidates are tried in log order and the first existing mariadb-install-db.exe is
		// returned.
		for (String line : lines) {
			File binDir = extractInstallationBinFromLogLine(line);
			File mariadbInstallDb = new File(binDir, "mariadb-install-db.exe");
			if (mariadbInstallDb.exists())
				return mariadbInstallDb;
		}

		return null;

	}

	/**
	 * Takes the first double-quoted string after "CommandLine" and walks up while it names a file,
	 * so "CommandLine = \"C:\DB\bin\mysqld.exe\" ..." yields C:\DB\bin; a path that does not exist
	 * is returned unchanged.
	 */
	private File extractInstallationBinFromLogLine(String line) {
		line = line.substring(line.indexOf("CommandLine"));
		line = line.substring(line.indexOf('"') + 1);
		line = line.substring(0, line.indexOf('"'));
		File file = new File(line.trim());
		while (file.isFile())
			file = file.getParentFile();

		return file;
	}

	/**
	 * Deletes children before the directory itself, since File.delete removes only empty
	 * directories; a missing directory gives null from listFiles and just a failed delete.
	 */
	private void deleteDirectory(File directoryToBeDeleted) {
		File[] contents = directoryToBeDeleted.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDirectory(f);
			}
		}
		directoryToBeDeleted.delete();
	}

}
