package com.calnera.search.exception;

/**
 * The exception is thrown when indexing is already running for an index component.
 *
 */
public class IndexRunningException extends Exception {

	/**
	 * Not a MatrixException, so MatrixException handlers will not catch it.
	 */
	private static final long serialVersionUID = 1L;
	
	public IndexRunningException(String message) {
		super(message);
	}
}
