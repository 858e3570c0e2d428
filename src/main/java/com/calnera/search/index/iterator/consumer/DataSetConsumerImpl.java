/*
 * Runs one data set crawl for a single partition type. The constructor derives the data set, MQL
 * configuration, task and executor from the indexing context. startUpConsumer fills the MQL
 * process pool and blocks until the DataSetTask finishes on the executor, and shutDownConsumer
 * closes the task and removes the MQL password file. close delegates to shutDownConsumer, so
 * try-with-resources performs the same cleanup. The pool is taken from the indexing context, so
 * any other holder of that context sees the processes added here.
 */
package com.calnera.search.index.iterator.consumer;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.DataSetMQLProcessHelper;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingResult;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.iterator.interfaces.IConsumer;
import com.calnera.search.index.iterator.partition.DataSetTask;
import com.calnera.search.index.multimql.DataSetMQLProcessInitializer;
import com.calnera.search.index.multimql.IMQLProcess;
import com.calnera.search.index.multimql.MQLConfig;
import com.calnera.search.index.multimql.MQLProcessPool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import matrix.util.MatrixException;

public class DataSetConsumerImpl implements IConsumer<IndexingResult>, AutoCloseable {
    private final MQLConfig mqlConfig;

    /**
     * Obtained per tenant from SXIThreadPoolExecutor for the SXI_DATASET_CONSUMER type; only the
     * single DataSetTask is submitted to it here.
     */
    protected final ExecutorService executor;

    /**
     * Taken from the indexing context and may be null, in which case startUpConsumer skips pool
     * initialization entirely.
     */
    protected final MQLProcessPool mqlProcessPool;

    private final IndexingContext indexingCtx;
    private final CrawlerConfig crawlerCfg;
    private final CrawlDataSet crawlDataSet;
    private final CrawlDataSet.PartitionType partitionType;

    private final DataSetTask dataSetTask;

