/*
 * Runs one indexing pass for MIB content. Each record from the iterator becomes a push document,
 * and documents are buffered into chunks of the crawler's chunk size. After each full chunk, the
 * batch is reported to the partition listener, posted through the tenant's indexing service, and
 * progress is saved to the monitor, which can ask the loop to stop. After the loop, the partial
 * last chunk is flushed and the post-failure flag is checked. Finally the iterator is closed and
 * timing and usage stats are recorded, whatever happened before.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorEscaped;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.FCSBopsSubmitter;
import com.calnera.search.index.helper.IndexingOperation;
import com.calnera.search.index.helper.IndexingProgressMonitor;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;
import com.calnera.search.index.iterator.partition.PartitionListener;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;
import com.calnera.search.indexing.IndexingPipeline;
import com.calnera.search.indexing.PushAPIDocumentFactory;
import com.calnera.search.log.LogOctree;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MIBIndexingContextXL extends MIBIndexingContext {


    /**
     * Tag placed in front of every LogOctree line so that entries from this class can be picked
     * out.
     */
    private static final String className = "MIBIndexingContextXL";
    /**
     * Built once per instance and shared by posting, post-failure checks and the active-slave
     * check.
     */
    private final IndexingServiceXL indexingService;

    public MIBIndexingContextXL(Context context,
            String vault, LatticeType latticeType,
            boolean isFullIndex, boolean isUpdateIndex,
            boolean isNonPartialIndex, int skipFirst) throws MatrixException {
        super(context, vault, latticeType, isFullIndex, isUpdateIndex, isNonPartialIndex, skipFirst);
        Config config = Config.getInstance(context);
        // `tenant` is inherited and is read here only after the superclass constructor has run.
        indexingService = IndexingServiceXL.makeIndexingService(tenant, config);
    }

    @Override
    public IndexingResult runIndexing(String jobName, String processId, IRecordIterator iterator,
            ProgressMonitor monitor, PartitionListener listener) throws MatrixException {
        // Failure is sticky: every later assignment either ORs into it or sets it to true, except
        // the iterator-close result, which is used only while the flag is still false.
        boolean isFailed = false;
        // Running total saved to the monitor, so it may start from earlier stats;
        // totalNumberOfDocument counts only documents built in this run.
        int indexedObjectCount = 0;
        String lastIndexedObjectId = "";
        int totalNumberOfDocument = 0;
        int totalNumberOfCVPost = 0;
        long totalLoopTime = 0, totalCVDocBuildTime = 0, totalIsTransactionActiveTime = 0, totalCVPostTime = 0,
                totalSetOperationProgressAndCVPostFailCheckTime = 0;
        // Start time is both the base for elapsed time and a tag in every LogOctree line, so all
        // lines of one run can be matched.
        long sTime = System.currentTimeMillis();

        IndexingOperation operation = new IndexingOperation(isFullIndex, jobName, processId);
        // The LogOctree redirect is attempted at most once, and only when a context is available.
        if (!LogOctree.wasInitAttempted() && this.context != null) {
            LogOctree.redirectLogOctreeMQLWindows(this.context);
        }
        LogOctree.log.logger.info("[{}][stime-{}] runIndexing start", className, sTime);
        try {
            // When the monitor reports an interruption, all work is skipped, but the finally block
            // still closes the iterator and a result with zero documents is returned.
            if (!monitor.checkForInterruption(this.getVault(), false)) {
                long start;
                // Resume counters from the last recorded index stats
                String lastSuccessfulIndex = "";
                // Only an IndexingProgressMonitor can resume counts; other monitors start from
                // zero with an empty last-success value.
                if (monitor instanceof IndexingProgressMonitor) {
                    String indexingStats = monitor.getIndexingStats(operation.getVaultCheckPointName(), false);

                    if (indexingStats != null && !indexingStats.isEmpty()) {
                        // Extract # of objects indexed and last successful timestamp of object
                        IndexStats stats = IndexStats.parseIndexStats(context, indexingStats, "");
                        lastSuccessfulIndex = stats.lastSuccessfulIndex;
                        // Picks the counter that matches this lattice type. For example, stored
                        // stats with 1200 objects make the first new business-object document
                        // bring the count to 1201.
                        indexedObjectCount = LatticeType.BUSINESSOBJECT.equals(this.latticeType) ? stats.number_of_objects : stats.number_of_rels;
                    }
                }

                // Shared buffer: sendAddDocumentsOrderToIndex empties it after each batch that
                // goes through.
                List<Document> pushDocumentList = new ArrayList<>();
                FCSBopsSubmitter fcsBopsSubmitter = new FCSBopsSubmitter();
                // Jobs produced while documents are built are handed to one submitter that lives
                // for the whole run.
                IndexingPipeline indexingPipeline = new IndexingPipeline(job -> fcsBopsSubmitter.addJob(job));
                SDCGraphDescriptorEscaped graphDescriptor = new SDCGraphDescriptorEscaped();

                Document cvDocument = null;
                Record record;
                while (iterator.hasNext()) {
                    long loopStart = System.currentTimeMillis();
                    totalIsTransactionActiveTime += System.currentTimeMillis() - loopStart;

                    record = iterator.next();
                    // A null record is logged and skipped, and no counter changes.
                    if (record == null) {
                        Log.BLOGGER.warn(Log.getTenantMarker(this.tenant), "Processing MIB iterations, found null record! Continuing....");
                        continue;
                    }

                    try {
                        start = System.currentTimeMillis();
                        cvDocument = PushAPIDocumentFactory.makeMIBContentDocument(this.context,
                                this.tenant,
                                record,
                                indexingPipeline,
                                graphDescriptor);
                        totalCVDocBuildTime += System.currentTimeMillis() - start;
                        // Only a built document counts toward chunking and progress.
                        if (cvDocument != null) {
                            pushDocumentList.add(cvDocument);
                            totalNumberOfDocument++;
                            indexedObjectCount++;
                        } else {
                            // A record that yields no document is reported as a failed partition
                            // event when a listener exists; with no listener it is skipped
                            // silently.
                            if (listener != null) {
                                Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Error while building CV doc from partition: {} of tenant: {}",
                                        listener.getPartitionId(), listener.getTenant(), record.getObjectId());
                                String recordID = record.getObjectId();
                                // The failure event needs a record id to name the object, so an
                                // empty or null id is only logged.
                                if (recordID != null && !recordID.isEmpty()) {
                                    listener.submitPartitionEvent(new PartitionListenerTask.PartitionEvent(listener.getPartitionId(),
                                            listener.getPartitionType(),
                                            Arrays.asList(new LatticeObject(recordID, "SXI_ID", "SXI_ID")),
                                            new MatrixException("CV document could not be built")));
                                } else {
                                    Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "CV document could not be built for content id: {}", recordID);
                                }
                            }
                            // Skipping the chunk check here means a failed record can never
                            // trigger a post.
                            continue;
                        }

                        // Reached only right after a document was added. For example, with a chunk
                        // size of 500 and 1250 documents, posts happen at 500 and 1000, and the
                        // remaining 250 go out in the flush after the loop.
                        if (totalNumberOfDocument % this.crawlerCfg.getCvChunkSize() == 0) {
                            start = System.currentTimeMillis();
                            sendAddDocumentsOrderToIndex(pushDocumentList, listener);
                            totalCVPostTime += System.currentTimeMillis() - start;

                            start = System.currentTimeMillis();
                            // Progress is saved after each chunk; a true return stops the loop,
                            // and the buffer is already empty at that point.
                            boolean stopIndexing = monitor.setOperationProgress(operation, lastIndexedObjectId,
                                    indexedObjectCount, lastSuccessfulIndex);
                            if (stopIndexing) {
                                break;
                            }

                            // A post failure is remembered and logged, but indexing goes on with
                            // the next records.
                            boolean isCvPostFailed = indexingService.isPostFailed(context);
                            isFailed = isFailed || isCvPostFailed;
                            totalSetOperationProgressAndCVPostFailCheckTime += System.currentTimeMillis() - start;
                            if (isCvPostFailed) {
                                LogOctree.log.logger.warn("[{}][stime-{}] An error occurred while performing CV post operation of intermediary chunks.", className, sTime);
                                Log.BLOGGER.warn(Log.getTenantMarker(this.tenant), "An error occurred while performing CV post operation of intermediary chunks. Please review crawler and cv logs for specific details. Continuing for now...");
                            }

                            // With no active slave left, the run is marked failed and the loop
                            // ends.
                            if (!((ConfiguredServerGroupMPAPI) indexingService.getService(context)).hasAtleastOneActiveSlave()) {
                                LogOctree.log.logger.error("[{}][stime-{}] No active CV slaves found to index data. Stopping the crawler!", className, sTime);
                                Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "No active CV slaves found to index data. Stopping the crawler!");
                                isFailed = true;
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        LogOctree.log.logger.error("[{}][stime-{}] Unable to run indexing: {}, {}", className, sTime,
                                ex.getMessage(), ex);
                        Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Unable to run indexing: {}", ex.getMessage(), ex);
                        isFailed = true;
                    }
                    // Records that hit continue or break are not added to this total.
                    totalLoopTime += System.currentTimeMillis() - loopStart;
                } // end loop in the iterator

                // Flushes the last partial chunk, also after a break. It is outside the per-record
                // try, so an exception here goes to the outer catch.
                sendAddDocumentsOrderToIndex(pushDocumentList, listener);
                // The final post check runs only while no earlier failure is recorded.
                if (!isFailed) {
                    isFailed = indexingService.isPostFailed(context);
                    if (isFailed) {
                        LogOctree.log.logger.info("[{}][stime-{}] An error occurred while performing CV post operation of intermediary chunks.", className, sTime);
                        Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "An error occurred while performing CV post operation of intermediary chunks. Please review crawler and cv logs for specific details.");
                    }
                }
                // Record the final progress of the operation
                monitor.setOperationProgress(operation, lastIndexedObjectId, indexedObjectCount,
                        lastSuccessfulIndex);
            }

        } catch (Exception ex) {
            LogOctree.log.logger.error("[{}][stime-{}] An error happened while running indexing: '{}'", className, sTime,
                    ex.getMessage(), ex);
            Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "An error happened while running indexing: '{}'",
                    ex.getMessage(), ex);
            isFailed = true;
        } finally {
            Log.BLOGGER.info(Log.getTenantMarker(this.tenant), "Total CV doc building time: {}; totalCVDocBuildTime: {}; totalIsTransactionActiveTime: {}; totalCVPostTime: {}; totalSetOperationProgressAndCVPostFailCheckTime: {}",
                    totalLoopTime, totalCVDocBuildTime, totalIsTransactionActiveTime, totalCVPostTime, totalSetOperationProgressAndCVPostFailCheckTime);
            // The iterator's close result becomes the failure flag only when the run had not
            // failed yet; otherwise the iterator is closed and its result is ignored.
            if (!isFailed) {
                isFailed = iterator.close();
            } else {
                iterator.close();
            }
            // The stats entry combines this run's document count, the failure flag and the elapsed
            // milliseconds.
            String seconds = FTSUsageMonitor.createIteratorStatsLogEntry(this.vault, this.tenant,
                    totalNumberOfDocument, isFailed, System.currentTimeMillis() - sTime);
            if (Log.OLOGGER.isDebugEnabled()) {
                Log.BLOGGER.info(Log.getTenantMarker(this.tenant), seconds);
            }
            LogOctree.log.logger.info("[{}][stime-{}], indexing stat : {}", className, sTime, seconds);
            FTSUsageMonitor.addMonitoringStats(seconds);
        }
        LogOctree.log.logger.info("[{}][stime-{}] Indexing done", className, sTime);
        Log.BLOGGER.info(Log.getTenantMarker(this.tenant), "Indexing done");
        // Document count and failure flag describe only this run, not the resumed total.
        return new IndexingResult(lastIndexedObjectId, totalNumberOfDocument, isFailed);
    }

    /**
     * Reports the batch to the partition listener, posts it to the index
     * when posting is enabled, then clears it.
     *
     * @param pushDocumentList documents to send
     * @param listener partition listener, may be null
     * @throws MatrixException
     */
    private void sendAddDocumentsOrderToIndex(List<Document> pushDocumentList, PartitionListener listener) throws MatrixException {
        // An empty buffer returns at once, so the listener never gets an empty event, for example
        // when the count ends on an exact chunk multiple.
        if (pushDocumentList.isEmpty()) {
            return;
        }

        // The listener is notified before posting, so records are reported even when posting is
        // disabled or fails.
        if (listener != null) {
            listener.submitPartitionEvent(new PartitionListenerTask.PartitionEvent(listener.getPartitionId(),
                    listener.getPartitionType(),
                    PartitionListener.getRecordsFromCVDocs(listener.getTenant(),
                            pushDocumentList.toArray(new Document[pushDocumentList.size()]))));
        }

        // When posting is disabled, the batch is still reported and then cleared without being
        // indexed.
        if (this.crawlerCfg.doPost()) {
            try {
                long startTime = System.currentTimeMillis();
                indexingService.getService(context).addDocumentList(pushDocumentList.toArray(new Document[pushDocumentList.size()]));

                String logEntry = FTSUsageMonitor.createDoPostLogEntry(System.currentTimeMillis() - startTime, pushDocumentList.size());
                if (Log.OLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.info(Log.getTenantMarker(this.tenant), logEntry);
                }
                FTSUsageMonitor.addMonitoringStats(logEntry);
            } catch (Exception ex) {
                Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "An error happened while sending add document orders: '{}'",
                        ex.getMessage(), ex);
                // Throwing skips the clear below, so the documents stay in the buffer and go out
                // again with the next batch.
                throw new MatrixException(ex);
            }
        }
        pushDocumentList.clear();
    }

    /**
     * Gives callers the same service instance that this context posts through.
     */
    public IndexingServiceXL getIndexingService() {
        return indexingService;
    }
}
