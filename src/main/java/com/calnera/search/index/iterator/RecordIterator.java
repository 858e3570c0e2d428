/*
 * Streams records to be indexed one at a time. A background producer receives a where clause, type
 * filters, an ordering and an ownership-vector flag, and a select-data consumer loads the records.
 * The constructor starts the consumer, then picks a business-object or relationship producer from
 * the context's lattice type and starts it. hasNext takes promises from a bounded queue, waits for
 * each one's loaded result and buffers it for next; failed chunks are logged and skipped, and a
 * poison marker ends the stream. close stops both workers and reports whether errors were flagged,
 * and the nested Builder gathers the optional query settings.
 */
package com.calnera.search.index.iterator;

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
import com.calnera.search.index.iterator.producer.BusinessObjectProducer;
import com.calnera.search.index.iterator.producer.RelationshipProducer;
import com.calnera.search.util.Throwables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import matrix.util.MatrixException;

/**
 * Record iterator:
 * - Asynchronous list-based cache of records to be indexed
 * - Data loaders are built within the select consumers
 */
public class RecordIterator implements IRecordIterator {

    private final RecordsPromiseQueue promisesQueue; // the result of the producer, the input of the consumers
    private final RecordsPromiseQueue loadingQueue; // the result of the consumers.
    private final IConsumer<Void> selectDataConsumer;
    private final IProducer producer;
    /**
     * Used only to pick the tenant log marker.
     */
    private String tenant;

    /**
     * Current loaded batch, null before the first one; currentPosition indexes the record to
     * return next.
     */
    private com.calnera.search.index.impl.Record[] resultRecords;
    private int currentPosition;
    /**
     * Returned by close(); set for failed chunks other than data-loading ones and for failing
     * shutdowns.
     */
    private boolean foundErrors;

