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
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.impl.TypeLineage;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.PartitionPrioritizer;
import com.calnera.search.index.iterator.filter.BOTypeFilter;
import com.calnera.search.index.iterator.filter.ITypeFilter;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.index.iterator.partition.DataSetTask;
import com.calnera.search.index.progressmonitor.DataSetNullProgressMonitor;
import com.calnera.search.index.progressmonitor.DataSetProgressMonitor;
import com.calnera.search.index.progressmonitor.IDataSetProgressMonitor;
import com.calnera.search.index.query.BusinessObjectQueryTask;
import com.calnera.search.index.query.IResultHandler;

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

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.util.MatrixException;

import org.slf4j.MDC;

public class BusinessObjectDataSetProducer implements IProducer {

    private static final List<String> ID_SELECT_STMTS;
    private static String QUERY_CONTEXT_NAME = BusinessObjectDataSetProducer.class.getSimpleName() + "_query";
    private static final String OV_CONTEXT_NAME = BusinessObjectDataSetProducer.class.getSimpleName() + "_ownershipVectorsComputation";
    private static final String PARTITION_PRIORITIZER_CONTEXT_NAME = BusinessObjectDataSetProducer.class.getSimpleName()+"_partitionprioritizer";
    
    private String tenant;
    private Context frameContext;
    private AsyncQueryTaskExecutor taskExecutor;
    private final String dataSetRootPath;
    
    static {
        List<String> selects = new ArrayList<String>();
        selects.add("id");
        selects.add("type");
        selects.add("physicalid");
        selects.add("policy");
        selects.add("current");
        ID_SELECT_STMTS = Collections.unmodifiableList(selects);
    }

    public BusinessObjectDataSetProducer(
            PushAPI papi, 
            CrawlerConfig crawlerCfg, 
            IndexingContext indexingCtx,
            int vaultId,
            String whereClause, 
            Set<String> includedTypes,
            Set<String> excludedTypes, 
            String dataSetRootPath) throws MatrixException {

        Objects.requireNonNull(crawlerCfg, "crawlerCfg");
        Objects.requireNonNull(indexingCtx, "indexingCtx");
        Objects.requireNonNull(includedTypes, "includedTypes");
        Objects.requireNonNull(excludedTypes, "excludedTypes");
        Objects.requireNonNull(papi, "papi");
        this.tenant = indexingCtx.getTenant();
        MDC.put("sxiUID", indexingCtx.getTenant());
        this.dataSetRootPath = Objects.requireNonNull(dataSetRootPath,"dataSetRootPath");
        this.frameContext = indexingCtx.getContext().getFrameContext(QUERY_CONTEXT_NAME);

        // check whether mib is active
        boolean isMIBActive = false;
        try {
            isMIBActive = Config.getInstance(indexingCtx.getContext()).isMIBActive(indexingCtx.getContext());
        } catch (MatrixException e) {
            Log.OLOGGER.error(Log.getTenantMarker(this.tenant), 
                    "Unable to load the CONFIG object to check if mib is active. Setting mibactive to false and continuing!", e);
        }
        if(isMIBActive){
            frameContext.setCustomData("MX_MIB_SCOPE_ALL", "true");
        }
        
        Query q = new Query();
        q.setVaultPattern(indexingCtx.getVault());
        q.setBusinessObjectRevision("scope:ALL");
        
        BOTypeFilter boTypeFilter = null;
        if (!includedTypes.isEmpty() || !excludedTypes.isEmpty()) {

            // If the number of included + excluded types is too large, we
            // will use a type filter instead of restricting the MQL query;
            // Otherwise we restrict the MQL query and we don't use a type filter
            if (includedTypes.size() + excludedTypes.size() < 250) {

                //check input types against the validtypes and ignore the invalid types
                Set<String> validTypesList = new HashSet<String>();
                includedTypes.forEach(inputBOType-> {
                    try {
                        String lineage = TypeLineage.getLineage(frameContext, inputBOType);
                        if(lineage != null) {
                            validTypesList.add(inputBOType);                            
                        }else {
                            Log.BLOGGER.warn(Log.getTenantMarker(this.tenant),
                                    "Type: \"{}\" is not a valid business object type in the system and will be ignored for vault:{} on tenant:{}", 
                                    inputBOType, 
                                    indexingCtx.getVault(), 
                                    indexingCtx.getTenant());
                        }
                    } catch (Exception e) {
                        Log.BLOGGER.warn(Log.getTenantMarker(this.tenant),
                                "Type: \"{}\" is not a valid business object type in the system and will be ignored for vault:{} on tenant:{}", 
                                inputBOType, 
                                indexingCtx.getVault(),
                                indexingCtx.getTenant(),
                                e);
                    }
                });
                String typeExclusionExcpr = QueryHelper.generateIncludedTypesPattern(validTypesList, excludedTypes);
                if(!typeExclusionExcpr.isEmpty()) {
                    q.setBusinessObjectType(typeExclusionExcpr);                    
                }else if(!includedTypes.isEmpty() && typeExclusionExcpr.isEmpty()) {
                    q.setBusinessObjectType(typeExclusionExcpr);
                    Log.BLOGGER.warn(Log.getTenantMarker(this.tenant),
                            "None of the input business object types are valid. Crawling will be ignored for all business object types for vault:{} on tenant:{} ",
                            indexingCtx.getVault(),
                            indexingCtx.getTenant());
                }
                String whereExcpr = QueryHelper.generateTypeExclusionWhereExpression(whereClause,excludedTypes);
                whereClause = whereExcpr;
            } else {
                boTypeFilter = new BOTypeFilter(frameContext,includedTypes, excludedTypes);
            }
        }
        

        q.setWhereExpression(whereClause);

        BusinessObjectQueryTask.Builder taskBuilder = new BusinessObjectQueryTask.Builder(frameContext,
                q);
        taskBuilder.withSelectStmts(ID_SELECT_STMTS);
        taskBuilder.withPageSize(crawlerCfg.getPageSize());
        taskBuilder.withResultHandler(new IdQueryResultHandler(
                papi,
                this.frameContext,
                indexingCtx,
                crawlerCfg,
                vaultId,
                indexingCtx.isUpdateIndex() ? new DataSetNullProgressMonitor(papi)
                        : new DataSetProgressMonitor(papi),
                boTypeFilter, dataSetRootPath));
        taskBuilder.withMIBData(isMIBActive);

        this.taskExecutor = new AsyncQueryTaskExecutor(taskBuilder.build(),
        		indexingCtx.getTenant(), SXIThreadPoolExecutor.ExecutorType.SXI_DATASET_BUILDER);
    }

