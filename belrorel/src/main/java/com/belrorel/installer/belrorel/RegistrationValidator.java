/*
 * An IzPack data validator that fills installer variables with defaults when its panel is
 * validated. These are a memory limit, a Windows service name, proposed paths for external tools
 * from the Install* helpers, and keytool under the running JVM's java.home. Any exception is
 * logged and the result is still OK, so this validator never stops the user.
 */
package com.belrorel.installer.belrorel;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.ServiceUtil;

public class RegistrationValidator implements DataValidator {

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		return "";
	}

	@Override
	public String getWarningMessageId() {
		return "";
	}

	@Override
	public Status validateData(InstallData data) {
		try {
			String root = data.getVariable("INSTALL_PATH");

			data.setVariable("maxmemory", "4000");
			data.setVariable("servicename", serviceName());
			data.setVariable("openoffice", InstallLibreOffice.libreOfficePathProposal(root));
			data.setVariable("clamscan", InstallClamAV.clamscanPathProposal());
			data.setVariable("convert", InstallImageMagick.convertPathProposal());
			data.setVariable("openssl", InstallOpenSSL.opensslPathProposal());
			data.setVariable("tesseract", InstallTesseract.tesseractPathProposal(root));
			data.setVariable("pdftoppm", InstallPoppler.pdftoppmPathProposal(root));
			data.setVariable("pdftohtml", InstallPoppler.pdftohtmlPathProposal(root));
			data.setVariable("pdftotext", InstallPoppler.pdftotextPathProposal(root));

			if (FileUtil.isWindows()) {
				if (!root.endsWith("\\"))
					root = "%s\\".formatted(root);
				data.setVariable("keytool", "%s\\bin\\keytool.exe".formatted(System.getProperty("java.home")));
			} else {
				data.setVariable("keytool", "%s/bin/keytool".formatted(System.getProperty("java.home")));
			}

			data.setVariable("architecture", "64bit");
		} catch (Exception t) {
			Log.error(t.getMessage(), t);
		}
		// Returned even after an exception, so variables set after the failing step keep their
		// earlier values.
		return Status.OK;
	}

	
	/**
	 * On Windows, ServiceUtil derives the name from "BelroRel"; on other systems the variable is
	 * set to an empty string.
	 */
	private String serviceName() {
		if (FileUtil.isWindows()) {
			return ServiceUtil.findSuitableName("BelroRel");
		} else {
			return "";
		}
	}
}