    private RecordIterator(CrawlerConfig crawlerCfg, IndexingContext indexingCtx,
            DataLoader.Factory dataLoaderFactory,
            String whereClause, Set<String> includedTypes, Set<String> excludedTypes,
            List<String> orderBys, boolean enableComputeOwnershipVectors) throws MatrixException, InterruptedException {
        super();
        this.foundErrors = false;
        // Each queue holds at most 1,000 promises; put blocks when a queue is full and take blocks
        // when it is empty.
        this.promisesQueue = new RecordsPromiseQueue(1_000);
        this.loadingQueue = new RecordsPromiseQueue(1_000);
        this.tenant = indexingCtx.getTenant();
        // Logged at info level each time an iterator is built.
        Log.BLOGGER.info(Log.getTenantMarker(tenant), "Number of select threads: '{}'", indexingCtx.getNumberOfSelectThreads());
        // indexingCtx must be a NonMIBIndexingContext, or the cast throws ClassCastException; no
        // partition listener is passed here.
        this.selectDataConsumer = new SelectDataConsumerImpl((NonMIBIndexingContext) indexingCtx, dataLoaderFactory, loadingQueue,
                crawlerCfg.getIndexDurationWarning(), null);
        // Started before the producer is chosen, so the consumer is already running when the
        // producer starts.
        this.selectDataConsumer.startUpConsumer();

        // The lattice type picks the producer; both producers get the same queues and query
        // settings, and any other type throws UnsupportedOperationException.
        switch (indexingCtx.getLatticeType()) {
            case BUSINESSOBJECT:
                // start the chosen producer
                this.producer = new BusinessObjectProducer(crawlerCfg, indexingCtx, promisesQueue, loadingQueue,
                        whereClause, includedTypes, excludedTypes, orderBys, enableComputeOwnershipVectors);
                break;
            case RELATIONSHIP:
                // start the chosen producer
                this.producer = new RelationshipProducer(crawlerCfg, indexingCtx, promisesQueue, loadingQueue,
                        whereClause, includedTypes, excludedTypes, orderBys, enableComputeOwnershipVectors);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported lattice type '" + indexingCtx.getLatticeType() + "'");
        }

        // Reached only after a producer was chosen for a supported lattice type.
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
            // and failed chunks do not end iteration.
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
                    // Blocks until a consumer completes the promise; a recorded failure arrives
                    // wrapped in ExecutionException, and an Error cause is rethrown as is.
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
                        // Data-loading problems are logged as warnings with their message only;
                        // other failures are logged as errors with their stack trace.
                        if (failure instanceof IndexingDataLoadingException) {
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), failure.getMessage());
                        } else {
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while loading data: '"
                                    + failure.getMessage() + "'", failure);
                        }
                    }
                    // Replaces the used-up batch, and the position restarts at 0.
                    this.resultRecords = res.getLoadedRecords();
                    this.currentPosition = 0;
                    if (resultRecords.length > 0) {
                        return true;
                    }
                    // empty batch: process next batch of records
                } catch (ExecutionException ee) {
                    // process next batch of records
                    if (ee.getCause() instanceof IndexingDataLoadingException) {
                        // Only the direct cause is tested here, while the logged message comes
                        // from the root cause; a data-loading exception nested one level deeper
                        // takes the other branch and sets foundErrors.
                        Log.BLOGGER.error(Log.getTenantMarker(tenant),
                                "Dataloading issue was encountered while processing a chunk of objects: '{}' [ids='{}']. Events will be purged!",
                                Throwables.getRootCause(ee).getMessage(),
                                promise.getPromisedRecordsIdsAsString());
                        // not flagged as an error, in order to purge the corresponding events
                    } else {
                        // Any other chunk failure makes close() return true; the chunk's promised
                        // ids are logged as a comma-joined list.
                        foundErrors = true;
                        Log.BLOGGER.warn(Log.getTenantMarker(tenant),
                                "An issue was encountered while processing a chunk of objects: '{}' [ids='{}']",
                                Throwables.getRootCause(ee).getMessage(),
                                promise.getPromisedRecordsIdsAsString());
                        // but do not exit immediately, allowing for some more records to be properly indexed
                    }
                }
            }
        } catch (InterruptedException ie) {
            // stop processing
            Thread.currentThread().interrupt();
            // Restores the interrupt flag so the caller can still see the interruption after false
            // is returned.
            return false;
        }
    }

    @Override
    public com.calnera.search.index.impl.Record next() throws MatrixException {
        // Requires a preceding hasNext() that returned true; otherwise resultRecords is null or
        // used up, and this throws NullPointerException or ArrayIndexOutOfBoundsException.
        return resultRecords[currentPosition++];
    }

    /**
     * Frees resources and stops threads
     * @return false if no errors were found, true if errors occurred
     */
    @Override
    public boolean close() throws MatrixException {
        // Shuts down the producer first and the consumer second; separate try blocks let the
        // consumer shut down even when the producer's shutdown fails, and either failure sets the
        // returned flag.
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
        return foundErrors;
    }

    /**
     * Builder for a RecordIterator
     */
    public static class Builder {
        private final CrawlerConfig crawlerCfg;
        private final IndexingContext indexingCtx;
        private final DataLoader.Factory dataLoaderFactory;
        private String whereClause;
        private final Set<String> includedTypes;
        private final Set<String> excludedTypes;
        private final List<String> orderBys;
        private boolean ownershipVectorsComputation;

        public Builder(CrawlerConfig crawlerCfg, IndexingContext indexingCtx, DataLoader.Factory dataLoaderFactory) {
            super();
            // Defaults: no where clause, empty type sets and order list, and ownership vector
            // computation enabled.
            this.whereClause = null;
            this.includedTypes = new HashSet<>();
            this.excludedTypes = new HashSet<>();
            this.orderBys = new ArrayList<>();
            this.ownershipVectorsComputation = true;

            // The three required arguments throw NullPointerException with the argument name as
            // its message when null.
            this.crawlerCfg = Objects.requireNonNull(crawlerCfg, "crawlerCfg");
            this.indexingCtx = Objects.requireNonNull(indexingCtx, "indexingCtx");
            this.dataLoaderFactory = Objects.requireNonNull(dataLoaderFactory, "dataLoaderFactory");
        }

        /**
         * Replaces any earlier clause, so the last call wins and passing null clears it.
         */
        public Builder withWhereClause(String whereClause) {
            this.whereClause = whereClause;
            return this;
        }

        /**
         * The types go into a set, so adding the same type twice has no effect.
         */
        public Builder withExcludedType(String excludedType) {
            this.excludedTypes.add(excludedType);
            return this;
        }

        /**
         * A null collection is ignored; its elements are added to the types already collected
         * rather than replacing them.
         */
        public Builder withExcludedTypes(Collection<String> excludedTypes) {
            if (excludedTypes != null) {
                this.excludedTypes.addAll(excludedTypes);
            }
            return this;
        }

        public Builder withIncludedType(String includedType) {
            this.includedTypes.add(includedType);
            return this;
        }

        public Builder withIncludedTypes(Collection<String> includedTypes) {
            if (includedTypes != null) {
                this.includedTypes.addAll(includedTypes);
            }
            return this;
        }

        /**
         * Order-by entries go to a list, so they keep their insertion order and any duplicates.
         */
        public Builder withOrderBy(String orden) {
            this.orderBys.add(orden);
            return this;
        }

        /**
         * A null collection is ignored; its entries are appended after the earlier ones.
         */
        public Builder withOrderBys(Collection<String> orders) {
            if (orders != null) {
                this.orderBys.addAll(orders);
            }
            return this;
        }

        /**
         * Enabled by default; passing false turns the flag off for the producer.
         */
        public Builder withOwnershipVectorComputation(boolean enableOwnershipVectorComputation) {
            this.ownershipVectorsComputation = enableOwnershipVectorComputation;
            return this;
        }

        /**
         * Each call starts a new consumer and producer with the settings collected so far, passing
         * the builder's own collection instances.
         */
        public RecordIterator build() throws MatrixException, InterruptedException {
            return new RecordIterator(crawlerCfg, indexingCtx, dataLoaderFactory, whereClause, includedTypes,
                    excludedTypes, orderBys, ownershipVectorsComputation);
        }
    }
}
