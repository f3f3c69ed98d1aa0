/*
 * Starts args[0] through cmd.exe /c, or manager.bat when no argument is given. The process is
 * started without waiting for it or reading its output.
 */
package com.belrorel.installer.belrorel;

import java.io.IOException;

public class Manager {

	public static void main(String[] args) throws IOException {
		if (args != null && args.length > 0) {
			System.out.println("Running %s".formatted(args[0]));
			Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", args[0] });
		} else {
			System.out.println("Running manager.bat");
			Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "manager.bat" });
		}
	}
}
