package com.belrorel.installer.belrorel;

import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.LinuxUtil;

/**
 * Proposes the default clamscan path: a fixed location on Windows, otherwise whatever LinuxUtil
 * resolves for the command.
 */
public class InstallClamAV {

	public static String clamscanPathProposal() {
		if (FileUtil.isWindows())
			return "C:\\Program Files\\ClamAV\\clamscan.exe";
		else
			return LinuxUtil.getCommandPath("clamscan");
	}
}
