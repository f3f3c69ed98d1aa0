package com.belrorel.installer.webstart;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.data.Variables;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.api.rules.RulesEngine;
import com.izforge.izpack.api.substitutor.VariableSubstitutor;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.event.RegistryInstallerListener;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.unpacker.IUnpacker;
import com.izforge.izpack.util.Housekeeper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * After the packs are unpacked, fills placeholders in the webstart launcher and registry file,
 * then imports that file into the registry.
 */
public class LDRegistryInstallerListener extends RegistryInstallerListener {

	public LDRegistryInstallerListener(IUnpacker unpacker, VariableSubstitutor substituter, InstallData installData,
			UninstallData uninstallData, Resources resources, RulesEngine rules, Housekeeper housekeeper,
			RegistryDefaultHandler handler) {
		super(unpacker, substituter, installData, uninstallData, resources, rules, housekeeper, handler);
	}

	@Override
	protected String getUninstallName() {
		Variables variables = getInstallData().getVariables();
		// The uninstall entry is named from the APP_NAME install variable.
		return variables.get("APP_NAME");
	}

	@Override
	public void afterPacks(List<Pack> packs, ProgressListener listener) {
		// Any exception is printed and swallowed, so a failing step never aborts the installation.
		// The steps after it are skipped.
		try {
			// Fill the JREHOME word in the webstart.bat file
			Variables variables = getInstallData().getVariables();
			String installPath = variables.get("INSTALL_PATH");
			String batFile = installPath + "\\webstart.bat";
			// The launcher is bound to the same Java runtime that runs the installer.
			replaceInFile(batFile, "JREHOME", System.getProperty("java.home"));

			// Fill the INSTALL_PATH word in the registry custom file
			String regFile = installPath + "\\resources\\webstart.reg";
			// Backslashes inside .reg string values must be escaped, so every separator is
			// doubled. For example, C:\LD becomes C:\\LD, and C:/LD gives the same result.
			replaceInFile(regFile, "INSTALL_PATH", installPath.replace("\\", "\\\\").replace("/", "\\\\"));

			// Import the registry file
			Process process = Runtime.getRuntime().exec("reg IMPORT \"" + regFile + "\"");
			// Blocks until reg has finished importing. The exit code is not inspected.
			process.waitFor();

		} catch (IndexOutOfBoundsException ioobe) {
			// Nothing to do
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Replaces every occurrence of token in a UTF-8 file. The result goes to sourcePath + ".tmp",
	 * which then replaces the original. An I/O error leaves the original as it was and is thrown.
	 */
	private static void replaceInFile(String sourcePath, String token, String newValue) throws Exception {
		String oldContent = "";
		File tmp = new File(sourcePath + ".tmp");
		File file = new File(sourcePath);
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(sourcePath), "UTF-8"));
				Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) {

			String line = reader.readLine();
			while (line != null) {
				// Every line is re-terminated with the platform separator. A last line without a
				// newline gains one, and mixed line endings become uniform.
				oldContent = oldContent + line + System.lineSeparator();
				line = reader.readLine();
			}

			writer.write(oldContent.replace(token, newValue));
		} catch (IOException ioe) {
			// The original stays; afterPacks prints the error and skips the steps after this one
			throw ioe;
		}
		// File.renameTo is platform dependent and may fail when the target exists, so the original
		// is removed first.
		file.delete();
		tmp.renameTo(file);
	}
}
