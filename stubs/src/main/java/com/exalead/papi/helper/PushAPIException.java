/* Stand-in for the CloudView push API (com.exalead.papi.helper): error of a push API call. */
package com.exalead.papi.helper;

public class PushAPIException extends Exception {

    private static final long serialVersionUID = 1L;

    public PushAPIException(String message) {
        super(message);
    }

    public PushAPIException(Throwable cause) {
        super(cause);
    }
}
