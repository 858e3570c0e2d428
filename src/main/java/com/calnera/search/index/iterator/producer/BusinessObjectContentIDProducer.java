/*
 * Builds a crawl data set of business object content ids for one tenant by running a content query
 * and streaming its result pages into partition files. The constructor opens a frame context,
 * wires an IdQueryResultHandler into a BusinessObjectContentQueryTask and wraps that task in an
 * AsyncQueryTaskExecutor. startUpProducer runs the task and blocks until it finishes. Meanwhile
 * the handler filters each page, writes ids into size-limited partitions and queues each written
 * partition with a PartitionPrioritizer, then closes its writers in onEnd. shutDownProducer closes
 * the query frame context, so it belongs after startUpProducer has returned.
 */
package com.calnera.search.index.iterator.producer;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.IPartitionWriterEventListener;
import com.ds.apollo.er.crawler.dataset.PartitionWriter;
import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.MIBIndexingContext;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.PartitionPrioritizer;
import com.calnera.search.index.iterator.filter.BOContentFilter;
import com.calnera.search.index.iterator.filter.ITypeFilter;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.index.progressmonitor.DataSetNullProgressMonitor;
import com.calnera.search.index.progressmonitor.DataSetProgressMonitor;
import com.calnera.search.index.progressmonitor.IDataSetProgressMonitor;
import com.calnera.search.index.query.BusinessObjectContentQueryTask;
import com.calnera.search.index.query.IResultHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import matrix.db.ContentID;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.MDC;

/**
 * Runs a business object content query in a frame context and writes the
 * resulting content ids, page by page, into a crawl data set.
 */
@SuppressWarnings("squid:S1192")
public class BusinessObjectContentIDProducer implements IProducer {
    /**
     * Two distinct frame-context names derived from the class name, so the query and the partition
     * prioritizer each get their own context from the indexing context.
     */
    private static final String QUERY_CONTEXT_NAME = BusinessObjectContentIDProducer.class.getSimpleName() + "_query";
    private static final String PARTITION_PRIORITIZER_CONTEXT_NAME = BusinessObjectContentIDProducer.class.getSimpleName() + "_partitionprioritizer";


    /**
     * Kept only to build tenant log markers.
     */
    private String tenant;



    /**
     * Owned by this producer: created in the constructor, handed to the query task and the
     * handler, and closed in shutDownProducer.
     */
    private Context frameContext;
    private AsyncQueryTaskExecutor taskExecutor;
    private final String contentsDataSetRootPath;

    /**
     * Nothing is queried here; the constructor only assembles the task, and the handler's own
     * constructor already starts progress tracking and opens the prioritizer context.
     */
    public BusinessObjectContentIDProducer(final PushAPI papi, final CrawlerConfig crawlerCfg, MIBIndexingContext indexingCtx, int vaultId, final String contentsDataSetRootPath) throws MatrixException {
        tenant=indexingCtx.getTenant();
        Objects.requireNonNull(crawlerCfg, "crawlerCfg");
        Objects.requireNonNull(indexingCtx, "indexingCtx");
        Objects.requireNonNull(papi, "papi");
        // MDC is thread-local, so this tags log output of the constructing thread with the tenant.
        MDC.put("sxiUID",indexingCtx.getTenant());

        this.contentsDataSetRootPath = Objects.requireNonNull(contentsDataSetRootPath, "contentsDataSetRootPath");


        final Context context = indexingCtx.getContext();
        this.frameContext = context.getFrameContext(QUERY_CONTEXT_NAME);
        // The custom data is set on the same frame context that the query task builder receives
        // next.
        this.frameContext.setCustomData("MX_MIB_SCOPE_ALL", "true");

        BOContentFilter boContentFilter = new BOContentFilter();

        final BusinessObjectContentQueryTask.Builder b = new BusinessObjectContentQueryTask.Builder(this.frameContext);
        // Update indexing gets a DataSetNullProgressMonitor, every other index type a
        // DataSetProgressMonitor; the BOContentFilter decides per id what is written.
        b.withResultHandler(
                new IdQueryResultHandler(papi, frameContext, indexingCtx, crawlerCfg, vaultId,
                        indexingCtx.isUpdateIndex() ? new DataSetNullProgressMonitor(papi) : new DataSetProgressMonitor(papi, true),
                        boContentFilter, contentsDataSetRootPath));

        // The task runs on the tenant's SXI_MIB_DATASET_BUILDER executor rather than on the
        // caller's thread.
        taskExecutor = new AsyncQueryTaskExecutor(b.build(),indexingCtx.getTenant(), SXIThreadPoolExecutor.ExecutorType.SXI_MIB_DATASET_BUILDER);

    }



