package com.calnera.search.index.iterator.interfaces;

import com.calnera.search.index.impl.Record;

import matrix.util.MatrixException;

/**
 * The record iterator is a simple iterator with a {@code next()} method that
 * returns a single {@code Record}, and a {@code hasNext} method to check if there are
 * still elements to retrieve. It also comes with a close method to release any resources held by the iterator
 * Once a close has been used calls to the iterator may throw errors
 */
public interface IRecordIterator {
    /**
     * Check this before each next(). The contract allows any call to fail once close() has run.
     */
    public boolean hasNext() throws MatrixException;

    /**
     * Call only after hasNext() returned true. What happens past the end is left to each
     * implementation.
     */
    public Record next() throws MatrixException;

    public boolean close() throws MatrixException;
}
