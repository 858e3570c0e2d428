/* Stand-in for the CloudView push API (com.exalead.papi.helper): a push session is already open. */
package com.exalead.papi.helper;

public class PushAPISessionExistsException extends PushAPIException {

    private static final long serialVersionUID = 1L;

    public PushAPISessionExistsException(String message) {
        super(message);
    }
}
