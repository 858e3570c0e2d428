/* Stand-in for the crawl data-set library (com.ds.apollo.er.crawler.dataset): the data-set folder does not exist. */
package com.ds.apollo.er.crawler.dataset;

import java.io.IOException;

/**
 * Thrown when a data set is read whose folder does not exist under the data-set root.
 */
public class NoSuchDataSetException extends IOException {

    private static final long serialVersionUID = 1L;

    public NoSuchDataSetException(String message) {
        super(message);
    }
}