    @Override
    public void startUpProducer()  throws MatrixException  {

         // Blocks on the future, so this method returns only after the whole query, including the
         // handler's onEnd, has completed or failed.
         Future future = taskExecutor.execute();

        try {
            future.get();
        } catch (InterruptedException e) {
            // On interruption the flag is restored and the method returns normally without
            // throwing, leaving the data set possibly incomplete.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // Failures inside the task arrive wrapped in ExecutionException; they are logged with
            // the data set root path and rethrown as MatrixException.
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while creating data set: {}", this.contentsDataSetRootPath, e);
            throw new MatrixException(e);
        }

    }

    @Override
    public void shutDownProducer() throws MatrixException {
        // Null-guarded so that shutting down is harmless when no frame context is held.
        if(null != this.frameContext) {
            this.frameContext.close();
        }

    }



    /**
     * Receives query result pages of ContentID, keeps the allowed ones, writes them into the
     * content id data set and reports progress; onEnd closes every partition writer and fails the
     * run if any close failed.
     */
    private final static class IdQueryResultHandler implements IResultHandler<List<ContentID>> {

        private final PushAPI papi;
        private final CrawlerConfig crawlerConfig;
        private final ITypeFilter typeFilter;
        private final CrawlDataSet contentIdDataSet;
        /**
         * Records the latest writer opened for each type string; an entry is replaced whenever a
         * new writer is opened for that type.
         */
        private final Map<String, PartitionWriter<String>> partitionWriters;
        private final IDataSetProgressMonitor contentIdDataSetProgressMonitor;
        private final Context frameContext;
        private final Context partitionPrioritizerContext;
        private final IndexingContext indexingCtx;
        private String tenant;

        /**
         * Running total of ids written across all pages; drives progress updates and the log line
         * every 10000 ids.
         */
        private int count = 0;
        private final int vaultId;
        /**
         * Partition state keyed by priority name; only the "low" bucket is ever created in this
         * class.
         */
        private final Map<String, PartitionBean> partitionBeans;
        private final PartitionPrioritizer partitionPrioritizer;

        public IdQueryResultHandler(PushAPI papi, Context frameContext, MIBIndexingContext indexingCtx2,
                                    CrawlerConfig crawlerConfig, int vaultId,
                                    IDataSetProgressMonitor contentIdDataSetProgressMonitor, ITypeFilter typeFilter, String contentsDataSetRootPath) throws MatrixException {

            this.tenant=indexingCtx2.getTenant();
            this.papi = Objects.requireNonNull(papi, "papi");
            this.frameContext = Objects.requireNonNull(frameContext, "frameContext");
            this.indexingCtx = Objects.requireNonNull(indexingCtx2, "indexingCtx");
            this.crawlerConfig = Objects.requireNonNull(crawlerConfig, "crawlerConfig");
            this.contentIdDataSetProgressMonitor = Objects.requireNonNull(contentIdDataSetProgressMonitor,
                    "contentIdDataSetProgressMonitor");
            this.typeFilter = typeFilter;
            this.vaultId = vaultId;

            final Path rootPath = Paths.get(contentsDataSetRootPath);

            // The data set id joins index type, tenant, vault and lattice type with underscores,
            // e.g. a full index for tenant T1, vault V1 and lattice L gives "<indexType>_T1_V1_L".
            this.contentIdDataSet = new CrawlDataSet(rootPath, (IndexingContext.IndexType.getIndexType(indexingCtx2.isFullIndex(), indexingCtx2.isUpdateIndex(), indexingCtx2.isResumeIndex()).toString()+"_"+indexingCtx2.getTenant()+"_"+indexingCtx2.getVault()+"_"+indexingCtx2.getLatticeType().name()));
            partitionWriters = new HashMap<>();
            partitionBeans = new HashMap<>();
            // Progress starts at construction, stamped with the frame context's current time
            // converted to GMT.
            this.contentIdDataSetProgressMonitor.startProgress(indexingCtx2.getTenant(), this.contentIdDataSet.getId(), IndexingUtils.mxNormalToGMT(this.frameContext, IndexingUtils.now(frameContext)));

            // A separate frame context for the prioritizer; it is closed in onEnd, not in
            // shutDownProducer.
            this.partitionPrioritizerContext = indexingCtx2.getContext().getFrameContext(PARTITION_PRIORITIZER_CONTEXT_NAME);
            this.partitionPrioritizer = new PartitionPrioritizer(partitionPrioritizerContext, true);

        }

