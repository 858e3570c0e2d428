package com.calnera.search.index.impl;

import com.exalead.mercury.mami.helper.v10.core.AnalysisConfigListHelper;
import com.exalead.mercury.mami.helper.v10.core.IndexSchemaListHelper;
import com.exalead.mercury.mami.helper.v10.core.SearchLogicListHelper;
import com.exalead.mercury.mami.indexing.v10.BinaryFieldConfig;
import com.exalead.mercury.mami.indexing.v10.CategoryFieldConfig;
import com.exalead.mercury.mami.indexing.v10.SignedFieldConfig;
import com.exalead.mercury.mami.indexing.v10.ValueFieldConfig;
import com.exalead.mercury.mami.search.v20.FullTextPrefixHandler;
import com.exalead.mercury.mami.search.v20.SearchLogic;
import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.helper.FCSHelper;
import com.calnera.search.index.helper.IndexingProgressMonitor;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.index.progressmonitor.DataSetProgressMonitor;
import com.calnera.search.util.StringArrayUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class indexes objects.
 * 
 *
 */
public class IndexerImplXL implements Indexer {

    /** Defines the different Types of clear searchindex actions that can be performed 
     *  1) TENANT_CLEARSEARCHINDEX : It resets the top level checkpoints, the data set checkpoints and the crawl and vault checkpoints.
     *  2) STATSONLY : It resets the top level checkpoints and the data set checkpoints.
     */ 
    public enum ClearSearchIndex {
        
       STATSONLY("STATS_ONLY")
     , TENANT_CLEARSEARCHINDEX("TENANT_CLEAR_SEARCHINDEX");

     private String clearSearchIndexType;

     ClearSearchIndex(String clearSearchIndexType) {
          this.clearSearchIndexType = clearSearchIndexType;
     }

     public String toString() {
          return this.clearSearchIndexType;
     }
     
    }
    
    private String tenant;
    private DataModelConfig dmCfg; 

