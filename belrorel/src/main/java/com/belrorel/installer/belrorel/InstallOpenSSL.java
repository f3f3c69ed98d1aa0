/*
 * On Windows, when an openssl folder exists in the installation directory, runs the bundled
 * openssl.msi silently for all users; otherwise it prints and logs that nothing is installed.
 * opensslPathProposal returns a fixed Windows default path or the command's path from LinuxUtil.
 */
package com.belrorel.installer.belrorel;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.LinuxUtil;
import com.belrorel.installer.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstallOpenSSL {

	public void run(AbstractUIProcessHandler handler, String[] args) {
		String installDir = args[0].trim();

		File embeddedOpenSSL = new File(installDir, "openssl");

		if (FileUtil.isWindows() && embeddedOpenSSL.exists()) {
			List<String> command = new ArrayList<String>();
			command.add("msiexec");
			command.add("/i");
			command.add("%s\\openssl\\openssl.msi".formatted(installDir));
			command.add("ALLUSERS=1");
			command.add("/qn");

			try {
				Log.info("Executing command: %s".formatted(command), null);
				// Failures are only logged; the success message is then skipped, but run still
				// returns normally.
				Exec.exec(command);
				Log.info("OpenSSL has been installed", null);
			} catch (Exception e) {
				Log.error(e.getMessage(), e);
			}
		} else {
			System.out.println("OpenSSL will not be installed");
			Log.info("OpenSSL will not be installed", null);
		}
	}

	public static String opensslPathProposal() {
		if (FileUtil.isWindows())
			return "C:\\Program Files\\OpenSSL-Win64\\bin\\openssl.exe";
		else
			return LinuxUtil.getCommandPath("openssl");
	}
}
