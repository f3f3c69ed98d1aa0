package com.belrorel.installer.webstart;

import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;

import java.io.File;
import java.util.List;

/**
 * Uninstaller listener that removes the Webstart registry keys, only once per
 * run.
 */
public class Uninstall implements UninstallerListener {

	/**
	 * The flag is static, so it is shared by all listener instances in the same uninstaller run.
	 */
	private static boolean registryCleanedup = false;

	@Override
	public void initialise() {
		// Nothing to do
	}

	/**
	 * Informs listener a group of files has been deleted.
	 * 
	 * @param files list of files that have been deleted
	 */
	@Override
	public void afterDelete(List<File> files, ProgressListener listener) {
		// Every delete callback calls cleanRegistry. Whichever callback runs first removes the
		// keys, and the flag turns all later calls into no-ops.
		cleanRegistry();
	}

	@Override
	public void beforeDelete(List<File> files) {
		cleanRegistry();
	}

	@Override
	public boolean isFileListener() {
		return true;
	}

	@Override
	public void beforeDelete(List<File> files, ProgressListener listener) {
		cleanRegistry();
	}

	@Override
	public void beforeDelete(File file) {
		cleanRegistry();
	}

	@Override
	public void afterDelete(File file) {
	}

	private void cleanRegistry() {
		if (registryCleanedup)
			return;

		// Both the native and WOW6432Node registry views are cleared, plus the ldwebstart class
		// key.
		removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel Webstart");
		removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\BelroRel Webstart");
		removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel Webstart");
		removeKey("HKEY_CLASSES_ROOT\\ldwebstart");

		// The flag is set even if deletions failed, because removeKey swallows errors, so no retry
		// happens.
		registryCleanedup = true;
	}

	private static final void removeKey(String key) {
		try {
			// /f deletes without prompting, which is needed because no console input is given.
			Process process = Runtime.getRuntime().exec("reg delete \"" + key + "\" /f");
			process.waitFor();
		} catch (IndexOutOfBoundsException ioobe) {
			// Nothing to do
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
}
