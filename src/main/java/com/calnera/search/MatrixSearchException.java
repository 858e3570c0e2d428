/*
 * Defines a search-specific MatrixException and four fixed message strings for it, each starting
 * with a bracketed eight-digit code.
 */
package com.calnera.search;

import matrix.util.MatrixException;

@SuppressWarnings("nls")
public class MatrixSearchException extends MatrixException
{
    public static final String MSGINVALIDSEARCHTERM = new String("[00000001] Please enter a search string with more than one character for each term.");
    public static final String MSGSERVERUNAVAILABLE = new String("[00000002] Servers unavailable for search.");
    public static final String MSGSEARCHTIMEOUT = new String("[00000003] Search failed on server due to timeout.");
    public static final String MSGSYNTAXERROR = new String("[00000004] Search failed on server due to syntax error.");
    
    private static final long serialVersionUID = 1L;

    /**
     * The constructor is package-private, so only classes in com.calnera.search can create this
     * exception; it passes msg straight to MatrixException.
     */
    MatrixSearchException(String msg) 
    {
    	super(msg);
    }
}