    @Override
    public void startUpProducer() throws MatrixException {
        Future<?> f = this.taskExecutor.execute();
        try {
            f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Error while creating data set: {}", this.dataSetRootPath, e);
		throw new MatrixException(e);
        }
    }
    
    @Override
    public void shutDownProducer() throws MatrixException {
        if(this.frameContext != null)
        this.frameContext.close();
    }

    private static final class IdQueryResultHandler
            implements IResultHandler<BusinessObjectWithSelectList> {

        private final PushAPI papi;
        private final CrawlerConfig crawlerConfig;
        private final ITypeFilter typeFilter;
        private final CrawlDataSet dataSet;
        private final Map<String, PartitionWriter<String>> partitionWriters;
        private final IDataSetProgressMonitor dataSetProgressMonitor;
        private final Context frameContext;
        private final Context partitionPrioritizerContext;
        private final IndexingContext indexingCtx;
        private final List<String> boTypePriorityList;
        private int count = 0;
        private final Map<String, PartitionBean> partitionBeans;
		private final int vaultId;
        private Context ownershipVectorsComputationContext;
        private final PartitionPrioritizer partitionPrioritizer;
        
        public IdQueryResultHandler(PushAPI papi,
                Context context,
                IndexingContext indexingCtx,
                CrawlerConfig crawlerCfg,
                int vaultId,
                IDataSetProgressMonitor progressMonitor,
                ITypeFilter typeFilter, String dataSetRootPath) throws MatrixException {
            this.papi = Objects.requireNonNull(papi, "papi");
            this.frameContext = Objects.requireNonNull(context, "frameContext");
            this.indexingCtx = Objects.requireNonNull(indexingCtx, "indexingCtx");
            this.crawlerConfig = Objects.requireNonNull(crawlerCfg, "crawlerConfig");
            this.dataSetProgressMonitor = Objects.requireNonNull(progressMonitor,
                    "dataSetProgressMonitor");
            this.vaultId = vaultId;
            this.typeFilter = typeFilter;
            Path rootPath = Paths.get(dataSetRootPath);
            this.dataSet = new CrawlDataSet(rootPath,
                    IndexingContext.IndexType.getIndexType(indexingCtx.isFullIndex(),indexingCtx.isUpdateIndex(), indexingCtx.isResumeIndex()).toString() 
                    +"_"+indexingCtx.getTenant()
                    +"_"+indexingCtx.getVault()
                    +"_"+indexingCtx.getLatticeType().name());
            this.boTypePriorityList = DataSetTask.buildBORelTypePriorityList(this.frameContext, true, crawlerCfg.getBOTypePriority());
            this.partitionWriters = new HashMap<>();
            this.partitionBeans =  new HashMap<>();
            this.dataSetProgressMonitor.startProgress(indexingCtx.getTenant(), this.dataSet.getId(),
                    IndexingUtils.mxNormalToGMT(this.frameContext, IndexingUtils.now(this.frameContext)));
            if(this.crawlerConfig.isUseIndexedSecurity()) this.ownershipVectorsComputationContext = indexingCtx.getContext().getFrameContext(OV_CONTEXT_NAME);
            this.partitionPrioritizerContext = indexingCtx.getContext().getFrameContext(PARTITION_PRIORITIZER_CONTEXT_NAME);
            this.partitionPrioritizer = new PartitionPrioritizer(this.partitionPrioritizerContext, false);
        }
    
        @Override
        public void onNewResultPage(Context ctx,
                BusinessObjectWithSelectList resultPage) throws Exception{

            // Stop creating partitions when the stored checkpoint reports crawler status 4
            String prefix = IndexingUtils.computeCheckpointPrefix(ctx);
            String checkPointKey =  prefix
                    + (LatticeType.BUSINESSOBJECT.equals(this.indexingCtx.getLatticeType())? "" : "REL_")
                    + this.indexingCtx.getVault();
            String checkPoint = this.papi.getCheckpoint(checkPointKey);
            if(checkPoint != null && ! checkPoint.trim().isEmpty()) {
                IndexStats stats = null;
                try {
                    stats = IndexStats.parseIndexStats(ctx, checkPoint, "");
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(this.frameContext),
                            "Error while loading/parsing the checkpoint:'{}'; value:'{}'. Ignoring it!", 
                            checkPointKey, 
                            checkPoint, 
                            e);
                }
                if(stats != null && 4 == stats.crawlerStatus) {
                    Log.BLOGGER.warn(Log.getTenantMarker(this.frameContext),
                            "Found status: {} for tenant: {}; vault: {}; latticetype: {}. Stopping partition creation!", 
                            IndexStats.printStatus(stats.crawlerStatus), 
                            this.indexingCtx.getTenant(), 
                            this.indexingCtx.getVault(), 
                            this.indexingCtx.getLatticeType());
                    throw new MatrixException("Found status: "+IndexStats.printStatus(stats.crawlerStatus)+" for tenant: "+this.indexingCtx.getTenant()+"; vault: "+this.indexingCtx.getVault()+"; latticetype: "+this.indexingCtx.getLatticeType()+". Stopping partition creation!");
                }
            }
            final List<LatticeObject> ids = new ArrayList<>();
            final List<BusinessObjectWithSelect> filteredBowsl = new ArrayList<>();

            for (Iterator<?> iterator = resultPage.iterator(); iterator.hasNext();) {
                final BusinessObjectWithSelect bows = (BusinessObjectWithSelect) iterator.next();
                final String boId = bows.getSelectData("id");
                final String boType = bows.getSelectData("type");
                final String physicalId = bows.getSelectData("physicalid");

                // if a BO type filter is passed in, we accept/refuse BOs based on their
                // type
                if (this.typeFilter != null && !this.typeFilter.allowed(boType)) {
                    continue;
                }
                
                try {
                    LatticeObject latticeObject = new LatticeObject(boId, boType, physicalId);
                    ids.add(latticeObject);
                    filteredBowsl.add(bows);
                }catch(Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(this.frameContext),
                            "Invalid business object in DB! Unable to create BO latticeobject with id:{}; type: {}; physicalid: {}",
                            boId, 
                            boType, 
                            physicalId,
                            e);
                }
            }
            
