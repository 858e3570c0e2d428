package com.calnera.search.index.iterator.partition;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.CrawlError;
import com.ds.apollo.er.crawler.dataset.Partition;
import com.ds.apollo.er.crawler.dataset.PartitionHeader;
import com.calnera.search.Log;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.iterator.IRecordsPromise;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.RecordsPromiseHelper;
import com.calnera.search.index.iterator.RecordsPromiseQueue;
import com.calnera.search.util.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles the loading of data from the partitions and organizing the {@link IRecordsPromise}
 */
public class PartitionHandler implements IPartitionHandler {
    /**
     * Per-instance counter, so chunk ids start at 0 for each handler and are unique only among the
     * promises this handler creates.
     */
    private final AtomicInteger CHUNK_ID_GENERATOR = new AtomicInteger(0);
    private final CrawlerConfig crawlerCfg;
    private final IndexingContext indexingCtx;
    private final CrawlDataSet dataSet;
    private final String partitionId;
    private final CrawlDataSet.PartitionType partitionType;
    private final RecordsPromiseQueue promisesQueue;
    private final RecordsPromiseQueue loadingQueue;

    public PartitionHandler(CrawlerConfig crawlerCfg, IndexingContext indexingCtx, CrawlDataSet dataSet,
            String partitionId, CrawlDataSet.PartitionType partitionType, RecordsPromiseQueue promisesQueue,
            RecordsPromiseQueue loadingQueue) {
        this.crawlerCfg = Objects.requireNonNull(crawlerCfg, "crawlerCfg");
        this.indexingCtx = Objects.requireNonNull(indexingCtx, "indexingCtx");
        this.dataSet = Objects.requireNonNull(dataSet, "dataSet");
        this.partitionId = Objects.requireNonNull(partitionId, "partitionId");
        this.partitionType = Objects.requireNonNull(partitionType, "partitionType");
        this.promisesQueue = Objects.requireNonNull(promisesQueue, "promisesQueue");
        this.loadingQueue = Objects.requireNonNull(loadingQueue, "loadingQueue");
    }

    public String getPartitionId() {
        return partitionId;
    }

    public CrawlDataSet.PartitionType getPartitionType() {
        return partitionType;
    }

    /**
     * Loads the data from the partition ids and organizes them into {@link LatticeObject}. 
     * Pages are then organized into {@link IRecordsPromise} that are organized into new
     * {@link IRecordsPromise} so that each select thread gets maximum chunk size
     */
    @Override
    public void processPartition() throws Exception {
        // Stays empty for SUCCESS partitions, so such a partition is only logged and nothing is
        // queued.
        List<LatticeObject> data = new ArrayList<>();
        switch (partitionType) {
            case INIT: loadGoodPartitionData(dataSet.readInitPartition(partitionId), data);
                break;
            case ERROR: loadBadPartitionData(dataSet.readErrorPartition(partitionId), data);
                break;
            case SUCCESS: Log.BLOGGER.warn(Log.getTenantMarker(),
                    "Partition: {} in DataSet: {}"
                    + " is of partition type: {}. This partition was already successfully processed and will not be reprocessed.",
                    partitionId, dataSet.getId(), partitionType);
                break;
            default:
                Log.OLOGGER.error(Log.getTenantMarker(), "Invalid Partition Type: {}", partitionType.getId());
                throw new Exception("Invalid Partition Type: " + partitionType.getId());
        }
        
        // The header is read for every partition type, SUCCESS included, and is used here only for
        // logging.
        PartitionHeader header = dataSet.readPartitionHeader(partitionId);
        Log.BLOGGER.info(Log.getTenantMarker(), "Processing partition:{}, records count:{}, record count per type:{}",
                header.getId(), header.getNbDataValues(), header.getNbDataValuesPerKey());
        
        // With no loaded records nothing is queued, but onEnd still has to run to poison the
        // queues.
        if (data.size() > 0) {
            // The optimal number of record for a thread, floor
            int baselineChunkSize = crawlerCfg.getPageSize() / indexingCtx.getNumberOfSelectThreads();
            // Example: a page size of 1000 with 8 select threads gives 125. With more threads than
            // the page size it is 0. Zero select threads would throw ArithmeticException in the
            // division above.
            Log.BLOGGER.info(Log.getTenantMarker(), "Baseline chunk size is {}", baselineChunkSize);            
            // Creates pages to be placed in promise queue
            for (List<LatticeObject> page : Iterables.partition(data, crawlerCfg.getPageSize())) {
                // Adapts the amount of threads used for selects when pages contain less than 1 chunk
                int computedSelectsCount = computeOptimumSelectThreadsCountForPage(baselineChunkSize,
                        indexingCtx.getNumberOfSelectThreads(), page.size());
    
                // This list will itself be split into more lists over which the select workers run
                List<IRecordsPromise> pageList = RecordsPromiseHelper
                        .createRecordsPromiseList(CHUNK_ID_GENERATOR, page, computedSelectsCount);
                // This list of chunks is added to the promisesQueue, from which the indexers will read
                for (IRecordsPromise list : pageList) {
                    // The same promise instance goes into both queues, into loadingQueue before
                    // promisesQueue.
                    loadingQueue.put(list);
                    promisesQueue.put(list);
                }
            }
        }
    }

