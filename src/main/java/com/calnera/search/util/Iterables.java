package com.calnera.search.util;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Static helpers only. The private constructor blocks instances.
 */
public final class Iterables {

	/**
	 * Partitions the specified {@code list} into {@code size}-sized subsequent
	 * unmodifiable {@link List}s. The last partition may be smaller.
	 *
	 * @param list The list to partition.
	 * @param size The size of every partition.
	 * @return The partitions, read from the list as they are iterated.
	 * @throws NullPointerException     if {@code list} is {@code null}.
	 * @throws IllegalArgumentException if {@code size <= 0}.
	 * @see Iterators#partition(java.util.Iterator, int)
	 */
	public static final <T> Iterable<List<T>> partition(List<T> list, int size) {

		Objects.requireNonNull(list, "list");

		if (size <= 0)
			throw new IllegalArgumentException("size <= 0");

		// The checks run now, but partitioning is lazy. Each iterator() starts a fresh pass, so
		// later list changes show up. For example, five elements with size 2 give [a,b], [c,d],
		// [e].
		return () -> Iterators.partition(list.iterator(), size);
	}

	/**
	 * Returns the last element of the specified list.
	 *
	 * @param list The list to get the last element.
	 * @return The last element of the specified list.
	 * @throws NullPointerException   if {@code list} is {@code null}.
	 * @throws NoSuchElementException if {@code list} is empty.
	 */
	public static <T> T getLast(List<T> list) {

		Objects.requireNonNull(list, "list");

		if (list.isEmpty())
			throw new NoSuchElementException();

		// Without the isEmpty check above, get(-1) would throw IndexOutOfBoundsException instead.
		return list.get(list.size() - 1);
	}

	private Iterables() {

	}
}