    public String clearIndex(Context iContext, String[] iArgs)
            throws MatrixException {

        Config config = Config.getInstance(iContext);
        Log.OLOGGER.info(Log.getTenantMarker(tenant), "Clear searchindex {} ",
                Arrays.toString(iArgs));
           
        //Remove the event monitor; a failure is only logged
        try{
            removeEventMonitor(iContext, Config.getEventMonitorName(iContext));
        } catch (Exception anyException) {
            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Clear searchindex: Failed to remove eventMonitor");
        }
        
        try {
            if (iArgs.length != 1) {
                throw new MatrixException(
                        "Invalid number of arguments: " + iArgs.length + ".  Usage: clear searchindex");
            }

            IndexingServiceXL service = new IndexingServiceXL(tenant,
                    config.getCrawlerConfig());
            
            //Store current checkpoint state on MULTI_CATEGORY-MQLConsumer
            String multiCategoryConsumerCheckPoint = service.getConsoBoxStats(iContext, "config_mc", false);
            //Store current checkpoint state on CHANGE_CLASSIFICATION-MQLConsumer
            Map<String, String> ccMqlConsumerCheckPoint = service.listConsoBoxStats(iContext, "config_cc", false);
            
            // Reset DB and clear the FCS queues
            IndexingActionXL indexingAction = new IndexingActionXL(iContext,
                    config);
            indexingAction.resetDb(config.getCrawlerConfig().getConnections());
            FCSHelper.clearFCSQueues(iContext);


            if (iContext.isTenant()) {
                clearIndexCheckPoints(iContext, config, iArgs, ClearSearchIndex.TENANT_CLEARSEARCHINDEX);
            }
            //Restore the checkpoint state at MULTI_CATEGORY-MQLConsumer
            if(!iContext.isTenant() && !Objects.isNull(multiCategoryConsumerCheckPoint) && !multiCategoryConsumerCheckPoint.isEmpty()){
                service.getService(iContext).setCheckpoint(multiCategoryConsumerCheckPoint, "config_mc", true);
            }
            //Restore the checkpoint state at CHANGE_CLASSIFICATION-MQLConsumer
            Iterator<String> iterator = ccMqlConsumerCheckPoint.keySet().iterator();
            while(iterator.hasNext()){
               String key = iterator.next();
               String chkPt =  ccMqlConsumerCheckPoint.get(key);
               if(!Objects.isNull(chkPt) && !chkPt.isEmpty()){
                  service.getService(iContext).setCheckpoint(chkPt, key, true);
               }
            }
            
        } catch (Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Clear searchindex error!", e);
            throw new MatrixException(e);
        }
        finally {
            SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(iContext));
        }
        return "";
    }

    public String clearIndexStats(Context iContext, String[] iArgs)
            throws MatrixException {

        Config config = Config.getInstance(iContext);
        Log.OLOGGER.info(Log.getTenantMarker(tenant), "Clear index stats {}", Arrays.toString(iArgs));
        try {
            if (iArgs.length > 6) {
                throw new MatrixException("clear index stats: Invalid number of arguments");
            }
            return clearIndexCheckPoints(iContext, config, iArgs, ClearSearchIndex.STATSONLY);
        } catch (MatrixException e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Clear index stats error!", e);
            throw e;
        } finally {
            SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(iContext));
        }
    }

    /*
     * Function to clear (Both top-level and crawl & vault data set) checkpoints in SXI
     */
    private String clearIndexCheckPoints(Context iContext, Config config, String[] iArgs, ClearSearchIndex operation
                                          ) throws MatrixException {
        // Start TX
        iContext.start(true);
        try {
            resetCaches(iContext);
            String[] matchedVaults = IndexingUtils.matchVaults(iContext, iArgs[0]);
            String[] indexedVaults = IndexingUtils.computeIndexedVaults(iContext, config);
            if (!StringArrayUtils.contains(indexedVaults, matchedVaults) && !"*".equals(iArgs[0])) {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "you specified a vault that is not configured for indexing");
                throw new MatrixException("you specified a vault that is not configured for indexing");
            }

            matchedVaults = StringArrayUtils.intersection(matchedVaults, indexedVaults);
            List<String> vaultList = new ArrayList<>(Arrays.asList(matchedVaults));

            if (config.isMIBActive(iContext)) {
                vaultList.add("MIB_ALL_VAULTS");
                vaultList.add("__system__");
            }

            String tenantName = Config.getTenant(iContext);
            IndexingServiceXL service = new IndexingServiceXL(tenantName, config.getCrawlerConfig());

            ProgressMonitor monitor = new IndexingProgressMonitor(iContext);
            DataSetProgressMonitor dataSetMonitor = new DataSetProgressMonitor(service.getService(iContext));
            DataSetProgressMonitor binaryDataSetMonitor = new DataSetProgressMonitor(service.getService(iContext), true);

            switch (operation) {

                case STATSONLY:
                    if ("*".equals(iArgs[0])) {
                        monitor.setIndexingStats("acl", "");
                    }

                    for (String vault : vaultList) {
                        monitor.setIndexingStats(vault, "");
                        monitor.setIndexingStats("REL_" + vault, "");

                        Map<String, String> dataSetChkList;
                        if ("MIB_ALL_VAULTS".equals(vault)) {
                            dataSetChkList = binaryDataSetMonitor.getDataSetCheckPoints(Config.getTenant(iContext), vault);
                        } else {
                            dataSetChkList = dataSetMonitor.getDataSetCheckPoints(Config.getTenant(iContext), vault);
                        }
                        for (String key : dataSetChkList.keySet()) {
                            try {
                                monitor.setIndexingStats(key.substring(IndexingUtils.computeCheckpointPrefix(iContext).length()), "");
                            } catch (MatrixException matExp) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenantName), "Error while clearing dataSetCheckPoint: {} on tenant:{}", new Object[] {key, tenantName, matExp});
                            }
                        }
                    }
                    service.cleanupThreadLevelCheckPoints(iContext);
                    break;

                case TENANT_CLEARSEARCHINDEX:

                    monitor.setIndexingStats("serial", "");
                    monitor.setIndexingStats("acl", "");
                    monitor.setIndexingStats("accesschk_", "");

                    for (String vault : vaultList) {
                        monitor.setIndexingStats(vault, "");
                        monitor.setIndexingStats("REL_" + vault, "");

                        Map<String, String> dataSetChkList;
                        if ("MIB_ALL_VAULTS".equals(vault)) {
                            dataSetChkList = binaryDataSetMonitor.getDataSetCheckPoints(Config.getTenant(iContext), vault);
                        } else {
                            dataSetChkList = dataSetMonitor.getDataSetCheckPoints(Config.getTenant(iContext), vault);
                        }
                        for (String key : dataSetChkList.keySet()) {
                            try {
                                monitor.setIndexingStats(key.substring(IndexingUtils.computeCheckpointPrefix(iContext).length()), "");
                            } catch (MatrixException matExp) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenantName), "Error while clearing dataSetCheckPoint: {} on tenant:{}", new Object[] {key, tenantName, matExp});
                            }
                        }
                    }

                    cleanupCrawlAndVaultChkCheckpoints(vaultList, monitor);

                    IndexingServiceXL xlservice = new IndexingServiceXL(tenantName,
                            config.getCrawlerConfig());
                    xlservice.cleanupThreadLevelCheckPoints(iContext);
                    break;

                default:
                    Log.OLOGGER.error(Log.getTenantMarker(tenantName), "Clear searchindex was requested on invalid Clear SearchIndex Type: {}", operation.toString());

            }
        } catch (Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while clearing index stats!", e);
        }
        // Finish and commit TX
        finally {
            iContext.commit();
        }
        return "";
    }

    /**
     * Checks the index database names and the programs used by taxonomies and fields before indexing.
     */
    private void preIndexingCheck(Context iContext, Config iConfig,
            boolean iAssemblyBuild) throws MatrixException {

        CrawlerConfig crawlerConfig = iConfig.getCrawlerConfig();

        for (Connection connection : crawlerConfig.getAllConnections()) {
            int length = connection.getBuildGroup().length();
            for (int i = 0; i < length; i++) {

                char current = connection.getBuildGroup().charAt(i);
                
                //Allow only letters, digits, '-' and '_'
                if (!Character.isLetterOrDigit(current) // Check for characters and numbers
                        && !((current == '-') || (current == '_')) // Check for '-' and '_' characters
                ) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "For mami config index url: '{}', "
                            + "Index database name '{}' contains the character '{}', which is not supported by the ADK",
                            connection.getCfgIndexUrl(),
                            connection.getBuildGroup(),
                            Character.valueOf(current).toString());
                    throw new MatrixException("For mami config index url: '"
                            + connection.getCfgIndexUrl()
                            + "', Index database name '"
                            + connection.getBuildGroup() + "' contains "
                            + "the character '"
                            + Character.valueOf(current).toString()
                            + "', which is not supported by the ADK");
                }
            }
        }

        if (iAssemblyBuild) {
                return;
        }
        
        Taxonomy[] taxos = iConfig.getDataModelConfig().taxonomies();
        for (int i = 0; i < taxos.length; i++) {
            try {
                IndexingUtils.checkPresenceOfProgram(iContext, taxos[i].getSelectable());
                crawlerConfig.removeMissingPrograms(taxos[i].getSelectable());
            } catch (MatrixException e) {
                String errorMessage = "WARNING: Skipping TAXONOMY: "
                        + taxos[i].getName() + " using program: "
                        + taxos[i].getSelectable()
                        + " not found in database.\n";
                e.addMessage(errorMessage);
                Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage, e);
                crawlerConfig.appendMissingPrograms(taxos[i].getSelectable());
            }
        }

        IndexedVault[] vaults = iConfig.getDataModelConfig().indexedVaults();
        if (vaults.length == 0) {
            throw new MatrixException("No vault is configured for indexing.");
        }
        for (int i = 0; i < vaults.length; i++) {
            Field[] fields = vaults[i].indexedBOFields();
            for (int j = 0; j < fields.length; j++) {
                try {
                    IndexingUtils.checkPresenceOfProgram(iContext, fields[j].getSelectable());
                    crawlerConfig.removeMissingPrograms(fields[j]
                            .getSelectable());
                } catch (MatrixException e) {
                    String errorMessage = "WARNING: Skipping FIELD: "
                            + fields[j].getName() + " using program: "
                            + fields[j].getSelectable()
                            + " not found in database.\n";
                    e.addMessage(errorMessage);
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage, e);
                    crawlerConfig.appendMissingPrograms(fields[j]
                            .getSelectable());
                }
            }
        }
    }

    /**
     * Indexes a list of objects either fully or only updating a field.
     */

    public void index(Context iContext, String[] iVaults,
            String[] iRelationships, boolean update) throws MatrixException {

        Config config = Config.getInstance(iContext);

        iContext.start(false);

        try {

            IndexingUtils.runCommand(iContext, "history $1",
                    new String[] { "off" });

            IndexingServiceXL service = IndexingServiceXL
                    .makeIndexingService(tenant, config);
            try {
                PushAPI api = service.getService(iContext);
                IndexingActionXL action = new IndexingActionXL(iContext, config);

                if (iVaults != null && iVaults.length != 0) {
                    try (IndexingContextXL indexingContext = IndexingContextXLFactory.make(iContext, config, "*", LatticeType.BUSINESSOBJECT)) {
                        action.run(api, 
                                indexingContext, 
                                iVaults, 
                                update, 
                                true, 
                                new JDLDataLoaderFactory(indexingContext.getTypesPerIndexedType(), 
                                                         config.getCrawlerConfig().getIndexDurationWarning(),
                                                         indexingContext.getMatrixDateFormatter()),
                                false   );
                    }
                }

                if (iRelationships != null && iRelationships.length != 0) {
                    try (IndexingContextXL indexingContext = IndexingContextXLFactory.make(iContext, config, "*", LatticeType.RELATIONSHIP)) {
                        action.run(api, 
                                indexingContext, 
                                iRelationships,
                                update, 
                                false, 
                                new JDLDataLoaderFactory(indexingContext.getTypesPerIndexedType(),
                                                         config.getCrawlerConfig().getIndexDurationWarning(),
                                                         indexingContext.getMatrixDateFormatter()),
                                false  );
                    }
                }
            } catch (InterruptedException interruptException) {
                Thread.currentThread().interrupt();
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "running index interrupted!", interruptException);
            } catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "running index error!", e);
            }

            IndexingUtils.runCommand(iContext, "history $1",
                    new String[] { "on" });

        } finally {
            iContext.commit();
            SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(iContext));
        }
    }

    private void addCategoryField(String iCategoryFieldName,
            String iIndexSchemaName, IndexSchemaListHelper iSchemaList)
            throws Exception {
        if (iSchemaList.hasField(iIndexSchemaName, iCategoryFieldName)) {
            return;
        }

        CategoryFieldConfig config = new CategoryFieldConfig()
                .withMultivalued(false).withRamBased(true).withVersion(0)
                .withRetrievable(true).withSearchable(true)
                .withImplementation("strbtree")
                .withFieldName(iCategoryFieldName);

        iSchemaList.addField(iIndexSchemaName, config);

    }

    private void addValueFieldLite(String iValueFieldName,
            String iIndexSchemaName, IndexSchemaListHelper iSchemaList,
            AnalysisConfigListHelper iAnalysisList, String iAnalysisName,
            String iIndexingProcessorsName,
            SearchLogicListHelper searchLogics, String iSearchLogicName,
            boolean iRamBased, boolean iDrop) throws Exception {

        if (iSchemaList.hasField(iIndexSchemaName, iValueFieldName)) {
            return;
        }

        ValueFieldConfig valueConfig = new ValueFieldConfig();
        valueConfig.setFieldName(iValueFieldName);
        valueConfig.setSearchable(true);
        valueConfig.setRetrievable(true);
        valueConfig.setMultivalued(true);
        valueConfig.setRamBased(iRamBased);
        valueConfig.setSortMultivaluedValues(!iDrop);
        valueConfig.setDeltaRefEncodeMultivaluedValues(!iDrop);

        iSchemaList.addField(iIndexSchemaName, valueConfig);

    }

    private void addValueField(String iValueFieldName,
            String iIndexSchemaName, IndexSchemaListHelper iSchemaList,
            AnalysisConfigListHelper iAnalysisList, String iAnalysisName,
            String iIndexingProcessorsName, SearchLogicListHelper searchLogics,
            String iSearchLogicName, boolean iRamBased, boolean iDrop) throws Exception {

        if (iSchemaList.hasField(iIndexSchemaName, iValueFieldName)) {
            return;
        }
        
        int maxMatches = dmCfg.getMaxMatches();

        addValueFieldLite(iValueFieldName, iIndexSchemaName, iSchemaList,
                iAnalysisList, iAnalysisName, iIndexingProcessorsName,
                searchLogics, iSearchLogicName, iRamBased, iDrop);

        iAnalysisList.addStandardContentTarget(iAnalysisName,
                iIndexingProcessorsName, iValueFieldName, false,
                iValueFieldName, true, 0, /* morpho */
                0, /* lemma */
                true, /* stopword */
                iValueFieldName, /* indexField */
                false, /* splitting */
                false, /* spelling */
                true, /* autoLookup */
                false, /* redundancy */
                null, /* configName */
                false, /* positions */
                false, /* semantic */
                false);

        SearchLogic sl = searchLogics.getSearchLogic(iSearchLogicName);
        FullTextPrefixHandler fqf;

        if ((sl.getUQLConfig()
                .getQueryPrefixHandlerByName(iValueFieldName)) != null) {
            sl.getUQLConfig().removeQueryPrefixHandlerByName(iValueFieldName);
        }

        fqf = SearchLogicListHelper.makeNonSemanticFullTextPrefixHandler(
                iValueFieldName, null, iValueFieldName,
                FullTextPrefixHandler.MatchingMode.EXACT);
        if (null == fqf) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant),
                    "Failed to make FullTextPrefixHandler for "
                            + iValueFieldName);
            return;
        }
        fqf.withPatternSearch(false);
        fqf.withPatternMaxMatches(maxMatches);
        fqf.setIndexFieldWeights("2");
        fqf.withSemanticContent(false)
                .withTokenizationConfig(null).withDictionaryName(null);
        fqf.setMatchingMode(FullTextPrefixHandler.MatchingMode.EXACT);
        sl.getUQLConfig().getQueryPrefixHandler().add(fqf);

    }

    private void addBinaryField(String iBinaryFieldName,
            String iIndexSchemaName, IndexSchemaListHelper iSchemaList,
            AnalysisConfigListHelper iAnalysisList, String iAnalysisName,
            String iIndexingProcessorsName,
            boolean iSearchable, boolean iRetrievable,
            boolean iRamBased, boolean iMakeTarget, String iFieldValue)
            throws Exception {
        if (iSchemaList.hasField(iIndexSchemaName, iBinaryFieldName)) {
            return;
        }

        BinaryFieldConfig binaryFieldConfig = new BinaryFieldConfig();
        binaryFieldConfig.setFieldName(iBinaryFieldName);
        binaryFieldConfig.setSearchable(iSearchable);
        binaryFieldConfig.setRetrievable(iRetrievable);
        binaryFieldConfig.setRamBased(iRamBased);
        binaryFieldConfig.setMultivalued(false);

        iSchemaList.addField(iIndexSchemaName, binaryFieldConfig);

        if (iMakeTarget) {
            iAnalysisList.addStandardContentTarget(iAnalysisName,
                iIndexingProcessorsName, iFieldValue, false, iBinaryFieldName,
                iSearchable, 0, /* morpho */
                0, /* lemma */
                iRetrievable, iBinaryFieldName, /* indexField */
                false, /* splitting */
                false, /* spelling */
                true, /* autoLookup */
                false, /* redundancy */
                null, /* configName */
                false, /* positions */
                false, /* semantic */
                false);
                }
    }

    private void addTenantByPass18xField(String iIndexSchemaName,
            IndexSchemaListHelper iSchemaList,
            AnalysisConfigListHelper iAnalysisList, String iAnalysisName,
            String iIndexingProcessorsName, SearchLogicListHelper searchLogics,
            String iSearchLogicName) throws Exception {

        int maxMatches = dmCfg.getMaxMatches();

        if (iSchemaList.hasField(iIndexSchemaName, "tenantvalue")) {
            return;
        }

        SearchLogic sl = searchLogics.getSearchLogic(iSearchLogicName);

        ValueFieldConfig valueConfig = new ValueFieldConfig();
        valueConfig.setFieldName("tenantvalue");
        valueConfig.setSearchable(true);
        valueConfig.setRetrievable(true);
        valueConfig.setMultivalued(false);
        valueConfig.setRamBased(true);

        iSchemaList.addField(iIndexSchemaName, valueConfig);

        iAnalysisList.addStandardContentTarget(iAnalysisName,
                iIndexingProcessorsName, "tenant", false, "tenantvalue",
                true, 0, /* morpho */
                0, /* lemma */
                true, /* stopword */
                "tenantvalue", /* indexField */
                false, /* splitting */
                false, /* spelling */
                true, /* autoLookup */
                false, /* redundancy */
                null, /* configName */
                false, /* positions */
                false, /* semantic */
                false);

        FullTextPrefixHandler fqf;

        fqf = SearchLogicListHelper.makeNonSemanticFullTextPrefixHandler(
                "tenantvalue", null, "tenantvalue",
                FullTextPrefixHandler.MatchingMode.EXACT);
        if (null == fqf) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant),
                    "Failed to make FullTextPrefixHandler for "
                            + "tenantvalue");
            return;
        }
        fqf.withPatternSearch(false);
        fqf.withPatternMaxMatches(maxMatches);
        fqf.setIndexFieldWeights("2");
        fqf.withSemanticContent(false)
                .withTokenizationConfig(null).withDictionaryName(null);
        fqf.setMatchingMode(FullTextPrefixHandler.MatchingMode.EXACT);
        sl.getUQLConfig().getQueryPrefixHandler().add(fqf);

    }

    private void addHashThumbnail(String iIndexSchemaName, IndexSchemaListHelper iSchemaList, AnalysisConfigListHelper iAnalysisList, 
    		String iAnalysisName, String iIndexingProcessorsName, SearchLogicListHelper searchLogics, String iSearchLogicName) 
    				throws Exception {
		if (!iSchemaList.hasField(iIndexSchemaName, "hashforassemblythumbnail")) {
	
	    	SignedFieldConfig signedFieldConfig = new SignedFieldConfig();
	    	signedFieldConfig.setFieldName("hashforassemblythumbnail");
	    	signedFieldConfig.setSearchable(true);
	    	signedFieldConfig.setRetrievable(true);
	    	signedFieldConfig.setMultivalued(false);
	    	signedFieldConfig.setRamBased(true);
	    	
	    	iSchemaList.addField(iIndexSchemaName, signedFieldConfig);
		}

		if (!iAnalysisList.hasContextMapping(iAnalysisName, iIndexingProcessorsName, "hashforassemblythumbnail")) {
	    	iAnalysisList.addStandardContentTarget(iAnalysisName,
	                iIndexingProcessorsName, "hashforassemblythumbnail", false, "hashforassemblythumbnail",
	                true, 0, /* morpho */
	                0, /* lemma */
	                true, /* stopword */
	                "hashforassemblythumbnail", /* indexField */
	                false, /* splitting */
	                false, /* spelling */
	                true, /* autoLookup */
	                false, /* redundancy */
	                null, /* configName */
	                false, /* positions */
	                false, /* semantic */
	                false);
		}
    }

    @Deprecated
    /*
     * Shouldn't be used in new code.
     */
    public void updateFieldValues(Context iContext, String[] iBusinessObjectList,
            String[] iRelationshipList, String iField, String iValue)
            throws MatrixException {

        index(iContext, iBusinessObjectList, iRelationshipList, true);
    }
}
