package com.belrorel.installer.belrorel;

import com.belrorel.installer.util.FileUtil;

import java.io.File;

/**
 * Proposes the LibreOffice installation folder: the bundled copy under the installation folder
 * when there is one, otherwise the system's default location.
 */
public class InstallLibreOffice {

	public static String libreOfficePathProposal(String installDir) {
		File embedded = new File(installDir, "libreoffice");
		if (embedded.exists())
			return embedded.getAbsolutePath();
		else if (FileUtil.isWindows())
			return "C:\\Program Files\\LibreOffice";
		else
			return "/usr/lib/libreoffice";
	}
}
