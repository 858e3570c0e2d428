/*
 * Indexes one crawl data set by handing its partitions to a pool of MQL launcher tasks, while a
 * single background synchronizer keeps the vault's root checkpoint count current. The constructor
 * sizes two per-tenant executors and builds the type precedence list. processDataSetTask first
 * submits the synchronizer, then submits either one all-partitions crawler or one task per
 * partition ending with a POISON sentinel, and waits on every future it collected. The volatile
 * syncCheckPoint flag is the signal from the main flow to the synchronizer thread: clearing it
 * starts the synchronizer's bounded shutdown, and the stats string it returns supplies the final
 * object or relationship count.
 */
package com.calnera.search.index.iterator.partition;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.NoSuchDataSetException;
import com.ds.apollo.er.crawler.dataset.PartitionHeader;
import com.exalead.papi.helper.CheckpointInfo;
import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.IndexStats;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingResult;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.iterator.PartitionPrioritizer;
import com.calnera.search.index.multimql.MQLProcessPool;
import com.calnera.search.index.multimql.ResumeSearchIndexTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

/**
 * The frame context opened in the constructor is closed in processDataSetTask's finally block, not
 * in close.
 */
public class DataSetTask extends AbstractDataSetTask {
    /**
     * Partition selector passed to ResumeCrawlerTask when a single crawler handles the whole data
     * set.
     */
    public static final String ALL_PARTITIONS = "*";
    /**
     * Type names in priority order, first entry highest. It is empty for MIB contexts, which makes
     * CustomPartitionHeaderComparator return 0 for every pair.
     */
    private final ArrayList<String> precedenceOrderList;
    private CrawlerConfig crawlerCfg;
    /**
     * Per-tenant SXI_MQL_LAUNCHER pool that runs the crawler and partition tasks whose futures
     * processDataSetTask collects.
     */
    private ExecutorService executor;
    /**
     * Separate executor type for the checkpoint synchronizer, so its polling loop does not compete
     * for launcher threads or launcher queue slots.
     */
    private final ExecutorService checkPointExecutor;
    /**
     * Opened per instance under the tenant name plus a suffix, and closed in processDataSetTask's
     * finally block.
     */
    private final Context frameContext;
    private final PushAPI papi;
    /**
     * Written by the main flow and read by the synchronizer thread, hence volatile. It stays true
     * while partitions run, and setting it false starts the synchronizer's shutdown countdown. The
     * synchronizer also clears it itself when it cannot enumerate checkpoints.
     */
    private volatile boolean syncCheckPoint = true;
    private boolean isBO;

    /**
     * Handed to every ResumeSearchIndexTask on the multi-engine path.
     */
    private MQLProcessPool mqlProcessPool;
    /**
     * When true, the precedence list stays empty and PartitionPrioritizer is built in MIB mode.
     */
    private boolean isMIB;

    /**
     * Sizes both executors before building the precedence list; a MatrixException from
     * buildBORelTypePriorityList propagates out of the constructor.
     */
    public DataSetTask(final PushAPI papi, final IndexingContext context, final CrawlerConfig crawlerCfg,
                       final CrawlDataSet dataSet, final CrawlDataSet.PartitionType partitionType, final MQLProcessPool mqlProcessPool) throws MatrixException {
        super(context, dataSet, partitionType);
        this.isBO = LatticeType.BUSINESSOBJECT.equals(context.getLatticeType());
        this.frameContext = indexingCtx.getContext().getFrameContext(context.getTenant() + "_DataSetTask");
        this.mqlProcessPool = mqlProcessPool;
        this.crawlerCfg = crawlerCfg;
        this.isMIB = context.isMIB();

        // setNumberOfThreads returns the count actually used for the launcher type, and that
        // returned value, not the configured one, drives the queue size below.
        int concurrentCrawlersCount = crawlerCfg.getConcurrentCrawlersCount();
        concurrentCrawlersCount = SXIThreadPoolExecutor.setNumberOfThreads(
                SXIThreadPoolExecutor.ExecutorType.SXI_MQL_LAUNCHER,
                concurrentCrawlersCount, context.getTenant());

        String partitionQueueSizeStr = null;
        // Per-engine queue depth is 500 unless PARTITION_PRIORITY_QUEUE_SIZE holds an integer. On
        // an unparsable value, parseInt throws before the assignment, so 500 survives and only an
        // error is logged.
        int partitionQueueSizePerMql = 500;
        try {
            partitionQueueSizeStr = System.getenv("PARTITION_PRIORITY_QUEUE_SIZE");
            if (partitionQueueSizeStr == null || partitionQueueSizeStr.isEmpty()) {
                partitionQueueSizePerMql = 500;
            } else {
                partitionQueueSizePerMql = Integer.parseInt(partitionQueueSizeStr);
            }
        } catch (final NumberFormatException e) {
            Log.OLOGGER.error(Log.getTenantMarker(this.tenant),
                        "Environment variable: {} was set to invalid value: '{}'. Defaulting to '{}'",
                        "PARTITION_PRIORITY_QUEUE_SIZE", partitionQueueSizeStr, partitionQueueSizePerMql, e
            );
        }

        // Total capacity scales with the engine count: 4 engines at the default 500 give 2000
        // slots before setThreadPoolQueueSize adjusts the value.
        int threadPoolQueueSize = concurrentCrawlersCount * partitionQueueSizePerMql;

        threadPoolQueueSize = SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.SXI_MQL_LAUNCHER,
                threadPoolQueueSize, context.getTenant());

