/*
 * Buffers per-partition results of record posting and later writes them as success and error
 * partition data. Callers pass events to processPartitionEvent, which creates one
 * PartitionEventListener per partition id on first sight and queues the event. The thread running
 * run() takes each event and hands it to that partition's listener, which groups record ids by
 * type in memory. commit removes and closes the listener, writing the buffered ids and deleting
 * the source partition only when the written count matches its header. markAllAsFailed may precede
 * commit, and poison ends the consuming loop.
 */
package com.calnera.search.index.iterator.partition;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.CrawlError;
import com.ds.apollo.er.crawler.dataset.PartitionWriter;
import com.calnera.search.Log;
import com.calnera.search.index.iterator.LatticeObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

/**
 * Collects success/failure partition events and writes them to the success/error partitions of the data set.
 */
public class PartitionListenerTask implements Runnable {
    /**
     * Holds one partition's outcomes from its first event until commit. Every public method is
     * synchronized on the listener, so the queue thread's onSuccess and onFailure calls cannot
     * interleave with markAllAsFailed or close.
     */
    private static class PartitionEventListener implements AutoCloseable, IPartitionEventListener {
        private final CrawlDataSet dataSet;
        private final String partitionId;
        private final CrawlDataSet.PartitionType partitionType;
        /**
         * Record ids reported as posted, keyed by object type; filled by onSuccess and drained to
         * the success writer in close.
         */
        private final Map<String, List<String>> successIds;
        /**
         * Errors keyed by object type, from onFailure or markAllAsFailed, written to the error
         * writer in close.
         */
        private final Map<String, List<CrawlError>> errorIds;

        private final PartitionWriter<String> successPartitionWriter;
        private final PartitionWriter<CrawlError> errorPartitionWriter;

        /**
         * These counters are raised only inside close, once per record actually written, and reset
         * to zero at its end. totalRecordsCount is the figure checked against the partition
         * header.
         */
        private final AtomicInteger totalRecordsCount = new AtomicInteger(0);
        private final AtomicInteger loadedRecordsCount = new AtomicInteger(0);
        private final AtomicInteger loadFailureRecordsCount = new AtomicInteger(0);

        private String tenant;

        /**
         * Both writers are opened here, when the partition's first event arrives, and stay open
         * until close. If either open throws, processPartitionEvent logs it and refuses the event.
         */
        public PartitionEventListener(String tenant, CrawlDataSet dataSet, String partitionId, CrawlDataSet.PartitionType partitionType)
                throws Exception {
            this.tenant = tenant;
            this.dataSet = Objects.requireNonNull(dataSet, "dataSet");
            this.partitionId = Objects.requireNonNull(partitionId, "partitionId");
            this.partitionType = Objects.requireNonNull(partitionType, "partitionType");
            successIds = new HashMap<>();
            errorIds = new HashMap<>();
            successPartitionWriter = dataSet.openSuccessPartitionWriter();
            errorPartitionWriter = dataSet.openErrorPartitionWriter();
        }

        /**
         * Each failed record write is logged and skipped, so one bad record only lowers the count.
         * A failure closing a writer, or any other throwable in its block, marks the whole commit
         * as failed. The error block still runs after a failed success block.
         */
        @Override
        public synchronized void close() throws Exception {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Committing the success/error partition data associated with dataset:{}; partition:{}", dataSet.getId(), partitionId);
            }

            boolean success = true;
            try {
                successIds.forEach((type, ids) -> ids.forEach(id -> {
                    try {
                        successPartitionWriter.write(type, id);
                        totalRecordsCount.incrementAndGet();
                        loadedRecordsCount.incrementAndGet();
                    } catch (Exception e) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to add physicalId:{}, type:{} from partition:{}; dataSet:{} to success partition.", id, type, partitionId, dataSet.getId(), e);
                    }
                }));
                successPartitionWriter.close();
            } catch (Throwable e){
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to commit success partition writer associated with partitionId: {} in data set: {}", partitionId, successPartitionWriter.getDataSetId(), e);
                success = false;
            }

