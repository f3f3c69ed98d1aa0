package com.belrorel.installer.belrorel;

import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.izforge.izpack.uninstaller.gui.UninstallerFrame;
import com.belrorel.installer.update.WindowsRegistry;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.WinKill;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class is responsible of performing the operations that has to be make
 * before and after the uninstallation. It also does the cleanup of the system.
 */
public class Uninstall implements UninstallerListener {

	/**
	 * This method is executed after the uninstallation of the files (delete
	 * listener after all the files have been deleted)
	 * 
	 * @param files
	 * @param listener
	 */
	public void afterDelete(List<File> files, ProgressListener listener) {
		// Cleanup may already have run from an earlier callback. The static flags below turn steps
		// that already finished into no-ops.
		cleanup();
	}

	/**
	 * This method is executed after a single file has been deleted, nothing to
	 * do here
	 * 
	 * @param file
	 */
	public void afterDelete(File file) {

	}

	/**
	 * Nothing to initialise.
	 */
	public void initialise() {

	}

	/**
	 * This method is executed before the uninstallation of the files (delete
	 * listener before all the files are deleted)
	 * 
	 * @param files
	 */
	public void beforeDelete(List<File> files) {
		cleanup();
	}

	/**
	 * This method is executed before the uninstallation of the files (delete
	 * listener before all the files are deleted)
	 * 
	 * @param files
	 * @param listener
	 */
	public void beforeDelete(List<File> files, ProgressListener listener) {
		cleanup();
	}

	/**
	 * This method is executed before a single file gets deleted
	 * 
	 * @param file
	 */
	public void beforeDelete(File file) {
		// isFileListener returns true, so this runs once for every file. Only the first successful
		// pass of each step does real work.
		cleanup();
	}

	/**
	 * This listener also wants to be notified about the single files
	 * 
	 * @return true
	 */
	public boolean isFileListener() {
		return true;
	}

	/**
	 * These are static so each step completes at most once per uninstaller run, whichever callback
	 * triggers it. A step that throws leaves its flag false, so the next callback retries it.
	 */
	private static boolean managerStopped = false;
	private static boolean tomcatServiceDeleted = false;
	private static boolean databaseUninstalled = false;
	private static boolean registryCleanedup = false;

	/**
	 * Releases all the operations that have to be done before uninstall the
	 * application.
	 */
	private void cleanup() {

		// Close the manager if possible
		stopManager();

		// The application service is stopped and removed before the database service is stopped or
		// removed. The registry keys are handled last.
		deleteTomcatService();
		uninstallDatabase();
		
		cleanRegistry();
	}

	/**
	 * Stops and deletes the application service.
	 */
	private void deleteTomcatService() {
		if (FileUtil.isWindows() && !tomcatServiceDeleted) {
			String appservice = getApplicationServiceName();
			
			// Try to terminate the service
			try {
				// Each sc call passes 120 as the last Exec.exec argument. Failures are ignored
				// because the service may already be stopped or absent.
				Exec.exec(new String[] { "sc", "stop", appservice }, null, null, 120);
			} catch (Exception e) {
				// Nothing to do
			}
			
			// Sometime the stop could get in timeout, then repeat
			try {
				Exec.exec(new String[] { "sc", "stop", appservice }, null, null, 120);
			} catch (Exception e) {
				// Nothing to do
			}

			// Forced to kill the remained process
			if (FileUtil.isWindows())
				WinKill.killTomcatProcess();

			// Try to remove the service
			try {
				Exec.exec(new String[] { "sc", "delete", appservice }, null, null, 120);
				// This is reached only if sc delete did not throw, so a failed removal is retried
				// on a later callback.
				tomcatServiceDeleted = true;
			} catch (Exception e) {
				// Do nothing
			}
		}
	}

	/**
	 * The install path is the first line of the install.log resource bundled with the uninstaller.
	 */
	private String getInstallPath() throws Exception {
		// Get install path
		InputStream in = UninstallerFrame.class.getResourceAsStream("/install.log");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String installPath = reader.readLine();
		reader.close();
		Log.info("install path: %s".formatted(installPath), null);
		return installPath;
	}

