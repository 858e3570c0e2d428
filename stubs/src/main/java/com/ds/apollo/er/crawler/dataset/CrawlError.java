/* Stand-in for the crawl data-set library (com.ds.apollo.er.crawler.dataset): one failed record of an error partition. */
package com.ds.apollo.er.crawler.dataset;

import java.io.Serializable;
import java.util.Objects;

/**
 * A record that could not be crawled, with the stack trace of the failure.
 * Ordered by record id, then by stack trace, so it can be kept in sorted sets.
 */
public class CrawlError implements Comparable<CrawlError>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String recordId;
    private final String errorStackTrace;

    public CrawlError(String recordId, String errorStackTrace) {
        this.recordId = Objects.requireNonNull(recordId, "recordId");
        this.errorStackTrace = errorStackTrace == null ? "" : errorStackTrace;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    @Override
    public int compareTo(CrawlError other) {
        int cmp = recordId.compareTo(other.recordId);
        return cmp != 0 ? cmp : errorStackTrace.compareTo(other.errorStackTrace);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CrawlError)) {
            return false;
        }
        CrawlError other = (CrawlError) obj;
        return recordId.equals(other.recordId) && errorStackTrace.equals(other.errorStackTrace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(recordId, errorStackTrace);
    }

    @Override
    public String toString() {
        return "CrawlError[recordId=" + recordId + "]";
    }
}
