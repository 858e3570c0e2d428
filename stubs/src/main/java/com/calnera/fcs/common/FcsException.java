/* Stand-in for the FCS file server (com.calnera.fcs.common): failure of a file-server operation. */
package com.calnera.fcs.common;

public class FcsException extends Exception {

    private static final long serialVersionUID = 1L;

    public FcsException(String message) {
        super(message);
    }

    public FcsException(String message, Throwable cause) {
        super(message, cause);
    }
}