    /**
     * Checks whether it is better to use less threads for the data in the page if there is less data than
     * a regular chunk
     * @param baselineChunkSize, the default size of elements per select thread
     * @param selectThreadsCount, the max amount of select threads
     * @param pageSize, the current size of the page
     * @return the amount of select threads to be used
     */
    private int computeOptimumSelectThreadsCountForPage(int baselineChunkSize, int selectThreadsCount, int pageSize) {
        // Drops one thread at a time until an even split reaches the baseline. Example with
        // baseline 125 and 8 threads: 300 records give 37, 42, 50, 60, 75, 100, then 150, so 2
        // threads are used. 100 records never reach 125 and end at 1. The result stays within
        // 1..selectThreadsCount, and a count of 1 or less is returned unchanged.
        int computedSelectsCount = selectThreadsCount;
        while (computedSelectsCount > 1) {
            // Integer division happens before widening to double, so 300 over 8 gives 37, not
            // 37.5. With fewer records than threads, such as 3 over 8, it gives 0 and jumps
            // straight to 1 thread.
            double pageSizePerThread = pageSize / computedSelectsCount;
            // A baseline of 0, which happens with more threads than the configured page size,
            // breaks here at once and keeps every thread.
            if (pageSizePerThread >= baselineChunkSize) {
                break;
            } else if (pageSizePerThread > 0 && computedSelectsCount > 1) {
                // if no chunk is currently formed with the current amount of select threads, select thread count needs to be tuned
                if (pageSizePerThread < baselineChunkSize) {
                    // means the page cannot be separated in chunks with the current amount of threads
                    computedSelectsCount--;
                } else if (pageSizePerThread > baselineChunkSize && selectThreadsCount != computedSelectsCount) {
                    // means the page cannot be separated in chunks of equal size with the current amount of threads
                    computedSelectsCount++;
                    break;
                }
            } else {
                // computedSelectsCount is equal to 1 (meaning 1 thread gets almost no records
                // but starts create instances anyways, which is overkill)
                computedSelectsCount = 1;
                break;
            }
        }
        return computedSelectsCount;
    }

    /**
     * Loads data from a good partition for this page
     * @param partition
     * @param resultingList
     */
    private void loadGoodPartitionData(Partition<String> partition, List<LatticeObject> resultingList) {
        for (Map.Entry<String, SortedSet<String>> entry : partition.getData().entrySet()) {
            final String type = entry.getKey();
            for (final String id : entry.getValue()) {
                try {
                    // A record whose LatticeObject cannot be built is logged and left out. The
                    // loaded list can then hold fewer records than the header reports.
                    resultingList.add(new LatticeObject(id, type, "SXI_ID"));
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(),
                            "Invalid business object in DB! Unable to create BO latticeobject with type: {}; id: {}",
                            type, id, e);
                }
            }
        }
    }

    /**
     * Loads data from a bad partition for this page
     * @param partition
     * @param resultingList
     */
    private void loadBadPartitionData(Partition<CrawlError> partition, List<LatticeObject> resultingList) {
        for (Map.Entry<String, SortedSet<CrawlError>> entry : partition.getData().entrySet()) {
            final String type = entry.getKey();
            for (final CrawlError crawlError : entry.getValue()) {
                try {
                    // Same skip rule as for good partitions. Only the record id of each CrawlError
                    // is kept; the stored error itself is not carried over.
                    resultingList.add(new LatticeObject(crawlError.getRecordId(), type, "SXI_ID"));
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(),
                            "Invalid business object in DB! Unable to create BO latticeobject with type: {}; id: {}",
                            type, crawlError.getRecordId(), e);
                }
            }
        }
    }

    /**
     * Pushes the poison into the different queues to signal the end of the processing
     */
    @Override
    public void onEnd() throws Exception {
        // One poison per select thread goes into loadingQueue and a single one into promisesQueue.
        // These counts have to follow the number of consumers on each queue.
        for (int i = 0; i < indexingCtx.getNumberOfSelectThreads(); i++) {
            loadingQueue.poison();
        }
        promisesQueue.poison();
    }
}
