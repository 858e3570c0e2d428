package com.calnera.search.index.iterator.partition;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.Log;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingResult;

import java.util.Objects;

/**
 * Abstract class for all {@link CrawlDataSet} jobs.
 *
 */
public abstract class AbstractDataSetTask extends AbstractCrawlerTask<IndexingResult> {

    /** DataSet instance. */
    protected final CrawlDataSet          dataSet;

    /** Partition type. */
    protected final CrawlDataSet.PartitionType partitionType;

    /** indexingContext to get all the elements needed for the indexing. */
    protected final IndexingContext indexingCtx;

    /**
     * Constructor.
     *
     * @param context
     *            {@link IndexingContext}.
     * @param dataSet
     *            {@link CrawlDataSet}.
     * @param partitionType
     *            {@link CrawlDataSet.PartitionType}.
     */
    protected AbstractDataSetTask(IndexingContext context, CrawlDataSet dataSet,
            CrawlDataSet.PartitionType partitionType) {

        // The tenant is read from the context before the context itself is checked, so a null
        // context fails on the getTenant() call. A null tenant fails with the message "tenant".
        this.tenant = Objects.requireNonNull(context.getTenant(), "tenant");
        this.indexingCtx = Objects.requireNonNull(context, "indexingCtx");
        this.dataSet = Objects.requireNonNull(dataSet, "dataSet");
        this.partitionType = Objects.requireNonNull(partitionType, "partitionType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IndexingResult processTask() throws Exception {
        // Every failure is logged here once and then rethrown, so nothing is swallowed. Callers of
        // the Future get it wrapped in an ExecutionException.
        try {
            return processDataSetTask();
        } catch (InterruptedException e) {
            // Restore the interrupt flag, which catching the exception cleared, so the pool thread
            // and its owner can still see the interruption.
            Thread.currentThread().interrupt();
            Log.OLOGGER.error(Log.getTenantMarker(), "DataSet task has been interrupted!", e);
            throw e;
        } catch (Exception e) {
            // The logged text is only the exception message, which may be null. The stack trace is
            // still passed to the logger.
            Log.OLOGGER.error(Log.getTenantMarker(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Process the dataset task logic for a given tenant.
     *
     * @return The indexing result.
     * @throws Exception
     *             any exception to rethrow.
     */
    protected abstract IndexingResult processDataSetTask() throws Exception;
}
