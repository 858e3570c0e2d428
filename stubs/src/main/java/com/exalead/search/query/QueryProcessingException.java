/* Stand-in for the CloudView query-processing framework (com.exalead.search.query): a query could not be processed. */
package com.exalead.search.query;

public class QueryProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryProcessingException(String message) {
        super(message);
    }
}
