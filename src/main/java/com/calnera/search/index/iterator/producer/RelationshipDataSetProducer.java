package com.calnera.search.index.iterator.producer;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.IPartitionWriterEventListener;
import com.ds.apollo.er.crawler.dataset.PartitionWriter;
import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.QueryHelper;
import com.calnera.search.index.impl.IndexStats;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.PartitionPrioritizer;
import com.calnera.search.index.iterator.filter.ITypeFilter;
import com.calnera.search.index.iterator.filter.RelTypeFilter;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.index.iterator.partition.DataSetTask;
import com.calnera.search.index.progressmonitor.DataSetNullProgressMonitor;
import com.calnera.search.index.progressmonitor.DataSetProgressMonitor;
import com.calnera.search.index.progressmonitor.IDataSetProgressMonitor;
import com.calnera.search.index.query.IResultHandler;
import com.calnera.search.index.query.RelationshipQueryTask;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;

import org.slf4j.MDC;

/**
 * Relationship implementation of {@link IProducer}.
 * Finds the matching relationships (by vault and where) and produces a data set with partitions.
 */
public class RelationshipDataSetProducer implements IProducer {

    private static final List<String> ID_SELECT_STMTS;

    static {
        List<String> selectStmts = new ArrayList<>();
        selectStmts.add("id");
        selectStmts.add("type");
        selectStmts.add("physicalid");
        selectStmts.add("policy");
        selectStmts.add("current");
        ID_SELECT_STMTS = Collections.unmodifiableList(selectStmts);
    }

    private static String QUERY_CONTEXT_NAME = RelationshipDataSetProducer.class.getSimpleName() + "_query";

    private static final String OV_CONTEXT_NAME =
            RelationshipDataSetProducer.class.getSimpleName() + "_ownershipVectorsComputation";

    private static final String PARTITION_PRIORITIZER_CONTEXT_NAME =
            RelationshipDataSetProducer.class.getSimpleName() + "_partitionprioritizer";

    private Context frameContext;

    private AsyncQueryTaskExecutor taskExecutor;

    private final String dataSetRootPath;

