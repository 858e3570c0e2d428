/* Stand-in for the crawl data-set library (com.ds.apollo.er.crawler.dataset): told when a partition file is written. */
package com.ds.apollo.er.crawler.dataset;

import java.nio.file.Path;

/**
 * Listener of a {@link PartitionWriter}: called once the partition file is complete on disk.
 */
@FunctionalInterface
public interface IPartitionWriterEventListener {

    /**
     * @param dataSetId     id of the data set
     * @param partitionId   id of the new partition
     * @param partitionType id of its {@link CrawlDataSet.PartitionType} ("init", "success", "error")
     * @param path          the partition file
     * @param nbDataValues  number of values in the partition
     * @param size          size of the partition file in bytes
     */
    void onNewPartitionWritten(String dataSetId, String partitionId, String partitionType, Path path,
            int nbDataValues, long size);
}