        this.executor = SXIThreadPoolExecutor.getExecutor(context.getTenant(), concurrentCrawlersCount, threadPoolQueueSize,
                SXIThreadPoolExecutor.ExecutorType.SXI_MQL_LAUNCHER);

        // One checkpoint thread is requested, but the executor receives whatever value
        // setNumberOfThreads returns.
        int concurrentCheckpointSyncCount = SXIThreadPoolExecutor.setNumberOfThreads(
                SXIThreadPoolExecutor.ExecutorType.SXI_CHECKPOINT_SYNCHRONIZER,
                1, context.getTenant());

        // Ten queued synchronizer submissions unless setThreadPoolQueueSize returns a different
        // value.
        int concurrentCheckpointSyncQueueSize = 10;
        concurrentCheckpointSyncQueueSize = SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.SXI_CHECKPOINT_SYNCHRONIZER,
                        concurrentCheckpointSyncQueueSize, context.getTenant());
        this.checkPointExecutor = SXIThreadPoolExecutor.getExecutor(context.getTenant(),
                concurrentCheckpointSyncCount, concurrentCheckpointSyncQueueSize,
                SXIThreadPoolExecutor.ExecutorType.SXI_CHECKPOINT_SYNCHRONIZER);

        this.papi = papi;

        // MIB contexts skip type validation entirely. Otherwise BO lattices use the BO type
        // priority and every other lattice uses the relationship priority.
        if (isMIB) {
            this.precedenceOrderList = new ArrayList<>();
        } else {
            this.precedenceOrderList = buildBORelTypePriorityList(
                    this.frameContext,
                    this.isBO,
                    this.isBO ? this.crawlerCfg.getBOTypePriority() : this.crawlerCfg.getRelTypePriority()
            );
        }
    }

    /**
     * Releases nothing; the frame context is closed at the end of processDataSetTask instead.
     */
    public void close() {
        //nothing to do
    }

    /**
     * Starts the synchronizer before any partition work so counts are published while tasks run,
     * then blocks until every collected future and the synchronizer have finished. errorsFound is
     * set by any failed submission, any task that threw, or an unusable MX_ARCH or log directory.
     * lastIndexed ends as the latest non-POISON task result, as chosen by
     * IndexingUtils.latestGMTDate.
     */
    @Override
    public IndexingResult processDataSetTask() throws Exception {
        CheckPointSynchronizer checkPointSynchronizer = new CheckPointSynchronizer(papi, indexingCtx);
        Future<String> futureFinalCheckpointStats = this.checkPointExecutor.submit(checkPointSynchronizer);

        // Keyed by partition id, or by vault in the single-engine case. A repeated id replaces the
        // earlier future, so only the last future for that id is awaited below.
        Map<String, Future<String>> mapPartitionFutures = new HashMap<>();
        IndexingResult dsResult = new IndexingResult("", 0, false);

        PartitionPrioritizer partitionPrioritizer = new PartitionPrioritizer(indexingCtx.getContext(), this.isMIB);

        try {
            // This is the configured count, which can differ from the adjusted thread count
            // computed in the constructor.
            int numEngines = this.crawlerCfg.getConcurrentCrawlersCount();

            // With one engine, every partition is crawled through a single ResumeCrawlerTask using
            // the * selector; no priority queue or POISON sentinel is involved.
            if (numEngines == 1) {
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(this.tenant), "Starting DataSet:{} with 1 mql.", this.dataSet.getId());
                }

                ResumeCrawlerTask mxc = new ResumeCrawlerTask(indexingCtx, this.dataSet.getId(),
                        this.partitionType.toString(), DataSetTask.ALL_PARTITIONS);
                Future<String> crawlerFuture = this.executor.submit(mxc);
                mapPartitionFutures.put(indexingCtx.getVault(), crawlerFuture);
            } else {
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(this.tenant), "Starting DataSet:{} with {} mqls.", dataSet.getId(), crawlerCfg.getConcurrentCrawlersCount());
                }

                // Stays null if the lookup fails, and a null value later blocks the multi-engine
                // path entirely.
                String mxArch = null;

                try {
                    mxArch = Environment.getValue(indexingCtx.getContext(), "MX_ARCH");
                } catch (MatrixException e) {
                    Log.OLOGGER.error(Log.getTenantMarker(this.tenant),
                            "Unable to read the environment variable: {}; setting default value: {}",
                            "MX_ARCH", mxArch, e
                    );
                }

                File logsDir = null;

                // Only non-Windows values need the concurrent crawler log directory; a null
                // MX_ARCH also enters here and tries to create it.
                if (!"win_b64".equals(mxArch)) {
                    try {
                        logsDir = IndexingUtils.createDir(indexingCtx.getContext(), "sxi", "concurrent_crawler_logs");
                    } catch (Exception e) {
                        Log.OLOGGER.error(Log.getTenantMarker(this.tenant),
                                "Unable to create logs directory at <MX_TRACE_FILE_PATH>/sxi/concurrent_crawler_logs/<tenant>!", e);
                    }
                }

                // Proceeds only when MX_ARCH is known and is either win_b64 or paired with a
                // created log directory. For example, a non-Windows value with a failed createDir
                // falls to the else branch and submits nothing.
                if (mxArch != null && ("win_b64".equals(mxArch) || logsDir != null)) {
                    // A non-null queue means partitions arrive from PartitionPrioritizer, possibly
                    // tagged for other vaults or lattices; a null queue falls back to reading ids
                    // from the data set.
                    PriorityBlockingQueue<PartitionPrioritizer.PartitionPriorityBean> queue = partitionPrioritizer.getPartitionPriorityQueue();

                    if (queue != null) {
                        if (Log.BLOGGER.isDebugEnabled()) {
                            Log.BLOGGER.debug(Log.getTenantMarker(this.tenant),
                                    "Reading all partition ids from partition priority queue for tenant: {}; vault: {}; latticeType: {}",
                                    indexingCtx.getTenant(), indexingCtx.getVault(), indexingCtx.getLatticeType());
                        }

                        // take blocks until a bean arrives and throws InterruptedException out of
                        // the method if interrupted while waiting. Otherwise the loop ends only on
                        // a matching POISON bean or on the interrupt check below.
                        while (true) {
                            PartitionPrioritizer.PartitionPriorityBean partitionPriorityBean = queue.take();

                            if (Log.BLOGGER.isDebugEnabled()) {
                                Log.BLOGGER.debug(Log.getTenantMarker(this.tenant),
                                        "Processing partition priority bean: {}; tenant: {}",
                                        partitionPriorityBean.toString(), indexingCtx.getTenant());
                            }

                            // Checked after take, so the bean just taken is dropped without a task
                            // once the thread is interrupted.
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            String partitionId = partitionPriorityBean.getPartitionId();

                            // Only beans for this vault (case-insensitive), lattice type and
                            // partition type id are run. Others are logged and discarded, not put
                            // back on the queue.
                            if (indexingCtx.getVault().equalsIgnoreCase(partitionPriorityBean.getVaultName())
                                    && indexingCtx.getLatticeType().equals(partitionPriorityBean.getLatticeType())
                                    && this.partitionType.getId().equals(partitionPriorityBean.getPartitionType())) {

                                //Get tenant from the indexing context
                                String partitionReaderTenant = indexingCtx.getTenant();

                                try {
                                    if ("POISON".equals(partitionPriorityBean.getPartitionId())) {
                                        if (Log.BLOGGER.isDebugEnabled()) {
                                            Log.BLOGGER.debug(Log.getTenantMarker(partitionReaderTenant), "Found poison for tenant:{}; vault:{} and lattice type: {}",
                                                    indexingCtx.getTenant(), partitionPriorityBean.getVaultName(),
                                                    partitionPriorityBean.getLatticeType().toString());
                                        }
                                    }

                                    if (Log.BLOGGER.isDebugEnabled()) {
                                        Log.BLOGGER.debug(Log.getTenantMarker(partitionReaderTenant),
                                                "Processing partition:{} in dataset:{}; tenant:{}",
                                                partitionId, dataSet.getId(), partitionReaderTenant);
                                    }

                                    // The __global__ tenant is passed to the task as an empty
                                    // string. The mapped value is stored back, so the error log
                                    // for this bean also uses it.
                                    partitionReaderTenant =
                                            partitionReaderTenant.equals("__global__") ? "" : partitionReaderTenant;
                                    ResumeSearchIndexTask resumeSearchIndexTask = new ResumeSearchIndexTask(
                                            mqlProcessPool, partitionReaderTenant, indexingCtx.getVault(),
                                            dataSet.getId(), partitionType, partitionId
                                    );
                                    Future<String> searchIndexFuture =
                                            this.executor.submit(resumeSearchIndexTask);
                                    mapPartitionFutures.put(partitionId, searchIndexFuture);

                                    // The sentinel is submitted as a task like any partition
                                    // before the loop breaks; its future is awaited with the rest
                                    // and recognised by its POISON result.
                                    if ("POISON".equals(partitionPriorityBean.getPartitionId())) {
                                        break;
                                    }
                                } catch (Exception e) {
                                    dsResult.setErrorsFound(true);
                                    Log.OLOGGER.error(Log.getTenantMarker(partitionReaderTenant),
                                            "Error while reading partitionId: {} from the dataSet: {}. Skipping this partition and continuing.",
                                            partitionId, this.dataSet.getId(), e
                                    );
                                    // A failed POISON submission still ends the loop, so an error
                                    // on the sentinel cannot leave the thread waiting again in
                                    // take.
                                    if ("POISON".equals(partitionId)) {
                                        break;
                                    }
                                }
                            } else {
                                Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Currently processing vault: '{}'; latticeType: {}; " +
                                                "partitionType: {}, but found partitionPriorityBean with vault: '{}', latticeType: {}; partitionType: {}. " +
                                                "Skipping partition priority bean:{}",
                                        indexingCtx.getVault(), indexingCtx.getLatticeType(), this.partitionType.getId(),
                                        partitionPriorityBean.getVaultName(), partitionPriorityBean.getLatticeType(),
                                        partitionPriorityBean.getPartitionType(),
                                        partitionPriorityBean.toString()
                                );
                            }
                        }
                    } else {
                        if (Log.BLOGGER.isDebugEnabled()) {
                            Log.BLOGGER.debug(Log.getTenantMarker(this.tenant),
                                    "Reading all partition ids from dataset for tenant: {}; vault: {}; latticeType: {}",
                                    indexingCtx.getTenant(), indexingCtx.getVault(), indexingCtx.getLatticeType());
                        }

                        // Fallback path: ids for this partition type alone are read from the data
                        // set, with the precedence comparator supplied for ordering.
                        EnumSet<CrawlDataSet.PartitionType> set = EnumSet.of(this.partitionType);
                        List<String> ids = new ArrayList<>();
                        Set<String> dsIds = null;

                        try {
                            dsIds = this.dataSet.readPartitionIds(
                                    set, new CustomPartitionHeaderComparator(this.precedenceOrderList));
                        } catch (NoSuchDataSetException e) {
                            Log.BLOGGER.warn(Log.getTenantMarker(this.tenant), "DataSet:{} does not exist in rootPath:{}",
                                    this.dataSet.getId(), this.crawlerCfg.getDataSetRootPath());
                        }

                        if (dsIds != null && !dsIds.isEmpty()) {
                            ids.addAll(dsIds);
                        }

                        if (ids.isEmpty() && Log.BLOGGER.isDebugEnabled()) {
                            Log.BLOGGER.debug(Log.getTenantMarker(this.tenant),
                                    "Dataset with partitionType:'{}' for tenant:'{}'; vault:'{}'; latticeType:'{}' has no partition ids to process.",
                                    set.stream().map(pt -> pt.toString()).collect(Collectors.joining(",")),
                                    indexingCtx.getTenant(), indexingCtx.getVault(), indexingCtx.getLatticeType());
                        }

                        // Appended last so that, unless the thread is interrupted, the sentinel is
                        // submitted after every real partition, including when the list is empty.
                        ids.add("POISON");

                        //Get tenant from the indexing context
                        String asyncCrawlerTenant = indexingCtx.getTenant();

                        for (String partitionId : ids) {
                            if (Log.BLOGGER.isDebugEnabled()) {
                                Log.BLOGGER.debug(Log.getTenantMarker(asyncCrawlerTenant),
                                        "Processing partition id: {}; dataSet:{}; tenant:{}",
                                        partitionId, this.dataSet.getId(), indexingCtx.getTenant());
                            }

                            // An interrupt stops submission; ids not yet reached, including
                            // POISON, get no task.
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            try {
                                if ("POISON".equals(partitionId)) {
                                    if (Log.BLOGGER.isDebugEnabled()) {
                                        Log.BLOGGER.debug(Log.getTenantMarker(asyncCrawlerTenant),
                                                "Found poison for tenant:{}; vault:{}; lattice type:{}; dataSetId:{}",
                                                indexingCtx.getTenant(), indexingCtx.getVault(),
                                                indexingCtx.getLatticeType(), dataSet.getId()
                                        );
                                    }
                                }

                                if (Log.BLOGGER.isDebugEnabled()) {
                                    Log.BLOGGER.debug(Log.getTenantMarker(asyncCrawlerTenant),
                                            "Processing partition:{} in dataset:{}; tenant:{}",
                                            partitionId, dataSet.getId(), asyncCrawlerTenant);
                                }

                                // Same __global__ mapping as on the queue path; the mapped value
                                // also tags later log lines in this loop.
                                asyncCrawlerTenant =
                                        asyncCrawlerTenant.equals("__global__") ? "" : asyncCrawlerTenant;
                                ResumeSearchIndexTask resumeSearchIndexTask = new ResumeSearchIndexTask(
                                        mqlProcessPool, asyncCrawlerTenant, indexingCtx.getVault(),
                                        dataSet.getId(), partitionType, partitionId
                                );
                                Future<String> searchIndexFuture =
                                        this.executor.submit(resumeSearchIndexTask);
                                mapPartitionFutures.put(partitionId, searchIndexFuture);
                            } catch (Exception e) {
                                dsResult.setErrorsFound(true);
                                Log.OLOGGER.error(Log.getTenantMarker(asyncCrawlerTenant),
                                        "Error while reading partitionId: {} from the dataSet: {}. Skipping this partition and continuing.",
                                        partitionId, this.dataSet.getId(), e
                                );
                            }
                        }
                    }

                } else {
                    // Nothing was submitted, so the wait loop below finds an empty map and the run
                    // ends with errorsFound set.
                    dsResult.setErrorsFound(true);
                    Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Either mxArch is null or logsDir at <MX_TRACE_FILE_PATH>/sxi/concurrent_crawler_logs/<tenant> could not be created on a possible non-windows environment. Crawling will not continue!");
                }
            }

            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(this.tenant), "Waiting for all mqls to complete");
            }

            // Futures are awaited in HashMap iteration order, not submission order, and each get
            // blocks until that task ends.
            for (Iterator<Map.Entry<String, Future<String>>> iterator =
                 mapPartitionFutures.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Future<String>> futureEntry = iterator.next();
                String partitionId = futureEntry.getKey();
                try {
                    Future<String> future = futureEntry.getValue();
                    String currFileIndexedWarningErrorStats = future.get();
                    String yyyyMMdd = currFileIndexedWarningErrorStats;

                    // Null, blank and POISON results are skipped; every other result is folded
                    // into lastIndexed. If the comparison throws MatrixException, that result is
                    // logged and lastIndexed keeps its previous value.
                    if (yyyyMMdd != null && !yyyyMMdd.trim().isEmpty()) {
                        try {
                            if ("POISON".equals(yyyyMMdd)) {
                                if (Log.BLOGGER.isDebugEnabled()) {
                                    Log.BLOGGER.debug(Log.getTenantMarker(this.tenant),
                                            "Found future for processed POISON partition Id:{} for tenant:{}; vault:{}; lattice type:{}; dataSetId:{}",
                                            partitionId, indexingCtx.getTenant(), indexingCtx.getVault(),
                                            indexingCtx.getLatticeType(), dataSet.getId()
                                    );
                                }
                            } else {
                                yyyyMMdd = IndexingUtils.latestGMTDate(
                                        this.frameContext, dsResult.getLastIndexed(), yyyyMMdd);
                                dsResult.setLastIndexed(yyyyMMdd);
                            }
                        } catch (MatrixException e) {
                            Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Error while computing the latest date between {} and {}. " +
                                            "Will ignore {}",
                                    dsResult.getLastIndexed(), yyyyMMdd, yyyyMMdd, e);
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop moves on to the remaining
                    // futures without marking an error.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // A task that threw marks the whole data set as having errors but does not
                    // stop collection of the other futures.
                    dsResult.setErrorsFound(true);
                    Log.OLOGGER.error(Log.getTenantMarker(this.tenant),
                            "Error while crawling partitionId: {} of type: {} in dataset: {}",
                            partitionId, this.partitionType, this.dataSet.getId(), e);
                }
            }

            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(this.tenant), "All mqls have completed. " +
                                "Waiting for thread-level checkpoints to be synchronized for vault: {}; latticeType:{}",
                        indexingCtx.getVault(), indexingCtx.getLatticeType().toString()
                );
            }

            // Clearing the flag starts the synchronizer's countdown. It then polls at most nine
            // more times, or fewer if every engine already reports done, before returning.
            this.syncCheckPoint = false;
            //Waits for the checkpoint synchronizer to finish its last updates
            String finalUpdatedCheckPointStats = futureFinalCheckpointStats.get();

            // An empty string means the synchronizer never wrote the root checkpoint, so the count
            // keeps its initial value.
            if (finalUpdatedCheckPointStats != null && !finalUpdatedCheckPointStats.isEmpty()) {
                IndexStats indexStats =
                        IndexStats.parseIndexStats(this.frameContext, finalUpdatedCheckPointStats, "");
                // BO lattices take the object count from the rebuilt root stats; all other
                // lattices take the relationship count.
                dsResult.setNumberOfObjects(LatticeType.BUSINESSOBJECT.equals(indexingCtx.getLatticeType()) ?
                                indexStats.number_of_objects : indexStats.number_of_rels);
            }

            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(this.tenant),
                        "All thread-level checkpoints have been synchronized for vault: {}; latticeType:{}",
                        indexingCtx.getVault(), indexingCtx.getLatticeType().toString()
                );
            }
        } finally {
            // Repeated in finally so that an exception anywhere above still lets the synchronizer
            // run out its countdown and stop polling. On that path its result is not awaited.
            this.syncCheckPoint = false;
            if (this.frameContext != null) {
                // Closing here ties the frame context's lifetime to one processDataSetTask call.
                this.frameContext.close();
            }
        }
        return dsResult;
    }

    /**
     * Turns a comma-separated type list into a deduplicated priority list in first-occurrence
     * order; for example, " A, B ,A" gives [A, B] when both names validate. Each name is checked
     * against the first indexed vault, as a BO type or as a relationship depending on isBO. A null
     * validation result or any exception drops the name with a warning, and null or blank input
     * gives an empty list.
     */
    public static ArrayList<String> buildBORelTypePriorityList(final Context context, final boolean isBO,
                                                                final String typeList) throws MatrixException {
        final String tenant = Config.getTenant(context);
        final LinkedHashSet<String> priorityTypes = new LinkedHashSet<>();

        if(typeList != null && !typeList.trim().isEmpty()) {
            final String[] split = Arrays.stream(typeList.split(",")).map(String::trim).toArray(String[]::new);
            final List<String> configuredTypes = Arrays.asList(split);

            configuredTypes.forEach(type -> {
                // A name already accepted is not validated again, but a repeated invalid name is
                // checked and warned about each time it appears.
                if(priorityTypes.contains(type)) {/*Do nothing...*/}
                else {
                    try {
                        // Config and data model are fetched for each type inside the loop. An
                        // empty indexedVaults array throws here, and the catch turns that into a
                        // dropped type.
                        final DataModelConfig dataModelCtx = Config.getInstance(context).getDataModelConfig();
                        final Object[] validationsMap =
                                isBO ? DataModelConfig.validateTypesInLineage(context, dataModelCtx.indexedVaults()[0], type) :
                                DataModelConfig.validateRelsInLineage(context, dataModelCtx.indexedVaults()[0], type);

                        if (validationsMap != null) {
                            priorityTypes.add(type);
                        } else {
                            Log.BLOGGER.warn(Log.getTenantMarker(context), "Type: \"{}\" in " +
                                    "tenant: {} is not a valid BO/REL type in the config.xml and will be ignored from the botypepriority/reltypepriority defined in config.xml", type, tenant);
                        }
                    } catch(Exception e) {
                        Log.BLOGGER.warn(Log.getTenantMarker(context), "Type: \"{}\" in " +
                                "tenant: {} is not a valid BO/REL type in the config.xml and will be ignored from the botypepriority/reltypepriority defined in config.xml", type, tenant, e);
                    }
                }
            });
        }

        return new ArrayList<String>(priorityTypes);
    }

    /**
     * Orders partition headers by the best-ranked key each one carries, meaning the key in
     * getNbDataValuesPerKey with the smallest index in the precedence list. With precedence [X, Y,
     * Z], a header with keys {Q, Y} ranks 1 and one with {Z} ranks 2, so compare returns 1 - 2 =
     * -1 and the first header sorts earlier. A header with no listed key sorts after one that has
     * a listed key. Two headers without listed keys, or any header with a null or empty map,
     * compare as 0.
     */
    public static class CustomPartitionHeaderComparator implements Comparator<PartitionHeader> {
        private final ArrayList<String> precedenceOrderList;

        public CustomPartitionHeaderComparator(final ArrayList<String> precedenceOrderList) {
            this.precedenceOrderList = precedenceOrderList;
        }

        @Override
        public int compare(final PartitionHeader firstPartitionHeader, final PartitionHeader secondPartitionHeader) {
            SortedMap<String, Long> firstPartitionHeaderMap = firstPartitionHeader.getNbDataValuesPerKey();
            SortedMap<String, Long> secondPartitionHeaderMap = secondPartitionHeader.getNbDataValuesPerKey();

            if(firstPartitionHeaderMap == null || firstPartitionHeaderMap.isEmpty() || secondPartitionHeaderMap == null || secondPartitionHeaderMap.isEmpty()) {
                return 0;
            }

            String firstKey = null;
            String secondKey = null;

            // Integer.MAX_VALUE means no match yet, and the strict comparison keeps the lowest
            // index found.
            int indexFirst = Integer.MAX_VALUE;
            for(String key : firstPartitionHeaderMap.keySet()) {
                if (precedenceOrderList.contains(key)) {
                    if(indexFirst > this.precedenceOrderList.indexOf(key)) {
                        indexFirst = this.precedenceOrderList.indexOf(key);
                        firstKey = key;
                    }
                }
            }

            int indexSecond = Integer.MAX_VALUE;
            for(String key : secondPartitionHeaderMap.keySet()) {
                if (precedenceOrderList.contains(key)) {
                    if(indexSecond > this.precedenceOrderList.indexOf(key)) {
                        indexSecond = this.precedenceOrderList.indexOf(key);
                        secondKey = key;
                    }
                }
            }

            // contains(null) is false unless the list holds null, so a header without listed keys
            // falls through to the one-sided branches.
            if(this.precedenceOrderList.contains(firstKey) && this.precedenceOrderList.contains(secondKey)) {
                // Both indexes are small and non-negative, so the subtraction cannot overflow.
                return this.precedenceOrderList.indexOf(firstKey) - this.precedenceOrderList.indexOf(secondKey);
            } else if(firstKey != null && this.precedenceOrderList.contains(firstKey)) {
                return -1;
            } else if(secondKey != null && this.precedenceOrderList.contains(secondKey)) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Polls PushAPI checkpoints every 100 ms and records the count of each per-thread launcher
     * checkpoint. Whenever any count changed, it rewrites the vault's root checkpoint with the sum
     * of those counts, copying the root's mode, start, end and statuses. It reads the outer
     * syncCheckPoint flag and the configured crawler count. It returns the last stats string it
     * wrote, or an empty string if it never wrote one, and closes its own frame context before
     * returning.
     */
    private class CheckPointSynchronizer implements Callable<String> {
        private PushAPI papi;
        private IndexingContext indexingCtx;
        private Context frameContext;

        public CheckPointSynchronizer(final PushAPI papi, final IndexingContext indexingCtx) throws MatrixException {
            this.papi = papi;
            this.indexingCtx = indexingCtx;
            this.frameContext = indexingCtx.getContext().getFrameContext(this.indexingCtx.getTenant() + "_CheckPointSynchronizer");
        }

        @Override
        public String call() {
            // Chooses both the REL_ name part and whether object or relationship counts are
            // summed.
            boolean isBO = LatticeType.BUSINESSOBJECT.equals(this.indexingCtx.getLatticeType());
            String finalUpdatedCheckpointStats = "";
            boolean waitForEngine = true;
            // Configured engine count; a poll's done count must equal it for waitForEngine to
            // become false.
            int threadNum = DataSetTask.this.crawlerCfg.getConcurrentCrawlersCount();
            int counter = 0;
            // The root name is the prefix, then REL_ for relationships, then the vault. Per-thread
            // checkpoints must share this prefix and end with the same suffix.
            String chkpointStackKey = IndexingUtils.computeCheckpointPrefix(this.frameContext) + (isBO ? "" : "REL_");
            String rootChkptName = chkpointStackKey + indexingCtx.getVault();

            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                        "Starting regular updates of checkpoint: {} with the updated counts and last successful index date",
                        rootChkptName);
            }

            // Last seen count for each per-thread checkpoint name, kept across polls so that a
            // change in any one of them triggers a root update. The root total sums every entry
            // ever seen.
            Map<String, Integer> mapCounts = new HashMap<>();

            // Runs while the flag is set or while engines are not all done. Once the flag clears,
            // the counter below caps the remaining passes: the 10th pass after clearing breaks
            // before polling, so at most nine polls follow.
            while(DataSetTask.this.syncCheckPoint || waitForEngine) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and polling continues; an interrupt does not
                    // end the loop.
                    Thread.currentThread().interrupt();
                }

                if (!DataSetTask.this.syncCheckPoint) {
                    if(Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                "Checkpoint synchronizer shutdown has been initiated. Will stop after {} attempts.", counter);
                    }

                    counter++;
                    if (counter == 10) {
                        break;
                    }
                }

                String rawStatsUpdate = "";
                boolean updateCheckpoint = false;

                try {
                    Iterable<CheckpointInfo> chkpointsIt = this.papi.enumerateCheckpointInfo(false);
                    // Reset on every poll so engines count as unfinished unless this poll's
                    // checkpoints show otherwise; numDone also restarts at 0.
                    waitForEngine = true;
                    int numDone = 0;

                    for (CheckpointInfo son : chkpointsIt) {
                        // Only checkpoints whose names contain the tenant joined to the launcher
                        // executor type are considered.
                        if(son.getName().contains(this.indexingCtx.getTenant() + "_" +
                                SXIThreadPoolExecutor.ExecutorType.SXI_MQL_LAUNCHER.toString())) {
                            String chkptName = son.getName();
                            String crawlLastIndexed = "";

                            // The name must also start with the root prefix and end with the vault
                            // (preceded by REL_ for relationships), and it must not be a vaultchk_
                            // checkpoint.
                            if (chkptName.startsWith(chkpointStackKey) && chkptName.endsWith(
                                    (isBO ? "" : "REL_") + this.indexingCtx.getVault()) && !chkptName.contains(
                                    "vaultchk_") && !chkptName.contains("rel_vaultchk_")) {
                                String sonValue = son.getValue();

                                if (sonValue != null && !sonValue.trim().isEmpty()) {
                                    IndexStats latestIndexStats = IndexStats.parseIndexStats(this.frameContext, sonValue, "");
                                    int actualCount = isBO ?
                                            latestIndexStats.number_of_objects : latestIndexStats.number_of_rels;
                                    Integer prevVal = mapCounts.get(chkptName);
                                    int prevCount =  prevVal == null ? 0 : prevVal.intValue();
                                    mapCounts.put(chkptName, actualCount);

                                    // Status 6 or -1 forces waiting. Status 3 or 4 counts as done
                                    // and recomputes waitForEngine from the done count, and any
                                    // other status leaves waitForEngine unchanged. With 4 engines,
                                    // waitForEngine goes false only once the fourth done
                                    // checkpoint is seen and no 6 or -1 checkpoint follows it in
                                    // the same poll.
                                    if (latestIndexStats.crawlerStatus == 6 || latestIndexStats.crawlerStatus == -1) {
                                        waitForEngine = true;
                                    } else if (latestIndexStats.crawlerStatus == 4 || latestIndexStats.crawlerStatus == 3) {
                                        ++numDone;
                                        waitForEngine = numDone != threadNum;
                                    }

                                    // Sticky within a poll: the root is rewritten once any
                                    // checkpoint's count differs from its previous value. A first
                                    // sighting counts as changed unless its count is 0.
                                    if(!updateCheckpoint) {
                                        updateCheckpoint = prevCount != actualCount;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed enumeration clears the outer flag, which starts the same countdown
                    // as a normal shutdown. Counts already read in this poll stay in mapCounts.
                    DataSetTask.this.syncCheckPoint = false;
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to load all intermediary status checkpoints associated with checkPoint: {}; isBO: {} to set " +
                                    "the checkpoint: {} ", this.indexingCtx.getTenant() + "_" +
                                    SXIThreadPoolExecutor.ExecutorType.SXI_MQL_LAUNCHER.toString(),
                            Boolean.toString(isBO), rootChkptName, e
                    );
                }

                if(updateCheckpoint) {
                    // Sum across every checkpoint seen so far; for example, counts of 120, 80 and
                    // 0 give 200.
                    final Integer sum = mapCounts.values().stream().mapToInt(Integer::valueOf).sum();

                    try {
                        CheckpointInfo rootInfo = this.papi.getCheckpoint(rootChkptName, false);
                        // The root checkpoint must already exist with a value; otherwise nothing
                        // is written and the returned stats stay unchanged.
                        if (rootInfo != null && rootInfo.getValue() != null && !rootInfo.getValue().trim().isEmpty()) {
                            IndexStats rootIndexStats = IndexStats.parseIndexStats(this.frameContext, rootInfo.getValue(), "");
                            // Only the count is replaced; mode, start, end and both statuses are
                            // copied from the current root value.
                            finalUpdatedCheckpointStats = IndexStats.buildIndexStats(sum, rootChkptName,
                                    IndexStats.printMode(rootIndexStats.mode),
                                    rawStatsUpdate,
                                    rootIndexStats.start, rootIndexStats.end,
                                    IndexStats.printStatus(rootIndexStats.crawlerStatus),
                                    IndexStats.printStatus(rootIndexStats.indexStatus),
                                    isBO);
                            this.papi.setCheckpoint(finalUpdatedCheckpointStats, rootChkptName, false);
                        }
                    } catch (Exception e) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to set the checkpoint: {} with the updated counts " +
                                "and last successful index date", rootChkptName, e);
                    }
                }
            }

            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                        "Completed regular updates of checkpoint: {} with the updated counts and last successful index date",
                        rootChkptName);
            }

            if (this.frameContext != null) {
                this.frameContext.close();
            }

            // Last string written to the root checkpoint, which processDataSetTask parses for its
            // final count.
            return finalUpdatedCheckpointStats;
        }
    }
}
