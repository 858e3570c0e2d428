package com.calnera.search.exception;

import matrix.util.MatrixException;

/**
 * Exception generated when the indexing data retrieval fails.
 *
 */
public class FileIndexingFCSFailureException extends MatrixException
{
    /**
     * Also used by other exception classes here; this is harmless, as the value only has to stay
     * fixed per class.
     */
    static final long serialVersionUID = -3387516993124229948L;
    
    /**
     * constructor with message
     * @param message
     */
    public FileIndexingFCSFailureException(String message) {
        super(message);
    }
    
   
    /**
     * constructor with exception
     * @param exception
     */
    public FileIndexingFCSFailureException(Throwable exception) {
        super(exception);
    }
}
