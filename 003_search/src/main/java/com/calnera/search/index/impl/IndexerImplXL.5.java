package com.calnera.search.index.impl;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.FCSHelper;
import com.calnera.search.index.helper.FCSQueuesHelper;
import com.calnera.search.index.helper.IndexingProgressMonitor;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.index.iterator.PartitionPrioritizer;
import com.calnera.search.index.multimql.MQLProcessPool;
import com.calnera.search.index.status.StatusIndexXL;
import com.calnera.search.util.StringArrayUtils;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.MDC;

public class IndexerImplXL implements Indexer {

    public static class VaultWithStats{
        private String vault;
        private int count;
        public VaultWithStats(String v, int p) {
            vault = v;
            count = p;
        }
        public String getVault() { return this.vault; }
        public int getCount() { return this.count; }
    }

    private String tenant;

    
    private void forceIndexing(IndexingServiceXL service, Context context, boolean waitForSearchable) throws MatrixException {
        PushAPI pushAPI = service.getService(context);
        
        if(pushAPI instanceof ConfiguredServerGroupMPAPI){
            Map listOfSynchronizedTargets = null;
            try {
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler about to synchronize all targets");
                }
                listOfSynchronizedTargets = ((ConfiguredServerGroupMPAPI)pushAPI).synchronizeAllTargets();
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler done synchronizing all targets");
                }
            } catch(Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to synchronize index: " + e.getMessage(), e);
            }
            
