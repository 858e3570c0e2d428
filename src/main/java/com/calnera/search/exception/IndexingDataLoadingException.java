package com.calnera.search.exception;

import matrix.util.MatrixException;

/**
 * The exception is thrown when there is an issue in the DS server to fetch data for indexing.
 *
 */
public class IndexingDataLoadingException extends MatrixException {
	/**
	 * constructor with message
	 * @param msg
	 */
	public IndexingDataLoadingException(String msg) {
		// Passes msg on unchanged; unlike FileIndexingFCSFailureException, there is no constructor
		// taking a cause.
		super(msg);
	}

	/**
     * Default serial version ID
     */
    private static final long serialVersionUID = 1L;

}
