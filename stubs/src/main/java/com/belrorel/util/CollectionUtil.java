package com.belrorel.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the document server's CollectionUtil: helpers on collections.
 */
public class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * Splits a list into consecutive segments of the given size, keeping the order; only the last
	 * segment may be shorter. For example, 10 elements in segments of 3 give 3, 3, 3 and 1.
	 * 
	 * @param list The list to split
	 * @param size The number of elements in each segment
	 * 
	 * @return The segments, each a new list; empty if the list is empty, whatever the size
	 * 
	 * @throws IllegalArgumentException if the list is not empty and the size is less than 1
	 */
	public static <T> Collection<List<T>> partition(List<T> list, int size) {
		List<List<T>> segments = new ArrayList<>();
		if (list.isEmpty())
			return segments;
		if (size < 1)
			throw new IllegalArgumentException("Invalid segment size " + size);
		for (int i = 0; i < list.size(); i += size)
			segments.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
		return segments;
	}
}