	/**
	 * Returns null when build.properties is missing or unreadable, or has no db.service. Callers
	 * treat null as no database service.
	 */
	private String getDatabaseServiceName() {
		String serviceName = null;
		
		try {
			File build = new File("%s/conf/build.properties".formatted(getInstallPath()));
			if (build.exists()) {
				Properties prop = new Properties();
				try (FileInputStream in = new FileInputStream(build)) {
					prop.load(in);
				}
				serviceName = prop.getProperty("db.service");
				if (serviceName != null)
					serviceName = serviceName.trim();
			}
		} catch (Exception e) {
			// Nothing to do, there is no service to remove
		}
		
		return serviceName;
	}

	private String getApplicationServiceName() {
		String serviceName = "BelroRel";
		try {
			File build = new File("%s/conf/build.properties".formatted(getInstallPath()));
			if (build.exists()) {
				Properties prop = new Properties();
				try (FileInputStream in = new FileInputStream(build)) {
					prop.load(in);
				}
				// If tomcat.service is absent, trim throws and the exception is swallowed, so the
				// default "BelroRel" is kept.
				serviceName = prop.getProperty("tomcat.service").trim();
			}
		} catch (Exception e) {
			// Nothing to do, there is no service to remove
		}
		
		return serviceName;
	}
	
	private void uninstallDatabase() {
		if (FileUtil.isWindows() && !databaseUninstalled) {
			// Get the database service name
			String databaseService = getDatabaseServiceName();

			// A null or blank name means there is no database service to handle. The step is
			// marked done so later callbacks skip it.
			if (databaseService == null || databaseService.isEmpty()) {
				// No database service to handle
				databaseUninstalled = true;
				return;
			}
			
			// Try to stop the service
			try {
				Exec.exec(new String[] { "sc", "stop", databaseService }, null, null, 120);
				Log.info("Stopped the database service %s".formatted(databaseService), null);
			} catch (Exception e) {
				// Nothing to do
			}

			// Try to remove the service and uninstall the database
			try {
				File installer = new File("%s/mariadb/mariadb.msi".formatted(getInstallPath()));
				if (installer.exists()) {
					File instance = new File("%s/mariadb/mariadb.instance".formatted(getInstallPath()));
					
					// If mariadb.instance exists, only the service registration is deleted.
					// Otherwise the MSI is removed silently with REMOVE=ALL and /qn.
					if (instance.exists()) {
						// The database was installed as service, just remove the
						// service
						Exec.exec(new String[] { "sc", "delete", databaseService }, null, null, 120);
						Log.info("Removed the database service %s".formatted(databaseService), null);
					} else {
						// The database was installed in offline mode => uninstall
						// it
						List<String> command = new ArrayList<String>();
						command.add("msiexec");
						command.add("/i");
						command.add(installer.getPath());
						command.add("REMOVE=ALL");
						command.add("/qn");
						Exec.exec(command);
						Log.info("MariaDB has been uninstalled", null);
					}
				}

				// This is also reached when mariadb.msi is absent, so no later attempt is made in
				// that case.
				databaseUninstalled = true;
			} catch (Exception e) {
				// Do nothing
			}
		}
	}

	/**
	 * Closes the BelroRel Manager
	 */
	private void stopManager() {
		if (FileUtil.isWindows() && !managerStopped) {
			try {
				// /F forces termination. The flag is set only if taskkill did not throw.
				Exec.exec(new String[] { "taskkill", "/IM", "LogicalDOCw.exe", "/F" }, null, null, 120);
				managerStopped = true;
			} catch (Exception e) {
				// Do nothing
			}
		}
	}
	
	private void cleanRegistry() {
		// This step is guarded only by its own flag, so the keys are removed at most once per run.
		if (registryCleanedup) return;
		
		WindowsRegistry.removeKey("\\HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel");
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\BelroRel");
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel");
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SYSTEM\\Setup\\FirstBoot\\Services\\BelroRel");
		registryCleanedup = true;
	}
}
