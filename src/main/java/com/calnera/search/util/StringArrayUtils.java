package com.calnera.search.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Static helpers over string arrays. The set-based methods use a HashSet only for lookups, so the
 * result keeps the order and duplicates of the first array.
 */
public final class StringArrayUtils {

	/**
	 * Returns the elements of {@code array} that are not in {@code toRemove}, in the order of {@code array}.
	 *
	 * @param array    The array to filter.
	 * @param toRemove The elements to remove.
	 * @return The remaining elements.
	 */
	public static String[] complement(String[] array, String[] toRemove) {

		// A null toRemove or array throws NullPointerException. A null inside toRemove removes the
		// nulls of array, since a HashSet holds one null. An empty toRemove returns a copy of
		// array.
		Set<String> removed = new HashSet<>(Arrays.asList(toRemove));
		List<String> result = new ArrayList<>();

		for (String element : array)
			if (!removed.contains(element))
				result.add(element);

		return result.toArray(new String[0]);
	}

	/**
	 * Tells whether all the specified {@code elements} are in {@code array}.
	 *
	 * @param array    The array to look into.
	 * @param elements The elements to look for.
	 * @return {@code true} if every element is in the array.
	 */
	public static boolean contains(String[] array, String[] elements) {

		// Order and duplicates are ignored on both sides, so an empty elements array always gives
		// true.
		return new HashSet<>(Arrays.asList(array)).containsAll(Arrays.asList(elements));
	}

	/**
	 * Returns the elements of {@code array} that are also in {@code other}, in the order of {@code array}.
	 *
	 * @param array The array to filter.
	 * @param other The elements to keep.
	 * @return The common elements.
	 */
	public static String[] intersection(String[] array, String[] other) {

		Set<String> kept = new HashSet<>(Arrays.asList(other));
		List<String> result = new ArrayList<>();

		for (String element : array)
			if (kept.contains(element))
				result.add(element);

		return result.toArray(new String[0]);
	}

	/**
	 * Joins the elements of {@code array} with the specified {@code separator}.
	 *
	 * @param array     The array to join.
	 * @param separator The separator.
	 * @return The joined elements.
	 */
	public static String join(String[] array, String separator) {

		return String.join(separator, array);
	}

	/**
	 * Returns a copy of {@code array} with {@code element} added at its end.
	 *
	 * @param array   The array to extend.
	 * @param element The element to add.
	 * @return The extended copy.
	 * @throws NullPointerException if {@code array} is {@code null}.
	 */
	public static <T> T[] addToExisingArray(T[] array, T element) {

		Objects.requireNonNull(array, "array");

		// The copy keeps the runtime component type of array. Example: a two-element array gives a
		// three-element copy with element in slot 2.
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	private StringArrayUtils() {

	}
}
