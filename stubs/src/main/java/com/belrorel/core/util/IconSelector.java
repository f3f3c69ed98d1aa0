package com.belrorel.core.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the document server's IconSelector: chooses the name of the icon image that
 * represents a file type.
 */
public class IconSelector {

	private static final String GENERIC = "generic.png";

	private static final Map<String, String> ICONS = new HashMap<>();

	static {
		map("pdf.png", "pdf");
		map("word.png", "doc", "docx", "docm", "dot", "dotx", "odt", "ott", "rtf");
		map("excel.png", "xls", "xlsx", "xlsm", "xlt", "xltx", "ods", "ots", "csv");
		map("powerpoint.png", "ppt", "pptx", "pps", "ppsx", "pot", "potx", "odp", "otp");
		map("text.png", "txt", "log", "md");
		map("html.png", "htm", "html", "xhtml", "xml");
		map("email.png", "eml", "msg");
		map("picture.png", "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "svg", "webp", "ico");
		map("zip.png", "zip", "rar", "7z", "gz", "tgz", "tar", "bz2", "xz");
		map("audio.png", "mp3", "wav", "ogg", "flac", "aac", "wma", "m4a");
		map("video.png", "mp4", "avi", "mov", "mkv", "wmv", "mpg", "mpeg", "flv", "webm");
	}

	private IconSelector() {
	}

	private static void map(String icon, String... extensions) {
		for (String extension : extensions)
			ICONS.put(extension, icon);
	}

	/**
	 * Chooses the icon for a file extension, whatever its case, for example "pdf.png" for "PDF" and
	 * "word.png" for "docx".
	 * 
	 * @param extension The file extension without the dot, may be null
	 * 
	 * @return The icon's file name; "generic.png" for an empty or unknown extension
	 */
	public static String selectIcon(String extension) {
		if (extension == null)
			return GENERIC;
		return ICONS.getOrDefault(extension.trim().toLowerCase(Locale.ROOT), GENERIC);
	}
}
