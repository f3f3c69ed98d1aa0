package com.belrorel.installer.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Replaces tokens in text files
 */
public class Replace {

	/**
	 * Replaces every occurrence of the token in the file; a missing file is left alone
	 * 
	 * @param path path of the file
	 * @param token the text to search
	 * @param value the replacement
	 */
	public static void replace(String path, String token, String value) {
		File file = new File(path);
		if (!file.exists())
			return;
		try {
			String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			Files.writeString(file.toPath(), content.replace(token, value), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.error("Cannot update %s".formatted(path), e);
		}
	}
}
