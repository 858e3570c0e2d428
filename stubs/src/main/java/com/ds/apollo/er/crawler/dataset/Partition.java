/* Stand-in for the crawl data-set library (com.ds.apollo.er.crawler.dataset): the content of one partition. */
package com.ds.apollo.er.crawler.dataset;

import java.util.SortedMap;
import java.util.SortedSet;

/**
 * A partition read back from its file: values grouped by key (the object type), each group sorted.
 *
 * @param <T> value type: a record id, or a {@link CrawlError}
 */
public class Partition<T> {

    private final String id;
    private final String dataSetId;
    private final CrawlDataSet.PartitionType type;
    private final SortedMap<String, SortedSet<T>> data;

    protected Partition(String id, String dataSetId, CrawlDataSet.PartitionType type,
            SortedMap<String, SortedSet<T>> data) {
        this.id = id;
        this.dataSetId = dataSetId;
        this.type = type;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public CrawlDataSet.PartitionType getType() {
        return type;
    }

    /** The values per key; the map and sets are this partition's own copies and may be changed by the caller. */
    public SortedMap<String, SortedSet<T>> getData() {
        return data;
    }
}
