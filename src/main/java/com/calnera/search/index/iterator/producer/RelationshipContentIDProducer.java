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
import com.calnera.search.index.iterator.filter.ITypeFilter;
import com.calnera.search.index.iterator.filter.RelContentFilter;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.index.progressmonitor.DataSetNullProgressMonitor;
import com.calnera.search.index.progressmonitor.DataSetProgressMonitor;
import com.calnera.search.index.progressmonitor.IDataSetProgressMonitor;
import com.calnera.search.index.query.IResultHandler;
import com.calnera.search.index.query.RelationshipContentQueryTask;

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

/**
 * A producer of relationship content IDs. The collected content IDs are stored in a crawler dataset which the consumer side
 * indexes from.
 */
public class RelationshipContentIDProducer implements IProducer  {
    private static final String QUERY_CONTEXT_NAME = RelationshipContentIDProducer.class.getSimpleName() + "_query";
    private static final String PARTITION_PRIORITIZER_CONTEXT_NAME = RelationshipContentIDProducer.class.getSimpleName() + "_partitionprioritizer";

    private Context frameContext;
    private AsyncQueryTaskExecutor taskExecutor;
    private final String contentsDataSetRootPath;
    /**
     * This class is registered to the query to receive the result notification which contains the content ID of the query result. The content of the result
     * (content IDs) will be stored in a crawler Dataset.
     */
    private static final class IdQueryResultHandler implements IResultHandler<List<ContentID>> {
        /** The push API session. */
        private final PushAPI papi;

        /** Holds the crawler configuration for the current Tenant. */
        private final CrawlerConfig crawlerConfig;

        /** An instance of the type filter to include and exclude specific types to be crawled. */
        private final ITypeFilter typeFilter;

        /** The crawler Dataset instance to store the documents into. */
        private final CrawlDataSet contentIdDataSet;

        /** Holds the opened partition writers, one per crawled type. */
        private final Map<String, PartitionWriter<String>> partitionWriters;

        /** The BO content id dataset progress monitor for keeping track of the dataset progress. */
        private final IDataSetProgressMonitor contentIdDataSetProgressMonitor;

        /** The frame context for this query result handler. */
        private final Context frameContext;

        /**
         * Keeps track of the frame context opened for {@link PartitionPrioritizer} object. This context is separate from the one used by general methods.
         */
        private final Context partitionPrioritizerContext;

        /** Holds the indexing context information. */
        private final IndexingContext indexingCtx;


        /** Internal count of the documents added to the Content Id CrawlerDataset. */
        private int count = 0;

        /** Holds the vault database ID. */
        private final int vaultId;
        /** A map between the partition priority type and the partition bean. */
        private final Map<String, PartitionBean> partitionBeans;

        /** The partition prioritizer to track the priority of each partition. */
        private final PartitionPrioritizer partitionPrioritizer;