    /**
     * Constructor
     *
     * @param api The push API used to communicate with the index engine.
     * @param indexingContext    The indexing context containing information about this crawl.
     * @param partitionType     The type of partitions this consumer should consume.
     * @throws MatrixException
     */
    public DataSetConsumerImpl(final PushAPI api, final IndexingContext indexingContext,
                               final CrawlDataSet.PartitionType partitionType) throws MatrixException {
        indexingCtx = Objects.requireNonNull(indexingContext, "indexingContext");

        Log.BLOGGER.info(Log.getTenantMarker(indexingContext.getTenant()), "{} {}", "sxiUID",
                indexingContext.getTenant());

        crawlerCfg = Config.getInstance(indexingCtx.getContext()).getCrawlerConfig();

        this.partitionType = partitionType;
        // The data set id joins the index type text, tenant, vault and lattice type name with
        // underscores; e.g. index type text X, tenant t1, vault v and lattice L give the id
        // X_t1_v_L.
        crawlDataSet = new CrawlDataSet(Paths.get(crawlerCfg.getDataSetRootPath()),
                IndexingContext.IndexType.getIndexType(indexingContext.isFullIndex(), indexingContext.isUpdateIndex(),
                        indexingContext.isResumeIndex()).toString() + "_" + indexingContext.getTenant() + "_"
                        + indexingContext.getVault() + "_" + indexingContext.getLatticeType().name());

        mqlProcessPool = indexingCtx.getMQLProcessPool();
        mqlConfig = new MQLConfig(indexingCtx.getContext(), crawlerCfg.getDataSetRootPath());

        // Built once and sharing the pool, data set and partition type; startUpConsumer submits it
        // and shutDownConsumer closes it.
        dataSetTask = new DataSetTask(api, indexingCtx, crawlerCfg, crawlDataSet, this.partitionType, mqlProcessPool);

        // Passes 1 thread and a queue size of 50 through the two setters for this executor type
        // and tenant, and hands their results to getExecutor.
        executor = SXIThreadPoolExecutor.getExecutor(indexingContext.getTenant(),
                SXIThreadPoolExecutor.setNumberOfThreads(SXIThreadPoolExecutor.ExecutorType.SXI_DATASET_CONSUMER, 1,
                        indexingContext.getTenant()),
                SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.SXI_DATASET_CONSUMER,
                        50, indexingContext.getTenant()),
                SXIThreadPoolExecutor.ExecutorType.SXI_DATASET_CONSUMER);

    }

    @Override
    public IndexingResult startUpConsumer() throws InterruptedException {
        // The pool is filled before the task is submitted and then marked initialized, so later
        // calls to initializeMQLProcessPool on it add nothing; a RuntimeException from filling
        // escapes before anything is submitted.
        if (mqlProcessPool != null) {
            initializeMQLProcessPool();
            mqlProcessPool.setInitialized();
        }
        // This default is returned only when the task fails, with errorsFound then set to true; an
        // InterruptedException from get reaches the caller instead.
        IndexingResult indexResult = new IndexingResult("", 0, false);
        Future<IndexingResult> taskFuture = executor.submit(dataSetTask);
        try {
            indexResult = taskFuture.get();
        } catch (ExecutionException e) {
            Log.OLOGGER.error(Log.getTenantMarker(indexingCtx.getTenant()),
                    "Crawler failed while" + " processing partition type:{} in data set:{} ", partitionType,
                    crawlDataSet.getId(), e);
            indexResult.setErrorsFound(true);
        }

        return indexResult;
    }

    @Override
    public void shutDownConsumer() throws MatrixException {
        dataSetTask.close();
        try {
            // A missing file is not an error and is only logged at debug level; an IOException is
            // logged rather than thrown, so shutdown still completes.
            if (Files.deleteIfExists(mqlConfig.getPasswordFile())) {
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(indexingCtx.getTenant()),
                            "Password file existing at {} was "
                                    + "successfully deleted.",
                            mqlConfig.getPasswordFile().toString());
                }
            } else {
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(indexingCtx.getTenant()),
                            "Password file at {} could " + "not be deleted.",
                            mqlConfig.getPasswordFile().toString());
                }
            }
        } catch (IOException e) {
            Log.OLOGGER.error(Log.getTenantMarker(indexingCtx.getTenant()),
                    "Error while deleting the" + " password file at {}",
                    mqlConfig.getPasswordFile().toString(), e);
        }
    }

    @Override
    public void close() throws Exception {
        shutDownConsumer();
    }

    /**
     * Adds processes from the current pool size up to the concurrent crawler count, each with its
     * own frame context MQLProcess_i; e.g. size 1 and count 4 create processes 1, 2 and 3. If the
     * size already exceeds the count, the loop adds nothing. Requires a non-null pool.
     */
    public void initializeMQLProcessPool() {
        if (!mqlProcessPool.isInitialized()) {
            if (mqlProcessPool.getSize() != crawlerCfg.getConcurrentCrawlersCount()) {
                Exception mqlPoolInitializationException = null;
                for (int i = mqlProcessPool.getSize(); i < crawlerCfg.getConcurrentCrawlersCount(); ++i) {
                    try {
                        IMQLProcess mqlProcess = new DataSetMQLProcessInitializer(indexingCtx,
                                mqlConfig).initialize(indexingCtx.getContext().getFrameContext("MQLProcess_" + i),
                                new DataSetMQLProcessHelper(indexingCtx.getVault(), crawlDataSet.getId(), partitionType),
                                i);
                        // A null process is turned into an exception so that it takes the same
                        // stop-and-report path as a failing initializer.
                        if (mqlProcess == null) {
                            throw new MatrixException(
                                    "Unexpected null MQL Process returned by MQL " + "Process Initializer");
                        }
                        mqlProcessPool.addMQLProcess(mqlProcess);
                    } catch (Exception e) {
                        Log.OLOGGER.error(Log.getTenantMarker(indexingCtx.getTenant()),
                                "An error happened while initializing the MQL Process and adding it to a MQL Process " +
                                        "Pool. MQL Process index: {}", i,
                                e);
                        // Stops at the first failure. Processes added before it stay in the pool,
                        // and the failure is rethrown unchecked after the loop.
                        mqlPoolInitializationException = e;
                        break;
                    }
                }

                if (mqlPoolInitializationException != null)
                    throw new RuntimeException("An error happened while " +
                            "initializing MQL Process Pool: " + mqlPoolInitializationException.getMessage(),
                            mqlPoolInitializationException);
            }
        }
    }
}
