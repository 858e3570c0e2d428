package com.calnera.search.index.iterator.partition;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.Log;

import java.util.Objects;

/**
 * Abstract class for all partition jobs for a given tenant.
 *
 */
public abstract class AbstractPartitionTask extends AbstractCrawlerTask<Long> {

    /** DataSet instance. */
    protected final CrawlDataSet dataSet;

    /**
     * Constructor.
     *
     * @param dataSet
     *            {@link CrawlDataSet}.
     */
    protected AbstractPartitionTask(CrawlDataSet dataSet) {
        this.dataSet = Objects.requireNonNull(dataSet, "dataSet");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Long processTask() throws Exception {
        try {
            // processPartition() returns a primitive long. It is boxed to Long here to satisfy
            // Callable.
            return processPartition();
        } catch (InterruptedException e) {
            // Restore the interrupt flag that catching InterruptedException cleared, then rethrow
            // so the Future reports the interruption as the cause.
            Thread.currentThread().interrupt();
            Log.OLOGGER.error(Log.getTenantMarker(), "Partition task has been interrupted!", e);
            throw e;
        } catch (Exception e) {
            // Log and rethrow unchanged. The caller sees the exception through Future.get().
            Log.OLOGGER.error(Log.getTenantMarker(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Process the partition task logic for a given tenant.
     *
     * @return The task result.
     * @throws Exception
     *             any exception to rethrow.
     */
    protected abstract long processPartition() throws Exception;
}
