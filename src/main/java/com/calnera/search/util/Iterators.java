package com.calnera.search.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

public final class Iterators {

	/**
	 * Partitions the specified {@code iterator} into {@code size}-sized subsequent
	 * unmodifiable {@link List}s. The last partition may be smaller.
	 *
	 * @apiNote Changes performed on the given {@code iterator} after returning the
	 *          {@link Iterator} of this method will have early effect on its
	 *          results.
	 * @param iterator The iterator to partition.
	 * @param size     The size of every partition
	 * @return The iterator of this method.
	 * @throws NullPointerException     if {@code iterator} is {@code null}.
	 * @throws IllegalArgumentException if {@code size <= 0}.
	 */
	public static final <T> Iterator<List<T>> partition(Iterator<T> iterator, int size) {

		Objects.requireNonNull(iterator, "iterator");

		if (size <= 0)
			throw new IllegalArgumentException("size <= 0");

		return new Iterator<List<T>>() {

			@Override
			public final void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public List<T> next() {

				// hasNext reads the source directly, so a chunk is produced only while at least
				// one source element remains.
				if (!hasNext())
					throw new NoSuchElementException();

				Object[] array = new Object[size];
				int i = 0;

				// Stops at size elements or when the source runs out, so i ends as the number
				// actually taken.
				for (; i < size && iterator.hasNext(); i++)
					array[i] = iterator.next();

				List<T> list = Collections.unmodifiableList((List<T>) Arrays.asList(array));
				// A short final chunk is cut to a subList so the unused null slots stay hidden; 7
				// elements with size 3 give [a,b,c], [d,e,f], [g].
				return i == size ? list : list.subList(0, i);
			}
		};
	}

	/**
	 * Returns the last element of the specified iterator.
	 *
	 * @param iterator The iterator to get the last element.
	 * @return The last element of the specified iterator.
	 * @throws NullPointerException if {@code iterator} is {@code null}.
	 */
	public static <T> T getLast(Iterator<T> iterator) {

		Objects.requireNonNull(iterator, "iterator");
		T next;

		// next() runs before any hasNext() check, so an empty iterator fails on the first call; a
		// non-empty one is always drained to its end.
		do
			next = iterator.next();
		while (iterator.hasNext());

		return next;
	}

	private Iterators() {

	}
}
