/*
 * Produces chunks of business-object ids for indexing by paging through a predefined Query on a
 * background task. startUpProducer submits one task that opens the query iterator on a cloned ID
 * context. For each page the task drains the rows and runs preSelectBusinessObjects, which
 * computes ownership vectors in batches of 300 and then filters by type. It splits the kept rows
 * into numOfSelectWorkers chunks and queues them; an empty page or a MatrixException queues
 * END_OF_STREAM_MARKER and ends the task. shutDownProducer closes the iterator and ID context,
 * then stops the executor.
 */
package com.calnera.search.index.iterator.producer;

import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.iterator.bean.Chunk;
import com.calnera.search.index.iterator.bean.LatticeBean;
import com.calnera.search.index.iterator.filter.IDFilter;
import com.calnera.search.index.iterator.interfaces.IBOProcessor;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampBasedBOIDProducerImpl extends ProducerImpl implements IBOProcessor<BusinessObjectWithSelectList> {

    /**
     * Clone of the caller's context made in the constructor, so the ID query runs on its own
     * context; the producer task starts it, and shutDownProducer commits and shuts it down.
     */
    private Context ctxID;
    private short idQueryIteratorPageSize;
    /**
     * Set by the producer task, not the constructor; it stays null if the task has not run or
     * could not open it, which is why shutDownProducer checks it.
     */
    private QueryIterator queryIterator;
    private Query query;
    private String orderby;
    private static final Logger logger = LoggerFactory.getLogger(TimeStampBasedBOIDProducerImpl.class);
    private final String MONITORING_SEPARATOR = "; ";
    /**
     * Constructor Base context is used for id query iterations. For each id query iterator it's own fcs client context is
     * cloned based on given base context
     *
     * @param ctxID Mandatory base context for id query iterator
     * @param ic - IndexingContext
     * @param crawlerCfg Crawler configuration
     * @param query Predefined query
     * @param tenant Crawler tenant
     * @param vault Crawler vault
     * @param filter Crawler filter
     * @param idsQueue ID queue
     * @param numOfIdThreads Number of threads used for BO info pre-get
     * @param numOfSelectWorkers Number of workers for parsing of query ID list of pre-get info
     * @param threadNamePrefix Prefix for thread names
     * @throws matrix.util.MatrixException Can throw matrix exception
     */
    public TimeStampBasedBOIDProducerImpl(Context ctxID, IndexingContext ic, CrawlerConfig crawlerCfg, Query query, String orderBy,String tenant, String vault, IDFilter filter,
                               BlockingQueue<Object> idsQueue, int numOfIdThreads, int numOfSelectWorkers, String threadNamePrefix) throws MatrixException {
        // The ownership-vector context comes from the IndexingContext; the ctxID argument is only
        // cloned for the ID query.
        super(ic.getCtxOV(), ic, crawlerCfg, tenant, vault, filter, idsQueue, numOfIdThreads, numOfSelectWorkers, threadNamePrefix);
        this.ctxID = IndexingUtils.cloneContext(ctxID, "boID");
        idQueryIteratorPageSize = crawlerCfg.getPageSize();
        this.orderby = orderBy;
        this.query = query;

    }

    @Override
    public void startUpProducer() {

        // Only one task is submitted, however many threads the pool has; the whole page loop runs
        // on it.
        executor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    ctxID.start(false);

                    // An empty orderby means no sort select. orderby must not be null, since
                    // length() is called on it.
                    StringList orderBySelects = orderby.length() > 0 ? new StringList(orderby) : new StringList();
                    queryIterator = query.getIterator(ctxID, idSelectStatements, idQueryIteratorPageSize, orderBySelects);

                } catch (MatrixException mex) {
                    logger.error("Exception while initializing query iterator. Crawler is quitting immediately for BOs in vault:{} by adding EOS marker to ID queue", vault, mex);
                    // Queuing the end marker on setup failure means the queue still receives an
                    // end of stream, even though no page was read.
                    addObjectToQueue(ProducerImpl.END_OF_STREAM_MARKER);
                    return;
                }

                while (true) {

                    try {
                        // Thread.interrupted clears the flag. This exit, reached after shutdownNow
                        // or an interrupted put, queues no end marker, unlike the other exits.
                        if (Thread.interrupted()) {
                            logger.debug("Thread:{} was interrupted. Shutting down producer!!!", Thread.currentThread().getName());
                            break;
                        }
                        long s = System.currentTimeMillis();
                        BusinessObjectWithSelectList bws = queryIterator.drainPage();                        

                        int bwsSize = bws.size();
                        logger.info("IndexStats :::: Producer drain page in time: {}; page size: {}", (System.currentTimeMillis() - s), bwsSize);
                        // An empty drained page is the end of results. One thread queues
                        // everything in order, so the marker follows all chunks of earlier pages.
                        if (bwsSize == 0) {
                            logger.debug("Adding EOS");
                            addObjectToQueue(ProducerImpl.END_OF_STREAM_MARKER);
                            break;
                        }

                        //preselect
                        List<LatticeBean> latticeBeans = preSelectBusinessObjects(bws, vault);

                        //Let's split ids list in order to feed co-workers.
                        List<Chunk> chunkList = createChunks(latticeBeans, numOfSelectWorkers);
                        // Each put may block while the queue is full, and that wait counts toward
                        // spentTime.
                        for (Chunk c : chunkList) {
                            logger.debug("Adding Chunk: {}", c.getChunkId());
                            addObjectToQueue(c);
                        }
                        long spentTime = System.currentTimeMillis() - s;
                        // Stats fields: vault, tenant, rows drained, rows kept after filtering,
                        // and milliseconds for the whole page including drain, preselect and
                        // queuing.
                        logger.info("IndexStats :::: startUpProducer: {}{}{}{}{}{}{}{}{}", vault, MONITORING_SEPARATOR, tenant, MONITORING_SEPARATOR, bwsSize, MONITORING_SEPARATOR, latticeBeans.size(), MONITORING_SEPARATOR, spentTime);
                        FTSUsageMonitor.addMonitoringStats("IndexStats :::: startUpProducer: " + vault + MONITORING_SEPARATOR + tenant + MONITORING_SEPARATOR + bwsSize + MONITORING_SEPARATOR + latticeBeans.size() + MONITORING_SEPARATOR + spentTime);
                    } catch (MatrixException mex) {
                        logger.error("Exception while loading IDs: ", mex);
                        addObjectToQueue(ProducerImpl.END_OF_STREAM_MARKER);
                        break;
                    }

                    try {
                        // Advances only after the current page has been queued; the next drainPage
                        // then reads the new page.
                        queryIterator.nextPage();
                    } catch (MatrixException ex) {
                        logger.error("Exception while loading next page of IDs: ", ex);
                        addObjectToQueue(ProducerImpl.END_OF_STREAM_MARKER);
                        break;
                    }

                }
            }
        });
    }

    @Override
    public List<LatticeBean> preSelectBusinessObjects(BusinessObjectWithSelectList bws, String vault) throws MatrixException {

        // Starts empty, so any caught exception makes the page contribute no chunks, while the
        // loop still moves on to the next page.
        List<LatticeBean> latticeBeans = new ArrayList<>();
        List<String> physicalIds = new ArrayList<>();
        try {
            // Each page runs in its own ownership-vector transaction, which finally commits
            // whether or not a step failed.
            ctxOV.start(true);

            physicalIds = buildPhysicalIdsList(bws);

            // ownership vectors are computed in batches of this many physical ids
            final int maxLimitForMatchList = 300;
            int counter = 0;
            int fromIndex = 0;
            int toIndex = 0;
            // counter walks 1 to size and closes a batch at each multiple of 300. For 650 ids the
            // calls cover [0,300) and [300,600), and the final invoke covers [600,650). For
            // exactly 600 ids fromIndex equals counter at the end, so no extra call is made; no
            // ids means no call at all.
            while (counter < physicalIds.size()) {
                counter++;
                if (counter % maxLimitForMatchList == 0) {
                    toIndex = counter;
                    List<String> pIDs = physicalIds.subList(fromIndex, toIndex);
                    computeOwnershipVectors(ctxOV, pIDs, vault, true);
                    fromIndex = toIndex;
                }
            }
            //do final invoke
            if (fromIndex != counter) {
                toIndex = counter;
                List<String> pIDs = physicalIds.subList(fromIndex, toIndex);
                computeOwnershipVectors(ctxOV, pIDs, vault, true);
            }

            // Filtering comes after the vector step, so vectors are computed for every row of the
            // page, including types the filter then drops.
            latticeBeans = filterBO(bws);

        } catch (Exception ex) {
            // Catches any Exception, including runtime ones; if the id list was never built, the
            // log shows an empty list.
            logger.error("Exception while preselecting business objects. Possible impacted physical ids: {}", physicalIds, ex);
        } finally {
            ctxOV.commit();
        }
        return latticeBeans;
    }

    @Override
    public List<String> buildPhysicalIdsList(BusinessObjectWithSelectList bws) throws MatrixException {
        List<String> physicalIds = new ArrayList<>();
        int bwsSize = bws.size();
        for (int i = 0; i < bwsSize; i++) {
            // One entry per row in row order, so index i matches element i of bws.
            physicalIds.add(bws.getElement(i).getSelectData(PHYSICALID));
        }
        return physicalIds;
    }

    @Override
    public List<LatticeBean> filterBO(BusinessObjectWithSelectList bws) {
        List<LatticeBean> filteredIds = new ArrayList<>();
        int bwsSize = bws.size();
        for (int i = 0; i < bwsSize; i++) {
            String id = bws.getElement(i).getSelectData(ID);
            String type = bws.getElement(i).getSelectData(TYPE);
            //string representation of object id/type.
            if (filter == null || filter.allowed(type)) {
                filteredIds.add(new LatticeBean(id, type));
            }
        }
        return filteredIds;
    }

    @Override
    public void shutDownProducer() throws MatrixException {
        final MatrixException[] exceptionHolder = {null};
        // Closes the iterator and commits and shuts down the ID context before the executor is
        // stopped.
        if (queryIterator != null) {
            queryIterator.close();
        }
        queryIterator = null;

        ctxID.commit();
        ctxID.shutdown();

        // shutdown lets the running task continue. If it has not ended within 10 ms, shutdownNow
        // interrupts it, and the loop's interrupt check stops it on its next pass.
        executor.shutdown();
        if (exceptionHolder[0] != null) {
            throw exceptionHolder[0];
        }
        try {
            boolean hasTerminated = executor.awaitTermination(10, TimeUnit.MILLISECONDS);
            if (!hasTerminated) {
                logger.debug("Calling shutdownNow");
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // If this thread is interrupted while waiting, the pool is forced down and the flag is
            // restored for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
