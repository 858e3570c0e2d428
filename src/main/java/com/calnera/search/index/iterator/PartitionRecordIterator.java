/*
 * Streams the records of one crawl partition to an indexer one at a time. It uses two bounded
 * promise queues that it shares with a background physical-ID producer and a select-data consumer.
 * The constructor starts the consumer and then the producer, passing the partition listener to
 * both and the partition type to the producer. hasNext blocks on the promise queue, waits for each
 * promise's loaded result, logs per-record loading failures and buffers the loaded array, which
 * next walks by index; a poison marker ends the stream. close stops the producer and then the
 * consumer, and reports whether any chunk or shutdown failed.
 */
package com.calnera.search.index.iterator;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.Log;
import com.calnera.search.exception.IndexingDataLoadingException;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.NonMIBIndexingContext;
import com.calnera.search.index.iterator.consumer.SelectDataConsumerImpl;
import com.calnera.search.index.iterator.interfaces.IConsumer;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;
import com.calnera.search.index.iterator.partition.PartitionListener;
import com.calnera.search.index.iterator.producer.PhysicalIDProducer;
import com.calnera.search.util.Throwables;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import matrix.util.MatrixException;

/*
 * Limitations:
 * - no lattice enrichment (usually for relationships)
 * - no filtering (includedTypes, excludedTypes)
 * - no where clause filter
 * - no orderBys
 */
public class PartitionRecordIterator implements IRecordIterator {

    private final RecordsPromiseQueue promisesQueue; // the result of the producer, the input of the consumers
    private final RecordsPromiseQueue loadingQueue; // the result of the consumers.
    private final IConsumer<Void> selectDataConsumer;
    private final IProducer producer;
    /**
     * Used only to pick the tenant log marker for every message this iterator writes.
     */
    private String tenant;

    /**
     * Current batch of loaded records, null until the first batch arrives; currentPosition is the
     * index of the record next() returns next and is reset to 0 for each new batch.
     */
    private com.calnera.search.index.impl.Record[] resultRecords;
    private int currentPosition;
    /**
     * Set when a chunk fails to load or a shutdown throws; close() returns it.
     */
    private boolean foundErrors;

