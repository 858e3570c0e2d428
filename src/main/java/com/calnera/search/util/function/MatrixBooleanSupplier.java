package com.calnera.search.util.function;

import matrix.util.MatrixException;

/**
 * Represents a supplier of {@code boolean}-valued results that can throw a {@link MatrixException}.
 *
 */
@FunctionalInterface
public interface MatrixBooleanSupplier {
	/**
	 * Same as a boolean supplier, except the call may throw the checked MatrixException.
	 */
	boolean getAsBoolean() throws MatrixException;
}