    public RelationshipDataSetProducer(PushAPI papi, CrawlerConfig crawlerCfg, IndexingContext indexingCtx,
            int vaultId, String where, Set<String> bos, Set<String> excludedTypes, String dataSetRootPath)
            throws MatrixException {
        Objects.requireNonNull(crawlerCfg, "crawlerCfg");
        Objects.requireNonNull(indexingCtx, "indexingCtx");
        Objects.requireNonNull(bos, "includedTypes");
        Objects.requireNonNull(excludedTypes, "excludedTypes");
        Objects.requireNonNull(papi, "papi");
        MDC.put("sxiUID", indexingCtx.getTenant());
        this.dataSetRootPath = Objects.requireNonNull(dataSetRootPath, "dataSetRootPath");

        frameContext = indexingCtx.getContext().getFrameContext(QUERY_CONTEXT_NAME);
        boolean isMIBActive = false;
        try {
            isMIBActive = Config.getInstance(indexingCtx.getContext()).isMIBActive(indexingCtx.getContext());
        } catch (MatrixException ex) {
            Log.OLOGGER.error(Log.getTenantMarker(frameContext), "Unable to load the CONFIG object to check if mib is active. Setting mibactive to false and continuing!", ex);
        }
        if (isMIBActive) {
            frameContext.setCustomData("MX_MIB_SCOPE_ALL", "true");
        }
        
        RelationshipQuery query = new RelationshipQuery();
        query.setVaultPattern(indexingCtx.getVault());
        ITypeFilter typeFilter;
        if (bos.isEmpty() && excludedTypes.isEmpty()) {
            typeFilter = null;
        } else if (bos.size() + excludedTypes.size() < 250) {
            HashSet<String> checkedTypes = new HashSet<>();
            bos.forEach(type -> {
                try {
                    if (null != RelationshipLineage.getLineage(frameContext, type)) {
                        checkedTypes.add(type);
                    } else {
                        Log.BLOGGER.warn(Log.getTenantMarker(frameContext), "Relationshiptype: \"{}\" is not a valid relationship type in the system and will be ignored for vault:{} on tenant:{}", type, indexingCtx.getVault(), indexingCtx.getTenant());
                    }
                } catch (Exception ex) {
                    Log.BLOGGER.warn(Log.getTenantMarker(frameContext), "Relationshiptype: \"{}\" is not a valid relationship type in the system and will be ignored for vault:{} on tenant:{}", type, indexingCtx.getVault(), indexingCtx.getTenant(), ex);
                }
            });
            String inclPattern = QueryHelper.generateIncludedTypesPattern(checkedTypes, excludedTypes);
            if (!inclPattern.isEmpty()) {
                query.setRelationshipType(inclPattern);
            } else if (!bos.isEmpty() && inclPattern.isEmpty()) {
                query.setRelationshipType(inclPattern);
                Log.BLOGGER.warn(Log.getTenantMarker(frameContext), "None of the input relationship types are valid. Crawling will be ignored for all relationship types for vault:{} on tenant:{} ", indexingCtx.getVault(), indexingCtx.getTenant());
            }
            where = QueryHelper.generateTypeExclusionWhereExpression(where, excludedTypes);
            typeFilter = null;
        } else {
            typeFilter = new RelTypeFilter(frameContext, bos, excludedTypes);
        }
        query.setWhereExpression(where);

        RelationshipQueryTask.Builder builder = new RelationshipQueryTask.Builder(frameContext, query);
        builder.withSelectStmts(ID_SELECT_STMTS);
        builder.withPageSize(crawlerCfg.getPageSize());
        IDataSetProgressMonitor progressMonitor;
        //the update flow uses a null progress monitor
        if(indexingCtx.isUpdateIndex()) {
            progressMonitor = new DataSetNullProgressMonitor(papi);
        } else {
            progressMonitor = new DataSetProgressMonitor(papi);
        }
        IResultHandler<RelationshipWithSelectList> resultHandler = new IdQueryResultHandler(papi, frameContext, indexingCtx, crawlerCfg, vaultId, progressMonitor, typeFilter, dataSetRootPath);
        builder.withResultHandler(resultHandler);
        builder.withMIBData(isMIBActive);

        RelationshipQueryTask realTask = builder.build();
        this.taskExecutor = new AsyncQueryTaskExecutor(realTask, indexingCtx.getTenant(), SXIThreadPoolExecutor.ExecutorType.SXI_DATASET_BUILDER);
    }
    
    @Override
    public void startUpProducer() throws MatrixException {
        Future<?> future = taskExecutor.execute();
        try {
            future.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            Log.OLOGGER.error("Error while creating data set: {}", dataSetRootPath, ex);
            throw new MatrixException(ex);
        }
    }
    
    @Override 
    public void shutDownProducer() throws MatrixException {
        if (frameContext != null){
            frameContext.close();
        }
    }

    /**
     * Process query results
     *
     */
    private static final class IdQueryResultHandler implements IResultHandler<RelationshipWithSelectList> {

        private final PushAPI papi;
        private final CrawlerConfig crawlerConfig;
        private final ITypeFilter relTypeFilter;

        private final CrawlDataSet dataSet;
        private final Map<String, PartitionWriter<String>> partitionWriters;

        private final IDataSetProgressMonitor dataSetProgressMonitor;

        private final Context frameContext;
        private final Context partitionPrioritizerContext;

        private final IndexingContext indexingCtx;

        private final List<String> relTypePriorityList;

        private int count = 0;

        private final Map<String, PartitionBean> partitionBeans;

        private final int vaultId;

        private Context ownershipVectorsComputationContext;

        private final PartitionPrioritizer partitionPrioritizer;

