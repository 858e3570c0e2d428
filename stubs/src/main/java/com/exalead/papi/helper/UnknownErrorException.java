/* Stand-in for the CloudView push API (com.exalead.papi.helper): the engine answered with an error it does not classify. */
package com.exalead.papi.helper;

public class UnknownErrorException extends PushAPIException {

    private static final long serialVersionUID = 1L;

    public UnknownErrorException(String message) {
        super(message);
    }
}
