package com.calnera.search.index.impl;
import com.exalead.papi.helper.CheckpointInfo;
import com.calnera.search.index.ConfigModeler;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.validate.IndexRepairer;
import com.calnera.search.index.validate.ValidateIndexXL;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

import static com.calnera.search.Log.BLOGGER;
import static com.calnera.search.Log.OLOGGER;
import static com.calnera.search.Log.getTenantMarker;

public class IndexerImplXL implements Indexer {

    private static String GLOBAL_CONFIG_HASH = "";

    private String tenant;




    @Deprecated
    @Override
    public String validateIndexingLegacy(Context ctx, String[] args) throws MatrixException {

        long consolidateStartTimestamp = System.currentTimeMillis();

        // pre-requisites
        Config config = Config.getInstance(ctx);

        OLOGGER.info(getTenantMarker(tenant), "validate searchindex {}", Arrays.toString(args));

        CrawlerCache.reloadXLCache(ctx);

        if(!checkIndexSchema(ctx, config, false)){
            OLOGGER.info(getTenantMarker(tenant),
                    "Index definition mismatch.  \"set system searchindex\" command will need to be run again to use index server. Reloading config and continuing for now!");
            config = Config.reload(ctx);
        }

        Config.resetMIBActive(ctx);

        String notificationId = null;
        notificationId = args[0];

        if (args.length != 5 || args[1].isEmpty() || args[2].isEmpty() ) {
            OLOGGER.error(getTenantMarker(tenant), "Invalid Arguments passed to the validate searchindex command.");
            OLOGGER.error(getTenantMarker(tenant), "Passed Arguments are as below:");
            Stream.of(args).forEach(arg -> OLOGGER.error(getTenantMarker(tenant),"Argument: {}", arg));
            return "";
        }

        boolean validateTaxonomies = Boolean.parseBoolean(args[1]);
        boolean validateRelationships = Boolean.parseBoolean(args[2]);

        String toDate = "";
        String gmtString  = IndexingUtils.mxNormalToGMT(ctx, args[4]);
        if( null != gmtString && !gmtString.isEmpty()) {
            toDate = args[4];
        } else {
            try {
                toDate = IndexingUtils.getMxNormalDateFromTSInMillis(ctx, String.valueOf(consolidateStartTimestamp));
            } catch (MatrixException e) {
                throw new RuntimeException(e);
            }
        }

        String fromDate = "";
        gmtString = IndexingUtils.mxNormalToGMT(ctx, args[3]);
        if (null != gmtString && !gmtString.isEmpty()) {
            fromDate = args[3];
        }

        ValidateIndexXL.TimeInterval timeInterval = new ValidateIndexXL.TimeInterval(fromDate, toDate);

        List<String> fileTypes = Arrays.asList("boRepairIds", "boDeleteIds",
                "coRepairIds", "coDeleteIds",
                "aclRepairIds", "aclDeleteIds");

        Map<String, String > filesMap = new HashMap<>();


        boolean ha = config.getCrawlerConfig().isHA();
        ExecutorService executorService;
        if (ha){
            executorService = Executors.newFixedThreadPool(2);
        } else {
            executorService = Executors.newFixedThreadPool(1);
        }

        Map<String,String> sxiFileMap = new HashMap<>();
        Set<String> allSearchGroups = new HashSet<>();

        for (String searchGroup : config.getCrawlerConfig().getConnections().keySet()) {
            String searchGroupNormalized = searchGroup.equalsIgnoreCase("defaultcollabspacegroup") ? "" : searchGroup;

            // Do not collect the default search group
            if (!searchGroupNormalized.isEmpty()) {
                allSearchGroups.add(searchGroupNormalized);
            }
        }

        boolean isSingleConnection = config.getCrawlerConfig().getConnections().keySet().size() == 1 &&
                config.getCrawlerConfig().getConnections().containsKey("defaultcollabspacegroup");

        for (String searchGroup : config.getCrawlerConfig().getConnections().keySet()) {
            String searchGroupNormalized = searchGroup.equalsIgnoreCase("defaultcollabspacegroup") ? "" : searchGroup;
            StringBuilder CSSGDir = new StringBuilder("cssg_" + (!searchGroupNormalized.isEmpty() ? searchGroupNormalized : ""));

            for (List<Connection> connections : config.getCrawlerConfig().getConnections().get(searchGroup)) {
                Map<String, Connection> rootsConnections = ValidateIndexXL.buildSearchAPIRootConnections(ctx, connections, ha);

                if(rootsConnections.size() == 0) {
                    OLOGGER.error(getTenantMarker(tenant), "No active search servers in this search group and hence skipping validations for {} search group.", connections.stream().map(Connection::getHost).collect(Collectors.joining(",")));
                    continue;
                }

                List<ValidateIndexXL.ValidateCVHost> cvHosts = new ArrayList<>();
                for (Map.Entry<String, Connection> entry : rootsConnections.entrySet()) {
                    int cvHostIndex = Integer.parseInt(entry.getValue().getBuildGroup().replaceAll("[^0-9]+",""));
                    Map<String, ValidateIndexXL.ValidateIdsFileReaderWriter> chunkFilesMap = new HashMap<>();

                    String serverType = ha ? cvHostIndex == 0 ? "primary" : "secondary" : "";

                    String validate_countsFilName = "validate_searchindex_counts_" + serverType + "_" + Long.toString(consolidateStartTimestamp) + ".log";
                    String validate_objectsFileName = "validate_searchindex_objects_" + serverType + "_" + Long.toString(consolidateStartTimestamp) + ".log";
                    String repairScriptFileName = "validate_searchindex_repair_" + serverType + "_" + Long.toString(consolidateStartTimestamp) + ".tcl";

                    File countsFile = null;
                    File objectsFile = null;
                    File repairScriptFile = null;

                    try {
                        countsFile = IndexingUtils.createFile(ctx, "sxi", "validate", validate_countsFilName);
                        objectsFile = IndexingUtils.createFile(ctx, "sxi", "validate", validate_objectsFileName);
                        repairScriptFile = IndexingUtils.createFile(ctx, "sxi", "validate", repairScriptFileName);

                        sxiFileMap.put(validate_countsFilName, countsFile.getCanonicalPath());
                        sxiFileMap.put(validate_objectsFileName, objectsFile.getCanonicalPath());
                        sxiFileMap.put(repairScriptFileName, repairScriptFile.getCanonicalPath());

                    } catch (IOException e) {
                        OLOGGER.error(getTenantMarker(tenant), "Error during validate searchindex for cvhostIndex: {}; server type: {}", cvHostIndex, ha ? serverType : "Single Server CV", e);
                        System.err.println("Error during validate searchindex for cvhostIndex: " + cvHostIndex + "; server type: " + (ha ? serverType : "Single Server CV"));
                        continue;
                    }

                    for(String fileType : fileTypes) {
                        
                        try {
                            chunkFilesMap.put(fileType, new ValidateIndexXL.ValidateIdsFileReaderWriter(ctx,fileType, ha, cvHostIndex, consolidateStartTimestamp));
                        } catch (Exception e) {
                            OLOGGER.error(getTenantMarker(tenant), "Unable to create the validate searchindex ids tmp files for {} associated with cvHostIndex: {}", fileType, cvHostIndex, e);
                            return "";
                        }
                    }

                    OutputStreamWriter countsWriter = null;
                    OutputStreamWriter objectsWriter = null;
                    IndexRepairer indexRepairer = null;
                    try {
                        indexRepairer = new IndexRepairer(repairScriptFile);

                        countsWriter = new OutputStreamWriter(new FileOutputStream(countsFile));
                        objectsWriter = new OutputStreamWriter(new FileOutputStream(objectsFile));

                        objectsWriter.write("");
                        objectsWriter.flush();

                        countsWriter.write("");
                        indexRepairer.write(indexRepairer.startTcl());

                        cvHosts.add(new ValidateIndexXL.ValidateCVHost(entry.getValue(), null, countsWriter, objectsWriter, indexRepairer, timeInterval,  chunkFilesMap, searchGroupNormalized.isEmpty() && !allSearchGroups.isEmpty() ? allSearchGroups.stream().collect(Collectors.joining(",", "!", "")) : searchGroupNormalized));
                    } catch (Exception e) {
                        OLOGGER.error(getTenantMarker(tenant), "Validate searchindex error for cvhostIndex: {}; server type: {}", cvHostIndex, ha ? serverType : "Single Server CV", e);
                        System.err.println("Validate searchindex error for cvHostIndex: " + cvHostIndex + "; server type: " + (ha ? serverType : "Single Server CV"));
                    }


                }

                try {
                    // Get Object Ids for Repair.
                    List<Future<?>> futureList = new ArrayList<>();

                    if (validateTaxonomies) {
                        futureList.addAll(ValidateIndexXL.getTaxonomies(ctx, config, cvHosts, notificationId, true, executorService));
                        ValidateIndexXL.getFileStatus(ctx, config.getDataModelConfig(), cvHosts, notificationId);
                    }

                    ValidateIndexXL.getACLStatus(ctx, config, cvHosts);
                    ValidateIndexXL.writeIdsToRepairScripts(cvHosts, true, true);

                    if (validateRelationships) {
                        OLOGGER.info(getTenantMarker(tenant),"Validating Relationships...");
                        futureList.addAll(ValidateIndexXL.getTaxonomies(ctx, config, cvHosts, notificationId, false, executorService));
                    }

                    for(Future<?> future : futureList) {
                        future.get();
                    }
                    ValidateIndexXL.writeIdsToRepairScripts(cvHosts, true);
                    ValidateIndexXL.writeIdsToRepairScripts(cvHosts, false);
                } catch (Exception e) {
                    OLOGGER.error(getTenantMarker(tenant), "Validate searchindex error for server type: {}", ha ? "HAServer CV" : "Single Server CV", e);
                    System.err.println("Validate searchindex error for server type: " + (ha ? "HA Server CV" : "Single Server CV"));
                } finally {
                    try{
                        for (ValidateIndexXL.ValidateCVHost cvHost : cvHosts) {
                            cvHost.close();
                        }
                        String findID = "validate_" + Long.toString(consolidateStartTimestamp) + (isSingleConnection ? "" : "_" + CSSGDir + "_" + connections.stream().map(connection -> connection.getHost() + "_" + Integer.toString(connection.getConsolidationPort() - 52)).collect(Collectors.joining("_")));
                        String zipFile = IndexingUtils.createSXIZip(ctx, "validate", findID, sxiFileMap);
                        filesMap.put(findID + ".zip", zipFile);
                    } catch (Exception e) {
                        OLOGGER.error(getTenantMarker(tenant), "Validate searchindex error for server type: {}", ha ? "HAServer CV" : "Single Server CV", e);
                        System.err.println("Validate searchindex error for server type: " + (ha ? "HA Server CV" : "Single Server CV"));
                        throw new MatrixException(e);
                    }
                }

            }
        }
        if (!isSingleConnection) {
            if (!filesMap.isEmpty()) {
                String zipFile = IndexingUtils.createSXIZip(ctx, "validate", "validate_" + Long.toString(consolidateStartTimestamp), filesMap);
            }
        }
        return "";
    }