        @Override
        public void onNewResultPage(Context ctx, List<ContentID> ids) throws Exception {
            List<LatticeObject> filteredLatticeObjects = new ArrayList<>();
            List<ContentID> filteredIds = new ArrayList<>();

            for (ContentID contentId : ids) {
                //Filter non-wanted businesses
                final String businessId = contentId.getContentID();
                // A null filter admits every id.
                boolean allowed = null == typeFilter || typeFilter.allowed(businessId);
                if (!allowed) {
                    continue;
                }

                try {

                    // If building the LatticeObject throws, the id is logged and skipped; both
                    // lists are appended together only on success, which keeps them the same
                    // length.
                    LatticeObject latticeObj = new LatticeObject(businessId, "SXI_ID", "SXI_TYPE");
                    filteredLatticeObjects.add(latticeObj);
                    filteredIds.add(contentId);
                } catch (Exception ex) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid Content ID in DB! Unable to create BO Content ID latticeobject with content Id:{}",businessId, ex);
                }
            }


            // The joined string of every kept lattice object is logged once per page.
            String latticeObjectsStr = (String) filteredLatticeObjects.stream().map(LatticeObject::toString).collect(Collectors.joining(","));
            Log.BLOGGER.info(Log.getTenantMarker(tenant), "For tenant:{}, content Ids to be crawled: {}", indexingCtx.getTenant(), latticeObjectsStr);

            // Guards the pairing kept above; a mismatch aborts the page with an exception.
            if (filteredIds.size() != filteredLatticeObjects.size()) {
                throw new IllegalStateException("filteredBowsl.size MUST BE equals to ids.size");
            }

            if (!filteredLatticeObjects.isEmpty()) {


                for (LatticeObject lObj : filteredLatticeObjects) {
                    final String boType = lObj.getType();
                    final String boId = lObj.getObjectID();

                    // The bucket is created once, on the first written id, with the configured
                    // initial limit.
                    partitionBeans.putIfAbsent("low", new PartitionBean("low", crawlerConfig.getInitialPartitionLimit()));

                    final PartitionBean partitionBean = partitionBeans.get("low");

                    PartitionWriter<String> partWriter = partitionBean.getPartitionWriter();

                    // Rollover happens when the current partition holds exactly its limit; the
                    // count rises by one per write and resets to zero, so equality is always
                    // reached. With initial limit 1000 and increment 500, partitions hold 1000,
                    // then 1500, then 2000 ids.
                    if (null != partWriter && (partitionBean.getTotalIdsCount() == partitionBean.getTotalIdsCountLimit())) {
                        //Close PartitionWriter, eventlisteners will be disconnected, and will start creating new empty partition.
                        closePartitionWriter(partitionBean);
                        //reset partition writer and ids count, raise the ids count limit
                        partWriter = null;
                        partitionBean.setPartitionWriter(partWriter);
                        partitionBean.setTotalIdsCountLimit(partitionBean.getTotalIdsCountLimit() + crawlerConfig.getIncrementPartitionLimit());
                        partitionBean.setTotalIdsCount(0);
                    }
                    if (null == partWriter) {
                        // A writer is opened lazily: for the first id and again for the first id
                        // after each rollover.
                        partWriter = makeNewInitPartitionWriter(boType);
                        partitionBean.setPartitionWriter(partWriter);
                        // Called when the writer reports a written partition: it records that
                        // partition's id and type in the bean and queues it for prioritization
                        // under "MIB_ALL_VAULTS" with a timestamp in epoch seconds.
                        IPartitionWriterEventListener eventListener = new IPartitionWriterEventListener() {
                            @Override
                            public void onNewPartitionWritten(String dataSetId, String partitionId, String type,
                                                              java.nio.file.Path path, int index, long size) {

                                partitionBean.setPartitionId(partitionId);
                                partitionBean.setPartitionType(type);

                                PartitionPrioritizer.PartitionPriorityBean prioBean = new PartitionPrioritizer.PartitionPriorityBean(partitionBean.getPartitionId(),
                                        partitionBean.getPartitionType(), partitionBean.getPartitionPriorityType(),
                                        "MIB_ALL_VAULTS", indexingCtx.getLatticeType(), vaultId, System.currentTimeMillis() / 1000);
                                try {
                                    // A failure to queue the partition is only logged, so writing
                                    // continues and that partition simply is not prioritized.
                                    partitionPrioritizer.addPartitionToPartitionPriorityQueue(crawlerConfig, prioBean);
                                } catch (MatrixException e) {
                                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to add partition priority bean: {} to the partition priority queue", prioBean, e);
                                }
                            }
                        };

                        //Register partition writer event listener.

                        partWriter.registerEventListener(eventListener);
                        // Stored on the bean so closePartitionWriter can later unregister exactly
                        // this listener.
                        partitionBean.setEventListener(eventListener);
                    }

                    //Write ID to partition writer
                    partWriter.write(boType, boId);
                    // Counts toward the rollover check for the next id.
                    partitionBean.setTotalIdsCount(partitionBean.getTotalIdsCount() + 1);
                    this.count++;
                    // Logs each time the running total crosses a multiple of 10000.
                    if (this.count % 10000 == 0) {
                        Log.BLOGGER.info(Log.getTenantMarker(tenant), "For tenant:{}, {} content ids were added to the BO content ids dataset: {}",
                                indexingCtx.getTenant(), count, contentIdDataSet.getId());
                    }
                }

                // Adds one summary line per page unless the last write already logged it; a page
                // ending at count 20000 was logged inside the loop, while one ending at 20350 is
                // logged here.
                if (this.count % 10000 != 0) {
                    Log.BLOGGER.info(Log.getTenantMarker(tenant), "For tenant:{}, {} content ids were added to the BO content ids dataset: {}",
                            indexingCtx.getTenant(), count, contentIdDataSet.getId());
                }
            }