        /**
         * A constructor for the IdQueryResultHandler.
         * 
         * @param papi
         *            a valid non-null {@link PushAPI} instance
         * @param frameCtx
         *            the current frame context used in the handler.
         * @param mibContext
         *            the current indexing context.
         * @param config
         *            the current tenant's crawler configuration
         * @param vaultId
         *            a valid vault database id
         * @param monitor
         *            the CrawlerDataset progress monitor for monitoring the crawled documents
         * @param typeFilter
         *            the instance of the ITypeFilter to include and exclude certain types
         * @param rootPath
         *            the path that stores CrawlerDatasets
         * @throws MatrixException
         *             if the handler can't be initialized
         */
        public IdQueryResultHandler(PushAPI papi, Context frameCtx, MIBIndexingContext mibContext, CrawlerConfig config, int vaultId,
                                    IDataSetProgressMonitor monitor, ITypeFilter typeFilter, String rootPath)
                                                    throws MatrixException {
            this.papi = Objects.requireNonNull(papi, "papi");
            this.frameContext = Objects.requireNonNull(frameCtx, "frameContext");
            this.indexingCtx = Objects.requireNonNull(mibContext, "indexingCtx");
            this.crawlerConfig = Objects.requireNonNull(config, "crawlerConfig");
            this.contentIdDataSetProgressMonitor = Objects.requireNonNull(monitor, "contentIdDataSetProgressMonitor");
            this.typeFilter = typeFilter;
            this.vaultId = vaultId;

            Path path = Paths.get(rootPath);
            contentIdDataSet = new CrawlDataSet(path,
                            IndexingContext.IndexType.getIndexType(mibContext.isFullIndex(), mibContext.isUpdateIndex(), mibContext.isResumeIndex())
                                            .toString() + "_" + mibContext.getTenant() + "_" + mibContext.getVault() + "_"
                                            + mibContext.getLatticeType().name());
            partitionWriters = new HashMap<>();
            partitionBeans = new HashMap<>();

            // Start the dataset progress with the current time in GMT.
            contentIdDataSetProgressMonitor.startProgress(mibContext.getTenant(), contentIdDataSet.getId(),
                            IndexingUtils.mxNormalToGMT(frameContext, IndexingUtils.now(frameContext)));


            partitionPrioritizerContext = mibContext.getContext().getFrameContext(PARTITION_PRIORITIZER_CONTEXT_NAME);
            partitionPrioritizer = new PartitionPrioritizer(partitionPrioritizerContext, true);
        }

        @Override
        public void onNewResultPage(Context context, List<ContentID> result) throws Exception {
            List<LatticeObject> bos = new ArrayList<>();
            List<ContentID> filteredIds = new ArrayList<>();
            for (ContentID id : result) {
                final String contentID = id.getContentID();

                // First filter out the disallowed types
                if ((typeFilter != null) && !(typeFilter.allowed(contentID))) {
                    continue;
                }

                try {
                    LatticeObject bo = new LatticeObject(contentID, "SXI_ID", "SXI_TYPE");
                    bos.add(bo);
                    filteredIds.add(id);
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(frameContext),
                                    "Invalid Content ID in DB! Unable to create BO Content ID latticeobject with content Id:{}", contentID, e);
                }
            }

            String ids = bos.stream().map(LatticeObject::toString).collect(Collectors.joining(","));

            Log.BLOGGER.info(Log.getTenantMarker(frameContext), "For tenant:{}, content Ids to be crawled: {}", indexingCtx.getTenant(), ids);

            if (filteredIds.size() != bos.size()) {
                throw new IllegalStateException("filteredBowsl.size MUST BE equals to ids.size");
            }

