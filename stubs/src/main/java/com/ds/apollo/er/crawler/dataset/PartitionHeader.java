/* Stand-in for the crawl data-set library (com.ds.apollo.er.crawler.dataset): the header line of a partition file. */
package com.ds.apollo.er.crawler.dataset;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * What the first line of a partition file says: id, type, creation time and value counts (total and per key).
 */
public class PartitionHeader implements CrawlDataSet.DataValueHeader {

    private final String id;
    private final CrawlDataSet.PartitionType type;
    private final long creationTime;
    private final int nbDataValues;
    private final SortedMap<String, Long> nbDataValuesPerKey;

    PartitionHeader(String id, CrawlDataSet.PartitionType type, long creationTime, int nbDataValues,
            SortedMap<String, Long> nbDataValuesPerKey) {
        this.id = id;
        this.type = type;
        this.creationTime = creationTime;
        this.nbDataValues = nbDataValues;
        this.nbDataValuesPerKey = Collections.unmodifiableSortedMap(new TreeMap<>(nbDataValuesPerKey));
    }

    public String getId() {
        return id;
    }

    public CrawlDataSet.PartitionType getType() {
        return type;
    }

    long getCreationTime() {
        return creationTime;
    }

    @Override
    public int getNbDataValues() {
        return nbDataValues;
    }

    public SortedMap<String, Long> getNbDataValuesPerKey() {
        return nbDataValuesPerKey;
    }

    @Override
    public String toString() {
        return "PartitionHeader[id=" + id + ", type=" + type.getId() + ", nbDataValues=" + nbDataValues
                + ", perKey=" + nbDataValuesPerKey + "]";
    }
}
