/*
 * Proposes paths for three Poppler tools. On Windows each one is built under installDir's
 * poppler\Library\bin without checking that it exists. Elsewhere LinuxUtil looks the tool up by
 * its command name.
 */
package com.belrorel.installer.belrorel;

import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.LinuxUtil;

public class InstallPoppler {

	public static String pdftoppmPathProposal(String installDir) {
		if (FileUtil.isWindows()) {
			return "%s\\poppler\\Library\\bin\\pdftoppm.exe".formatted(installDir);
		} else {
			return LinuxUtil.getCommandPath("pdftoppm");
		}
	}

	public static String pdftotextPathProposal(String installDir) {
		if (FileUtil.isWindows()) {
			return "%s\\poppler\\Library\\bin\\pdftotext.exe".formatted(installDir);
		} else {
			return LinuxUtil.getCommandPath("pdftotext");
		}
	}

	public static String pdftohtmlPathProposal(String installDir) {
		if (FileUtil.isWindows()) {
			return "%s\\poppler\\Library\\bin\\pdftohtml.exe".formatted(installDir);
		} else {
			return LinuxUtil.getCommandPath("pdftohtml");
		}
	}
}
