/*
 * Counts and processes one partition through its handler. The record count comes from the
 * partition header before the handler runs, and the handler's onEnd runs whether or not processing
 * succeeded. Failures are logged and rethrown to the caller.
 */
package com.calnera.search.index.iterator.partition;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.Log;

import java.util.Objects;

import matrix.util.MatrixException;

/**
 * A partition task implementation.
 * 
 */
public class PartitionTask extends AbstractPartitionTask {

    private final PartitionHandler partitionHandler;

    /**
     * Creates a new instance.
     * 
     * @param dataSet
     *            data set
     * @param partitionHandler
     *            partition handler
     * @throws MatrixException
     *             if the task cannot be created
     */
    public PartitionTask(final CrawlDataSet dataSet, final PartitionHandler partitionHandler) throws MatrixException {
        super(dataSet);

        this.partitionHandler = Objects.requireNonNull(partitionHandler, "partitionHandler");
    }

    @Override
    protected long processPartition() throws Exception {
        long count = 0;

        try {
            // If the header cannot be read, the handler never processes the partition, but onEnd
            // still runs.
            final CrawlDataSet.DataValueHeader header = dataSet.readPartitionHeader(partitionHandler.getPartitionId());
            count += header.getNbDataValues();

            partitionHandler.processPartition();
        } catch (Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(), "Error while reading partitionId: {} from the dataSet: {}. Skipping this partition and continuing.", partitionHandler.getPartitionId(), dataSet.getId(), e);
            throw e;
        } finally {
            partitionHandler.onEnd();
        }

        // The returned count is the header value, not a count of records the handler actually
        // handled.
        return count;
    }

}