        public IdQueryResultHandler(PushAPI papi, Context frameContext, IndexingContext indexingCtx,
                CrawlerConfig crawlerCfg, int vaultId, IDataSetProgressMonitor dataSetProgressMonitor,
                ITypeFilter relTypeFilter, String dataSetRootPath) throws MatrixException {
            this.papi = Objects.requireNonNull(papi, "papi");
            this.frameContext = Objects.requireNonNull(frameContext, "frameContext");
            this.indexingCtx = Objects.requireNonNull(indexingCtx, "indexingCtx");
            this.crawlerConfig = Objects.requireNonNull(crawlerCfg, "crawlerConfig");
            this.dataSetProgressMonitor = Objects.requireNonNull(dataSetProgressMonitor, "dataSetProgressMonitor");
            this.vaultId = vaultId;
            this.relTypeFilter = relTypeFilter;

            Path path = Paths.get(dataSetRootPath);
            this.dataSet = new CrawlDataSet(path, IndexingContext.IndexType.getIndexType(indexingCtx.isFullIndex(), indexingCtx.isUpdateIndex(), indexingCtx.isResumeIndex()).toString() + "_" + indexingCtx.getTenant() + "_" + indexingCtx.getVault() + "_" + indexingCtx.getLatticeType().name());

            this.relTypePriorityList = DataSetTask.buildBORelTypePriorityList(frameContext, false, crawlerCfg.getRelTypePriority());
            this.partitionWriters = new HashMap<>();
            this.partitionBeans = new HashMap<>();
            this.dataSetProgressMonitor.startProgress(indexingCtx.getTenant(), this.dataSet.getId(), IndexingUtils.mxNormalToGMT(frameContext, IndexingUtils.now(frameContext)));
            
            if(crawlerConfig.isUseIndexedSecurity()) {
                this.ownershipVectorsComputationContext = indexingCtx.getContext().getFrameContext(OV_CONTEXT_NAME);
            }
            
            this.partitionPrioritizerContext = indexingCtx.getContext().getFrameContext(PARTITION_PRIORITIZER_CONTEXT_NAME);
            this.partitionPrioritizer = new PartitionPrioritizer(this.partitionPrioritizerContext);
        }