            // Progress is updated after every page, including pages where every id was filtered
            // out, with status "Running".
            this.contentIdDataSetProgressMonitor.updateProgress(this.indexingCtx.getTenant(), this.contentIdDataSet.getId(), this.count, "Running",
                    IndexingUtils.mxNormalToGMT(ctx, IndexingUtils.now(ctx)));
        }

        /**
         * Opens a fresh init partition writer on the shared data set and records it under the
         * given type.
         */
        private PartitionWriter<String> makeNewInitPartitionWriter(String boType) throws IOException {
            PartitionWriter<String> partWriter = contentIdDataSet.openInitPartitionWriter();
            this.partitionWriters.put(boType, partWriter);
            return partWriter;
        }

        /**
         * Unregisters only when both a writer and a listener are present on the bean.
         */
        private void removePartitionWriterEventListener(PartitionBean partitionBean) {
            if (null != partitionBean) {
                PartitionWriter<String> pw = partitionBean.getPartitionWriter();
                if (null != pw) {
                    IPartitionWriterEventListener l = partitionBean.getEventListener();
                    if (null != l) {
                        pw.unregisterEventListener(l);
                    }
                }
            }
        }

        /**
         * Returns false only when closing or unregistering throws; the error is logged and not
         * rethrown so other buckets can still be closed. Closing happens before the listener is
         * removed, so the listener is still attached while the writer closes.
         */
        private boolean closePartitionWriter(PartitionBean partitionBean) {
            boolean ret = true;
            if (null != partitionBean) {
                PartitionWriter<String> partWriter = partitionBean.getPartitionWriter();
                if (null != partWriter) {
                    try {
                        partWriter.close();
                        removePartitionWriterEventListener(partitionBean);
                    } catch (Exception e) {
                        ret = false;
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while closing the partition type:{} for priority-type:{} in content id dataSet:{}", partWriter.getPartitionType(), partitionBean.getPartitionPriorityType(), partWriter.getDataSetId(), e);
                    }
                }
            }
            return ret;
        }

        @Override
        public void onEnd(long rc) throws Exception {
            boolean result = true;
            // Progress ends with the final count before any writer is closed.
            contentIdDataSetProgressMonitor.endProgress(indexingCtx.getTenant(), contentIdDataSet.getId(), count,
                    IndexingUtils.mxNormalToGMT(frameContext, IndexingUtils.now(frameContext)));


            for (Map.Entry<String, PartitionBean> entry : partitionBeans.entrySet()) {
                PartitionBean partitionBean = entry.getValue();
                // The close call comes first in the expression, so every bucket is closed even
                // after an earlier failure; the result only remembers whether any close failed.
                result = closePartitionWriter(partitionBean) && result;
            }
            // The prioritizer context is closed whether or not the writers closed successfully.
            if(null != partitionPrioritizerContext) {
                this.partitionPrioritizerContext.close();
            }

            //Fail the data set generation process if at least one of the partition writers has failed the write operation
            if (!result) {
                // Both the log and the exception name only the last element of the data set root
                // path; throwing makes the executor's future fail, which startUpProducer turns
                // into a MatrixException.
                Log.OLOGGER.error(Log.getTenantMarker(tenant),"At least one partition wasn't written correctly to the content id dataSet:{} under dataSetRootPath:{}. Please check logs for more details!", this.contentIdDataSet.getId(), this.contentIdDataSet.getRootPath().getFileName().toString());
                throw new Exception("At least one partition wasn't written correctly to the dataSet: " + contentIdDataSet.getId() + " under dataSetRootPath: " + this.contentIdDataSet.getRootPath().getFileName().toString());

            }
        }

    }

}