    @Override
    public String checkIndexing(Context ctx, String[] args) throws MatrixException {
        OLOGGER.info(getTenantMarker(tenant),
                "Check indexing schema {}",  Arrays.toString(args));

        Config config = Config.reload(ctx);
        if (config != null) {

            try {
                if(checkIndexSchema(ctx, config, false)) {
                    OLOGGER.info(getTenantMarker(tenant), "Check indexing: Index schema valid.");
                    return new String("Index schema valid.");
                }
            } catch (MatrixException e) {
                BLOGGER.warn(getTenantMarker(tenant),
                        "Check indexing: unable to connect to index server.");
                return new String("Unable to connect to index server.");
            }
        }

        OLOGGER.warn(getTenantMarker(tenant), "Check indexing: Index schema not valid!");
        return new String("Index schema not valid!");
    }


    @Override
    public boolean updateIndexSchemaCheckPoint(Context ctx) throws MatrixException {

        Config config = Config.reload(ctx);
        IndexingServiceXL service = new IndexingServiceXL(this.tenant, config.getCrawlerConfig());
        //setting the config in indexing
        //Update config_mc if 'mx' context, config_cc in all context
        if (!ctx.isTenant()) {
            service.setIndexingStatsAndCommit(ctx, "config_mc", config.getMainConfig().getXmlHash());
        }

        return service.setIndexingStatsAndCommit(ctx, "config_cc", config.getCustomConfig().getXmlHash());

    }