    private PartitionRecordIterator(CrawlerConfig crawlerCfg, IndexingContext indexingCtx,
            DataLoader.Factory dataLoaderFactory, PartitionListener partitionListener, CrawlDataSet.PartitionType partitionType) throws MatrixException, InterruptedException {
        super();
        this.foundErrors = false;
        this.tenant = indexingCtx.getTenant();
        // Each queue holds at most 1,000 promises; a put on a full queue blocks until a take frees
        // room, and a take on an empty queue blocks until a put.
        this.promisesQueue = new RecordsPromiseQueue(1_000);
        this.loadingQueue = new RecordsPromiseQueue(1_000);
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                    "Number of select threads: '{}'", indexingCtx.getNumberOfSelectThreads());
        }
        // indexingCtx must be a NonMIBIndexingContext, or this cast throws ClassCastException; the
        // consumer gets the loading queue, the duration warning setting and the partition
        // listener.
        this.selectDataConsumer = new SelectDataConsumerImpl((NonMIBIndexingContext) indexingCtx, dataLoaderFactory,
                loadingQueue, crawlerCfg.getIndexDurationWarning(), partitionListener);
        // The consumer is started before the producer is created, so it is already running when
        // the producer starts.
        this.selectDataConsumer.startUpConsumer();

        // start the producer
        this.producer = new PhysicalIDProducer(crawlerCfg, indexingCtx, partitionType, partitionListener, promisesQueue, loadingQueue);
        this.producer.startUpProducer();
    }

    @Override
    public boolean hasNext() throws MatrixException {
        // records are still left in the current batch
        if (resultRecords != null && currentPosition < resultRecords.length) {
            // Records from the last batch remain, so no queue wait is needed.
            return true;
        }
        // process the next batch of records
        try {
            // Repeats until it reaches a non-empty batch, the poison marker or an interrupt; empty
            // batches and chunks that fail to load are skipped rather than ending the iteration.
            while (true) {
                // block and wait for at least one message
                IRecordsPromise promise = promisesQueue.take();
                // Must be tested before getResult, because the poison promise throws
                // UnsupportedOperationException from every method except getId.
                if (promisesQueue.isPoison(promise)) {
                    // no more results
                    return false;
                }

                // wait for the consumers to load the records contained in the promise
                try {
                    // Blocks until a consumer completes this promise; a failure set on the promise
                    // arrives as ExecutionException, while an Error cause is rethrown directly.
                    IRecordsPromise.Result res = promise.getResult();

                    // loading failures may be because we failed to:
                    // - load the admin object from database
                    // - resolve attributes (e.g. localized ones)
                    for (Throwable failure : res.getLoadingFailures()) {
                        // An Error among the per-record failures aborts iteration; every other
                        // failure is only logged, and the batch is still used.
                        if (failure instanceof Error) {
                            throw (Error) failure;
                        }
                        // IndexingDataLoadingException is logged as a warning with its message
                        // only; any other failure is logged as an error with its stack trace.
                        if (failure instanceof IndexingDataLoadingException) {
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), failure.getMessage());
                        } else {
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while loading data: '"
                                    + failure.getMessage() + "'", failure);
                        }
                    }
                    this.resultRecords = res.getLoadedRecords();
                    this.currentPosition = 0;
                    // A zero-length batch is skipped and the loop takes the next promise.
                    if (resultRecords.length > 0) {
                        return true;
                    }
                } catch (ExecutionException ee) {
                    // process next batch of records
                    foundErrors = true;
                    // The whole chunk is dropped: the log names its root cause and the
                    // comma-joined ids of its promised records, and foundErrors makes close()
                    // return true.
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant),
                            "An issue was encountered while processing a chunk of objects: '{}' [ids='{}']",
                            Throwables.getRootCause(ee).getMessage(),
                            promise.getPromisedRecordsIdsAsString());
                    // record the failure but do not exit immediately, allowing for some more records
                    // to be properly indexed
                }
            }
        } catch (InterruptedException ie) {
            // stop processing
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before returning false, so callers further up still
            // see the interruption.
            return false;
        }
    }

    @Override
    public com.calnera.search.index.impl.Record next() throws MatrixException {
        // Precondition: hasNext() returned true since the last call; otherwise resultRecords is
        // null or used up, and this throws NullPointerException or ArrayIndexOutOfBoundsException.
        return resultRecords[currentPosition++];
    }

    @Override
    public boolean close() {
        // Each shutdown has its own try block, so a failing producer shutdown does not stop the
        // consumer from being shut down.
        try {
            producer.shutDownProducer();
        } catch (Exception e) {
            foundErrors = true;
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while shutting down producer!", e);
        }
        try {
            selectDataConsumer.shutDownConsumer();
        } catch (Exception e) {
            foundErrors = true;
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while shutting down consumer!", e);
        }
        // True if any chunk failed during iteration or either shutdown threw, false otherwise.
        return foundErrors;
    }

    /**
     * Collects the five required arguments; build() creates the iterator, which starts its
     * consumer and producer at once.
     */
    public static class Builder {
        private final CrawlerConfig crawlerCfg;
        private final IndexingContext indexingCtx;
        private final DataLoader.Factory dataLoaderFactory;
        private PartitionListener partitionListener;
        private CrawlDataSet.PartitionType partitionType;

        public Builder(CrawlerConfig crawlerCfg, IndexingContext indexingCtx, DataLoader.Factory dataLoaderFactory,
                PartitionListener partitionListener, CrawlDataSet.PartitionType partitionType) {
            super();
            // Every argument is required; a null throws NullPointerException with the argument
            // name as its message.
            this.crawlerCfg = Objects.requireNonNull(crawlerCfg, "crawlerCfg");
            this.indexingCtx = Objects.requireNonNull(indexingCtx, "indexingCtx");
            this.dataLoaderFactory = Objects.requireNonNull(dataLoaderFactory, "dataLoaderFactory");
            this.partitionListener = Objects.requireNonNull(partitionListener, "partitionListener");
            this.partitionType = Objects.requireNonNull(partitionType, "partitionType");
        }

        public PartitionRecordIterator build() throws MatrixException, InterruptedException {
            // Each call creates a new iterator with its own queues, consumer and producer.
            return new PartitionRecordIterator(crawlerCfg, indexingCtx, dataLoaderFactory, partitionListener, partitionType);
        }
    }

}