        @Override
        public void onNewResultPage(Context ctx, RelationshipWithSelectList relws) throws Exception {

            //before adding a new page, check the crawler status stored in the checkpoint of the index job
            String checkpointName = IndexingUtils.computeCheckpointPrefix(ctx) +
                    (LatticeType.BUSINESSOBJECT.equals(indexingCtx.getLatticeType()) ? "" : "REL_") +
                    indexingCtx.getVault();
            String checkpointData = papi.getCheckpoint(checkpointName);

            if(checkpointData != null && !checkpointData.trim().isEmpty()) {
                IndexStats indexStats = null;
                try {
                    indexStats = IndexStats.parseIndexStats(ctx, checkpointData, "");
                } catch (Exception ex) {
                    Log.OLOGGER.error(Log.getTenantMarker(frameContext), "Error while loading/parsing the checkpoint:'{}'; value:'{}'. Ignoring it!", checkpointName, checkpointData, ex);
                }
                //crawler status 4 stops the partition creation
                if(indexStats != null && 4 == indexStats.crawlerStatus) {
                    Log.BLOGGER.warn(Log.getTenantMarker(frameContext), "Found status: {} for tenant: {}; vault: {}; latticetype: {}. Stopping partition creation!", IndexStats.printStatus(indexStats.crawlerStatus), indexingCtx.getTenant(), indexingCtx.getVault(), indexingCtx.getLatticeType());
                    throw new MatrixException("Found status: "+IndexStats.printStatus(indexStats.crawlerStatus)+" for tenant: "+indexingCtx.getTenant()+"; vault: "+indexingCtx.getVault()+"; latticetype: "+indexingCtx.getLatticeType()+". Stopping partition creation!");
                }
            }
            List<LatticeObject> ids = new ArrayList<>();
            List<RelationshipWithSelect> filteredRelwsl = new ArrayList<>();
            for (Iterator<RelationshipWithSelect> it = relws.iterator(); it.hasNext();) {
                RelationshipWithSelect relWithSelect = it.next();
                String id = relWithSelect.getSelectData("id");
                String type = relWithSelect.getSelectData("type");
                String physID = relWithSelect.getSelectData("physicalid");

                if(relTypeFilter != null && !relTypeFilter.allowed(type)) {
                    continue;
                }

                try {
                    LatticeObject idItem = new LatticeObject(id, type, physID);
                    ids.add(idItem);
                    filteredRelwsl.add(relWithSelect);
                } catch (Exception obex) {
                    Log.OLOGGER.error(Log.getTenantMarker(frameContext), "Invalid connection object in DB! Unable to create connection latticeobject with id:{}; type: {}; physicalid: {}", id, type, physID, obex);
                }
            }
            String idsText = ids.stream().map(LatticeObject::toString).collect(Collectors.joining(","));
            Log.BLOGGER.info(Log.getTenantMarker(frameContext), "For tenant:{}, connection objects to be crawled: {}", indexingCtx.getTenant(), idsText);

            if (filteredRelwsl.size() != ids.size()) {
                throw new IllegalStateException("filteredRelwsl.size MUST BE equals to ids.size");
            }

            if (!ids.isEmpty()) {
                if(ownershipVectorsComputationContext != null) {
                    OwnershipVectorCalculator.calculateForRelationshipsUsingLatticeObjects(ownershipVectorsComputationContext, indexingCtx.getVault(), ids);
                }
                for (LatticeObject latObject : ids) {
                    String objType = latObject.getType();
                    String objId = latObject.getObjectID();
                    String relPartitionPriorityType = getRelPartitionPriorityType(ctx, relTypePriorityList, objType);
                    partitionBeans.putIfAbsent(relPartitionPriorityType, new PartitionBean(relPartitionPriorityType, crawlerConfig.getInitialPartitionLimit()));
                    PartitionBean partitionBean = partitionBeans.get(relPartitionPriorityType);
                    PartitionWriter<String> pw = partitionBean.getPartitionWriter();
                    if(pw != null) {
                        if(partitionBean.getTotalIdsCount() == partitionBean.getTotalIdsCountLimit()) {
                            closePartitionWriter(partitionBean);
                            pw = null;
                            partitionBean.setPartitionWriter(pw);
                            partitionBean.setTotalIdsCountLimit(partitionBean.getTotalIdsCountLimit() + crawlerConfig.getIncrementPartitionLimit());
                            partitionBean.setTotalIdsCount(0);
                        }
                    }
                    if (pw == null) {
                        pw = makeNewInitPartitionWriter(objType);
                        partitionBean.setPartitionWriter(pw);
                        //register new partition written event
                        IPartitionWriterEventListener partitionWriterEventListener = (String dataid, String pid, String pType, Path pp, int totalCount, long addedEpoch) -> {
                            partitionBean.setPartitionId(pid);
                            partitionBean.setPartitionType(pType);
                            //add the partition to the partition priority queue
                            PartitionPrioritizer.PartitionPriorityBean partitionPriorityBean = new PartitionPrioritizer.PartitionPriorityBean(partitionBean.getPartitionId(),
                                    partitionBean.getPartitionType(),
                                    partitionBean.getPartitionPriorityType(),
                                    indexingCtx.getVault(),
                                    indexingCtx.getLatticeType(),
                                    vaultId,
                                    System.currentTimeMillis() / 1000);
                            try {
                                partitionPrioritizer.addPartitionToPartitionPriorityQueue(crawlerConfig, partitionPriorityBean);
                            } catch (MatrixException ex) {
                                Log.OLOGGER.error(Log.getTenantMarker(frameContext), "Failed to add partition priority bean: {} to the partition priority queue", ex);
                            }
                        };
                        pw.registerEventListener(partitionWriterEventListener);
                        partitionBean.setEventListener(partitionWriterEventListener);
                    }
                    pw.write(objType, objId);
                    partitionBean.setTotalIdsCount(partitionBean.getTotalIdsCount() + 1);
                    count++;
                    if (count % 10000 == 0 && Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(frameContext), "For tenant:{}, count:{} connection objects were added to the dataset: {}", indexingCtx.getTenant(), count, dataSet.getId());
                    }
                }
                if(count % 10000 != 0 && Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(frameContext), "For tenant:{}, count:{} connection objects were added to the dataset: {}", indexingCtx.getTenant(), count, dataSet.getId());
                }
            }
            this.dataSetProgressMonitor.updateProgress(indexingCtx.getTenant(), this.dataSet.getId(), count, "Running", IndexingUtils.mxNormalToGMT(ctx, IndexingUtils.now(ctx)));
        }

        private PartitionWriter<String> makeNewInitPartitionWriter(String objType) throws IOException {
            PartitionWriter<String> pw = dataSet.openInitPartitionWriter();
            if (relTypePriorityList != null && relTypePriorityList.contains(objType)) {
                partitionWriters.put(objType, pw);
            } else {
                //all other types share the low priority partition
                partitionWriters.put("low", pw);
            }
            return pw;
        }

        private void removePartitionWriterEventListener(PartitionBean partitionBean) {
            if(partitionBean != null) {
                PartitionWriter<String> pw = partitionBean.getPartitionWriter();
                if(pw != null) {
                    IPartitionWriterEventListener partitionWriterEventListener = partitionBean.getEventListener();
                    if(partitionWriterEventListener != null) {
                        pw.unregisterEventListener(partitionWriterEventListener);
                    }
                }
            }
        }

        private String getRelPartitionPriorityType(Context context, List<String> relTypePriorityList, String relType) {
            String partitionType = "low";
            if (relTypePriorityList != null && !relTypePriorityList.isEmpty()) {
                try {
                    String lineageStr = RelationshipLineage.getLineage(context, relType);
                    if(lineageStr != null && !lineageStr.isEmpty()) {
                        Set<String> lineage = Arrays.stream(lineageStr.split("\u0007")).collect(Collectors.toSet());
                        if(lineage != null && !lineage.isEmpty()) {
                            lineage.retainAll(relTypePriorityList);
                            if (!lineage.isEmpty()) {
                                partitionType = relType;
                            }
                        }
                    } else {
                        Log.BLOGGER.warn(Log.getTenantMarker(frameContext), "RelType: \"{}\" in tenant: {} is not a valid REL type in the system and will be ignored from the reltypepriority defined in config.xml", relType, indexingCtx.getTenant());
                    }
                } catch (Exception ex) {
                    Log.BLOGGER.warn(Log.getTenantMarker(frameContext), "RelType: \"{}\" in tenant: {} is not a valid REL type in the system and will be ignored from the reltypepriority defined in config.xml", relType, indexingCtx.getTenant(), ex);
                }
            }
            return partitionType;
        }

        private boolean closePartitionWriter(PartitionBean partitionBean) {
            boolean isClosed = true;
            if(partitionBean != null) {
                PartitionWriter<String> pw = partitionBean.getPartitionWriter();
                if(pw != null) {
                    try {
                        pw.close();
                        removePartitionWriterEventListener(partitionBean);
                    } catch (Exception ex) {
                        Log.OLOGGER.error(Log.getTenantMarker(frameContext), "Error while closing the partition type:{} for priority-type:{} in data set:{}",
                                pw.getPartitionType(), partitionBean.getPartitionPriorityType(), pw.getDataSetId(), ex);
                        isClosed = false;
                    }
                }
            }
            return isClosed;
        }

        @Override
        public void onEnd(long totalCount) throws Exception {
            boolean allClosed = true;

            if(ownershipVectorsComputationContext != null) {
                ownershipVectorsComputationContext.close();
            }

            this.dataSetProgressMonitor.endProgress(indexingCtx.getTenant(), this.dataSet.getId(), count, IndexingUtils.mxNormalToGMT(frameContext, IndexingUtils.now(frameContext)));
            
            //close all partition writer
            for (Map.Entry<String, PartitionBean> entry : partitionBeans.entrySet()) {
                PartitionBean partitionBean = entry.getValue();
                allClosed = closePartitionWriter(partitionBean) && allClosed;
            }

            if(partitionPrioritizerContext != null) {
                partitionPrioritizerContext.close();
            }

            //check if any exception occurred
            if (!allClosed) {
                Log.OLOGGER.error(Log.getTenantMarker(frameContext), "At least one partition wasn't written correctly to the dataSet:{} under dataSetRootPath:{}. Please check logs for more details!", this.dataSet.getId(), this.dataSet.getRootPath().getFileName().toString());
                throw new Exception("At least one partition wasn't written correctly to the dataSet: " + this.dataSet.getId() + " under dataSetRootPath: " + this.dataSet.getRootPath().getFileName().toString());
            }
        }
    }
}