            // Write the content IDs into the low priority initial partition writer
            if (!bos.isEmpty()) {
                for (LatticeObject bo : bos) {
                    String type = bo.getType();
                    String objectID = bo.getObjectID();

                    // Partition priority low should be created first.
                    partitionBeans.putIfAbsent("low",
                                    new PartitionBean("low", crawlerConfig.getInitialPartitionLimit()));
                    PartitionBean partitionBean = this.partitionBeans.get("low");

                    PartitionWriter<String> partitionWriter = partitionBean.getPartitionWriter();

                    if ((partitionWriter != null) && (partitionBean.getTotalIdsCount() == partitionBean.getTotalIdsCountLimit())) {
                        this.closePartitionWriter(partitionBean);
                        partitionWriter = null;
                        partitionBean.setPartitionWriter(null);
                        partitionBean.setTotalIdsCountLimit(partitionBean.getTotalIdsCountLimit() + crawlerConfig.getIncrementPartitionLimit());
                        partitionBean.setTotalIdsCount(0);
                    }

                    if (partitionWriter == null) {
                        partitionWriter = makeNewInitPartitionWriter(type);
                        partitionBean.setPartitionWriter(partitionWriter);

                        IPartitionWriterEventListener listener = new IPartitionWriterEventListener() {
                            @Override
                            public void onNewPartitionWritten(String dataSetId, String partitionId, String partitionType, Path path, int sequence, long size) {
                                partitionBean.setPartitionId(partitionId);
                                partitionBean.setPartitionType(partitionType);
                                PartitionPrioritizer.PartitionPriorityBean partitionPriorityBean = new PartitionPrioritizer.PartitionPriorityBean(partitionBean.getPartitionId(),
                                                partitionBean.getPartitionType(), partitionBean.getPartitionPriorityType(), "MIB_ALL_VAULTS",
                                                indexingCtx.getLatticeType(), vaultId, System.currentTimeMillis() / 1000);
                                try {
                                    partitionPrioritizer.addPartitionToPartitionPriorityQueue(crawlerConfig, partitionPriorityBean);
                                } catch (MatrixException e) {
                                    Log.OLOGGER.error(Log.getTenantMarker(frameContext),
                                                    "Failed to add partition priority bean: {} to the partition priority queue", partitionPriorityBean, e);
                                }
                            }
                        };
                        partitionWriter.registerEventListener(listener);
                        partitionBean.setEventListener(listener);
                    }
                    partitionWriter.write(type, objectID);
                    partitionBean.setTotalIdsCount(partitionBean.getTotalIdsCount() + 1);
                    count++;

                    if ((count % 10000) == 0) {
                        Log.BLOGGER.info(Log.getTenantMarker(frameContext), "For tenant:{}, {} content ids were added to the BO content ids dataset: {}",
                                        indexingCtx.getTenant(), count, contentIdDataSet.getId());
                    }
                }

                if ((count % 10000) != 0) {
                    Log.BLOGGER.info(Log.getTenantMarker(frameContext), "For tenant:{}, {} content ids were added to the BO content ids dataset: {}",
                                    indexingCtx.getTenant(), count, contentIdDataSet.getId());
                }
            }

            // Update the dataset progress count.
            contentIdDataSetProgressMonitor.updateProgress(indexingCtx.getTenant(), contentIdDataSet.getId(), count, "Running",
                            IndexingUtils.mxNormalToGMT(context, IndexingUtils.now(context)));
        }

        /**
         * Opens a new initial partition writer and keeps it for the given crawled type.
         * 
         * @throws IOException
         *             if the opening of the partition writer failed for some reason.
         */
        private PartitionWriter<String> makeNewInitPartitionWriter(String partitionType) throws IOException {
            PartitionWriter<String> partitionWriter = (PartitionWriter<String>) contentIdDataSet.openInitPartitionWriter();
            partitionWriters.put(partitionType, partitionWriter);

            return partitionWriter;
        }

        /**
         * Removes the partition writer listener from the given partitionwriter.
         * 
         * @param partitionBean
         *            the partition bean that contains the partition writer to remove the listener from.
         */
        private void removePartitionWriterEventListener(PartitionBean partitionBean) {
            if (partitionBean != null) {
                PartitionWriter<String> partitionWriter = partitionBean.getPartitionWriter();

                if (partitionWriter != null) {
                    IPartitionWriterEventListener eventListener = partitionBean.getEventListener();

                    if (eventListener != null) {
                        partitionWriter.unregisterEventListener(eventListener);
                    }
                }
            }
        }

        /**
         * Closes the partition writer contained in the given partition bean.
         * 
         * @param partitionBean
         *            the partition bean with the partition priority corresponding to the partitionwriter to close.
         * @return true if the partition writer was closed successfully, otherwise false.
         */
        private boolean closePartitionWriter(PartitionBean partitionBean) {
            boolean closedProperly = true;

            if (partitionBean != null) {
                PartitionWriter<String> partitionWriter = partitionBean.getPartitionWriter();

                if (partitionWriter != null) {
                    try {
                        partitionWriter.close();
                        removePartitionWriterEventListener(partitionBean);
                    } catch (Exception e) {
                        Log.OLOGGER.error(Log.getTenantMarker(frameContext),
                                        "Error while closing the partition type:{} for priority-type:{} in content id dataSet:{}",
                                        partitionWriter.getPartitionType(), partitionBean.getPartitionPriorityType(), partitionWriter.getDataSetId(), e);
                        closedProperly = false;
                    }
                }
            }

            return closedProperly;
        }