            String idsString = ids.stream().map(LatticeObject::toString).collect(Collectors.joining(","));
            Log.BLOGGER.info(Log.getTenantMarker(this.frameContext), "For tenant:{}, business objects to be crawled: {}", this.indexingCtx.getTenant(), idsString);

            if(filteredBowsl.size() != ids.size()) throw new IllegalStateException("filteredBowsl.size MUST BE equals to ids.size");
            
            if(!ids.isEmpty() && this.ownershipVectorsComputationContext != null) {
                OwnershipVectorCalculator.calculateForBusinessObjectsUsingLatticeObjects(
                        this.ownershipVectorsComputationContext, 
                        this.indexingCtx.getVault(), 
                        ids);
            }

            for(final LatticeObject latticeObject : ids) {
                String boType = latticeObject.getType();
                String boid = latticeObject.getObjectID();
                
                // let's write the current BO id to the corresponding data set
                // partition
                
                String boPriorityType = getBOPartitionPriorityType(ctx, this.boTypePriorityList, boType);
                
                this.partitionBeans.putIfAbsent(boPriorityType, new PartitionBean(boPriorityType, this.crawlerConfig.getInitialPartitionLimit()));
                
                PartitionBean partitionBean = this.partitionBeans.get(boPriorityType);

                PartitionWriter<String> initPartitionWriter = partitionBean.getPartitionWriter();

                if(initPartitionWriter != null
                        && partitionBean.getTotalIdsCount() == partitionBean.getTotalIdsCountLimit()) {                    
                   closePartitionWriter(partitionBean);
                   initPartitionWriter = null;
                   partitionBean.setPartitionWriter(initPartitionWriter);
                   partitionBean.setTotalIdsCountLimit(partitionBean.getTotalIdsCountLimit() + this.crawlerConfig.getIncrementPartitionLimit());
                   partitionBean.setTotalIdsCount(0);
                }
                
                if(initPartitionWriter == null) {
                    initPartitionWriter = makeNewInitPartitionWriter(boType);
                    partitionBean.setPartitionWriter(initPartitionWriter);
                    IPartitionWriterEventListener listener = new IPartitionWriterEventListener() {
                        @Override
                        public void onNewPartitionWritten( String dataSetId, String partitionId,
                                String partitionType, Path path, int totalCount, long keptCount) {
                            partitionBean.setPartitionId(partitionId);
                            partitionBean.setPartitionType(partitionType);
                            final PartitionPrioritizer.PartitionPriorityBean partitionPriorityBean = 
                                    new PartitionPrioritizer.PartitionPriorityBean(partitionBean.getPartitionId(), partitionBean.getPartitionType(), partitionBean.getPartitionPriorityType(), 
                                            indexingCtx.getVault(),indexingCtx.getLatticeType(), vaultId, System.currentTimeMillis()/1000);
                            
                            try {
                                partitionPrioritizer.addPartitionToPartitionPriorityQueue(crawlerConfig, partitionPriorityBean);
                            } catch (MatrixException e) {
                                Log.OLOGGER.error(Log.getTenantMarker(frameContext),
                                        "Failed to add partition priority bean: {} to the partition priority queue",
                                        e);
                            }
                        }
                    };
                    initPartitionWriter.registerEventListener(listener);
                    partitionBean.setEventListener(listener);
                }
                initPartitionWriter.write(boType, boid);
                partitionBean.setTotalIdsCount(partitionBean.getTotalIdsCount() + 1);
                this.count++;
    
                if (this.count % 10000 == 0) {
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(this.frameContext),
                                "For tenant:{}, {} business objects were added to the dataset: {}", 
                                this.indexingCtx.getTenant(),
                                this.count,
                                this.dataSet.getId());
                    }
                }
            }
            if (!ids.isEmpty() && this.count % 10000 != 0) {
                Log.BLOGGER.info(Log.getTenantMarker(this.frameContext),
                        "For tenant:{}, {} business objects were added to the dataset: {}", 
                        this.indexingCtx.getTenant(),
                        this.count,
                        this.dataSet.getId());
            }
            this.dataSetProgressMonitor.updateProgress(
                    this.indexingCtx.getTenant(), 
                    this.dataSet.getId(),
                    this.count, 
                    "Running",
                    IndexingUtils.mxNormalToGMT(ctx, IndexingUtils.now(ctx)));
        }

        private PartitionWriter<String> makeNewInitPartitionWriter(String boType) throws IOException {
            PartitionWriter<String> initPartitionWriter = this.dataSet
                    .openInitPartitionWriter();
            if(this.boTypePriorityList != null && this.boTypePriorityList.contains(boType)) {
                this.partitionWriters.put(boType, initPartitionWriter);
            }else {
                this.partitionWriters.put("low", initPartitionWriter);
            }
            return initPartitionWriter;
        }

        private void removePartitionWriterEventListener(PartitionBean partitionBean) {
            if(partitionBean != null) {
                PartitionWriter<String> partitionWriter = partitionBean.getPartitionWriter();
                if(partitionWriter != null) {
                    IPartitionWriterEventListener listener = partitionBean.getEventListener();
                    if(listener != null) {
                        partitionWriter.unregisterEventListener(listener);
                    }
                }
            }
        }

        private boolean closePartitionWriter(PartitionBean partitionBean) {
            boolean success = true;
            if(partitionBean != null) {
                PartitionWriter<String> partitionWriter = partitionBean.getPartitionWriter();
                if(partitionWriter != null) {
                    try {
                        partitionWriter.close();
                        removePartitionWriterEventListener(partitionBean);
                    } catch (Exception e) {
                        Log.OLOGGER.error(Log.getTenantMarker(this.frameContext),
                                "Error while closing the partition type:{} for priority-type:{} in data set:{}",
                                partitionWriter.getPartitionType(), 
                                partitionBean.getPartitionPriorityType(),
                                partitionWriter.getDataSetId(),
                                e);
                        success = false;
                    }
                }
            }
            return success;
        }

        private String getBOPartitionPriorityType(Context ctx, List<String> priorityList, String inputBOType) {
            String boPriorityType = "low";
            if(priorityList != null && ! priorityList.isEmpty()) {
                try {
                    String lineage = TypeLineage.getLineage(ctx, inputBOType);
                    if(lineage != null && ! lineage.isEmpty()) {
                           Set<String> muBOTypes = 
                                   Arrays.stream(lineage.split("\u0007")).collect(Collectors.toSet());
                            if(muBOTypes != null && ! muBOTypes.isEmpty()) {
                                /*Retain from list all elements that are contained in the specified collection, i.e., 
                                retain only the BO type that is contained in the botypepriority defined in config.xml*/
                                muBOTypes.retainAll(priorityList);
                                if(! muBOTypes.isEmpty()) {
                                    boPriorityType = inputBOType;
                                }
                            }
                    }else {
                        Log.BLOGGER.warn(Log.getTenantMarker(this.frameContext), 
                                "Type: \"{}\" in tenant: {} is not a valid BO type in the system and will be ignored from the botypepriority defined in config.xml",
                                inputBOType, this.indexingCtx.getTenant());
                    }
                }catch (Exception e) {
                    Log.BLOGGER.warn(Log.getTenantMarker(this.frameContext),
                            "Type: \"{}\" in tenant: {} is not a valid BO type in the system and will be ignored from the botypepriority defined in config.xml",
                            inputBOType, 
                            this.indexingCtx.getTenant(),
                            e);
                }

            }
            return boPriorityType;
        }

        @Override
        public void onEnd(long deltaT) throws Exception {
            boolean allPartitionsWrittenSuccessfully = true;
            if(this.ownershipVectorsComputationContext != null) this.ownershipVectorsComputationContext.close();
            this.dataSetProgressMonitor.endProgress(this.indexingCtx.getTenant(), this.dataSet.getId(), this.count,
                    IndexingUtils.mxNormalToGMT(this.frameContext, IndexingUtils.now(this.frameContext)));
            for(Map.Entry<String, PartitionBean> entry: this.partitionBeans.entrySet()) {
                PartitionBean partitionBean = entry.getValue();
                allPartitionsWrittenSuccessfully = closePartitionWriter(partitionBean) && allPartitionsWrittenSuccessfully;
                }
            if(this.partitionPrioritizerContext != null) this.partitionPrioritizerContext.close();
            if(!allPartitionsWrittenSuccessfully) {
                Log.OLOGGER.error(Log.getTenantMarker(this.frameContext),
                        "At least one partition wasn't written correctly to the dataSet:{} under dataSetRootPath:{}. Please check logs for more details!", 
                        this.dataSet.getId(),
                        this.dataSet.getRootPath().getFileName().toString());
                throw new Exception("At least one partition wasn't written correctly to the dataSet: "+ this.dataSet.getId()+" under dataSetRootPath: "+this.dataSet.getRootPath().getFileName().toString());
            }
        }
    }

}
