package com.belrorel.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the document server's TagUtil: turns a comma-separated list of words into tags.
 */
public class TagUtil {

	private TagUtil() {
	}

	/**
	 * Extracts the tags from a comma-separated string: each word is trimmed, blank words are
	 * dropped and duplicates kept once, in their first order. For example " a, b,,a " gives [a, b].
	 * 
	 * @param tenant Name of the tenant whose tag settings apply; this stand-in has no per-tenant
	 *        settings, so every tenant is treated alike
	 * @param words The comma-separated words, may be null
	 * 
	 * @return The tags, empty if there are none
	 */
	public static Set<String> extractTags(String tenant, String words) {
		Set<String> tags = new LinkedHashSet<>();
		if (words == null)
			return tags;
		for (String word : words.split(",")) {
			String tag = word.trim();
			if (!tag.isEmpty())
				tags.add(tag);
		}
		return tags;
	}
}
