package com.calnera.search.exception;

import matrix.util.MatrixException;

/**
 * Exception generated when the indexing data retrieval is not found.
 *
 */
public class FileIndexingNotFoundException extends MatrixException
{
    /**
     * Matches FileIndexingFCSFailureException; the ID is checked per class, so there is no
     * conflict.
     */
    static final long serialVersionUID = -3387516993124229948L;
    
    /**
     * constructor with message
     * @param message
     */
    public FileIndexingNotFoundException(String message) {
        super(message);
    }
}
