/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): a failed search. */
package com.exalead.searchapi.xmlv10.client;

public class SearchClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public SearchClientException(String message) {
        super(message);
    }

    public SearchClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
