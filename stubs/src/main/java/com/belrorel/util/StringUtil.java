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
}
