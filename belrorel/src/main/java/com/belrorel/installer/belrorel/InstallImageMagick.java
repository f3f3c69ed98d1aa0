package com.belrorel.installer.belrorel;

import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.LinuxUtil;

/**
 * Proposes the default ImageMagick convert path: a fixed location on Windows, otherwise whatever
 * LinuxUtil resolves for the command.
 */
public class InstallImageMagick {

	public static String convertPathProposal() {
		if (FileUtil.isWindows())
			return "C:\\Program Files\\ImageMagick\\convert.exe";
		else
			return LinuxUtil.getCommandPath("convert");
	}
}
