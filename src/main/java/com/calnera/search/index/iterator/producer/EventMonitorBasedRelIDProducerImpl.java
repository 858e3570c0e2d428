/*
 * Queues relationship work for indexing consumers from a fixed array of physical ids. One executor
 * task preselects the connections in the vault, keeps those whose type passes the filter, chunks
 * them by the number of select workers, queues every chunk, and finishes with the end-of-stream
 * marker. Preselection runs in slices of 300 ids inside one transaction on ctxOV. Ownership
 * vectors are computed per slice unless the INDEX_RELATIONSHIPS environment variable says
 * otherwise. startUpProducer submits the work and shutDownProducer stops the executor.
 */
package com.calnera.search.index.iterator.producer;

import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.iterator.bean.Chunk;
import com.calnera.search.index.iterator.bean.LatticeBean;
import com.calnera.search.index.iterator.filter.IDFilter;
import com.calnera.search.index.iterator.interfaces.IRelProcessor;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMonitorBasedRelIDProducerImpl extends ProducerImpl implements IRelProcessor<String[]> {

    /**
     * Vault kept in this class; the task and filterRel read this field as the vault pattern.
     */
    private String vault;
    /**
     * The task reads these ids, and the stats line reports their length as the number requested.
     */
    private String[] physicalIds;
    private static final Logger logger = LoggerFactory.getLogger(EventMonitorBasedRelIDProducerImpl.class);
    private final String MONITORING_SEPARATOR = "; ";


    public EventMonitorBasedRelIDProducerImpl(Context ctx, IndexingContext indexingContext, CrawlerConfig crawlerConfig,
                                              String[] physicalIds, String tenant, String vault, IDFilter filter, BlockingQueue<Object> queueToBePopulated,
                                              int numOfSelectWorkers, int numOfWorkers, String idSelectStatements) throws MatrixException {

        // Passes indexingContext's ctxOV to the parent rather than the ctx argument, so the
        // relationship queries and the transaction use ctxOV.
        super(indexingContext.getCtxOV(), indexingContext, crawlerConfig, tenant, vault, filter, queueToBePopulated, numOfSelectWorkers, numOfWorkers, idSelectStatements);

        this.vault = vault;
        this.physicalIds = physicalIds;
    }

    @Override
    public void startUpProducer() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Thread.interrupted clears the flag; the early return still passes through
                    // finally, so the end-of-stream marker is queued.
                    if (Thread.interrupted()) {
                        logger.debug("Thread:{} was interrupted. Shutting down producer!!!", Thread.currentThread().getName());
                        return;
                    }

                    long startTime = System.currentTimeMillis();

                    List<LatticeBean> selectedObjects = preSelectRels(physicalIds, vault);

                    List<Chunk> chunks = createChunks(selectedObjects, numOfSelectWorkers);

                    for (Chunk chunk : chunks) {
                        addObjectToQueue(chunk);
                    }

                    long timeTakenForSelect = System.currentTimeMillis() - startTime;

                    // Logs vault, tenant, ids requested, connections that passed the filter, and
                    // elapsed milliseconds; for 301 ids with 290 allowed the counts read 301; 290.
                    logger.info("IndexStats :::: startUpProducer: {}; {}; {}; {}; {}", vault, tenant, physicalIds.length, selectedObjects.size(), timeTakenForSelect);
                    FTSUsageMonitor.addMonitoringStats("IndexStats :::: startUpProducer: " + vault + MONITORING_SEPARATOR + tenant + MONITORING_SEPARATOR + physicalIds.length + MONITORING_SEPARATOR + selectedObjects.size() + MONITORING_SEPARATOR + timeTakenForSelect);

                } catch (MatrixException ex) {
                    logger.error("Exception while loading IDs: {}", physicalIds, ex);
                } finally {
                    logger.debug("Adding EOS");

                    // Being in finally, the marker reaches consumers after success, after a
                    // MatrixException, or after an interrupt return.
                    addObjectToQueue(END_OF_STREAM_MARKER);
                }
            }
        });
    }

    @Override
    public List<LatticeBean> preSelectRels(String[] physicalIds, String vault) throws MatrixException {
        List<LatticeBean> allowedObjects = new ArrayList<>();

        // Read once per call, so every slice of one run is handled the same way; because the check
        // ignores case, FALSE or False also skip the ownership computation.
        String indexingStatus = System.getenv("INDEX_RELATIONSHIPS");

        try {
            // One transaction covers all slices and is committed in finally even if a slice
            // throws; the exception is logged and connections already gathered are returned.
            ctxOV.start(true);

            int RMI_CHUNK_SIZE = 300;
            int startIndex = 0;
            int itemsProcessed = 0;

            // Only counts ids, cutting a 300-id slice whenever the count is a multiple of 300:
            // with 301 ids it copies 0–299 at count 300 and leaves startIndex at 300.
            for (String ignored : physicalIds) {
                itemsProcessed++;

                if (itemsProcessed % RMI_CHUNK_SIZE == 0) {
                    String[] chunk = new String[RMI_CHUNK_SIZE];

                    System.arraycopy(physicalIds, startIndex, chunk, 0, RMI_CHUNK_SIZE);

                    // Ownership vectors below use every id of the slice, including ids whose
                    // relationship type the filter rejected.
                    allowedObjects.addAll(filterRel(chunk));

                    startIndex = itemsProcessed;

                    List<String> listOfIds = Arrays.asList(chunk);

                    if (!"false".equalsIgnoreCase(indexingStatus)) {
                        // Ownership vectors are skipped only when INDEX_RELATIONSHIPS is explicitly false
                        computeOwnershipVectors(ctxOV, listOfIds, vault, false);
                    }
                }
            }

            // Covers the remainder, for example the single id at index 300 out of 301; an empty
            // array or an exact multiple of 300 leaves startIndex equal to itemsProcessed and
            // skips this.
            if (startIndex != itemsProcessed) {
                String[] chunk = new String[itemsProcessed - startIndex];

                System.arraycopy(physicalIds, startIndex, chunk, 0, (itemsProcessed - startIndex));

                allowedObjects.addAll(filterRel(chunk));

                List<String> listOfIds = Arrays.asList(chunk);

                if (!"false".equalsIgnoreCase(indexingStatus)) {
                    // Ownership vectors are skipped only when INDEX_RELATIONSHIPS is explicitly false
                    computeOwnershipVectors(ctxOV, listOfIds, vault, false);
                }
            }

        } catch (Exception ex2) {
            logger.error("Exception while preselecting relationships:", ex2);
        } finally {
            ctxOV.commit();
        }
        return allowedObjects;
    }

    @Override
    public List<String> buildPhysicalIdsList(String[] ids) throws MatrixException {
        // Returns a fixed-size list view backed by the given array.
        return Arrays.asList(ids);
    }

    @Override
    public List<LatticeBean> filterRel(String[] chunk) {
        List<LatticeBean> relObjects = new ArrayList<>();

        List<String> requestedIds = Arrays.asList(chunk);

        RelationshipQuery query = new RelationshipQuery();
        RelationshipQueryIterator relIterator = null;

        try {
            query.setVaultPattern(vault);
            // The match list limits the query to this slice's physical ids, so one query runs per
            // slice.
            query.setWhereExpression(IndexingUtils.generateMatchListForPhysicalIDs(requestedIds));

            // idSelectStatements must select type and id, since each connection is read by those
            // keys.
            relIterator = query.getIterator(ctxOV, idSelectStatements, (short) 1000);

            while (relIterator.hasNext()) {
                RelationshipWithSelect objectWithSelect = relIterator.next();

                String objectType = objectWithSelect.getSelectData("type");
                String objectId = objectWithSelect.getSelectData("id");

                // A null filter keeps every connection; otherwise the filter decides per
                // relationship type and caches its answer.
                if (filter == null || filter.allowed(objectType)) {
                    // Stores the id select value of the connection rather than the requested
                    // physical id.
                    relObjects.add(new LatticeBean(objectId, objectType));
                }
            }
        } catch (MatrixException ex) {
            // Logged, and the connections read before the failure are still returned, so a slice
            // may be partly kept.
            logger.error("filter relationship.", ex);
        } finally {
            if (relIterator != null) {
                // The iterator is closed in finally whether the loop ended or threw.
                relIterator.close();
                relIterator = null;
            }
        }

        return relObjects;
    }

    @Override
    public void shutDownProducer() throws MatrixException {
        MatrixException ex = null;

        // Only blocks new submissions; the running producer task continues.
        executor.shutdown();

        if (ex != null) {
            throw ex;
        }

        try {
            // After a 10 ms wait shutdownNow interrupts the producer thread, whose interrupt flag
            // is checked only before selection begins.
            if (!this.executor.awaitTermination(10, TimeUnit.MILLISECONDS)) {
                logger.debug("Calling shutdownNow");

                this.executor.shutdownNow();
            }

        } catch (InterruptedException ex2) {
            this.executor.shutdownNow();

            // Re-sets the interrupt status cleared by the InterruptedException so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
