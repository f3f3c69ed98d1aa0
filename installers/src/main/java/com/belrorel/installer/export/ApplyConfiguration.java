/*
 * Completes the installation from five positional arguments: install root, server URL, API key,
 * local folder and remote folder id. It writes these to conf/context.properties and puts the
 * install path into the log and launcher files. Outside Windows it makes the scripts executable,
 * and it points service.bat at a detected Java home. The JDK and JRE lookups run first, but their
 * results are only used in the last step.
 */
package com.belrorel.installer.export;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.JavaUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.Replace;
import com.belrorel.util.config.ContextProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Saves some parameters in the context.properties file, updates some config
 * files and attempts to identify the default Java installation
 */
public class ApplyConfiguration {

	/**
	 * Needs at least five arguments. All steps share one catch-all, so any failure stops the later
	 * steps and keeps the file changes made so far.
	 */
	public void run(AbstractUIProcessHandler handler, String[] args) {
		try {
			String rootDir = args[0].trim();
			String url = args[1].trim();
			String apikey = args[2].trim();
			String localfolder = args[3].trim();
			String remotefolderId = args[4].trim();

			String javahome = detectJDK();
			String jrehome = detectJRE();

			File file = new File(args[0] + "/conf/context.properties");
			Log.info("Save configuration into " + file.getAbsolutePath(), null);

			// The target key holds the local folder and the source key holds the remote folder id.
			// A pid file path under the root is stored next to them.
			ContextProperties prop = new ContextProperties(file);
			prop.setProperty("url", url);
			prop.setProperty("apikey", apikey);
			prop.setProperty("target", localfolder);
			prop.setProperty("source", remotefolderId);
			prop.setProperty("pid.file", rootDir + "/pid");
			prop.write();

			handler.logOutput("Saved configurations file", false);

			// Update the logs location
			file = new File(rootDir + "/conf/log4j2.xml");
			// Backslashes become forward slashes before the replacement, so C:\Apps\Exp is written
			// as C:/Apps/Exp at every INSTALL_PATH mark.
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/service.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/servicesettings.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/export.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/export.sh");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/manager.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			handler.logOutput("Updated logs path", false);

			if (!FileUtil.isWindows()) {
				// Make the export and shell scripts in bin executable
				File binFolder = new File(rootDir + "/bin");
				File[] files = binFolder.listFiles();
				for (File binFile : files) {
					// Matches any name that contains export, which includes export.bat, plus every
					// .sh file.
					if (binFile.getName().contains("export") || binFile.getName().endsWith(".sh")) {
						handler.logOutput("Make executable " + binFile.getName(), false);
						Log.info("Make executable " + binFile.getName(), null);
						binFile.setExecutable(true);
						// setExecutable(true) only sets the owner bit, and chmod 755 extends it to
						// all users, leaving the write bit to the owner. The started process is not
						// waited for.
						Runtime.getRuntime().exec(new String[] { "chmod", "755", binFile.getAbsolutePath() });
					}
				}
			}

			file = new File(rootDir + "/bin/service.bat");
			String serviceBat = readFileAsString(file);
			// A found JDK wins over a JRE. If both lookups return "-", the text stays as read and
			// is still written back.
			if (!"-".equals(javahome)) {
				// Home lines are put before every setlocal. The backslashes are doubled because
				// replaceAll reads them as escapes in the replacement, so C:\Java\jdk is written
				// out as C:\Java\jdk. The other home variable is cleared.
				serviceBat = serviceBat.replaceAll("setlocal",
						"set \"JAVA_HOME=" + javahome.replaceAll("\\\\", "\\\\\\\\")
								+ "\"\r\nset JRE_HOME=\r\nsetlocal\r\n");
			} else if (!"-".equals(jrehome)) {
				serviceBat = serviceBat.replaceAll("setlocal",
						"set \"JRE_HOME=" + jrehome.replaceAll("\\\\", "\\\\\\\\")
								+ "\"\r\nset JAVA_HOME=\r\nsetlocal\r\n");
			}
			// Written back in the charset readFileAsString decodes with
			try (FileWriter writer = new FileWriter(file)) {
				writer.write(serviceBat);
			}

		} catch (Throwable e) {
			// Errors are only logged, so the installer process step does not see a failure.
			Log.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns "-" instead of null when no JDK is found, and run checks for that marker.
	 */
	private String detectJDK() {
		Log.info("Checking Java JDK availability", null);
		String javahome = JavaUtil.getJDK();
		if (javahome == null) {
			javahome = "-";
		}
		Log.info("Found JDK home: " + javahome, null);
		return javahome;
	}

	/**
	 * Works the same as detectJDK, but for a JRE home.
	 */
	private String detectJRE() {
		Log.info("Checking Java JRE availability", null);
		String jrehome = JavaUtil.getJRE();
		if (jrehome == null) {
			jrehome = "-";
		}
		Log.info("Found JRE home: " + jrehome, null);
		return jrehome;
	}

	/**
	 * Reads the whole file in chunks of 1024 characters through FileReader, which decodes with the
	 * platform default charset.
	 */
	private String readFileAsString(File file) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			fileData.append(String.valueOf(buf, 0, numRead));
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}
}