    @Override
    public boolean checkIndexSchema(Context ctx, Config config, boolean isCheckingAnyCtx) throws MatrixException {

        String consoBoxCheckpointName;
        String tenantPrefix = Config.getTenant(ctx);
        OLOGGER.info(getTenantMarker(tenant), "checkIndexSchema on context: {}", tenantPrefix);

        try {

            IndexingServiceXL service = new IndexingServiceXL(this.tenant, config.getCrawlerConfig());
            String globalCheckpoint = "";

            // get global hash from indexing box
            CheckpointInfo cpInfo = service.getService(ctx).getCheckpoint("config_mc", isCheckingAnyCtx);
            if (null == cpInfo){
                OLOGGER.error(getTenantMarker(tenant), "Retrieved NULL checkpoint info of global MainConfig from cloudview! Please set system searchindex!");
                return true;
            }

            globalCheckpoint = cpInfo.getValue();

            if (BLOGGER.isDebugEnabled()) {
                BLOGGER.debug(getTenantMarker(tenant), "Global checkpoint \"{}\" in cloudview is: {}", "config_mc", globalCheckpoint);
            }

            if ("0".equals(globalCheckpoint)) {
                globalCheckpoint = "";
            }

            if (BLOGGER.isDebugEnabled()) {
                BLOGGER.debug(getTenantMarker(tenant), "Global checkpoint cached in memory is: {}", GLOBAL_CONFIG_HASH);
            }
            if ((!GLOBAL_CONFIG_HASH.isEmpty()) && (!globalCheckpoint.equalsIgnoreCase(GLOBAL_CONFIG_HASH))) {
                if (BLOGGER.isDebugEnabled()) {
                    BLOGGER.debug(getTenantMarker(tenant), "Global checkpoint changed. previous value={}, current value={}", GLOBAL_CONFIG_HASH, globalCheckpoint);
                }
                GLOBAL_CONFIG_HASH = globalCheckpoint;

                if (ctx.isTenant()) {
                    if (BLOGGER.isDebugEnabled()) {
                        BLOGGER.debug(getTenantMarker(tenant), "Since currently it is in tenant {}, a change to global hash indicates change to the global config. So reload config here.", tenantPrefix);
                    }
                    try {
                        Config.reload(ctx);
                    } catch (Exception e) {
                        OLOGGER.error(getTenantMarker(tenant), "Failed to update checkpoint during indexing, but indexing operation can still continue", e);
                    }
                    return true;
                }
            }

            //update cache checkpoint with what just received from cloudview
            GLOBAL_CONFIG_HASH = globalCheckpoint;

            consoBoxCheckpointName = "config_cc";
            String consoBoxCheckpoint;
            String mainConfigHash;
            String customConfigHash; //this is just hash of custom xml contents

            // get consolidation box hash
            consoBoxCheckpoint = service.getConsoBoxStats(ctx, consoBoxCheckpointName, isCheckingAnyCtx);

            mainConfigHash = config.getMainConfig().getXmlHash();
            customConfigHash = config.getCustomConfig().getXmlHash();

            String currrentEffectiveConfigHash = mainConfigHash + customConfigHash;
            String newHash = IndexingUtils.getHash(currrentEffectiveConfigHash);

            // log any failure left by the last setIndexProperty()
            checkSetConfigZipError(ctx, newHash);

            boolean isPCSUsed;

            isPCSUsed = ConfigModeler.isLocalCustomConfig(ctx);

            if (BLOGGER.isDebugEnabled()) {
                BLOGGER.debug(getTenantMarker(tenant), "Context {} {} in cloudview is {}    CustomConfig object hash in memory is: {}",
                        new Object[]{tenantPrefix, consoBoxCheckpointName, consoBoxCheckpoint, customConfigHash});
            }

            if ((Objects.isNull(consoBoxCheckpoint) || consoBoxCheckpoint.isEmpty())) {
                if (BLOGGER.isDebugEnabled()) {
                    BLOGGER.debug(getTenantMarker(tenant), "No {} checkpoint is found for context: {}. Most likely searchindex has not been set to it! Check furtherly...", consoBoxCheckpointName, tenantPrefix);
                }

                boolean hasLocalCustomConfig = !ConfigParserUtil.readConfigCustomInXML(ctx).isEmpty();
                if (hasLocalCustomConfig && isPCSUsed) {
                    BLOGGER.warn(getTenantMarker(tenant), "This context has local custom config in DB, but no custom_cc in CV. Please check if custom config was set successfully on this tenant!");
                    BLOGGER.warn(getTenantMarker(tenant), "Reload config won't fix the insync, and it will impact PCS. So no reload for now.");
                    return true;
                } else if (hasLocalCustomConfig && !isPCSUsed) {
                    if (ctx.isTenant() && !mainConfigHash.equalsIgnoreCase(globalCheckpoint)) {
                        if (BLOGGER.isDebugEnabled()) {
                            BLOGGER.debug(getTenantMarker(tenant), "This context has no local custom config in DB, and no custom_cc in CV, and its MainConfig hash is different from the global checkpoint. Therefore reload config");
                        }
                        return false;
                    } else if (ctx.isTenant() && mainConfigHash.equalsIgnoreCase(globalCheckpoint)) {
                        if (BLOGGER.isDebugEnabled()) {
                            BLOGGER.debug(getTenantMarker(tenant), "This context has no local custom config in DB, and no custom_cc in CV, and its MainConfig hash is same as the global checkpoint. Therefore don't reload config.");
                        }
                        return true;
                    }
                } else if (!hasLocalCustomConfig) {
                    if (!mainConfigHash.equalsIgnoreCase(globalCheckpoint)) {
                        if (BLOGGER.isDebugEnabled()) {
                            BLOGGER.debug(getTenantMarker(tenant), "There is no local or global custom config in DB. The MainConfig hash is different from the global checkpoint. Therefore reload config");
                        }
                        return false;
                    }
                }
            }

            if (isPCSUsed &&
                    !Objects.isNull(customConfigHash) &&
                    !customConfigHash.isEmpty() &&
                    !Objects.isNull(consoBoxCheckpoint) &&
                    !consoBoxCheckpoint.isEmpty() &&
                    !customConfigHash.equalsIgnoreCase(consoBoxCheckpoint)) {

                if (BLOGGER.isDebugEnabled()) {
                    BLOGGER.debug(getTenantMarker(tenant), "Custom config hash and Checkpoint {} mismatch. Reload config.", consoBoxCheckpointName);
                }
                return false;
            }

            if (!mainConfigHash.equalsIgnoreCase(globalCheckpoint)) {
                if (BLOGGER.isDebugEnabled()) {

                    BLOGGER.debug(getTenantMarker(tenant), "Context {} {} in cloudview is: {}   MainConfig object hash in memory is: {} ",
                            new Object[]{tenantPrefix, "config_mc", globalCheckpoint, mainConfigHash});
                    BLOGGER.debug(getTenantMarker(tenant), "Checkpoint mismatch. Reload config.");
                }
                return false;
            }

        } catch (Exception e) {
            OLOGGER.error(getTenantMarker(tenant), "checkIndexSchema: failed");
            throw new MatrixException(e);
        }
        if (BLOGGER.isDebugEnabled()) {
            BLOGGER.debug(getTenantMarker(tenant), "No need to reload config");
        }
        return true;

    }

    //check if setprop had failed previously for the latest config, add it to warn log
    private void checkSetConfigZipError(Context ctx, String hash) throws Exception {

        String traceFilePath = Environment.getValue(ctx, "MX_TRACE_FILE_PATH");
        String sxiDir = traceFilePath + File.separator + "sxi" + File.separator + "config" + File.separator + Config.getTenant(ctx);
        File sxiPath = new File(sxiDir);
        File[] sxiFiles = sxiPath.listFiles((dir, name) -> (name.contains(hash + "_FAILED") && name.endsWith(".zip")));
        if (!Objects.isNull(sxiFiles) && sxiFiles.length > 0) {
            for (File sxiFile : sxiFiles) {
                BLOGGER.warn(getTenantMarker(tenant), "Found failed file from setIndexProperty: {}", sxiFile.getAbsoluteFile());
            }
        }
    }

}
