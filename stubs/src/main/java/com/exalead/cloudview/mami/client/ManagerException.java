/* Stand-in for the CloudView management API client (com.exalead.cloudview.mami.client): failure of a management call. */
package com.exalead.cloudview.mami.client;

public class ManagerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ManagerException(String message) {
        super(message);
    }

    public ManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
