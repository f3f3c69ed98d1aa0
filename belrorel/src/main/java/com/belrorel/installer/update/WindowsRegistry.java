package com.belrorel.installer.update;

import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.Log;

import java.util.Scanner;

/**
 * Reads and removes keys of the Windows registry through the reg command
 */
public class WindowsRegistry {

	/**
	 * Reads a value of a registry key
	 * 
	 * @param key the key, e.g. HKEY_LOCAL_MACHINE\SOFTWARE\JavaSoft\JDK
	 * @param valueName name of the value
	 * 
	 * @return the value or null if it cannot be read
	 */
	public static String read(String key, String valueName) {
		try {
			StringBuilder output = new StringBuilder();
			int ret = new Exec().exec("reg query \"%s\" /v %s".formatted(key, valueName), null, null, output, 120);
			if (ret != 0)
				return null;
			try (Scanner scanner = new Scanner(output.toString())) {
				while (scanner.hasNextLine()) {
					// A value line is: name type data, e.g. "JavaHome REG_SZ C:\Java"
					String[] tokens = scanner.nextLine().trim().split("\\s+", 3);
					if (tokens.length == 3 && tokens[0].equalsIgnoreCase(valueName) && tokens[1].startsWith("REG_"))
						return tokens[2].trim();
				}
			}
		} catch (Exception e) {
			Log.warn("Cannot read %s from the registry key %s: %s".formatted(valueName, key, e.getMessage()), null);
		}
		return null;
	}

	/**
	 * Removes a registry key with all its values
	 * 
	 * @param key the key
	 */
	public static void removeKey(String key) {
		try {
			Exec.exec(new String[] { "reg", "delete", key, "/f" }, null, null, 120);
		} catch (Exception e) {
			Log.warn("Cannot remove the registry key %s: %s".formatted(key, e.getMessage()), null);
		}
	}
}