        @Override
        public void onEnd(long rowCount) throws Exception {
            boolean partitionsClosedProperly = true;

            contentIdDataSetProgressMonitor.endProgress(indexingCtx.getTenant(), contentIdDataSet.getId(), count,
                            IndexingUtils.mxNormalToGMT(frameContext, IndexingUtils.now(frameContext)));

            for (Map.Entry<String, PartitionBean> entry : partitionBeans.entrySet()) {
                PartitionBean partitionBean = entry.getValue();
                partitionsClosedProperly = closePartitionWriter(partitionBean) && partitionsClosedProperly;
            }

            if (partitionPrioritizerContext != null) {
                partitionPrioritizerContext.close();
            }

            if (!partitionsClosedProperly) {
                Log.OLOGGER.error(Log.getTenantMarker(frameContext),
                                "At least one partition wasn't written correctly to the content id dataSet:{} under dataSetRootPath:{}. Please check logs for more details!",
                                contentIdDataSet.getId(), contentIdDataSet.getRootPath().getFileName().toString());
                throw new Exception("At least one partition wasn't written correctly to the dataSet: " + contentIdDataSet.getId()
                                + " under dataSetRootPath: " + contentIdDataSet.getRootPath().getFileName().toString());
            }
        }
    }

    
    /**
     * Creates the producer and prepares the query to execute.
     * @param papi
     *            a valid non-null {@link PushAPI} object.
     * @param crawlerConfig
     *            the configuration of the crawler
     * @param indexingContext
     *            holds all the indexing context information
     * @param vaultId
     *            the vaultID to specify the vault to query for.
     * @param rootPath
     *            the dataset rootpath to store the resulted content IDs at.
     * @throws MatrixException
     *             if any unhandled error occurred while creating the instance.
     */
    public RelationshipContentIDProducer(PushAPI papi, CrawlerConfig crawlerConfig, MIBIndexingContext indexingContext,
                                         int vaultId, final String rootPath) throws MatrixException {
        Objects.requireNonNull(crawlerConfig, "crawlerCfg");
        Objects.requireNonNull(indexingContext, "indexingCtx");
        Objects.requireNonNull(papi, "papi");
        this.contentsDataSetRootPath = Objects.requireNonNull(rootPath, "contentsDataSetRootPath");
        frameContext = indexingContext.getContext().getFrameContext(QUERY_CONTEXT_NAME);

        // Include all vaults in the query
        frameContext.setCustomData("MX_MIB_SCOPE_ALL", "true");

        // Filter for the relationship content types
        ITypeFilter typeFilter = new RelContentFilter();

        RelationshipContentQueryTask.Builder qb = new RelationshipContentQueryTask.Builder(frameContext);
        // No progress is reported when updating the index.
        IDataSetProgressMonitor progMon;
        if (indexingContext.isUpdateIndex()) {
            progMon = new DataSetNullProgressMonitor(papi);
        } else {
            progMon = new DataSetProgressMonitor(papi, true);
        }
        IResultHandler<List<ContentID>> handler = new IdQueryResultHandler(papi, frameContext, indexingContext, crawlerConfig, vaultId, progMon, typeFilter,
                        contentsDataSetRootPath);
        qb.withResultHandler(handler);
        RelationshipContentQueryTask task = qb.build();

        taskExecutor = new AsyncQueryTaskExecutor(task, indexingContext.getTenant(), SXIThreadPoolExecutor.ExecutorType.SXI_MIB_DATASET_BUILDER);
    }
    
    @Override
    public void startUpProducer() throws MatrixException {
        Future<?> future = taskExecutor.execute();
        try {
            future.get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Log.OLOGGER.error(Log.getTenantMarker(frameContext), "Error while creating data set: {}", contentsDataSetRootPath, e);
            throw new MatrixException(e);
        }
    }

    @Override
    public void shutDownProducer() throws MatrixException {
        if (frameContext != null) {
            frameContext.close();
        }
    }

}