            if(waitForSearchable) {
                try {
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler about to trigger indexing job");
                    }
                    pushAPI.triggerIndexingJob();
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler done trigger indexing job");
                    }
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to trigger indexing job: " + e.getMessage(), e);
                }
                try {
                    boolean areSearchable;
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler about to wait for documents to be searchable");
                    }
                    areSearchable = ((ConfiguredServerGroupMPAPI)pushAPI).areDocumentsSearchable(listOfSynchronizedTargets, true, true);
                    while (areSearchable == false) {
                        if (Log.BLOGGER.isDebugEnabled()) {
                            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting for indexing jobs with serials \'" + listOfSynchronizedTargets.values().stream().map(value -> value.toString()).collect(Collectors.joining(",")) + "\' to be searchable");
                        }
                        Thread.sleep(1000);
                        areSearchable = ((ConfiguredServerGroupMPAPI)pushAPI).areDocumentsSearchable(listOfSynchronizedTargets, true, true);
                    }
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Documents for indexing jobs \'" + listOfSynchronizedTargets.values().stream().map(value -> value.toString()).collect(Collectors.joining(",")) + "\' are now searchable");
                    }
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while checking if documents are searchable: " + e.getMessage(), e);
                }
            }
        } else {
            BigInteger id = null;
            try {
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler about to synchronize");
                }
                id = pushAPI.synchronize();
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler done with synchronize");
                }
            } catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant),"Unable to synchronize index: " + e.getMessage(), e);
            }
            if (waitForSearchable) {
                try {
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler about to trigger indexing job");
                    }
                    pushAPI.triggerIndexingJob();
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler done with trigger indexing job");
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to trigger indexing job: " + e.getMessage(), e);
                }
                try {
                    boolean areSearchable;
    
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler about to wait for documents to be searchable");
                    }
                    areSearchable = pushAPI.areDocumentsSearchable(id, true, true);
                    while (areSearchable == false) {
                        if (Log.BLOGGER.isDebugEnabled()) {
                            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting for indexing job with serial \'" + id + "\' to be searchable");
                        }
                        Thread.sleep(1000);
                        areSearchable = pushAPI.areDocumentsSearchable(id, true, true);
                    }
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Documents for indexing job \'" + id + "\' are now searchable");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while checking if documents are searchable: " + e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * API for counting the full indexing
     */
    @Deprecated
    public String countFull(Context context, String[] args) throws MatrixException {
        return runIndexingCount(context, true, args[0]);
    }
    
    /**
     * API for counting the partial indexing
     */
    @Deprecated
    public String countPartial(Context context, String[] args) throws MatrixException {
        return runIndexingCount(context, false, args[0]);
    }

    @Deprecated
    public String runIndexingCount(Context context, boolean fullIndexing, String vault) throws MatrixException{
        Log.OLOGGER.info(Log.getTenantMarker(tenant), "Count *****{} index on vault <<{}>>", ( fullIndexing ? "full" : "partial"), vault);
        Log.OLOGGER.info(Log.getTenantMarker(tenant), "This operation has been deprecated from 2017x!!!");
        throw new MatrixException("This operation has been deprecated from 2017x!!!");
    }

    @Deprecated
    public String stopIndexing(Context context, String[] args) throws MatrixException {
        final String notSupportedMessage = "stop searchindex command is removed from the product.\n"
                + " Please refer to clear searchindex command documentation for resetting index status.\n"
                + " > clear searchindex statsonly [vault PATTERN];";
        return notSupportedMessage;
    }

    public String status(Context context, String[] args) throws MatrixException {
        Log.OLOGGER.info(Log.getTenantMarker(tenant), "Check indexing status {} on tenant:{}", Arrays.toString(args), Config.getTenant(context));
        try {
            String vaultPattern = "";
            boolean verbose = false;
            switch(args.length) {
                case 1:
                    vaultPattern = args[0];
                    break;
                case 2:
                    vaultPattern = args[0];
                    if("verbose".equalsIgnoreCase(args[1])) { verbose = true; }
                    break;
                default: {
                    throw new MatrixException("Invalid number of arguments");
                }
            }
            // reset caches before the status
            resetCaches(context);
    
            List<String> vaults  = CrawlerCache.getVault(context, vaultPattern);
            List<String> vaultsWithMIB = new ArrayList<>(vaults);

            Config config = Config.getInstance(context);
            StringBuilder resultToPrint = new StringBuilder(); 
            
            try (StatusIndexXL status = new StatusIndexXL(context, verbose)) {
                
                if(config.isMIBActive(context)) {
                    vaultsWithMIB.add("MIB_ALL_VAULTS");
                    vaultsWithMIB.add("__system__");
                }
                for (String vault : vaultsWithMIB) {
                    String statusData = status.retrieveVaultStatus(vault);
                    if(statusData != null && !statusData.trim().isEmpty()){
                        try (JsonReader jsonReader = Json.createReader(new StringReader(statusData))) {
                            JsonObject crawlerStatusAsJsonObject = jsonReader.readObject();
                            String startTime = !crawlerStatusAsJsonObject.containsKey("vaultStartDate") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, crawlerStatusAsJsonObject.getString("vaultStartDate"));
                            String endTime = !crawlerStatusAsJsonObject.containsKey("vaultEndDate") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, crawlerStatusAsJsonObject.getString("vaultEndDate"));
                            String lastSuccessfulIndex = !crawlerStatusAsJsonObject.containsKey("lastSuccessfulIndex") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, crawlerStatusAsJsonObject.getString("lastSuccessfulIndex"));
                            String indexAchivedStatus = !crawlerStatusAsJsonObject.containsKey("lastIndexed") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, crawlerStatusAsJsonObject.getString("lastIndexed"));

                            IndexStats stats = new IndexStats(
                                    indexAchivedStatus,
                                    crawlerStatusAsJsonObject.getInt("numberOfObjects"),
                                    crawlerStatusAsJsonObject.getInt("numberOfRels"),
                                    crawlerStatusAsJsonObject.getString("mode"),
                                    crawlerStatusAsJsonObject.getString("crawlerStatus"),
                                    startTime,
                                    crawlerStatusAsJsonObject.getInt("duration"),
                                    endTime,
                                    crawlerStatusAsJsonObject.getString("indexStatus"),
                                    lastSuccessfulIndex);    
                            resultToPrint.append(crawlerStatusAsJsonObject.getString("vault"));
                            stats.print(resultToPrint, false, verbose);
                            resultToPrint.append("\n");
                        }
                    }
                    // Dataset status is printed only in verbose mode.
                    if(verbose) {
                        resultToPrint.append(buildDataSetStatus(context,"MIB_ALL_VAULTS".equals(vault)? status.retrieveDataSetStatus(vault,true):status.retrieveDataSetStatus(vault)));
                     }
                }
                // Load ACL status along with vault status
                String aclJsonString = status.retrieveAclStatus();
                if(aclJsonString != null && !aclJsonString.trim().isEmpty()){
                    try (JsonReader jsonReader = Json.createReader(new StringReader(aclJsonString))) {
                        JsonObject crawlerStatusAsJsonObject = jsonReader.readObject();
                        String startTime = !crawlerStatusAsJsonObject.containsKey("vaultStartDate") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, crawlerStatusAsJsonObject.getString("vaultStartDate"));
                        String endTime = !crawlerStatusAsJsonObject.containsKey("vaultEndDate") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, crawlerStatusAsJsonObject.getString("vaultEndDate"));
                        String lastSuccessfulIndex = !crawlerStatusAsJsonObject.containsKey("lastSuccessfulIndex") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, crawlerStatusAsJsonObject.getString("lastSuccessfulIndex"));
                        String indexAchivedStatus = !crawlerStatusAsJsonObject.containsKey("lastIndexed") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, crawlerStatusAsJsonObject.getString("lastIndexed"));

                        IndexStats aclStats = new IndexStats(
                                indexAchivedStatus,
                                crawlerStatusAsJsonObject.getInt("numberOfObjects"),
                                crawlerStatusAsJsonObject.getInt("numberOfRels"),
                                crawlerStatusAsJsonObject.getString("mode"),
                                crawlerStatusAsJsonObject.getString("crawlerStatus"),
                                startTime,
                                crawlerStatusAsJsonObject.getInt("duration"),
                                endTime,
                                crawlerStatusAsJsonObject.getString("indexStatus"),
                                lastSuccessfulIndex);
                        resultToPrint.append(crawlerStatusAsJsonObject.getString("vault"));
                        aclStats.print(resultToPrint, true, verbose);
                        resultToPrint.append("\n");
                    }
                }
            } catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error getting status of index server:{}", e.toString(), e);
                throw new MatrixException(e);
            }
            if(verbose) {
                resultToPrint.append(FCSHelper.statusFCSQueues(context));
            }
            Log.OLOGGER.info(Log.getTenantMarker(tenant), "The indexing status is: {}", resultToPrint.toString());
            return resultToPrint.toString();
        } catch(MatrixException e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), e.toString(), e);
            throw e;
        }
    }
      
    @Deprecated
    public IndexStats status(Context context, String vault) throws MatrixException {  
        Log.OLOGGER.info(Log.getTenantMarker(tenant), "status searchindex on vault '{}'", vault);
        try {
            ProgressMonitor monitor = new IndexingProgressMonitor(context);
            String s = monitor.getIndexingStats(vault, false);
            String statsFromDate = IndexingUtils.convertIndexTStoQueryDate(context, monitor.getIndexingStats("vaultchk_"+vault, false));
            if(s==null || s.isEmpty())
                return null;
            return IndexStats.parseIndexStats(context, s, statsFromDate); 
        } catch(Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Check indexing status error.", e);
            throw new MatrixException(e);
        }
    }

    
    private static void resumeFCSQueues(Context context) throws MatrixException {
        Config config = Config.getInstance(context);
        CrawlerConfig crawlerConfig = config.getCrawlerConfig();
        if (crawlerConfig.derObjConfig.useNewOctrees)
            return;
        FCSQueuesHelper.resumeFCSQueues(context, crawlerConfig, FCSHelper.getFcsURLLookup(context),
                FCSHelper.getLocationPortLookup(context));
        ProgressMonitor progressMonitor = new IndexingProgressMonitor(context);
        while (!FCSQueuesHelper.isThreadpoolEmpty(context, FCSHelper.getFcsURLLookup(context))
                && !checkForInterruption(context, progressMonitor)) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        FCSQueuesHelper.stopFCSQueues(context, FCSHelper.getFcsURLLookup(context));
    }
    
    private static boolean checkForInterruption(Context context, ProgressMonitor monitor) throws MatrixException {
        boolean ret = false;
        try (Context frameContext = context.getFrameContext("INDEXCHECK")) {
            String vaults = IndexingUtils.runCommand(frameContext, "list $1", new String[] {"vault"});
            StringTokenizer st = new StringTokenizer(vaults, "\n");
            
            while(st.hasMoreElements()) {
                ret = monitor.checkForInterruption(st.nextToken(), false);
                
                // Stop at the first vault that reports an interruption
                if(ret) { break; }
            }
        }
        
        return ret;
    }

    public String resume(Context context, String[] args) throws MatrixException {
        Log.OLOGGER.info(Log.getTenantMarker(tenant) ,"Resume searchindex {}", Arrays.toString(args));
        Context linkedContext = null;
        try {
            switch(args.length) {
                // Default resume modes
                case 1:
                    linkedContext = context.getFrameContext(Thread.currentThread().getName());
                    MDC.put("sxiUID", (args[0]) + "_all");
                    Log.OLOGGER.info(Log.getTenantMarker(tenant),"Running resume searchindex for init partitions and then for error  partitions");
                    EnumSet<CrawlDataSet.PartitionType> defaultPartitionTypes = EnumSet.of(CrawlDataSet.PartitionType.INIT, CrawlDataSet.PartitionType.ERROR);
                    EnumSet<LatticeType> latticeTypes = EnumSet.of(LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP);
                    resumeIndexing(linkedContext, args[0], defaultPartitionTypes, latticeTypes);
                    resumeFCSQueues(context);
                    break;
                // Individual resume mode
                case 2:
                    linkedContext = context.getFrameContext(Thread.currentThread().getName());
                    ResumeSearchIndexType typeOfResume = ResumeSearchIndexType.getResumeSearchIndexType(tenant, args[1]);
                    Log.OLOGGER.info(Log.getTenantMarker(tenant), "Running resume searchindex type: \'{}\'", typeOfResume.toString());

                    switch (typeOfResume) {
                        case INIT_ONLY:
                            resumeIndexing(linkedContext, args[0], EnumSet.of(CrawlDataSet.PartitionType.INIT), EnumSet.of(LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP));
                            break;
                        case ERROR_ONLY:
                            resumeIndexing(linkedContext, args[0], EnumSet.of(CrawlDataSet.PartitionType.ERROR), EnumSet.of(LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP));
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    MDC.put("sxiUID", (args[1]) + "_" +args[3]);
                    String resumeIndexingType = args[4];
                    linkedContext = context.getFrameContext(Config.getTenant(context)+ "_resume_" + resumeIndexingType);
                    return "lastindexed_" + resumeIndexing(linkedContext, args[0], args[1], CrawlDataSet.PartitionType.valueOf(args[2]), args[3], resumeIndexingType);
                default: {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid number of arguments. Args: {}",Arrays.toString(args));
                    throw new MatrixException("Invalid number of arguments. Args: " + Arrays.toString(args));
                }
            }
            return "";
        } catch (MatrixException e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Resume indexing error!", e);
            throw e;
        } finally {
            if(linkedContext != null) {
                linkedContext.shutdown();
            }
        }
    }
    
    /**
     * ResumeIndexing run for the vaults subject to indexing 
     * @param context
     * @param classOfObjects the vault pattern
     * @throws MatrixException 
     */
    public void resumeIndexing(Context context, final String classOfObjects, EnumSet<CrawlDataSet.PartitionType> partitionTypes, final EnumSet<LatticeType> latticeTypes) throws MatrixException {
        String tenant = "";
        IndexingServiceXL papiService = null;
        Config config = null;
        try {
            tenant = Config.getTenant(context);
            captureSysDetailsForMonitoring("resume_searchindex");
            
            IndexerImplXL.resetCaches(context);
            config = Config.getInstance(context);
            
            // Size the connection pool to the crawler thread pool
            int numberConnections = config.getCrawlerConfig().getThreadpoolSize();
            IndexingUtils.resizeConnectionPool(context, numberConnections);
    
            // reload index def if the index schema does not match
            boolean isIndexSchemaOK = checkIndexSchema(context, config, false);
            if (!isIndexSchemaOK) {
                Log.OLOGGER.info(Log.getTenantMarker(tenant), "resumeIndexing: Index definition mismatch.  Reloading config and continuing!");
                config = Config.reload(context);
            }
            
            if (context.isTransactionActive()) {
                final String errorMessage = "Cannot start indexing if a transaction is already running";
                Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage);
                throw new Exception(errorMessage);
            }
            if (classOfObjects == null || classOfObjects.length() == 0) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid vault pattern: {} ", classOfObjects);
                throw new MatrixException("Invalid vault pattern: " + classOfObjects);
            }
            boolean isIncremental = false;
            preIndexingCheck(context, config, isIncremental);
            String[] vaults = IndexingUtils.matchVaults(context, classOfObjects);
            String[] configuredVaults = IndexingUtils.computeIndexedVaults(context, config);
            if (!StringArrayUtils.contains(configuredVaults, vaults) && !"*".equals(classOfObjects))
                throw new MatrixException("You specified a vault that is not configured for indexing");
            List<VaultWithStats> statsVaults = Arrays.asList(makeVaultsWithStats(StringArrayUtils.intersection(vaults, configuredVaults)));
            context.start(false);
            // turn history off for push
            IndexingUtils.runCommand(context, "history $1", new String[] {"off"});
            IndexingState state = new IndexingState(isIncremental, false, true, true, false, statsVaults, "", latticeTypes, "");
            XLHAConnector connector = new XLHAConnector(context, config, state);
            papiService = new IndexingServiceXL(tenant, config.getCrawlerConfig());
            try {
                Log.OLOGGER.info(Log.getTenantMarker(tenant), "Running resume searchindex for partition types: {}", partitionTypes.stream().map(p -> p.toString()).collect(Collectors.joining(",")));
                SynchronizationEngine engine = new SynchronizationEngine(context, papiService.getAllPapiService(), connector, "");
                engine.syncDocuments(partitionTypes);
            }
            catch (Exception ex) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while running resume index command on all datasets for partition-types:{}", partitionTypes.stream().map(p -> p.toString()).collect(Collectors.joining(",")), ex);
            }
        } catch (Exception ex) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while running resume index command on all datasets for partition-types:{}", partitionTypes.stream().map(p -> p.toString()).collect(Collectors.joining(",")), ex);
        } finally {
           
            // The following are cleanup tasks that are performed in both cases
            if(context.isTransactionActive()) { context.commit(); }
            context.start(false);
            // turn history back on
            IndexingUtils.runCommand(context, "history $1", new String[] {"on"});
            context.commit();
            CrawlerConfig crawlerConfig = config.getCrawlerConfig();
            // stop FCS queues if the new octrees infrastructure is not being used.

            if (!crawlerConfig.derObjConfig.useNewOctrees)
                FCSHelper.stopFCSQueues(context);
            SXIThreadPoolExecutor.shutDownTenantExecutor(tenant);
    
            // Cleanup the priority page queues.
            final String tennantStr = tenant;
            Stream.of(Boolean.TRUE, Boolean.FALSE)
                .forEach(priority -> PartitionPrioritizer.cleanupPartitionPriorityQueue(tennantStr, priority));

            //shutdown thread level cache.
            if(papiService != null) { papiService.cleanupThreadLevelCheckPoints(context); }

            try {
                MQLProcessPool.shutdown(tenant);
            } catch (MatrixException e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while closing MQL Process pool: \'{}\' of tenant:\'{}\'", e.getMessage(), tenant, e);
            }
            SXIThreadPoolExecutor.shutDownTenantExecutor(tenant);
        }
    }
}
