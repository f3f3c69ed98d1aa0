package com.belrorel.util;

/**
 * Stand-in for the document server's StringUtil: helpers on strings.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * Cuts a string into tokens of the given length, from the left, and joins them with the
	 * separator; only the last token may be shorter. For example "1234567" with '/' and 3 gives
	 * "123/456/7".
	 * 
	 * @param src The string to split
	 * @param separator The character put between the tokens
	 * @param tokenLength The length of each token, at least 1
	 * 
	 * @return The joined tokens
	 */
	public static String split(String src, char separator, int tokenLength) {
		if (tokenLength < 1)
			throw new IllegalArgumentException("Invalid token length " + tokenLength);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i += tokenLength) {
			if (i > 0)
				sb.append(separator);
			sb.append(src, i, Math.min(src.length(), i + tokenLength));
		}
		return sb.toString();
	}

	/**
	 * A size in bytes as people read it, in the largest unit that keeps it at least 1, with one
	 * decimal: 512 gives "512 Bytes", 1536 gives "1.5 KB", 20971520 gives "20.0 MB"
	 */
	public static String printFileSize(long size) {
		String[] units = { "Bytes", "KB", "MB", "GB", "TB" };
		if (size < 1024)
			return size + " " + units[0];
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(java.util.Locale.ENGLISH, "%.1f %s", value, units[unit]);
	}
}
