/* Stand-in for the CloudView push API (com.exalead.papi.helper): no push session is open. */
package com.exalead.papi.helper;

public class PushAPISessionNotFoundException extends PushAPIException {

    private static final long serialVersionUID = 1L;

    public PushAPISessionNotFoundException(String message) {
        super(message);
    }
}
