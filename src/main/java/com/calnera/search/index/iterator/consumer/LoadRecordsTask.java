/*
 * Drains a RecordsPromiseQueue with one DataLoader borrowed from a DataLoaderPool for the task's
 * lifetime, resolving each promise with the loaded records or with a failure. Failed chunks of
 * more than one object are retried object by object so that loadable objects are still delivered.
 * Objects that still fail are reported to the partition listener when one is set. The loader goes
 * back to the pool when the loop ends, and each processed promise adds a load-time entry to
 * FTSUsageMonitor.
 */
package com.calnera.search.index.iterator.consumer;

import com.calnera.search.Log;
import com.calnera.search.exception.IndexingDataLoadingException;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.DataLoaderPool;
import com.calnera.search.index.impl.Record;
import com.calnera.search.index.iterator.IRecordsPromise;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.RecordsPromiseQueue;
import com.calnera.search.index.iterator.partition.PartitionListener;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;
import com.calnera.search.monitoring.FTSUsageMonitor;
import com.calnera.search.util.Iterables;
import com.calnera.search.util.Throwables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

class LoadRecordsTask
        implements
            Callable<Void> {

    /**
     * One loader is taken from this pool per call and returned in its finally block.
     */
    private final DataLoaderPool dataLoaderPool;
    private final RecordsPromiseQueue loadingQueue;
    private String tenant;
    /**
     * Optional and read for each promise, so it must be set before call starts for all failures to
     * be reported; while null, nothing reaches an error partition.
     */
    private PartitionListener partitionListener;

    /**
     * Constructor.
     *
     * @param tenant
     *            tenant
     * @param dataLoaderPool
     *            data loader pool to use for loading
     * @param loadingQueue
     *            record promise queue for get record promises
     */
    public LoadRecordsTask(final String tenant, final DataLoaderPool dataLoaderPool,
            final RecordsPromiseQueue loadingQueue) {

        // All three arguments must be non-null; tenant is used for log markers.
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.dataLoaderPool = Objects.requireNonNull(dataLoaderPool, "dataLoaderPool");
        this.loadingQueue = Objects.requireNonNull(loadingQueue, "loadingQueue");
    }

    @Override
    public Void call()
            throws Exception {
        final Thread thisThread = Thread.currentThread();
        // Borrowed before the try, so if getLoader throws, nothing is returned to the pool and the
        // exception leaves call. Once the loader is borrowed, the finally returns it on poison, on
        // interrupt or on an exception.
        DataLoader dataLoader = dataLoaderPool.getLoader();

        try {
            // Stops on interrupt, on an interrupted take, or on the poison promise, which is never
            // loaded.
            while (!thisThread.isInterrupted()) {
                IRecordsPromise recordsPromise;
                try {
                    recordsPromise = loadingQueue.take();
                } catch (InterruptedException interruptedException) {
                    // Restore the interrupt flag and stop consuming.
                    thisThread.interrupt();
                    break;
                }

                if (!loadingQueue.isPoison(recordsPromise)) {
                    loadRecords(tenant, dataLoader, partitionListener, recordsPromise);
                } else {
                    break;
                }
            }
        }

        catch (Exception e) {
            // Exceptions from loadRecords end the loop and are logged, not rethrown, so call
            // returns null normally.
            Log.OLOGGER.error(Log.getTenantMarker(tenant), e.getMessage(), e);
        } finally {
            dataLoaderPool.putLoader(dataLoader);
        }
        return null;
    }

    /**
     * Sets the Partition Listener for this task
     * 
     * 
     * @param partitionListener
     *            Partition Listener for this task
     */
    public void setPartitionListener(PartitionListener partitionListener) {
        this.partitionListener = partitionListener;
    }

    /**
     * Resolves the promise in one of three ways: success with all records, success with the
     * records loaded on retry plus per-object failures, or failure. Throwable is caught, so Errors
     * also take the retry path.
     */
    private static final void loadRecords(String tenant, DataLoader dataLoader, PartitionListener partitionListener,
            IRecordsPromise recordsPromise) {

        long startTimeForLoading = System.currentTimeMillis();
        final List<Throwable> dataLoadFailures = new ArrayList<>();

        try {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Processing promise '{}'", recordsPromise.getId());
            }

            Record[] records = dataLoader.load(recordsPromise.getPromisedRecords());
            // This overload takes only the records; the promised count is not passed here.
            recordsPromise.setSuccess(records);
        } catch (Throwable e) {
            // Preferably, successfully dataloaded objects wont be marked as failed and thus be resent for crawling.
            // At this moment, if the size of the chunk is 1, that means he dataloading failure has occured at the level
            // of a single object. We dont need to proceed with the logic to process each object one by one.
            if (recordsPromise.getPromisedRecords().size() > 1) {
                final List<Record> recordsAfterRetry = new ArrayList<>();
                final List<LatticeObject> recordLoadFailures = new ArrayList<>();

                for (final LatticeObject record : recordsPromise.getPromisedRecords()) {

                    try {
                        // Uses the same loader one object at a time; every returned record is
                        // kept, so an object may contribute zero or several records.
                        Record[] rec = dataLoader.load(Arrays.asList(record));

                        for (Record r : rec) {
                            recordsAfterRetry.add(r);
                        }
                    } catch (Throwable singleRecordDataloadingException) {

                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to load data for record: {}", record,
                                singleRecordDataloadingException);
                        recordLoadFailures.add(record);
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Record:{} added to failed objects list",
                                record);
                        // The values from Throwables.getRootCause become the failure list of a
                        // partial success, or supply the promise failure when nothing loaded.
                        dataLoadFailures.add(Throwables.getRootCause(singleRecordDataloadingException));
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Record:{} added to load data failure list",
                                record);

                        if (partitionListener != null) {
                            try {
                                // Each failed object is reported alone with its own exception, so
                                // the chunk's loadable objects stay out of the error partition.
                                partitionListener.submitPartitionEvent(new PartitionListenerTask.PartitionEvent(partitionListener
                                        .getPartitionId(),
                                        partitionListener.getPartitionType(), Arrays.asList(record),
                                        singleRecordDataloadingException));
                            } catch (MatrixException matrixException) {
                                // A submission failure is logged, and the loop moves on to the
                                // next object.
                                Log.OLOGGER.error(Log.getTenantMarker(tenant),
                                        "Unable to add physicalId: {};"
                                                + " tenant: {} of dataSet: {}; partitionId:"
                                                + " {} to the error partition.",
                                        record.getPhysicalID(),
                                        partitionListener.getTenant(), partitionListener.getDataSet(),
                                        partitionListener.getPartitionId(), matrixException);
                            }
                        }
                    }
                }

                // E.g. in a chunk of 4 where objects 2 and 4 fail, the records of objects 1 and 3
                // and two root causes go to setSuccess, and the promise is not failed.
                if (recordsAfterRetry.size() > 0) {
                    recordsPromise.setSuccess(recordsAfterRetry.toArray(new Record[recordsAfterRetry.size()]),
                            dataLoadFailures);
                }

                else {
                    // Nothing loaded on retry; if at least one object threw, the promise fails
                    // with the Throwable chosen by Iterables.getLast.
                    if (!dataLoadFailures.isEmpty()) {
                        // putting last exception from data load failures for all records failed. In this case, we can only use one exception
                        // as the reference
                        try {
                            Log.OLOGGER.error(Log.getTenantMarker(tenant),
                                    "Dataloading failures in "
                                            + "specific object while processing a chunk of objects");
                            Throwable lastException = Iterables.getLast(dataLoadFailures);
                            recordsPromise.setFailure(lastException);

                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Loading failure:{}; Failures in dataload "
                                    + "failures list: {}", lastException, dataLoadFailures);

                        } catch (Exception exception) {
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to add record to list of dataload failures.",
                                    exception);
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failures in dataload failures list: {}",
                                    dataLoadFailures);
                        }
                    } else {
                        // Neither records nor exceptions came back, as when every single-object
                        // load returns an empty array; the chunk then fails with an exception
                        // listing every object.
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to identify specific object dataloading "
                                + "failures in a " + "chunk of objects. Marking entire chunk as failed");
                        recordsPromise.setFailure(new IndexingDataLoadingException(
                                "Dataloading failures " + "encountered while processing " + "records:\""
                                        + recordsPromise.getPromisedRecords().stream().map(LatticeObject::toString)
                                                .collect(Collectors.joining(","))
                                        + "\""));

                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Dataloading failures encountered while "
                                + "processing records:\"{}\"",
                                recordsPromise.getPromisedRecords().stream().map(LatticeObject::toString)
                                        .collect(Collectors.joining(",")));
                    }
                }
                // Logged at error level every time the retry branch runs, even when every object
                // loaded.
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Upon retry, dataloading was successfully done "
                        + "for {} objects and failed for {} objects. The following objects could still not be loaded correctly: {}",
                        recordsAfterRetry.size(), recordLoadFailures.size(), recordLoadFailures.stream().map(LatticeObject::toString)
                                .collect(Collectors.joining(",")));
            } else {
                // Bulk failure on a chunk of 0 or 1 objects: the original exception fails the
                // promise, and the whole list is reported in one event.
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "PhysicalIds for objects with data load failures: {}",
                        recordsPromise.getPromisedRecordsIdsAsString(), e);
                dataLoadFailures.add(e);
                // Set the promise to failure
                recordsPromise.setFailure(e);

                // Report the failed objects to the error partition
                if (partitionListener != null) {
                    try {
                        partitionListener.submitPartitionEvent(new PartitionListenerTask.PartitionEvent(partitionListener.getPartitionId(),
                                partitionListener.getPartitionType(), recordsPromise.getPromisedRecords(),
                                e));
                    } catch (MatrixException matrixException) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant),
                                "Unable to add physicalId: {};"
                                        + " tenant: {} of dataSet: {}; partitionId: {} to the error partition.",
                                recordsPromise.getPromisedRecords().stream()
                                        .map(LatticeObject::getPhysicalID)
                                        .collect(Collectors.joining(",")),
                                partitionListener.getTenant(), partitionListener.getDataSet(),
                                partitionListener.getPartitionId(), matrixException);
                    }
                }
            }
            // True after any failure in either branch; if every object loads on retry, the list
            // stays empty.
            if (!dataLoadFailures.isEmpty()) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "For incremental indexations using eventmonitor,  "
                        + "if there are only dataloading errors, "
                        + "events will still be purged for all chunks.");
            }
        }
        // Runs after every handled outcome. The elapsed time includes retries, and the entry
        // reaches the log only when OLOGGER has debug enabled.
        String totalLoadResult = FTSUsageMonitor.createLoadResultLogEntry(recordsPromise.getPromisedRecords().size(),
                System.currentTimeMillis() - startTimeForLoading);
        FTSUsageMonitor.addMonitoringStats(totalLoadResult);
        if (Log.OLOGGER.isDebugEnabled()) {
                Log.BLOGGER.info(Log.getTenantMarker(tenant),totalLoadResult);
        }
    }

}