            try {
                errorIds.forEach((type, errors) -> errors.forEach(crawlError -> {
                    try {
                        errorPartitionWriter.write(type, crawlError);
                        totalRecordsCount.incrementAndGet();
                        loadFailureRecordsCount.incrementAndGet();
                    } catch (Exception ex) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to add physicalId:{}, type:{}, crawlError:{} from partition:{}; dataSet:{} to error partition.",
                                crawlError.getRecordId(), type, crawlError.getErrorStackTrace(), partitionId, dataSet.getId(), ex);
                    }
                }));
                errorPartitionWriter.close();
            }catch (Throwable e){
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to commit error partition writer associated with partitionId: {} in data set: {}", partitionId, errorPartitionWriter.getDataSetId(), e);
                success = false;
            }

            // The source partition is deleted only when both writers closed and the written total
            // equals the header count. For example, a header of 10 with 7 successes and 3 errors
            // written gives 10, so the partition is deleted; if one success write threw, the total
            // is 9 and the partition is kept.
            int nbDataValues = dataSet.readPartitionHeader(partitionId).getNbDataValues();
            if (success) {
                if (totalRecordsCount.get() == nbDataValues) {
                    dataSet.deletePartition(partitionId);
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Deleted partitionId: {} in dataset: {}", partitionId, dataSet.getId());
                    }
                } else {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "PartitionId: {} in dataset: {} was not deleted. Actual record count: {}; Total records processed: {}; Please review logs for specific details.", partitionId, dataSet.getId(), nbDataValues, totalRecordsCount.get());
                }
            }
            else{
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "PartitionId: {} in dataset: {} was not deleted. Committing of either success or error partition has failed! Please review logs for specific details.", partitionId, dataSet.getId());
            }

            //reset counts
            totalRecordsCount.set(0);
            loadedRecordsCount.set(0);
            loadFailureRecordsCount.set(0);
        }

        /**
         * Replaces the partition's outcome with all-failed. Buffered successes are always
         * discarded. Every record id stored in the source partition that has no buffered error
         * gets a generic error, so each id ends with at least one error entry.
         */
        public synchronized void markAllAsFailed() {
            try {
                switch (partitionType) {
                case INIT:
                    // Example for one type: the init partition lists {a, b, c} and errorIds
                    // already holds an error for b from onFailure. b is removed from the set and
                    // new errors are added for a and c, while b keeps its original stack trace.
                    final CrawlDataSet.InitCrawlDataValue initValue = dataSet.readInitPartition(partitionId);
                    final SortedMap<String, SortedSet<String>> data = initValue.getData();
                    if (data != null) {
                        data.forEach((type, recordIds) -> {
                            List<CrawlError> existing = errorIds.get(type);
                            if (existing == null) {
                                existing = new ArrayList<>();
                                errorIds.put(type, existing);
                            }
                            Set<String> failedIds = existing.stream().map(CrawlError::getRecordId)
                                    .collect(Collectors.toSet());
                            if (failedIds != null && !failedIds.isEmpty()) {
                                recordIds.removeAll(failedIds);
                            }

                            ArrayList<CrawlError> updated = new ArrayList<>(existing);
                            recordIds.forEach(recordId -> updated.add(new CrawlError(recordId,
                                    "Possible CV Post Failure. " + "Check crawler logs for specific details.")));
                            errorIds.put(type, updated);
                        });
                    }
                    break;
                case ERROR:
                    // For an error partition the ids come from its stored CrawlError entries, but
                    // the new entries carry only the generic message, not the stored error text.
                    final CrawlDataSet.ErrorCrawlDataValue errValue = dataSet.readErrorPartition(partitionId);
                    final SortedMap<String, SortedSet<CrawlError>> errData = errValue.getData();
                    if (errData != null) {
                        errData.forEach((type, crawlErr) -> {
                            Set<String> recordIds = crawlErr.stream().map(CrawlError::getRecordId)
                                    .collect(Collectors.toSet());
                            List<CrawlError> exst = errorIds.get(type);
                            if (exst == null) {
                                exst = new ArrayList<>();
                                errorIds.put(type, exst);
                            }

                            Set<String> failedIds = exst.stream().map(CrawlError::getRecordId).collect(Collectors.toSet());
                            if (failedIds != null && !failedIds.isEmpty()) {
                                recordIds.removeAll(failedIds);
                            }

                            ArrayList<CrawlError> updated = new ArrayList<>(exst);
                            recordIds.forEach(id -> updated.add(new CrawlError(id,
                                    "Possible CV Post Failure. " + "Check crawler logs for specific details.")));
                            errorIds.put(type, updated);
                        });
                    }
                    break;
                default:
                    // Any partition type other than INIT or ERROR ends up in the catch below, the
                    // same as a read failure.
                    throw new Exception("Invalid partition type: '" + partitionType + "' found when marking entire partition as failed.");

                }
            } catch (Exception e) {
                // On failure all buffered errors, including those from onFailure, are dropped too.
                // A later close then writes nothing, and unless the header reports zero values the
                // count check keeps the partition.
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to mark all ids of partition:{}; partitionType:{}; dataset:{} as failed!", partitionId, partitionType, dataSet.getId(), e);
                //reset error ids
                errorIds.clear();
            } finally {
                //reset success ids as the post has failed
                successIds.clear();
            }
        }

        /**
         * Every record in the batch gets its own CrawlError holding the full stack trace text of
         * the same throwable; a null or empty list is ignored.
         */
        @Override
        public synchronized void onFailure(List<LatticeObject> records, Throwable e) {
            if (records != null && !records.isEmpty()) {
                records.forEach(object -> {
                    List<CrawlError> typeErrors = errorIds.get(object.getType());
                    if (typeErrors == null) {
                        typeErrors = new ArrayList<CrawlError>();
                        errorIds.put(object.getType(), typeErrors);
                    }
                    typeErrors.add(new CrawlError(object.getObjectID(),getStackTraceAsString(e)));
                });
            }
        }

        /**
         * Ids are appended as they arrive with no duplicate check, so an id reported twice is
         * written and counted twice in close.
         */
        @Override
        public synchronized void onSuccess(List<LatticeObject> records) {
            if (records != null && !records.isEmpty()) {
                records.forEach(object -> {
                    List<String> typeIds = successIds.get(object.getType());
                    if (typeIds == null) {
                        typeIds = new ArrayList<String>();
                        successIds.put(object.getType(), typeIds);
                    }
                    typeIds.add(object.getObjectID());
                });
            }
        }
    }

    /*****
     * Class that holds the details of partition listener task events.
     */
    public static class PartitionEvent {
        /**
         * Events are plain holders whose success flag is fixed by the constructor used.
         */
        private List<LatticeObject> records;
        private Throwable throwable;
        private String partitionId;
        private CrawlDataSet.PartitionType partitionType;
        private boolean success;

        /**
         * Leaves every field null or false; in the shown code it only builds POISON.
         */
        public PartitionEvent() {
        }

        /**
         * Success event: no throwable, and success set to true.
         */
        public PartitionEvent(String partitionId, CrawlDataSet.PartitionType partitionType, List<LatticeObject> records) {
            this.partitionId = partitionId;
            this.partitionType = partitionType;
            this.records = records;
            this.success = true;
        }

        /**
         * Failure event: onFailure later turns the throwable into stack trace text for each
         * record.
         */
        public PartitionEvent(String partitionId, CrawlDataSet.PartitionType partitionType, List<LatticeObject> records,
                              Throwable throwable) {
            this.partitionId = partitionId;
            this.partitionType = partitionType;
            this.records = records;
            this.throwable = throwable;
            this.success = false;
        }

        public String getPartitionId() {
            return partitionId;
        }

        public CrawlDataSet.PartitionType getPartitionType(){
            return partitionType;
        }

        public List<LatticeObject> getRecords() {
            return records;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean getSuccess() {
            return success;
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }

    /** Used for shutting down the listener task. */
    private static final PartitionEvent POISON = new PartitionEvent();
    /** Queue containing success/failure partition events from parallel records poster task s) */
    private final BlockingQueue<PartitionEvent> partitionEventListenerQueue;
    /** Partition event listeners mapped with partitions.*/
    private final ConcurrentHashMap<String, PartitionEventListener> partitionEventListeners;
    /** Stores the tenant. Used for logging purpose.*/
    private final String tenant;

    public PartitionListenerTask(String tenant){
        // The queue holds at most 1000 events, and put blocks posting threads while it is full, so
        // producers wait instead of the queue growing.
        this.partitionEventListenerQueue = new ArrayBlockingQueue<>(1000);
        this.partitionEventListeners = new ConcurrentHashMap<>();
        this.tenant = Objects.requireNonNull(tenant, "tenant");
    }

    /**
     * Processes the given partition event.
     * @param tenant        Tenant
     * @param dataSet       Crawl dataset
     * @param event         Partition event
     * @throws MatrixException If the partition events cannot be processed.
     */
    public void processPartitionEvent(String tenant, CrawlDataSet dataSet, PartitionEvent event) throws MatrixException {
        // An event missing its partition id or type fails here with NullPointerException before
        // anything is created or queued.
        final String partitionId = Objects.requireNonNull(event.getPartitionId(), "partitionId");
        final CrawlDataSet.PartitionType partitionType = Objects.requireNonNull(event.getPartitionType(), "partitionType");
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Processing tenant: {}; dataset: {}; partitionId: {}; partitionType: {}", this.tenant, dataSet.getId(), partitionId, partitionType);
        }

        // Always add the listener if not exists
        if (partitionEventListeners.get(partitionId) == null) {
            long startTime = System.currentTimeMillis();
            PartitionEventListener listener = null;
            // Double-checked creation: the unlocked get above skips the lock for known partitions,
            // and the second get inside the lock stops two threads from both opening writers for
            // the same new partition.
            synchronized (this) {
                listener = partitionEventListeners.get(partitionId);
                if (listener == null) {
                    // If null, then create the listener task, this is first time for this partition id.
                    try {
                        // The listener is built with the tenant argument, not the task's own
                        // tenant, so its log marker follows the caller.
                        listener = new PartitionEventListener(tenant, dataSet, partitionId, partitionType);
                    } catch (Exception e) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to create partition listener for tenant: {}; dataset: {}; partition id: {}; partitionType:{}", this.tenant, dataSet.getId(), partitionId, partitionType, e);
                    }
                    if (listener != null) {
                        partitionEventListeners.put(partitionId, listener);
                    }
                }
            }

            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;

            if (timeTaken > 0 && Log.OLOGGER.isDebugEnabled()) {
                Log.BLOGGER.info(Log.getTenantMarker(tenant), "Processing tenant: {}; dataset: {}; partitionId: {}; partitionType:{}; time taken:{} ", this.tenant, dataSet.getId(), partitionId, partitionType, timeTaken);
            }

            // When creation failed, the event is not queued and the caller gets MatrixException;
            // the next event for the same id tries creation again.
            if (listener == null) {
                throw new MatrixException("Unable to create partition listener for tenant: " + this.tenant + "; dataset: " + dataSet.getId() + "; partition id: " + partitionId + "; partitionType: " + partitionType);
            }
        }

        // Events for a known partition come straight here; this put may block while the queue is
        // full.
        addToPartitionEventListenerQueue(event);
    }

    private void addToPartitionEventListenerQueue(PartitionEvent event){
        try {
            partitionEventListenerQueue.put(event);
        } catch (InterruptedException e) {
            // If interrupted while waiting for space, the event is not queued; the interrupt flag
            // is restored so the caller can see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Poisons this listener task.
     */
    public void poison() {
        // The queue is first-in first-out, so events queued before the poison are still dispatched
        // before run() stops.
        addToPartitionEventListenerQueue(POISON);
    }

    /**
     * Locks the task and then the listener, so commit cannot remove the listener while it is being
     * rewritten. An unknown or already committed id does nothing.
     */
    public void markAllAsFailed(String partitionId) throws MatrixException{
        synchronized (this) {
            PartitionEventListener partitionEventListener = partitionEventListeners.get(partitionId);
            if (partitionEventListener != null) {
                partitionEventListener.markAllAsFailed();
            }
        }
    }

    /**
     * Removing under the lock means a later event for this id creates a fresh listener with new
     * writers. Events already queued for it find no listener in run() and are discarded, unless a
     * new listener exists by then. close runs outside the task lock. Returns true when there was
     * no listener or close succeeded; otherwise it throws MatrixException.
     */
    public boolean commit(String partitionId) throws MatrixException{
        boolean status = true;
        PartitionEventListener partitionEventListener = null;
        synchronized(this){
            partitionEventListener = partitionEventListeners.remove(partitionId);
        }

        if (partitionEventListener != null) {
            try {
                partitionEventListener.close();
            } catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while shutting down the partition event listener(creator of success/error partition) for dataSet: {}, partitionId: {}", partitionEventListener.dataSet, partitionEventListener.partitionId, e);
                status = false;
                throw new MatrixException(e);
            }
        }

        return status;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // take blocks until an event is available; in the shown code, this loop is the
                // only caller of onSuccess and onFailure.
                PartitionEvent partitionEvent = partitionEventListenerQueue.take();
                // PartitionEvent does not override equals, so this is an identity check. Only the
                // shared POISON instance stops the loop, not an empty event built elsewhere.
                if (POISON.equals(partitionEvent)) {
                    //shutdown the listener
                    synchronized(this){
                        // Listeners still present were never committed; they are only reported
                        // here, and their buffered ids are neither written nor closed.
                        partitionEventListeners.forEach((partitionId, partitionListener) -> Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Found partition event listener for partitionId:{}, tenant:{}. Please confirm that the new partitions associated with this partitionId are committed correctly.", partitionId, tenant));
                    }
                    break;
                }
                if (partitionEvent != null) {
                    // Dispatch follows the event's success flag; an event whose partition has no
                    // listener is logged and dropped.
                    PartitionEventListener listener = partitionEventListeners.get(partitionEvent.getPartitionId());
                    if (listener == null)
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "No partition event listener found for partitionId:{}, tenant:{}. The event is discarded.", partitionEvent.getPartitionId(), tenant);
                    else if (partitionEvent.getSuccess())
                        listener.onSuccess(partitionEvent.getRecords());
                    else
                        listener.onFailure(partitionEvent.getRecords(), partitionEvent.getThrowable());
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and leaves the loop, so the thread ends without the
                // leftover-listener warnings.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Prints the full trace, including causes, into an in-memory writer and returns it as text.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
