package com.calnera.search.index.iterator;

import com.calnera.search.index.impl.Record;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;

import java.util.Objects;

import matrix.util.MatrixException;

/**
 * Iterator than limits the number of iterated collection items
 */
public class LimitedRecordIterator implements IRecordIterator{

	/**
	 * Wrapped iterator
	 */
	private final IRecordIterator it;

	/**
	 * Number of remaining items.
	 */
	private int limit;

	/**
	 * Constructor
	 * @param iterator the wrapped iterator, must not be <code>null</code>
	 * @param limit the new maximum number of iterated objects
	 */
	public LimitedRecordIterator(final IRecordIterator iterator, final int limit) {
		// A limit of zero or less makes hasNext false at once and makes next throw.
		super();
		this.it = Objects.requireNonNull(iterator, "it");
		this.limit = limit;
	}

	@Override
	public boolean hasNext() throws MatrixException {
		// Checks the limit first, so the wrapped iterator is not consulted once the limit is used
		// up.
		return limit > 0 && it.hasNext();
	}

	@Override
	public Record next() throws MatrixException {
		if(limit <= 0) {
			throw new MatrixException("Attempted to read more objects from the record iterator than is allowed");
		}
		// The count drops before delegating. A call whose wrapped next() throws still uses up one
		// slot.
		limit--;
		return it.next();
	}

	@Override
	public boolean close() throws MatrixException {
		// Closing ignores the limit and goes straight to the wrapped iterator.
		return this.it.close();
	}

}
