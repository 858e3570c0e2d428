package com.calnera.search.exception;

import matrix.util.MatrixException;

/**
 * Exception generated with the index component configuration file.
 *
 */
public class IndexingConfigParseException extends MatrixException
{
    /**
     * Same ID as the other indexing exceptions; it only needs to stay fixed here.
     */
    static final long serialVersionUID = -3387516993124229948L;
    
    /**
     * constructor with message
     * @param message
     */
    public IndexingConfigParseException(String message) {
        super(message);
    }
}
