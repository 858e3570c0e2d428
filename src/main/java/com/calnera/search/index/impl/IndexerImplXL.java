package com.calnera.search.index.impl;
import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.ConfigModeler;
import com.calnera.search.index.IndexTimeStamp;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.helper.FCSHelper;
import com.calnera.search.index.helper.FCSQueuesHelper;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.index.helper.StructureGraph;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;
import matrix.db.Context;
import matrix.util.MatrixException;
import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.mercury.mami.helper.v10.core.SearchLogicListHelper;
import com.exalead.mercury.mami.indexing.v10.IndexSchema;
import com.exalead.mercury.mami.indexing.v10.IndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.SetIndexSchemaList;
import com.exalead.mercury.mami.master.v10.ApplyConfiguration;
import com.exalead.mercury.mami.master.v10.ApplyConfigurationResponse;
import com.exalead.mercury.mami.search.v20.SearchLogic;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSearchLogicList;
import com.exalead.papi.helper.CheckpointInfo;
import com.exalead.papi.helper.PushAPIException;
import com.exalead.search.v30.QueryExpansionConfig;
import com.calnera.search.index.DynamicPropertyManager;
import com.calnera.search.index.config.Connection;
import com.calnera.search.util.MillisecondTimer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import com.exalead.dictionary.v10.BuildDictionary;
import com.exalead.dictionary.v10.DictionaryConfigList;
import com.exalead.dictionary.v10.SetDictionaryConfigList;
import com.exalead.linguistic.v10.LinguisticConfig;
import com.exalead.linguistic.v10.SetLinguisticConfig;
import com.exalead.linguistic.v10.StandardTokenizer;
import com.exalead.linguistic.v10.StandardTokenizerOverride;
import com.exalead.linguistic.v10.TokenizationConfig;
import com.exalead.linguistic.v10.Tokenizer;
import com.exalead.mercury.mami.consolidation.v10.AdvancedAggregationConfig;
import com.exalead.mercury.mami.consolidation.v10.AdvancedConfig;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfig;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfigList;
import com.exalead.mercury.mami.consolidation.v10.SetConsolidationConfigList;
import com.exalead.mercury.mami.deploy.v10.CloudviewDeploymentInternalConfig;
import com.exalead.mercury.mami.deploy.v10.SetCloudviewDeploymentInternalConfig;
import com.exalead.mercury.mami.indexing.v10.AutomaticAnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.InactivityCommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.IndexingConfig;
import com.exalead.mercury.mami.indexing.v10.IndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.NumberOfTasksBasedCommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.PeriodicCommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.SetIndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.SizeBasedCommitTriggerCondition;
import com.exalead.mercury.mami.linguistic.service.LinguisticManager;
import com.exalead.mercury.mami.search.v20.Command;
import com.exalead.mercury.mami.search.v20.SearchAPIConfig;
import com.exalead.mercury.mami.search.v20.SearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SearchCommand;
import com.exalead.mercury.mami.search.v20.SetSearchAPIConfigList;
import exa.bee.StringValue;
import exa.bee.deploy.v10.ProcessInternalConfig;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import static com.calnera.search.Log.BLOGGER;
import static com.calnera.search.Log.OLOGGER;
import static com.calnera.search.Log.getTenantMarker;
import com.calnera.search.index.helper.IndexingProgressMonitor;
import com.calnera.search.index.iterator.PartitionPrioritizer;
import com.calnera.search.index.multimql.MQLProcessPool;
import com.calnera.search.indexing.update.PartialUpdateExecutor;
import com.calnera.search.util.StringArrayUtils;
import com.calnera.search.util.StringUtils;
import java.util.HashSet;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.status.StatusIndexXL;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.StringTokenizer;
import org.slf4j.MDC;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.mercury.mami.helper.v10.core.AnalysisConfigListHelper;
import com.exalead.mercury.mami.helper.v10.core.IndexSchemaListHelper;
import com.exalead.search.v30.DynamicFieldElementSource;
import com.exalead.search.v30.FieldSource;
import com.calnera.search.index.AbstractDynPropFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.calnera.search.index.validate.IndexRepairer;
import com.calnera.search.index.validate.ValidateIndexXL;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import matrix.db.Environment;
import com.exalead.mercury.mami.indexing.v10.BinaryFieldConfig;
import com.exalead.mercury.mami.indexing.v10.CategoryFieldConfig;
import com.exalead.mercury.mami.indexing.v10.SignedFieldConfig;
import com.exalead.mercury.mami.indexing.v10.ValueFieldConfig;
import com.exalead.mercury.mami.search.v20.FullTextPrefixHandler;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.progressmonitor.DataSetProgressMonitor;
import java.util.Iterator;
import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.exalead.datamodel.mami.service.DataModelManager;
import com.exalead.datamodel.v10.DataModelClass;
import com.exalead.datamodel.v10.DataModelList;
import com.exalead.datamodel.v10.SetDataModelList;
import com.exalead.indexing.analysis.v10.AnalysisPipeline;
import com.exalead.indexing.analysis.v10.CustomDocumentProcessor;
import com.exalead.indexing.analysis.v10.DocumentProcessor;
import com.exalead.indexing.analysis.v10.MappingConfiguration;
import com.exalead.indexing.analysis.v10.PartMapping;
import com.exalead.indexing.analysis.v10.PartTarget;
import com.exalead.indexing.analysis.v10.SetAnalysisConfigList;
import com.exalead.mercury.mami.convert.v10.ConvertConfig;
import com.exalead.mercury.mami.convert.v10.SetConvertConfig;
import com.exalead.mercury.mami.indexing.service.IndexingManager;
import com.exalead.mercury.mami.indexing.v10.AlphanumFieldConfig;
import com.exalead.mercury.mami.search.service.SearchManager;
import com.exalead.mercury.mami.search.v20.BaseNumericalPrefixHandler;
import com.exalead.mercury.mami.search.v20.QueryPrefixHandler;
import com.exalead.search.v30.Facet;
import com.exalead.search.v30.Meta;
import com.exalead.search.v30.RelevanceConfig;
import com.exalead.search.v30.SortBy;
import com.exalead.search.v30.TermScoreConfig;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import com.exalead.mercury.mami.search.v20.BuildSuggest;
import com.exalead.mercury.mami.search.v20.IndexFieldSuggest;
import com.exalead.mercury.mami.search.v20.SetSuggestConfig;
import com.exalead.mercury.mami.search.v20.SimpleSuggestBuildTrigger;
import com.exalead.mercury.mami.search.v20.SuggestConfig;
import com.exalead.papi.helper.EnumerationMode;
import com.calnera.search.monitoring.FTSUsageMonitor;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Cloudview implementation of {@link Indexer}.
 * 
 * This class indexes objects.
 */
public class IndexerImplXL
    implements Indexer
{


    /**
     * Pairs a vault name with a count. makeVaultsWithStats fills in -1, startIndexing uses 0 for
     * the ADMINISTRATION entry it prepends, and filterVaultsWithNoEvents replaces the count with
     * the number read from the event monitor dump.
     */
    public static class VaultWithStats
    {
        private String vault;

        private int count;

        public VaultWithStats(String vault, int count)
        {
            this.vault = vault;
            this.count = count;
        }

        public String getVault()
        {
            return vault;
        }

        public int getCount()
        {
            return count;
        }
    }

    private final boolean _debug = true;
    public static final String ERRORS_FOUND_MSG = "errors found during data loading step!";

    private static final String MONITORING_SEPARATOR = "; ";
    
    /**
     * Splits the comma-separated object ids and type names of a partial update; each piece is
     * trimmed after the split, and the pattern is compiled once for all calls.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Static, so every instance in the JVM shares it whatever its tenant. checkIndexSchema keeps
     * here the last config_mc checkpoint it read. While it is empty, the change comparison is
     * skipped, so only a later change of that checkpoint can make a tenant context reload its
     * config.
     */
    private static String GLOBAL_CONFIG_HASH = "";
    
    /**
     * Document key under which runIndexing records the indexing date after a successful sync of
     * INIT partitions.
     */
    public static final String ALL_VAULTS_AND_ACL = "allvaultsacl";
   
    public static final String SXI_RESUME_SEARCHINDEX_TYPE = "SXI_RESUME_SEARCHINDEX_TYPE";
    
    /**
     * Tenant used for log markers and for every IndexingServiceXL built from this instance.
     * Several methods declare a local tenant from Config.getTenant(context), which hides this
     * field inside them.
     */
    private String tenant;
    
    /**
     * Set by setCloudviewConfiguration before it calls createInternalNonDynaFields. addValueField
     * and addTenantByPass18xField read getMaxMatches from it, so calling them before that
     * assignment would dereference null.
     */
    private DataModelConfig dmCfg;
    
    /**
     * Options for one indexing run, handed to XLHAConnector. As a non-static inner class it needs
     * an IndexerImplXL instance to be created. The vault list and lattice type set are stored as
     * given.
     */
    public final class IndexingState
    {

        public final boolean fullIndex;

        public final boolean resumeSearchIndex;

        public final boolean updateSearchIndex;

        public final boolean includeFiles;

        public final List<VaultWithStats> vaults;

        public final String types;

        public final EnumSet<LatticeType> latticeTypes;

        public final String whereClause;

        /**
         * Not final, unlike most options, so code holding the state can change it during the run.
         * runIndexing sets it exactly when a non-empty resume value is passed.
         */
        public boolean start_date_override;

        /**
         * Starts false in the constructor; it is not final, so it can be changed after
         * construction.
         */
        public boolean errors_found;

        /**
         * The parameter order differs from the field order: update comes before resume, and
         * includeFiles and start_date_override come before the vault list. Callers pass positional
         * booleans, so a swapped pair still compiles.
         */
        IndexingState( final boolean fullIndex, final boolean updateSearchIndex, final boolean resumeSearchIndex,
                       final boolean includeFiles, final boolean start_date_override,
                       final List<VaultWithStats> vaults, final String types,
                       final EnumSet<LatticeType> latticeTypes, final String whereClause )
        {
            this.errors_found = false;
            this.fullIndex = fullIndex;
            this.updateSearchIndex = updateSearchIndex;
            this.resumeSearchIndex = resumeSearchIndex;
            this.includeFiles = includeFiles;
            this.start_date_override = start_date_override;

            this.vaults = vaults;
            this.types = types;
            this.latticeTypes = latticeTypes;
            this.whereClause = whereClause;
        }
    }
    
    @Deprecated
    public IndexerImplXL(){
        this.tenant = "******";
    }
    
    public IndexerImplXL(String tenant){
        this.tenant = tenant;
    }
    
    /**
     * Takes the tenant from the context through Config.getTenant instead of from a caller-supplied
     * name.
     */
    public IndexerImplXL(Context context){
        this.tenant = Config.getTenant(context);
    }

    /**
     * Runs a full or incremental indexing over the given vaults. A full baseline run first empties
     * the index while keeping the config hash checkpoints. Then dataset data and checkpoints are
     * cleaned, a full run refreshes Person and Group objects, and INIT partitions are synced.
     * Finally, posts are awaited and the index forced when requested. Any failure is wrapped in
     * MatrixException. The finally block restores history, empties tenant crawl checkpoints and,
     * without new octrees, stops the FCS queues.
     */
    private void runIndexing(final Context ctx, final Config cfg,
                             @SuppressWarnings("rawtypes") final IndexingActionXL action,
                             final ProgressMonitor monitor,
                             final boolean fullIndex,
                             final boolean baseline,
                             final VaultWithStats[] vaultWithStats,
                             final boolean forceIndex,
                             final String whereClause,final String resumeSI,
                             final String fetchAclFileName
            , final Map<String, PushAPI> pushApis)
            throws MatrixException
    {
        // Not final because a full run replaces it after the Person/Group update, so the sync uses
        // a fresh service object.
        IndexingServiceXL indexingService =
            new IndexingServiceXL( this.tenant, cfg.getCrawlerConfig() );
        final CrawlerConfig derObjConfig = cfg.getCrawlerConfig();
        // The full list, ADMINISTRATION included, goes into the state seen by the connector, while
        // the filtered copy below drives stats, cleanup and error messages.
        final List<VaultWithStats> listVwS = Arrays.asList( vaultWithStats );
        final IndexingState state =
            new IndexingState( fullIndex, false, false, true, resumeSI.length() > 0, listVwS, "", EnumSet
                .of( LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP ), whereClause );

        // Drops the ADMINISTRATION entry that startIndexing prepends when ACL crawling is event
        // based, so its stats and dataset checkpoints are left alone here; the full list in the
        // state still contains it.
        final VaultWithStats[] vaultWithStatsWithoutADM = Arrays.stream( vaultWithStats )
                .filter( vwss -> !vwss.getVault().equals( "ADMINISTRATION" ) ).toList().toArray( new VaultWithStats[0]);

        try {
            // Opens the transaction in which history is switched off and the dataset cleanup runs;
            // it is committed before the sync starts.
            ctx.start( false );
            // History stays off for the whole run. The finally block switches it back on in a
            // fresh transaction, so both success and failure restore it.
            IndexingUtils.runCommand( ctx, "history $1", new String[]{"off"});
            // baseline comes from the clearIndex flag of startIndexing, which startIndexing forces
            // to false for incremental runs, so this block only runs for a full run that asked for
            // a clear.
            if (fullIndex && baseline) {
                // On a tenant context, the vault stats are set to "0" and the access, crawl and
                // vault checkpoints are emptied before the reset. The finally block empties the
                // crawl and vault checkpoints again after the run.
                if (ctx.isTenant()) {
                    for (int i=0 ; i<vaultWithStatsWithoutADM.length ; i++)
                        monitor.setIndexingStats( vaultWithStatsWithoutADM[i].vault, "0" );

                    monitor.setIndexingStats( "accesschk_", "" );
                    cleanupCrawlAndVaultChkCheckpoints( java.util.Arrays.stream(vaultWithStatsWithoutADM)
                            .map( VaultWithStats::getVault ).collect( java.util.stream.Collectors.toList() ), monitor );
                }
               
                
                try {
                    if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Baseline indexing. Before reset DB. Preserve configXMLHash stored in CV for all tenants. Current tenant: {}", Config.getTenant(ctx));
                    
                    // store any existing CV config hashes, they will be reset to their values after the reset db
                    String mcStats  = indexingService.getConsoBoxStats( ctx, "config_mc", false );
                    // Read before resetDb, since both values are written back after it; the raw
                    // map is keyed by checkpoint name and restored entry by entry below.
                    Map ccStats = indexingService.listConsoBoxStats( ctx, "config_cc", false );
                    
                    // Empties the index databases of the configured connections and then the FCS
                    // queues. The saved hashes are written back next, so the config hash
                    // checkpoints outlive the reset.
                    action.resetDb(cfg.getConnections());
                    FCSHelper.clearFCSQueues( ctx );
                    if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Baseline indexing. After reset DB. Set back checkpoints...");
                    // reset the CV config hashes to their previous values
                    if ( !ctx.isTenant() && ( !Objects.isNull( mcStats ) && !mcStats.isEmpty() ) )
                        indexingService.getService( ctx ).setCheckpoint( mcStats, "config_mc" , true);
                    // Every non-empty config_cc entry is restored whatever the context; empty or
                    // null values are skipped rather than written.
                    for ( String key : (Set<String>)ccStats.keySet() ) {
                        String value = (String)ccStats.get( key );
                        if ( !Objects.isNull( value ) && !value.isEmpty() )
                            indexingService.getService( ctx ).setCheckpoint( value, key, true );
                    }
                }
                catch ( Exception ex ) {
                    Log.OLOGGER.error( Log.getTenantMarker(tenant), "checkIndexSchema: failed" );
                    // Any failure in the reset block aborts the run as MatrixException before the
                    // datasets are touched; the outer catch wraps it once more.
                    throw new MatrixException( ex );
                }
                
            }

            // Business objects and relationships are both cleaned, independent of the lattice
            // types recorded in the state.
            final EnumSet<LatticeType> latticeTypes = EnumSet.of( LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP );
            // Removes the dataset data of the remaining vaults; fullIndex is passed through, so
            // the helper can tell a full run from an incremental one.
            IndexingUtils.cleanUpDataSets( ctx,
                                    derObjConfig,
                                    fullIndex,
                                    false,
                                    false,
                                    Arrays.stream( vaultWithStatsWithoutADM ).map( VaultWithStats::getVault )
                                        .collect( java.util.stream.Collectors.toList() ),
                                    latticeTypes );

            // Cleans the dataset checkpoints twice with only the first flag changed, true here and
            // false in the next call, so both variants are removed for the same vaults and lattice
            // types.
            IndexingUtils.cleanUpDataSetCheckPoints( ctx,
                                              derObjConfig,
                                              indexingService.getService( ctx ),
                                              true,
                                              false,
                                              false,
                                              Arrays.stream( vaultWithStatsWithoutADM ).map( VaultWithStats::getVault )
                                                  .collect( java.util.stream.Collectors.toList() ),
                                              latticeTypes );

            IndexingUtils.cleanUpDataSetCheckPoints( ctx,
                                              derObjConfig,
                                              indexingService.getService( ctx ),
                                              false,
                                              false,
                                              false,
                                              Arrays.stream( vaultWithStatsWithoutADM ).map( VaultWithStats::getVault )
                                                  .collect( java.util.stream.Collectors.toList() ),
                                              latticeTypes );

            // Commits the cleanup before anything else runs; updateIndexing below throws when a
            // transaction is still active.
            ctx.commit();
            
            // A full run first re-indexes Person and Group objects in all vaults with clear and
            // force enabled. If that throws, for instance because Group is not defined, it retries
            // with Person only, and a second failure escapes to the outer catch.
            if ( fullIndex )
            {
                try
                {
                    updateIndexing( ctx, "", "Person,Group", "", "", true, true );
                }
                catch(Exception e)
                {
                    Log.OLOGGER.warn( Log.getTenantMarker(tenant), "Update searchindex on BO Type:Person,Group failed. BO Type:Group may not exist on this environment."
                                    + "Executing update searchindex on type:Person only.");
                    updateIndexing( ctx, "", "Person", "", "", true, true );
                }

                // refresh
                indexingService = new IndexingServiceXL( this.tenant,cfg.getCrawlerConfig() );
            }

            // Connector for the sync; it carries the state built at the start, including the
            // unfiltered vault list.
            final XLHAConnector action_complete =
            		new XLHAConnector( ctx,cfg,state);
            // Taken before the sync, so the date stored on success marks when this run started,
            // not when it ended.
            final String indexingDate = IndexTimeStamp.getCurrentIndexingTime();
            
            // resumeSI, which startIndexing fills with the ACL start date, is the engine's last
            // constructor argument.
            final SynchronizationEngine engine =
                    new SynchronizationEngine( ctx, indexingService.getAllPapiService(), action_complete,
                                               resumeSI );

            final EnumSet<CrawlDataSet.PartitionType> initTypes =
                EnumSet.of( CrawlDataSet.PartitionType.INIT );
            
            // Only INIT partitions are synced here; ERROR partitions are reached through the
            // resume commands.
            final boolean isSuccess = engine.syncDocuments( initTypes );

            // The date document is updated only when syncDocuments reports success; on failure the
            // previously stored date stays.
            if ( isSuccess ) {
            	indexingService.updateIndexingDateDocument( ctx, new String[]{ALL_VAULTS_AND_ACL}, indexingDate, StructureGraph.DocumentType.INTERNAL );
            }

            // wait while FCS thread pools are emptied when new octrees are not used
            if ( !derObjConfig.derObjConfig.useNewOctrees) {
                // Polls once a second until the FCS thread pools are empty; an interrupt is
                // swallowed, so the loop keeps waiting.
                while ( !FCSQueuesHelper.isThreadpoolEmpty( ctx, FCSHelper.getFcsURLLookup( ctx ) ) )
                {
                    try
                    {
                        Thread.sleep( 1000 ); 
                    }
                    catch ( InterruptedException e )
                    {
                        // Ignore
                    }
                }
            }
            // && binds tighter than ||, so this reads forceIndex || (fullIndex &&
            // !ctx.isTenant()): a forced run on any context, or a full run on a non-tenant
            // context.
            if ( forceIndex || fullIndex && !ctx.isTenant() ) {
                
                // Hides the field for the rest of this block; the messages below report the
                // context's tenant.
                String tenant = Config.getTenant( ctx );
                // If the service cannot confirm that every post is done, the run fails here before
                // any forcing.
                final boolean successStartPosts = indexingService.waitForAllPostsToBeDone( ctx );
                if ( !successStartPosts ) {
                    String errorMessage = "Could not confirm that all CV posts were completed on vaults: " + Arrays.stream(vaultWithStatsWithoutADM).map( VaultWithStats::getVault ).collect( java.util.stream.Collectors.toList() ) + " of tenant: " + tenant + "; Please refer to crawler logs for specific details!";
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage);
                    throw new MatrixException(errorMessage);
                }
                // A failed post is only logged; the run still goes on to forceIndexing.
                if ( indexingService.isPostFailed( ctx ) ) {
                    String errorMessage = "At least one CV post has failed while processing vaults: " + Arrays.stream(vaultWithStatsWithoutADM).map( VaultWithStats::getVault ).collect( java.util.stream.Collectors.toList() ) + " of tenant: " + tenant + "; Please refer to crawler logs for specific details!";
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage);
				}
            	// Waits for documents to become searchable only when forceIndex is true; a full
            	// non-tenant run without force only synchronizes.
            	forceIndexing( indexingService, ctx , forceIndex);
            }

        }
        catch ( Exception e ) {
            // Catches everything, including the MatrixExceptions thrown above, and wraps it again.
            Log.OLOGGER.error( Log.getTenantMarker(tenant), "Exception while running indexation command!", e );
            throw new MatrixException( e );
        }
        finally {
            // Tenant runs empty the crawl and vault checkpoints even after a failure.
            if (ctx.isTenant())
                cleanupCrawlAndVaultChkCheckpoints(Arrays.stream(vaultWithStatsWithoutADM).map(VaultWithStats::getVault)
                    .collect( java.util.stream.Collectors.toList()), monitor);
            
            // Commits a transaction left open by a failure, then opens a new one just to switch
            // history back on.
            if ( ctx.isTransactionActive() )
            {
                ctx.commit();
            }

            ctx.start( false );
            IndexingUtils.runCommand( ctx , "history $1", new String[]{"on"});
            ctx.commit();	

            // Stops the FCS queues only in the old-octree mode, matching the waits done above.
            if ( !derObjConfig.derObjConfig.useNewOctrees ) {
                FCSHelper.stopFCSQueues( ctx );
            }
        }
    }

    /**
     * Runs an ACL-only crawl. History is switched off and committed at once, the schema check only
     * warns, and a SynchronizationEngine syncs access with an empty vault list in the state.
     * Exceptions propagate to the caller, and the finally block still restores history and stops
     * the FCS queues without new octrees.
     */
    public void runAclIndexing(final Context ctx, final CrawlerConfig config,
                                final ProgressMonitor monitor, final boolean fullIndex, final Map<String,PushAPI> pushApis,
                               final String fetchAclFileName) throws MatrixException {
        try {
            ctx.start( false );
            IndexingUtils.runCommand( ctx , "history $1", new String[]{"off"});
            // Commits right away, so the schema check and the sync do not run inside the
            // transaction opened for the history command.
            if (ctx.isTransactionActive()) {
                ctx.commit();
            }
            Config currentConfig = Config.getInstance(ctx);
            // A mismatch is only logged here, whereas the other entry points reload the config and
            // continue.
            if ( !checkIndexSchema( ctx, currentConfig, false ) ) {
                Log.BLOGGER.warn( Log.getTenantMarker(tenant), "Index definition mismatch.  \"set system searchindex\" command will need to be run again to use index server" );
            }
            
            // Records fullIndex and an empty vault list; includeFiles is false for ACL runs.
            final IndexingState state =
                new IndexingState( fullIndex, false, false, false, false, new ArrayList<>(), "", EnumSet
                .of( LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP ), "" );

            final XLHAConnector action_complete =
                new XLHAConnector( ctx, currentConfig, state );

            final IndexingServiceXL indexingService =
                new IndexingServiceXL( this.tenant, currentConfig.getCrawlerConfig() );

            // fetchAclFileName takes the slot where runIndexing passes its resume value;
            // startAclIndexing fills it with the ACL start date.
            final SynchronizationEngine engine =
                new SynchronizationEngine( ctx, indexingService.getAllPapiService(), action_complete,
                                           fetchAclFileName );
        	// Event-based ACL crawling syncs a pseudo vault named "acl" with count -1; otherwise
        	// the no-argument syncAccess is used.
        	if(Config.useEventBasedAclCrawling()){
        		engine.syncAccess(new VaultWithStats("acl",-1));
        	}
        	else{
        		engine.syncAccess();
        	}
        }
        finally {
            if ( ctx.isTransactionActive() )
            {
                ctx.commit();
            }

            ctx.start( false );
            IndexingUtils.runCommand( ctx , "history $1", new String[]{"on"});
            ctx.commit();	

                if ( !config.derObjConfig.useNewOctrees  ) {
                    FCSHelper.stopFCSQueues( ctx );
                }
        }
    }

    @Deprecated
    File createLogFile( final Context context, final String fileName,final String fileExtension ) throws MatrixException, IOException
    {
        return IndexingUtils.createFile( context, "sxi", fileName, fileExtension ) ;
    }

    @Deprecated
    ZipOutputStream createLogFileStream( File logFile )
    {
        return IndexingUtils.createZipOutputStream( logFile );
    }
    
	/**
	 * Holds the outcome of one configuration push. checkpointCV is the pushed hash, later suffixed
	 * with the applied version. status is "OK", "SKIP" or "FAILED". version stays -1 until a push
	 * stores the last version returned by applyConfiguration.
	 */
	static final class ConfigXMLCheckpoint {
		String checkpointCV;
		String status;
		int version=-1;	
	}

    /**
     * Stores the custom config XML in the DB, reloads the Config and pushes it with checkpoint
     * type "cc". The store runs in an update transaction that commitWithCheck closes in finally. A
     * failure there is rethrown, while a failure in the push step is only logged. Returns the
     * custom config as read back from the DB after the store.
     */
    public String setCustomIndexProperty( Context context,
            String customconfig, boolean isresumeReindex ) throws MatrixException
    {
        String customconfigbefore = null;
        //Put new config in Matrix
        try {
            context.start(true);
            context.getInterface().setIndexConfigCustom(context.getSession(), customconfig);
        }
        catch(Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error when applying new config to Matrix!",e);
            throw new MatrixException(e);
        }
        finally {
            context.commitWithCheck();
        }
        final Config cfg = Config.reload(context);
        final String customNewConfig = customconfig;
        // The two hashes computed here only feed debug logs; the push compares the hashes held by
        // the reloaded Config.
        final String customNewCfgHash = IndexingUtils.getHash(customNewConfig);
        if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "hash of the passedin custom config string: " + customNewCfgHash);

        // Read back after the commit, so the push and the return value use what the DB actually
        // holds.
        final String readConfigCustomInXML = ConfigParserUtil.readConfigCustomInXML(context);
        customconfigbefore = readConfigCustomInXML;
        final String readConfigCustomInXMLHash = IndexingUtils.getHash(readConfigCustomInXML);
        if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Saved the passedin custom config to DB, read and use its hash: {}", readConfigCustomInXMLHash);

        try {
        	//Get main config
        	final String mainConfig = ConfigParserUtil.readConfigInXML(context);
            // The main config is read from the DB too; both XML strings are only written into the
            // zip log, while the push itself uses cfg.
            setIndexPropertyCommon(context, cfg, mainConfig, readConfigCustomInXML, isresumeReindex,  "cc");
        }
        catch(MatrixException mfe) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error setting custom index property", mfe.getMessage());
        }

        return customconfigbefore;
    }

    /**
     * Stores the main config XML with the elements also present in the custom config removed,
     * reloads the Config and pushes with checkpoint type "mc". When the cleaned result is null or
     * empty, nothing is stored or pushed and "" is returned. Otherwise the return value is the
     * main config read back from the DB.
     */
    public String setIndexProperty( Context context, String mainconfig, boolean isresumeReindex ) throws MatrixException
    {
    	String mainconfigbefore = "";

    	// get customconfig
    	final String customconfig = ConfigParserUtil.readConfigCustomInXML(context);
        // ConfigModeler drops from mainconfig the elements duplicated in customconfig, so an
        // element present in the custom config is stored only there.
        final String mainConfigCleanedOfDUP = new ConfigModeler(mainconfig, customconfig).getConfigCleanedUpFromCustom();
        if (mainConfigCleanedOfDUP != null && !mainConfigCleanedOfDUP.isEmpty()) {
            //Set clean main config in Matrix
            try {
                context.start(true);
                context.getInterface().setIndexConfig(context.getSession(), mainConfigCleanedOfDUP);
            }
            catch(Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error when applying new config to Matrix!",e);
                throw new MatrixException(e);
            }
            finally {
                context.commitWithCheck();
            }

            // Reloaded after the commit, so the pushed fingerprints come from the stored, cleaned
            // XML.
            final Config cfg = Config.reload(context);

            final String mainNewCfgHash = IndexingUtils.getHash(mainConfigCleanedOfDUP);
            if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "hash of the passedin main config string after clearning DUP customized elements: " + mainNewCfgHash);

            final String readClearnedMainConfigInXML = ConfigParserUtil.readConfigInXML(context);
            mainconfigbefore = readClearnedMainConfigInXML;
            final String readClearnedMainConfigInXMLHash = IndexingUtils.getHash(readClearnedMainConfigInXML);
            if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Saved the passedin/dupCleaned main config to DB, read and use its hash: {}", readClearnedMainConfigInXMLHash);

		    try {
		        // The uncleaned mainconfig is handed over; setIndexPropertyCommon only writes it
		        // into the zip log, and the push uses the reloaded cfg. Any exception is logged
		        // and swallowed.
		        setIndexPropertyCommon(context, cfg, mainconfig, customconfig, isresumeReindex, "mc");
		    }catch (Exception ex){
		        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while running setIndexProperty!", ex);
		    }
      }
		
      return mainconfigbefore;
    }

	/**
	 * Sets config.xml and custom.xml for the CV data-model and keeps track of
	 * their hash codes. The configuration is only pushed again to cloudview when
	 * the stored hash codes differ from the new ones (or when forced). Both XML
	 * files are saved to a zipped log file named after the resulting checkpoint.
	 */
	private void setIndexPropertyCommon(Context ctx, Config config, String configXml, String customXml,
			boolean forceSet, String checkpointType) throws MatrixException {
		// save config.xml to log
		// We use the timestamp as the filename, to avoid filename overwrite issues
		long setIndexPropertyStartTime = System.currentTimeMillis();
		// The log file is named after the start time in milliseconds; a creation failure is only
		// logged and the push goes on.
		File tempConfigXMLFile = null;
		ConfigXMLCheckpoint configXMLCheckpoint = null;
		try {
			tempConfigXMLFile = IndexingUtils.createFile(ctx, "sxi", "config",
					Long.toString(setIndexPropertyStartTime));
		} catch (IOException | MatrixException ex) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to create temporary config.xml log file", ex);
		}
		// Both XML strings go into one zip as config.xml and custom.xml. try-with-resources closes
		// the stream before the finally block renames the file.
		try (ZipOutputStream zipOutputStream = IndexingUtils.createZipOutputStream(tempConfigXMLFile)) {
			if (zipOutputStream != null) {
				zipOutputStream.putNextEntry(new ZipEntry("config.xml"));
				zipOutputStream.write(configXml.getBytes(StandardCharsets.UTF_8));
				zipOutputStream.closeEntry();

				zipOutputStream.putNextEntry(new ZipEntry("custom.xml"));
				zipOutputStream.write(customXml.getBytes(StandardCharsets.UTF_8));
				zipOutputStream.closeEntry();
			}

			Config parsedConfig = config;

			// The fingerprints come from the parsed Config, not from configXml or customXml.
			String cvConfigurationFingerPrint = parsedConfig.getMainConfig().getXmlHash();
			String consoConfigurationFingerPrint = parsedConfig.getCustomConfig().getXmlHash();

			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "hash of the parsed MainConfig object: " + cvConfigurationFingerPrint);
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "hash of the parsed CustomConfig object: " + consoConfigurationFingerPrint);
			}

			CrawlerConfig crawlerConfig = parsedConfig.getCrawlerConfig();
			IndexingServiceXL indexingService = new IndexingServiceXL(tenant, crawlerConfig);
			String dbPrefix = IndexingUtils.computeCheckpointPrefix(ctx);
			// True means the custom config must be pushed. It stays true when the config_cc
			// checkpoint is missing, empty or unreadable, and it becomes false only when the
			// checkpoint equals the custom fingerprint, ignoring case.
			boolean updateConfigForXL = true;
			try {
				String consoCustomfgHashInDB = indexingService.getConsoBoxStats(ctx, "config_cc", false);
				if (Objects.isNull(consoCustomfgHashInDB) || consoCustomfgHashInDB.isEmpty())
					updateConfigForXL = true;
				else if (consoCustomfgHashInDB.equalsIgnoreCase(consoConfigurationFingerPrint))
					updateConfigForXL = false;
			} catch (Exception exp) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "exception while getConsoBoxStats() on {}", "config_cc");
			}

			// For "mc", a push is needed if either the main or the custom hash differs from its
			// checkpoint. Both checkpoints are then rewritten with the new fingerprints.
			if (checkpointType.equals("mc")) {
				String checkpointCV = null;
				boolean updateConfig = true;
				CheckpointInfo checkpointinfo = null;
				try {
					// A null checkpoint leaves checkpointCV null, so the equals below is false and
					// the main config counts as changed.
					checkpointinfo = indexingService.getService(ctx).getCheckpoint("config_mc", false);
					if (checkpointinfo == null) {
						Log.OLOGGER.error(Log.getTenantMarker(tenant),
								"Retrieved NULL checkpoint info of global MainConfig from cloudview! needs to set system searchindex!");
					}
					checkpointCV = checkpointinfo != null ? checkpointinfo.getValue() : null;
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Global checkpoint \"{}\" in cloudview is: {}",
								"config_mc", checkpointCV);
					}

					// This is an exact, case-sensitive comparison, unlike the case-insensitive one
					// used for config_cc.
					if (cvConfigurationFingerPrint.equals(checkpointCV))
						updateConfig = false;

				} catch (PushAPIException e) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "exception while PushAPI.getCheckpoint() on {}", "config_mc");
				}
				// If setIndexPropertyImpl throws, configXMLCheckpoint stays null; the catch below
				// logs it and the zip log is renamed with _FAILED.
				configXMLCheckpoint = setIndexPropertyImpl(ctx, parsedConfig, forceSet, indexingService,
						updateConfig || updateConfigForXL);
				configXMLCheckpoint.checkpointCV = cvConfigurationFingerPrint;
				if (Log.BLOGGER.isDebugEnabled())
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "{} to be set in CV: {}", dbPrefix + "config_mc",
							cvConfigurationFingerPrint);
				// Runs after every return of setIndexPropertyImpl, whatever status it reports,
				// including SKIP.
				if (!indexingService.setIndexingStatsAndCommit(ctx, "config_mc", cvConfigurationFingerPrint)) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant),
							"Failed to set checkpoint after set system searchindex");
				}
				// update the custom configuration hash as well
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant),
							"setIndexPropertyCommon for config_mc: update DB custom config hash to config_cc={}",
							consoConfigurationFingerPrint);
				}
				if (!indexingService.setIndexingStatsAndCommit(ctx, "config_cc", consoConfigurationFingerPrint)) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant),
							"Failed to set checkpoint after set system searchindex");
				}
			} else if (checkpointType.equals("cc")) {
				configXMLCheckpoint = setIndexPropertyImpl(ctx, parsedConfig, forceSet, indexingService, updateConfigForXL);
				configXMLCheckpoint.checkpointCV = consoConfigurationFingerPrint;
				if (Log.BLOGGER.isDebugEnabled())
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "{} to be set in CV: {}", dbPrefix + "config_cc",
							consoConfigurationFingerPrint);
				if (!indexingService.setIndexingStatsAndCommit(ctx, "config_cc", consoConfigurationFingerPrint)) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant),
							"Failed to set checkpoint after set system searchindex");
				}
			}
			// Appends the applied version when one was stored. Hash "ab12" with version 7 gives
			// "ab12_7", while version -1, or the -2 left by a push with no MAMI clients, keeps
			// "ab12".
			configXMLCheckpoint.checkpointCV = configXMLCheckpoint.version > -1 ? configXMLCheckpoint.checkpointCV + "_" + configXMLCheckpoint.version : configXMLCheckpoint.checkpointCV;
		} catch (IOException ex) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to close temporary config.xml log file", ex);
		} catch (Exception e) {
			// Any other failure, including a throw from setIndexPropertyImpl, is logged and not
			// rethrown, so callers see no exception.
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Setting index property failed!", e);
		} finally {
			if (tempConfigXMLFile != null) {
				try {
					// The final name is <path>_<type>_<checkpoint>_<status>.zip, for example
					// "..._mc_ab12_7_OK.zip"; without a checkpoint it is "..._mc_FAILED.zip".
					// checkSetConfigZipError later looks for names containing "<hash>_FAILED".
					String configXmlFileName = tempConfigXMLFile.getCanonicalPath() + "_" + checkpointType;
					if (configXMLCheckpoint != null && configXMLCheckpoint.checkpointCV != null
							&& !configXMLCheckpoint.checkpointCV.isEmpty()) {
						configXmlFileName += "_" + configXMLCheckpoint.checkpointCV + "_" + configXMLCheckpoint.status;
					} else {
						configXmlFileName += "_FAILED";
					}
					configXmlFileName += ".zip";
					// The log line prints the old File object, whose name does not change after
					// renameTo.
					if (tempConfigXMLFile.renameTo(new File(configXmlFileName))) {
						Log.OLOGGER.info(Log.getTenantMarker(tenant), "set system searchindex file -> log {}",
								tempConfigXMLFile.getName());
					} else
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to rename temporary config.xml log file");
				} catch (IOException e) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to get temporary config.xml log file", e);
				}
			}
		} 
	}

	/**
	 * Pushes the parsed config to every MAMI config server when a push is needed or forced, and
	 * reports the result as a ConfigXMLCheckpoint. Every consolidation URL must first have a
	 * PushAPI service; otherwise FAILED is returned without pushing. One task per MAMI client runs
	 * on the tenant executor, and each returns the configuration version applied on its server.
	 */
	private ConfigXMLCheckpoint setIndexPropertyImpl(Context ctx, Config parsedConfig, boolean forceSet,
			IndexingServiceXL indexingService, boolean updateConfigForXL) throws MatrixException {
		long setIndexPropertyStartTime = System.currentTimeMillis();
		ConfigXMLCheckpoint configXMLCheckpoint = new ConfigXMLCheckpoint();
		// Reloads the crawler cache, lineages and MIB flag, so the push works from current DB
		// data.
		resetCaches(ctx);
		CrawlerConfig crawlerConfig = parsedConfig.getCrawlerConfig();
		Map<String, PushAPI> papiService = indexingService.getPapiService();
		// every consolidation cloudview must be available
		for (Connection conn : (Set<Connection>) (Set) crawlerConfig.getAllConnections()) {

			// Looks up the PushAPI by the connection's consolidation URL; a single missing service
			// stops the whole push.
			String cloudVieUrl = conn.getConsolidationUrl();
			PushAPI pushAPIService = papiService.get(cloudVieUrl);

			if (pushAPIService == null) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant), "no cloudview available, can not proceed with setIndexProperty!");
				configXMLCheckpoint.status = "FAILED";
				return configXMLCheckpoint;
			}
		}

		// Clears the "config" stat before the decision below, so it is cleared even when the push
		// is skipped.
		indexingService.setIndexingStatsAndCommit(ctx, "config", "");

		// Without detected changes, only an explicit forceSet pushes; otherwise status SKIP is
		// returned.
		if (!updateConfigForXL) {
			if (forceSet) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Force-setting cloudview datamodel + consolidation configuration...");
				}
				try {

					Map<String, Future<Integer>> taskSet = new HashMap<>();
					Map<String, MAMIClient> mamiConfigSrvClientMap = indexingService.getAdminService();
					String tenantName = Config.getTenant(ctx);
					// The pool is sized to the number of MAMI clients, so every server is
					// configured in parallel.
					SXIThreadPoolExecutor executor = SXIThreadPoolExecutor.getExecutor(tenantName,
							mamiConfigSrvClientMap.size(), 50,
							SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVMAMI_LAUNCHER);

					List<Context> contextList = new ArrayList<>();
					int index = 0;

					for (Map.Entry<String, MAMIClient> cfgSrvClientMap : mamiConfigSrvClientMap.entrySet()) {
						String mamiConfigUrl = cfgSrvClientMap.getKey();
						MAMIClient mamiCfgSrvClient = cfgSrvClientMap.getValue();
						String executorName = SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVMAMI_LAUNCHER.name();
						index++;
						// one frame context per task, closed once all tasks are done
						Context frameContext = ctx.getFrameContext(tenantName + "_" + executorName + "_" + index);
						// Each task gets its own named frame context, kept in contextList and
						// closed after every future has been read.
						contextList.add(frameContext);
						Callable<Integer> task = new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
								// Only a non-tenant context wipes the sximodel properties, term
								// score and text field settings before configuring.
								if(!ctx.isTenant())
									clearXLSchema(mamiCfgSrvClient);
								return setCloudviewConfiguration(indexingService, frameContext,
										parsedConfig, mamiConfigUrl, mamiCfgSrvClient);
							}
						};
						Future<Integer> taskFuture = executor.submit(task);
						String taskTag = mamiConfigUrl;
						taskSet.put(taskTag, taskFuture);
					}
					// Holds the version from whichever future is read last; with no MAMI clients
					// it stays -2.
					int postSetLastVersion = -2;
					for (Map.Entry<String, Future<Integer>> taskResult : taskSet.entrySet()) {
						try {
							// Waits for each task in HashMap order. An interrupt sets the flag and
							// moves on to the next future; any other failure is rethrown and ends
							// the wait.
							postSetLastVersion = taskResult.getValue().get();
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
						} catch (Exception e) {
							Log.OLOGGER.error(Log.getTenantMarker(tenantName),
									"Error while setting cloudview datamodel + consolidation configuration on mami config index url: {}",
									taskResult.getKey());
							throw e;
						}
					}
					// Reached only after every future was read without a rethrown failure.
					for (Context context : contextList) {
						if(context != null)
							context.close();
					}
					configXMLCheckpoint.version = postSetLastVersion;
					configXMLCheckpoint.status = "OK";
					// Timing is logged only when the OLOGGER trace level is on, although it is
					// written to BLOGGER.
					if (Log.OLOGGER.isTraceEnabled())
						Log.BLOGGER.info(Log.getTenantMarker(tenantName),
								"Time(in ms) taken to force-set the data-model & consolidation server configuration changes: {}",
								(System.currentTimeMillis() - setIndexPropertyStartTime));
				} catch (Exception exp) {
					// A failing forced push is rethrown as MatrixException, so
					// setIndexPropertyCommon never receives this FAILED object.
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Force set index property exception!", exp);
					configXMLCheckpoint.status = "FAILED";
					throw new MatrixException(exp);
				}
			} else {
				// SKIP also ends up in the zip log file name built by setIndexPropertyCommon.
				configXMLCheckpoint.status = "SKIP";
				System.out.println("current and new config.xml are identical -> skip set system searchindex");
				Log.OLOGGER.info(Log.getTenantMarker(tenant), "current and new config.xml are identical -> skip set system searchindex");
			}
			return configXMLCheckpoint;
		}

		try {
			Map<String, Future<Integer>> taskSet = new HashMap<>();
			Map<String, MAMIClient> mamiConfigSrvClientMap = indexingService.getAdminService();
			String tenantName = Config.getTenant(ctx);
			SXIThreadPoolExecutor executor = SXIThreadPoolExecutor.getExecutor(tenantName,
					mamiConfigSrvClientMap.size(), 50,
					SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVMAMI_LAUNCHER);

			// Same per-client fan-out as the forced path, except that each task creates its frame
			// context inside, named after the worker thread.
			for (Map.Entry<String, MAMIClient> cfgSrvClientMap : mamiConfigSrvClientMap.entrySet()) {
				String mamiConfigUrl = cfgSrvClientMap.getKey();
				MAMIClient mamiCfgSrvClient = cfgSrvClientMap.getValue();
				Callable<Integer> task = new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						if(!ctx.isTenant())
							clearXLSchema(mamiCfgSrvClient);
						return setCloudviewConfiguration(indexingService,
								ctx.getFrameContext(Thread.currentThread().getName()),
								parsedConfig, mamiConfigUrl, mamiCfgSrvClient);
					}
				};
				Future<Integer> taskFuture = executor.submit(task);
				String taskTag = mamiConfigUrl;
				taskSet.put(taskTag, taskFuture);
			}
			// As in the forced path, this is the version of the last future read, or -2 when there
			// were no clients.
			int postSetLastVersion = -2;
			for (Map.Entry<String, Future<Integer>> taskResult : taskSet.entrySet()) {
				try {
					postSetLastVersion = taskResult.getValue().get();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					Log.OLOGGER.error(Log.getTenantMarker(tenantName),
							"Error while setting cloudview datamodel + consolidation configuration on mami config index url: {}",
							taskResult.getKey());
					throw e;
				}
			}

			configXMLCheckpoint.version = postSetLastVersion;
			configXMLCheckpoint.status = "OK";
			if (Log.OLOGGER.isTraceEnabled())
				Log.BLOGGER.info(Log.getTenantMarker(tenantName),
						"Time(in ms) taken to force-set the data-model & consolidation server configuration changes: {}",
						(System.currentTimeMillis() - setIndexPropertyStartTime));
		} catch (MatrixException mex) {
			// MatrixException is rethrown unchanged; any other failure is wrapped below.
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Tenant exception!", mex);
			throw mex;
		} catch (Exception exp) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Set index property exception!", exp);
			throw new MatrixException(exp);
		} finally {
			// Flushes the Config of this context after the normal push, whether it succeeded or
			// not.
			Config.flush(ctx);
		}
		return configXMLCheckpoint;
	}

	/**
	 * Configures one MAMI config server and applies the result with restarts. The steps run in a
	 * fixed order: dynamic properties, internal fields and search logics, tokenizer override,
	 * consolidation server config, sximodel attribute store, exact phrase expansion, optional CV
	 * tuning, search API tuning, then applyConfiguration. Returns the configuration version the
	 * server reports after applying.
	 */
	private int setCloudviewConfiguration(IndexingServiceXL util, Context context, Config config,
			String mamiConfigUrl, MAMIClient mamiCfgSrvClient) throws Exception {

		DynamicPropertyManager propMgr = new DynamicPropertyManager(context, config.getDataModelConfig(),
				mamiCfgSrvClient);
		// Creates the dynamic property definitions on this server from the data model config,
		// first of all.
		propMgr.createProperties(context);
		// Must be assigned before createInternalNonDynaFields, whose addValueField calls read
		// getMaxMatches from it.
		this.dmCfg = config.getDataModelConfig();

		// One timer is reused for every step; each restart/stop pair times one step, logged only
		// with OLOGGER trace on.
		MillisecondTimer timer = new MillisecondTimer(2);
		timer.restart();
		createInternalNonDynaFields(context, config, mamiConfigUrl, mamiCfgSrvClient);
		timer.stop();
		if (Log.OLOGGER.isTraceEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Time taken to createInternalNonDynaFields (s) = {}",
					timer.getElapsedTimeSecondsStr());
		}

		timer.restart();
		// overrideTok0 logs its own exceptions, so a tokenizer failure does not stop the remaining
		// steps.
		overrideTok0(tenant, mamiConfigUrl, mamiCfgSrvClient);
		timer.stop();
		if (Log.OLOGGER.isTraceEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Time taken to overrideTok0 (s) = {}",
					timer.getElapsedTimeSecondsStr());
		}

		// Set a consolidation server configuration in CV -- starts
		ConsolidationServerConfigManager consoSrvCfgMgr = new ConsolidationServerConfigManager(context,
				mamiCfgSrvClient, config);

		timer.restart();
		consoSrvCfgMgr.setConsolidationServerConfig();
		timer.stop();
		if (Log.OLOGGER.isTraceEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant),
					"On mami config index url: {}, time taken to setConsolidationServerConfig (s) = {}", mamiConfigUrl,
					timer.getElapsedTimeSecondsStr());
		}
		// end of set a consolidation server configuration in CV -- end

		// the attributeGroupStore of sximodel is set to be the same as default_model
		IndexSchemaList list = mamiCfgSrvClient.getMAMIManagers().getIndexingManager().getIndexSchemaList();
		// Re-reads the schema list that createInternalNonDynaFields pushed, then copies the
		// attribute group store of default_model onto sximodel.
		IndexSchema indexSchema1 = list.getIndexSchemaByName("default_model");
		IndexSchema indexSchema2 = list.getIndexSchemaByName("sximodel");
		indexSchema2.attributeGroupStore = indexSchema1.getAttributeGroupStore();
		mamiCfgSrvClient.getMAMIManagers().getIndexingManager()
				.setIndexSchemaList(new SetIndexSchemaList().withIndexSchemaList(list));

		// enable exact phrase expansion in the query expansion of the search logics
		SearchLogicList searchLogicList = mamiCfgSrvClient.getMAMIManagers().getSearchManager().getSearchLogicList();
		// Runs after createInternalNonDynaFields has pushed the search logics, because the
		// "validate" logic read here is created there.
		SearchLogicListHelper helper = new SearchLogicListHelper(searchLogicList);
		String[] slList = { "sxisl", "validate" };
		for (String sl : slList) {

			SearchLogic ret = helper.getSearchLogic(sl);
			QueryExpansionConfig qea = ret.getUQLConfig().getQueryExpansionConfig();
			// A logic without a query expansion config is left as it is: null is set back.
			if (qea != null)
				qea.setPerformExactPhraseExpansion(true);
			ret.getUQLConfig().setQueryExpansionConfig(qea);
		}
		mamiCfgSrvClient.getMAMIManagers().getSearchManager()
				.setSearchLogicList(new SetSearchLogicList().withSearchLogicList(searchLogicList));

		// CV tuning depends on host CPU and memory read over HTTP, so it runs only when auto
		// tuning is enabled.
		if (config.isAutoCVTuning()) {
			timer.restart();
			setupCVTuning(mamiConfigUrl, mamiCfgSrvClient, config);
			timer.stop();
			if (Log.OLOGGER.isTraceEnabled()) {
				Log.BLOGGER.info(Log.getTenantMarker(tenant), "On mami config index url: {}, time taken to setupCVTuning (s) = {}",
						mamiConfigUrl, timer.getElapsedTimeSecondsStr());
			}
		}

		timer.restart();
		setupSearchAPITuning(mamiCfgSrvClient, config);
		timer.stop();
		if (Log.OLOGGER.isTraceEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant),
					"On mami config index url: {}, time taken to setupSearchAPITuning (s) = {}", mamiConfigUrl,
					timer.getElapsedTimeSecondsStr());
		}

		ApplyConfiguration ac = new ApplyConfiguration();
		ac.setApplyPostRestarts(true);// restart after applying

		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant),
					"On mami config index url: {}, applying data-model and consolidation server configuration changes ...",
					mamiConfigUrl);
		}
		timer.restart();
		// The response's current version becomes this task's result and, through
		// setIndexPropertyImpl, the version suffix of the checkpoint.
		ApplyConfigurationResponse applyResp = mamiCfgSrvClient.getMAMIManagers().getMasterManager()
				.applyConfiguration(ac);
		timer.stop();

		if (Log.OLOGGER.isTraceEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant),
					"On mami config index url: {}, time taken for CV applyConfiguration (s) = {}", mamiConfigUrl,
					timer.getElapsedTimeSecondsStr());
		}
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant),
					"All data-model and consolidation server configuration changes were applied successfully!");
		}

		return Integer.valueOf(applyResp.getCurrentVersion());
	}

	/* When more than one search API config exists, limits the maximum number of
	 * waiting queries of every search command to 1.
	 * @param Mami Client.
	 * @param Config 
	 */
	private void setupSearchAPITuning(MAMIClient mc, Config config) {
		// The list is written back unconditionally, so with a single config it is sent unchanged.
		SearchAPIConfigList searchAPIConfigList = mc.getMAMIManagers()
				.getSearchManager().getSearchAPIConfigList();

		List<SearchAPIConfig> searchAPIs = searchAPIConfigList
				.getSearchAPIConfig();
		if (searchAPIs.size() > 1) {
			for (SearchAPIConfig searchAPIConfig : searchAPIs) {
				List<Command> commands = searchAPIConfig.getCommand();
				for (Command command : commands) {
					// Only SearchCommand entries get the waiting-query limit; other command types
					// are left alone.
					if (command instanceof SearchCommand) {
						SearchCommand searchCommand = (SearchCommand) command;
						searchCommand.setMaxWaitingQueries(1);
					}
				}

			}
		}

		SetSearchAPIConfigList searchSet = new SetSearchAPIConfigList();
		searchSet.setSearchAPIConfigList(searchAPIConfigList);
		mc.getMAMIManagers().getSearchManager()
				.setSearchAPIConfigList(searchSet);
	}

	/**
	 * This function is used to tune the CloudView system. Based on the number of
	 * CloudView CPU(s) (capped), it updates the parallelism parameters such as
	 * indexing threads in the repository consolidation spec, and raises the
	 * JVM heap of the indexing and consolidation servers on large hosts.
	 */
    private void setupCVTuning(String userURL, MAMIClient mc, Config config) {

        // Adapt CloudView configuration depending on the number of CPU cores
        // available on the host
        int maxThreads;
        // All-zero specs until getCVThreadsMem returns the values read from the search servers.
        CVSpecs cpuAndMem = new CVSpecs();
        try {
            // Get Cloudview cpu/mem info.
            cpuAndMem = getCVThreadsMem(tenant, userURL, config);
            // A zero CPU count or zero RAM means no host info was parsed, so no tuning is done.
            // Otherwise threads are a third of the CPU count, at least 1 and at most 24: 48 CPUs
            // give 16, 96 give 24, and 2 give 1.
            if (cpuAndMem.iCPU == 0 || cpuAndMem.lPhysRAM == 0) {
            	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Unable to get cpu/mem info from CloudView server, skipping thread/memory adjustment");
                return;
            }
            // Use a third of the CloudView cpu count, at least 1 and at most 24 threads.
            maxThreads = Math.max(1, cpuAndMem.iCPU/3 < 24 ? cpuAndMem.iCPU/3 : 24);	// Cap it to 24 threads.
        } catch (Exception e1) {		// CloudView call(cfg url) failed.
        	// Any failure while reading host info, such as no answer on either port, skips all
        	// tuning.
        	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Unable to get cpu/mem info from CloudView server(2), skipping thread/memory adjustment");
        	return;
		}

        ConsolidationConfigList cList = mc.getMAMIManagers().getConsolidationManager().getConsolidationConfigList();
        for(ConsolidationConfig cfg : cList.getConsolidationConfig()) {
        	// Only consolidation configs whose name starts with sxiconsolidation are tuned.
        	if (!cfg.getName().startsWith("sxiconsolidation")) {
                continue;
            }
        	
        	cfg.setNbThreads(maxThreads);
            AdvancedConfig advConfig = cfg.getAdvancedConfig();
            // A missing advanced config is created with an empty aggregation config, so the
            // setters below have a target.
            if (advConfig == null) {
                advConfig = new AdvancedConfig().withAdvancedAggregationConfig(new AdvancedAggregationConfig());
            }
            AdvancedAggregationConfig aggregationConfig = advConfig.getAdvancedAggregationConfig();
            // Queue sizes scale with threads: 16 threads give impact and aggregation queues of 32
            // and a forward queue of 3200.
            aggregationConfig.setImpactQueueSize(maxThreads * 2);
            aggregationConfig.setAggregationQueueSize(maxThreads * 2);
            aggregationConfig.setForwardQueueSize(maxThreads * 200);
            // 1 << 20 is 1048576, times 8 gives 8388608 for both vertex cache sizes.
            final int maxBatchSize = (1 << 20) * 8;
            aggregationConfig.setVertexCacheSize(maxBatchSize);
            aggregationConfig.setAggregatedVerticesCacheSize(maxBatchSize);
            aggregationConfig.setLogCountImpactedVertices(250);
            aggregationConfig.setMetaCountLogThreshold(250);
            cfg.setAdvancedConfig(advConfig);

            // Replaces the commit and aggregation trigger conditions of this consolidation config.
            setConsolidationBoxBuildPolicy(cfg);
        }

        SetConsolidationConfigList cSet = new SetConsolidationConfigList();
        cSet.setConsolidationConfigList(cList);
        mc.getMAMIManagers().getConsolidationManager().setConsolidationConfigList(cSet);

        IndexingConfigList iList = mc.getMAMIManagers().getIndexingManager().getIndexingConfigList();
        for(IndexingConfig cfg : iList.getIndexingConfig()) {
        	// Only indexing configs whose name starts with sxiic get the new analysis policy.
        	if (!cfg.getName().startsWith("sxiic")) {
                continue;
            }
        	
        	// A fresh policy replaces any existing one, with 1024 MB of RAM and the computed
        	// thread count.
        	AutomaticAnalysisPolicy policy = new AutomaticAnalysisPolicy();
            int maxRAMConsumptionMB = 1024;
            policy.setMaxRAMConsumptionMB(maxRAMConsumptionMB);
            policy.setNbThreads(maxThreads);
            cfg.setAnalysisPolicy(policy);

        }
        SetIndexingConfigList iSet = new SetIndexingConfigList();
        iSet.setIndexingConfigList(iList);
        mc.getMAMIManagers().getIndexingManager().setIndexingConfigList(iSet);
        
        // Increase maximum heap memory for indexing and consolidation servers
        // when more than 12 threads are used.
        if (maxThreads > 12 && cpuAndMem.lPhysRAM > 0)
        	setHigherIndexingJVMOption(mc);
    }

    /**
     * Rewrites both trigger lists; each helper clears its list first, so repeated pushes do not
     * stack conditions.
     */
    private void setConsolidationBoxBuildPolicy(ConsolidationConfig cfg) {
        setConsolidationBoxCommitTriggerBuildPolicy(cfg);
        setConsolidationBoxAggregationTriggerBuildPolicy(cfg);
    }

    /**
     * Commit triggers fire after 5 s of inactivity with at least 1 task, after 50000 tasks, at
     * 1024 MB (Math.max(512, 1024)), or every 240 s.
     */
    private void setConsolidationBoxCommitTriggerBuildPolicy(ConsolidationConfig cfg) {
        // A raw List, because four different condition classes go into one list.
        List cc = cfg.getCommitTriggerConditions().getCommitTriggerCondition();
        cc.clear();

        InactivityCommitTriggerCondition inactivity = new InactivityCommitTriggerCondition();
        inactivity.setInactivityTimeS(5);
        inactivity.setNumberOfTasks(1);
        cc.add(inactivity);

        NumberOfTasksBasedCommitTriggerCondition taskCond = new NumberOfTasksBasedCommitTriggerCondition();
        taskCond.setNbTasks(50000);
        cc.add(taskCond);

        SizeBasedCommitTriggerCondition sizeCond = new SizeBasedCommitTriggerCondition();
        sizeCond.setMaxSizeMB(Math.max(512, 1024));
        cc.add(sizeCond);

        PeriodicCommitTriggerCondition periodCond = new PeriodicCommitTriggerCondition();
        periodCond.setDelayS(240);
        cc.add(periodCond);
    }

    /**
     * Aggregation triggers fire every 30 s, after 50000 tasks, or after 5 s of inactivity with at
     * least 1 task.
     */
    private void setConsolidationBoxAggregationTriggerBuildPolicy(ConsolidationConfig cfg) {
        List cc = cfg.getAggregationTriggerConditions().getCommitTriggerCondition();
        cc.clear();

        PeriodicCommitTriggerCondition periodCond = new PeriodicCommitTriggerCondition();
        periodCond.setDelayS(30);
        cc.add(periodCond);

        NumberOfTasksBasedCommitTriggerCondition taskCond = new NumberOfTasksBasedCommitTriggerCondition();
        taskCond.setNbTasks(50000);
        cc.add(taskCond);

        InactivityCommitTriggerCondition inactivity = new InactivityCommitTriggerCondition();
        inactivity.setInactivityTimeS(5);
        inactivity.setNumberOfTasks(1);
        cc.add(inactivity);
    }

    /**
     * Raises -Xmx to 4096m for the indexing server process config and to 8192m for the
     * consolidation server one, keeping every other argument in order. Names are compared with
     * equalsIgnoreCase to the literal strings "indexingserver-.*" and "consolidationserver-.*",
     * not matched as regular expressions. A process without an -Xmx argument gets none added.
     */
    private static void setHigherIndexingJVMOption(MAMIClient mc) {
    	CloudviewDeploymentInternalConfig cc = mc.getMAMIManagers().getDeploymentManager().getCloudviewDeploymentInternalConfig();

        for(ProcessInternalConfig pic : cc.processInternalConfig) {
            if ("indexingserver-.*".equalsIgnoreCase(pic.name)) {
            	ProcessInternalConfig.Args args = pic.getArgs();
            	ProcessInternalConfig.Args newArgs = new ProcessInternalConfig.Args();
            	List<StringValue> newArgsL = new ArrayList<StringValue>();
                List<String> l = args.asList();
                for(String s : l) {
                    if (s.startsWith("-Xmx")) {
                    	newArgsL.add(new StringValue("-Xmx4096m"));
                    } else
                        newArgsL.add(new StringValue(s));
                }
                newArgs.setStringValue(newArgsL);
                pic.setArgs(newArgs);
            }
            if ("consolidationserver-.*".equalsIgnoreCase(pic.name)) {
            	ProcessInternalConfig.Args args = pic.getArgs();
            	ProcessInternalConfig.Args newArgs = new ProcessInternalConfig.Args();
            	List<StringValue> newArgsL = new ArrayList<StringValue>();
                List<String> l = args.asList();
                for(String s : l) {
                    if (s.startsWith("-Xmx")) {
                    	newArgsL.add(new StringValue("-Xmx8192m"));
                    } else
                        newArgsL.add(new StringValue(s));
                }
                newArgs.setStringValue(newArgsL);
                pic.setArgs(newArgs);
            }

        }

        SetCloudviewDeploymentInternalConfig setcc = new SetCloudviewDeploymentInternalConfig();
        setcc.setCloudviewDeploymentInternalConfig(cc);
        // Writes back the whole deployment config, whether any process matched or not.
        mc.getMAMIManagers().getDeploymentManager().setCloudviewDeploymentInternalConfig(setcc);
    }

    /**
     * Holds the CloudView CPU count and Physical RAM size
     */
    public static final class CVSpecs {
    	/**
    	 * Zero means unknown; setupCVTuning skips tuning when either value is still zero.
    	 */
    	public int iCPU = 0;
    	public long lPhysRAM = 0;
    }

    /**
     * Returns CPU count and RAM size of the CloudView platform.
     * Reads the "NBCPU", "TotalPhysicalMemory" and "MemTotal" entries of the host infos
     * of each search server; when the servers differ, the smaller value is kept.
     * 
     * @return CVSpecs holding the CPU count and physical RAM size
     * @throws Exception 
     */
    private static CVSpecs getCVThreadsMem(String tenant, String userURL, Config config) throws Exception {
        // Get the primary and secondary search server for the current pipeline.
    	Set<List<Connection>> haMappedConnectionsSet = config.getCrawlerConfig().getHAMappedConnections();
        // Collects the servers of the first HA group containing a connection whose config index
        // URL equals userURL; once the list is filled, later groups are skipped.
        List<Connection> searchServersList = new ArrayList<Connection>();
        for (List<Connection> connList : haMappedConnectionsSet) {
            if (searchServersList.isEmpty())
                for (Connection conn : connList) {
                	if (conn.getCfgIndexUrl().equals(userURL)) {
                		searchServersList.addAll(connList);
                		break;
                	}
                }
        }
        
        int oldiCPU = 0;
        long loldPhysRAM = 0;
        CVSpecs cvcpumem = new CVSpecs();
        for (Connection conn : searchServersList) {
        	// Host info is requested first at the search port plus 21, then at plus 10: search
        	// port 10000 gives 10021, then 10010.
        	int port = conn.getSearchPort() + 21;
        	String httpProtocol = "http";
        	if (conn.isHttps()) httpProtocol = "https";
            // First try search port + 21.
        	String response = XLIndexingUtils.httpGetContents(tenant, httpProtocol + "://" + conn.getHost() + ":" + port + "/hostagent/GetHostInfos");
            // An empty or null answer triggers the second port. If that also yields null, new
            // Scanner(null) throws and setupCVTuning skips tuning.
            if (response == null || response.isEmpty()) {
                // Next try search port + 10.
            	port = conn.getSearchPort() + 10;
            	response = XLIndexingUtils.httpGetContents(tenant, httpProtocol + "://" + conn.getHost() + ":" + port + "/hostagent/GetHostInfos");
            }            
            
            Scanner kvreader = new Scanner(response);
            while (kvreader.hasNextLine())
            {
                String kvline = kvreader.nextLine();
                // Any line containing NBCPU is taken; the value is the text after the first '='.
                int idx = kvline.indexOf("NBCPU");
                if (idx != -1)
                { // Found key.
                    String cpuValue = kvline.substring((kvline.indexOf("=")+1));
                    int newiCPU = Integer.valueOf(cpuValue);
                    // When the servers differ, the smaller value is kept and a warning is logged;
                    // each value is compared only with the previous server's.
                    if (oldiCPU != 0 && oldiCPU != newiCPU) {
                    	cvcpumem.iCPU = (oldiCPU < newiCPU ? oldiCPU : newiCPU);
                    	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "CPU core count on Primary and Secondary CloudView servers not equal: {} != {}", oldiCPU, newiCPU);
                    } else {
                    	cvcpumem.iCPU = newiCPU;
                    }
                    oldiCPU = newiCPU;	// Remember last one, if more than 1 computerhw pass.
                    continue;
                }
                idx = kvline.indexOf("TotalPhysicalMemory");
                if (idx != -1)
                {
                    // The TotalPhysicalMemory value is the trimmed text after the first ':'.
                    long newPhysRAM = Long.valueOf((kvline.substring((kvline.indexOf(":")+1))).trim()).longValue();
                    if (loldPhysRAM != 0 && loldPhysRAM != newPhysRAM) {
                    	cvcpumem.lPhysRAM = (loldPhysRAM < newPhysRAM ? loldPhysRAM : newPhysRAM);
                    	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Physical memory size on Primary and Secondary CloudView servers not equal: {} != {}", loldPhysRAM, newPhysRAM);
                    } else {
                    	cvcpumem.lPhysRAM = newPhysRAM;
                    }
                    loldPhysRAM = newPhysRAM;	// Remember last one, if more than 1 computerhw pass.
                    continue;
                }

                // MemTotal:         132117304 kB
                idx = kvline.indexOf("MemTotal");
                if (idx != -1)
                {
                    // MemTotal is given in kB: 132117304 kB times 1024 is 135288119296 bytes.
                    long tmpMem = Long.valueOf((kvline.substring((kvline.indexOf(":")+1), kvline.indexOf("kB"))).trim()).longValue();
                    // Initial conversion to bytes.
                    tmpMem *= 1024;
                    long newPhysRAM = tmpMem;
                    // Uses the same previous-value comparison as TotalPhysicalMemory and shares
                    // its variable, so a line with either key updates lPhysRAM.
                    if (loldPhysRAM != 0 && loldPhysRAM != newPhysRAM) {
                    	cvcpumem.lPhysRAM = (loldPhysRAM < newPhysRAM ? loldPhysRAM : newPhysRAM);
                    	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Physical memory size on Primary and Secondary CloudView servers not equal: {} != {}", loldPhysRAM, newPhysRAM);
                    } else {
                    	cvcpumem.lPhysRAM = newPhysRAM;
                    }
                    loldPhysRAM = newPhysRAM;	// Remember last one, if more than 1 computerhw pass.
                    continue;
                }
            }// while kvreader input.
            kvreader.close();
        }	// per computerhw.

        Log.OLOGGER.info(Log.getTenantMarker(tenant), "CloudView physical memory size: {}.  CloudView number CPU cores: {}.", cvcpumem.lPhysRAM, cvcpumem.iCPU);
        
        return cvcpumem;
    }    

    /**
     * overrideTok0 clears all default char overrides and then adds one punct entry per string
     * here, in array order.
     */
    static String[] other_char_overrides = new String[] { "_" }; // chars overridden as punctuation in the default tokenizer
	private static final String META_HASH_NAME = "hashforassemblythumbnail";

    /**
     * Makes tok0 with dict0 the default linguistic setup on one server. It drops sxitok,
     * sxitokspecial and sxidict, builds dict0, turns off normalization exceptions and replaces the
     * StandardTokenizer overrides. The linguistic config is pushed before the dictionary list. Any
     * exception is logged and swallowed, so configuration goes on without it.
     */
    private void overrideTok0(String tenant, String userURL, MAMIClient mc) {
		try {
			LinguisticManager lingMgr = mc.getMAMIManagers().getLinguisticManager();
			LinguisticConfig linConfig = lingMgr.getLinguisticConfig();
			// Always use the 'tok0' tokenizer: drop pre-existing sxitok or sxitokspecial.
			linConfig.removeTokenizationConfigByName("sxitok");

			// Make the regular dict the default one instead of the keyword dict.
			DictionaryConfigList dicList = lingMgr
					.getDictionaryConfigList();
			dicList.setDefaultConfig("dict0");
			// The pre-existing 'sxidict' definition should be removed.
			dicList.removeDictionaryConfigByName("sxidict");
			// Builds dict0 before the dictionary list with its new default is pushed at the end.
			lingMgr.buildDictionary(new BuildDictionary("dict0"));

			// Now we should remove the sxitokspecial def
			linConfig.removeTokenizationConfigByName("sxitokspecial");
			linConfig.removeTokenizationConfigByName("sxitok"); // just in case it was added again.

			TokenizationConfig cloudviewDefaultTok_config = linConfig
					.getTokenizationConfigByName("tok0");
			cloudviewDefaultTok_config.normalizerConfig
					.setUseNormalizationExceptions(false);

			cloudviewDefaultTok_config.formIndexingConfig.form = cloudviewDefaultTok_config.formIndexingConfig
					.getForm();

			// Update non-mid-token punct overrides of the StandardTokenizer
			for (Tokenizer tokenizer : cloudviewDefaultTok_config.tokenizer) {
				if (tokenizer instanceof StandardTokenizer) {
					StandardTokenizer standardTok = (StandardTokenizer) tokenizer;

					// Pattern overrides are emptied entirely; only the char overrides are rebuilt
					// below.
					standardTok.getPatternOverrides()
							.getStandardTokenizerOverride().clear();// There are no patterns

					List<StandardTokenizerOverride> overrideL = standardTok
							.getCharOverrides().getStandardTokenizerOverride();

					overrideL.clear(); // start afresh. We are removing all
										// default behavior ("." etc)
					for (int i = 0; i < other_char_overrides.length; i++) {
						// add(i, ...) inserts at position i of the just-cleared list, so the
						// entries follow the array order.
						overrideL.add(i, new StandardTokenizerOverride());
						overrideL.get(i)
								.setToOverride(other_char_overrides[i]);
						overrideL.get(i).setType("punct");
					}
				}
			}

			SetLinguisticConfig linConfigParam = new SetLinguisticConfig();
			linConfigParam.setLinguisticConfig(linConfig);
			lingMgr.setLinguisticConfig(linConfigParam);

			// Apply the dictionary changes too.
			SetDictionaryConfigList setDctParam = new SetDictionaryConfigList();
			setDctParam.setDictionaryConfigList(dicList);
			lingMgr.setDictionaryConfigList(setDctParam);
			
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "On mami config url:{}, overrideTok0 exception!", userURL, e);
		}
	}

    /** {@inheritDoc} */
    @Override
    public String startIndexing(Context context, String args[]) throws MatrixException 
	{
		// Arguments: 7 means type, index name, collection, idmidback, isCrawl, isWaitForCommit and
		// timestamp; 6 drops the timestamp; 5 drops the collection too. Any other count throws.
		boolean idmidback;
		boolean withCrawl;
		boolean bwaitForCommitWhenCrawling;
		String timestamp = "";
        String CollectionName="";

		switch(args.length) {
			// Case 7 has no break and falls through into case 6, which reads indexes 2 to 5.
			case 7:
			    // type  idxName	collection	idmidback	isCrawl	isWaitForCommit timestamp
			    long initdateFormatStart = System.currentTimeMillis();
				// Dates use the Matrix normal format of this context; non-lenient parsing rejects
				// out-of-range fields such as month 13.
				SimpleDateFormat dateFormat = IndexingUtils.initMxNormalDateFormat(context);
				long initDateFormatTime = System.currentTimeMillis() - initdateFormatStart;
				if(Log.OLOGGER.isTraceEnabled())
					 Log.BLOGGER.info(Log.getTenantMarker(tenant), "Start indexing with modified timestamp. Time taken to initDateFormat={}", initDateFormatTime);
				Date d=null;
				Date nowdate = new Date();
				try {
					   dateFormat.setLenient(false);
					   d = dateFormat.parse(args[6]);
					   // A date in the past is kept and a future one is replaced by now, so the
					   // run never starts from a date after the call.
					   if(d == null)
						   timestamp = dateFormat.format(nowdate);
					   else if(d.before(nowdate))
						   timestamp = dateFormat.format(d);
					   else
				   		    timestamp = dateFormat.format(nowdate);

				} catch (ParseException exception) {
				    // The error message shows the expected date pattern.
				    String errorMessage = exception.getMessage() + "  Usage: " + dateFormat.toPattern();
					Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage, exception);
				   throw new MatrixException(errorMessage);
				}
				if(Log.BLOGGER.isDebugEnabled())
				{
				     Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexerImpleXL->startIndexing. Dates to compare: args[6]="+args[6]+" now="+nowdate);
				     Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexerImpleXL->startIndexing. Date used for indexing="+timestamp);
				}
			case 6:
			   CollectionName = args[2];
				idmidback = Boolean.parseBoolean(args[3]);
				withCrawl = Boolean.parseBoolean(args[4]);
				bwaitForCommitWhenCrawling = Boolean.parseBoolean(args[5]);
				break;
			case 5:
				// With 5 arguments there is no collection, so CollectionName stays empty.
				idmidback = Boolean.parseBoolean(args[2]);
				withCrawl = Boolean.parseBoolean(args[3]);
				bwaitForCommitWhenCrawling = Boolean.parseBoolean(args[4]);
				break;
			default:
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "start searchindex: invalid number of arguments: {}", Arrays.toString(args));
				throw new MatrixException("Invalid number of arguments");
		}

        String indexName = args[1];
		// Positional mapping to the main overload: args[0] equal to "full" in any case means a
		// full run. idmidback is passed as clearIndex, withCrawl as aclonly and
		// bwaitForCommitWhenCrawling as keepProgress. The collection becomes whereClause and the
		// timestamp becomes aclStartDate.
		return startIndexing(context, args[0].equalsIgnoreCase("full"), indexName, idmidback, withCrawl, bwaitForCommitWhenCrawling, CollectionName, timestamp);
	}


	public String startIndexing(Context context, boolean isFull, 
		                          String vault, boolean clearIndex,
		                          boolean aclonly, boolean keepProgress, 
		                          String whereClause, String aclStartDate) throws MatrixException {

		// With aclonly, only the ACL crawl runs; isFull becomes its clearIndex, and its returned
		// message is dropped.
		if (aclonly) {
			startAclIndexing(context, isFull, aclStartDate);
			return "";
		}
		
		String mode = isFull ? "full" : "incremental";
		// clearIndex is kept only for full runs.
		clearIndex = isFull ? clearIndex : false; 
		String tenant = Config.getTenant(context);
		OLOGGER.info(getTenantMarker(tenant), "Start *****{} indexing on vault <<{}>>; tenant:{} with clearIndex: {}; whereClause: '{}'", mode, vault, tenant, clearIndex, whereClause);
		// Records the OS, CPU and JVM memory figures for this mode in the usage stats.
		captureSysDetailsForMonitoring(mode);

		resetCaches(context);
		
		Config config = Config.getInstance(context);
		// On a mismatch the config is reloaded and indexing continues.
		if (!checkIndexSchema(context, config, false)) {
			if (BLOGGER.isDebugEnabled()) {
				BLOGGER.debug(Log.getTenantMarker(tenant), "startIndexing: Index definition mismatch.  Reloading config and continue...");
			}
			config = Config.reload(context);
		}

		CrawlerConfig crawlerConfig = config.getCrawlerConfig();
		try {
			// An event monitor is added or removed depending on the crawler config; any failure,
			// including one from the removal, is only logged.
			if (crawlerConfig.useEventMonitor())
				addEventMonitor(context, config, Config.getEventMonitorName(context), isFull, clearIndex);
			else
				removeEventMonitor(context, Config.getEventMonitorName(context));
		} catch (Exception e) {
			BLOGGER.warn(Log.getTenantMarker(tenant), "Failed to add eventMonitor \"{}\"!", Config.getEventMonitorName(context));
		}
		
		// Sizes the DB connection pool to the crawler thread pool size.
		IndexingUtils.resizeConnectionPool(context, crawlerConfig.getThreadpoolSize());
		HashMap pushApiMap = new HashMap<>();
		IndexStats stats = null;
		try {
			IndexingServiceXL indexingService = new IndexingServiceXL(tenant, config.getCrawlerConfig());
			// Returns a message instead of throwing when a transaction is already open.
			if (context.isTransactionActive()) {
				return "Cannot start indexing if a transaction is already running";
			}

			// A null or empty vault means all vaults.
			if (vault == null || vault.length() == 0) {
				vault = "*";
			}
			preIndexingCheck(context, config, false);

			String[] vaultsUnderIndexing = IndexingUtils.matchVaults(context, vault);
			String[] indexedVaults = IndexingUtils.computeIndexedVaults(context, config);
			// Rejected when contains reports that the matched vaults are not among the indexed
			// ones, except for "*"; the intersection then keeps only indexed vaults.
			if (!StringArrayUtils.contains(indexedVaults, vaultsUnderIndexing) && !"*".equals(vault)) {
				throw new MatrixException("You specified a vault that is not configured for indexing");
			}
			vaultsUnderIndexing = StringArrayUtils.intersection(vaultsUnderIndexing, indexedVaults);
			// With MIB active, MIB_ALL_VAULTS is put first, and the hard-coded vaults are appended
			// when indexed security is used.
			if (config.isMIBActive(context)) {
				List<String> lines = new ArrayList<>();
				final String vaultStr = "MIB_ALL_VAULTS";
				lines.add(vaultStr);
				lines.addAll(Arrays.asList(vaultsUnderIndexing));
				if (crawlerConfig.isUseIndexedSecurity()) {
					lines.addAll(Arrays.asList(Config.HARDCODED_VAULTS));
				}
				vaultsUnderIndexing = lines.toArray(new String[0]);
			}
			VaultWithStats[] vaultsWithStats = makeVaultsWithStats(vaultsUnderIndexing);
			
			// we need to ensure that there is no indexing already running
			IndexingProgressMonitor monitor = new IndexingProgressMonitor(context);

			String boStatsString;
			EnumSet<LatticeType> latticeTypes = EnumSet.of(LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP);
	        // Refuses to start if the BO or REL stats of any vault report crawlerStatus 6; REL
	        // stats use the "REL_" prefix.
	        for (int i = 0; i < vaultsWithStats.length; i++) {
	            String vaultStr = vaultsWithStats[i].vault;
	            for (LatticeType type : latticeTypes) {
	            	String prefix = LatticeType.BUSINESSOBJECT.equals(type) ? "" : "REL_";
	            	boStatsString = monitor.getIndexingStats(prefix + vaultStr, false);
	            if (boStatsString != null && !boStatsString.isEmpty()) {
	                stats = IndexStats.parseIndexStats(context, boStatsString, "");
	                if (stats.crawlerStatus == 6) {
	                    throw new MatrixException
                        ("An indexing operation is already running on vault '" + vaultStr
                                + "'; latticeType: '" + type.toString() 
                                + "', cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
	                }
	            }
	        }
	        }

		    // Same running check for the ACL stats.
		    String statsString = monitor.getIndexingStats("acl", false);
	        if (statsString != null && !statsString.isEmpty()) {
	           stats = IndexStats.parseIndexStats(context, statsString, "");
	            if (stats.crawlerStatus == 6)
	                throw new MatrixException
	                    ("An indexing operation is already running for accesslists on tenant:" + tenant
	                            + ", cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
	        }
			// Event-based ACL crawling prepends ADMINISTRATION with count 0; runIndexing leaves it
			// out of its stats and cleanup.
			if (Config.useEventBasedAclCrawling()) {
				VaultWithStats admVaultStats = new VaultWithStats("ADMINISTRATION", 0);
				List<VaultWithStats> vaultStatsList = new ArrayList<>();
				vaultStatsList.add(admVaultStats);
				vaultStatsList.addAll(Arrays.asList(vaultsWithStats));
				vaultsWithStats = vaultStatsList.toArray(new VaultWithStats[0]);
			}
			
			try {
				// Pruning applies only to incremental runs with an event monitor and no ACL start
				// date.
				if (aclStartDate.isEmpty() && !isFull && crawlerConfig.useEventMonitor()) {
					// Keeps only the vaults listed in the event monitor dump, together with their
					// event counts.
					VaultWithStats[] prunedVaultStats = filterVaultsWithNoEvents(vaultsWithStats,
							context, Config.getEventMonitorName(context));
					Set<String> vaultsWithNoEvents = new HashSet<>();
					vaultsWithNoEvents.addAll(getVaultsAsList(vaultsWithStats));
					vaultsWithNoEvents.removeAll(getVaultsAsList(prunedVaultStats));
							
					// Vaults without events get stats marked complete with the current time:
					// ADMINISTRATION under "acl", the others under their name and their REL_ name.
					// indexingService.sync is then called.
					if (!vaultsWithNoEvents.isEmpty()) {
						// there are vaults with no events, we can generate junk stats for them
						String tmstmp = IndexingUtils.nowAsIndexerTS(context);
						for (String vaultStr : vaultsWithNoEvents) {
							if (vaultStr.equals("ADMINISTRATION")) {
								monitor.updateIndexStats(0, "acl",
										IndexStats.printMode(1),
										tmstmp, tmstmp, tmstmp, "Complete", "Complete",
										false);
							} else {
								monitor.updateIndexStats(0, vaultStr,
										IndexStats.printMode(1),
										tmstmp, tmstmp, tmstmp, "Complete", "Complete",
										true);
								monitor.updateIndexStats(0, "REL_" + vaultStr,
										IndexStats.printMode(1),
										tmstmp, tmstmp, tmstmp, "Complete", "Complete",
										false);
							}
						}
						
						indexingService.sync(context);
					}
					vaultsWithStats = prunedVaultStats;
					
					// MIB_ALL_VAULTS is re-added with count -1, because the pruning keeps only
					// vaults found in the dump.
					if (config.isMIBActive(context))
						vaultsWithStats = StringArrayUtils.addToExisingArray(vaultsWithStats,
							new VaultWithStats("MIB_ALL_VAULTS", -1));
				}

				// Positional mapping: clearIndex becomes the baseline flag, keepProgress becomes
				// forceIndex, aclStartDate becomes the resume value, and vault goes into the
				// fetchAclFileName slot.
				runIndexing(context, config, new IndexingActionXL(context, config), monitor, 
					isFull, clearIndex, vaultsWithStats, keepProgress, whereClause, aclStartDate, vault, pushApiMap);
			} catch (Exception e) {
				OLOGGER.error(getTenantMarker(tenant), "Error during {} indexing on vault <<{}>>; tenant:{} with clearIndex: {}", mode, vault, tenant, clearIndex, e);
				// Failures in the run are returned as the message text, not thrown.
				return e.getMessage(); 
			} finally {
				// Cleanup runs on every exit: the executor, both priority queues, the thread-level
				// checkpoints and the MQL pool. The executor is shut down once more after the MQL
				// pool.
				SXIThreadPoolExecutor.shutDownTenantExecutor(tenant);
				Stream.of(new Boolean[]{Boolean.TRUE, Boolean.FALSE}).forEach( r -> PartitionPrioritizer.cleanupPartitionPriorityQueue(tenant, r));
				indexingService.cleanupThreadLevelCheckPoints(context);
				try {
					MQLProcessPool.shutdown(tenant);
				} catch (MatrixException e) {
					OLOGGER.error(getTenantMarker(tenant),"An error happened while closing MQL Process pool: '{}' of tenant:'{}'", e.getMessage(), tenant, e);
				}
				SXIThreadPoolExecutor.shutDownTenantExecutor(tenant);
			}
			OLOGGER.info(getTenantMarker(tenant), "End *****{} indexing on vault <<{}>>; tenant:{} with clearIndex: {}; ", mode, vault, tenant, clearIndex);
			return "";
		} catch (Exception e) {
			// Catches the MatrixExceptions thrown above for a bad vault or a running operation and
			// returns their message.
			OLOGGER.error(getTenantMarker(tenant), "Run indexing error on tenant:{}!", tenant, e);
			return e.getMessage();
		}

	}

	/**
	 * Initiates ACL indexing based on provided context and required parameters.
	 * @param context          Context object
	 * @param aclStartDate     Start date for ACL indexing
	 * @throws MatrixException
	 */
	public String startAclIndexing(Context context, boolean clearIndex, String aclStartDate) throws MatrixException {
		// ACL-only entry point. It uses the same schema check and transaction guard as
		// startIndexing, the assembly-build variant of preIndexingCheck (which checks only build
		// group names), and the running-operation check on the "acl" stats.
		String tenant = Config.getTenant(context);
		OLOGGER.info(getTenantMarker(tenant), "Start *****aclonly indexing on tenant:{} with start date: {}", tenant, aclStartDate);
		// setup the crawler
		Config config = Config.getInstance(context);

		if (!checkIndexSchema(context, config, false)) {
			if (BLOGGER.isDebugEnabled()) {
				BLOGGER.debug(Log.getTenantMarker(tenant), "startAclIndexing: Index definition mismatch.  Reloading config and continuing!");
			}
			config = Config.reload(context);
		}

		CrawlerConfig crawlerConfig = config.getCrawlerConfig();
		IndexingUtils.resizeConnectionPool(context, crawlerConfig.getThreadpoolSize());

		HashMap pushApiMap = new HashMap<>();
		
		try {

			// check if we are in a transaction, if yes bail out because
			// there's no point in going on.
			if (context.isTransactionActive()) {
				return "Cannot start indexing if a transaction is already running";
			}

			// bail out if partitions/creation on docs have not been set
			preIndexingCheck(context, config, true);

			ProgressMonitor monitor = new IndexingProgressMonitor(context);
			String statsString = monitor.getIndexingStats("acl", false);
			IndexStats stats = null;
	        if (statsString != null && !statsString.isEmpty()) {
	           // aclStartDate is passed to parseIndexStats here, unlike the empty string the other
	           // callers use.
	           stats = IndexStats.parseIndexStats(context, statsString, aclStartDate);
	            if (stats.crawlerStatus == 6)
	                throw new MatrixException
	                    ("An indexing operation is already running for accesslists, cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
	        }
	        
			// clearIndex becomes runAclIndexing's fullIndex, and aclStartDate becomes the value
			// given to the SynchronizationEngine.
			runAclIndexing(context, crawlerConfig, monitor, clearIndex, pushApiMap, aclStartDate);
			
			OLOGGER.info(getTenantMarker(tenant), "End *****aclonly indexing on tenant:{} with start date: {}", tenant, aclStartDate);

		} catch (Exception e) {
			OLOGGER.error(getTenantMarker(tenant), "Run indexing error!", e);
			// Errors come back as the message; the finally block shuts down the tenant executor
			// either way.
			return e.getMessage();
		} finally {
			SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(context));
		}

		return "";
	}

	public String updateIndexing(Context context, String[] commandArgs) throws MatrixException {
        // Needs at least six arguments: vault pattern, type names, object ids, where clause,
        // clearIndex and forceIndex; extra ones are ignored.
        if (commandArgs.length < 6) {
            OLOGGER.error(getTenantMarker(tenant), "{} {}", "Update searchindex: invalid number of arguments!" , Arrays.toString(commandArgs));
            throw new MatrixException("Update searchindex: invalid number of arguments!");
        }

        String vaultSpec = commandArgs[0];
        String typeNames = commandArgs[1];
        String objectIds = commandArgs[2];
        String whereClause = commandArgs[3];
        // clearIndex is true only for the exact lowercase "true", while forceIndex uses
        // parseBoolean and accepts any case.
        boolean clearIndex = "true".equals(commandArgs[4]);
        boolean forceIndex = Boolean.parseBoolean(commandArgs[5]);

        return updateIndexing(context, vaultSpec, typeNames, objectIds, whereClause, clearIndex, forceIndex);

    }

	/**
	 * Triggers to update indexing on matching documents with sets
	 * 
	 * @param context Matrix Context
	 * @param commandArgs vault, sets, where, clearIndex, forceIndex
	 * @return message if any as result of execution
	 * @throws MatrixException exception
	 */
	public String updateIndexingSets(Context context, String[] commandArgs) throws MatrixException {
		// Arguments are the vault, comma-separated set names, where clause, clearIndex and
		// forceIndex; the sets must be non-empty.
		if (commandArgs.length < 5) {
			OLOGGER.error(getTenantMarker(tenant), "{} {}", "Update searchindex: invalid number of arguments!" , Arrays.toString(commandArgs));
			throw new MatrixException("Update searchindex: invalid number of arguments!");
		}

		String vaultSpec = commandArgs[0];
		String setsAsString = commandArgs[1];
		if (StringUtils.isNullOrEmpty(setsAsString)) {
			OLOGGER.error(getTenantMarker(tenant), "{} {}", "Update searchindex: sets argument was null or empty!" , Arrays.toString(commandArgs));
			throw new MatrixException("Update searchindex: sets argument was null or empty!");
		}

		String originalWhereClause = commandArgs[2];
		boolean clearIndex = Boolean.parseBoolean(commandArgs[3]);
		boolean forceIndex = Boolean.parseBoolean(commandArgs[4]);
		String setsWhereClause = buildSetsWhere(setsAsString);
		// Example: where "type==Part" with sets "A,B" gives "type==Part AND (member[A]==TRUE OR
		// member[B]==TRUE)". Business objects are updated first, then relationships, each in its
		// own transaction; the second pass runs only if the first did not throw.
		String newWhereClause = appendToWhere(originalWhereClause, setsWhereClause, "AND");

		// first BOs
		updateIndexing(context, vaultSpec, "", "", newWhereClause, clearIndex, true, forceIndex);
		// then Relationships
		updateIndexing(context, vaultSpec, "", "", newWhereClause, clearIndex, false, forceIndex);
		return "";
	}

	/**
	 * Appends delta to existingWhere clause using the given operator
	 * 
	 * @param existingWhere existing/original where clause
	 * @param delta added extra where clause
	 * @param operator either "AND" or "OR"
	 * 
	 * @return appended where clause
	 */
	private String appendToWhere(String existingWhere, String delta, String operator) {
		// An empty delta returns existingWhere unchanged, null included; an empty existingWhere
		// returns the bare delta without parentheses.
		if (StringUtils.isNullOrEmpty(delta)) {
			return existingWhere;
		}
		if (StringUtils.isNullOrEmpty(existingWhere)) {
			return delta;
		}

		// Only the delta is parenthesised: "a==1" with "b==2 OR c==3" gives "a==1 AND (b==2 OR
		// c==3)".
		StringJoiner deltaJoiner = new StringJoiner("", "(", ")");
		deltaJoiner.add(delta);

		StringJoiner where = new StringJoiner(" ");
		where.add(existingWhere);
		where.add(operator);
		where.add(deltaJoiner.toString());

		return where.toString();
	}

	/**
	 * From a comma separated set names generate join exp to be used in whereExp
	 * <br>
	 *    Example 1:
	 *    <ul> 
	 *      <li>Input: "Classified,Confidential,CDM,GDPR"</li>
	 *      <li>Output: "member[Classified]==TRUE OR member[Confidential]==TRUE OR member[CDM]==TRUE OR member[GDPR]==TRUE"</li>
	 *    </ul>
	 * 
	 * <br>
	 *    Example 2:
	 *    <ul> 
	 *      <li>Input: "Classified"</li>
	 *      <li>Output: "member[Classified]==TRUE"</li>
	 *    </ul>
	 * 
	 * @param commadSeparatedSets comma separated sets e.g. "Classified,Confidential"
	 * @return where clause with sets embedded in OR
	 */
	private String buildSetsWhere(String commadSeparatedSets) {
		// Null or empty input is returned as it is.
		if(commadSeparatedSets == null || commadSeparatedSets.isEmpty()) {
			return commadSeparatedSets;
		}
		
		StringJoiner whereClause = new StringJoiner(" ");
		
		// Names are not trimmed: "A, B" gives "member[A]==TRUE OR member[ B]==TRUE". An empty name
		// between commas gives "member[]==TRUE", and split drops trailing commas.
		String[] sets = commadSeparatedSets.split(",");
		for (int i = 0; i < sets.length; i++) {
			if (i > 0) {
				whereClause.add("OR");
			}
			StringJoiner memberWhere = new StringJoiner("", "member[", "]==TRUE");
			memberWhere.add(sets[i]);
			whereClause.add(memberWhere.toString());
		}
		
		return whereClause.toString();
	}

	public String updateIndexingRels(Context context, String[] commandArgs) throws MatrixException {
		// Five arguments: vault, type names, relationship ids, where clause and forceIndex.
		// clearIndex is always false, and the lattice type is relationship.
		if (commandArgs.length < 5) {
			OLOGGER.error(getTenantMarker(tenant), "{} {}", "Update searchindex: invalid number of arguments!" , Arrays.toString(commandArgs));
			throw new MatrixException("Update searchindex: invalid number of arguments!");
		}

		String vaultSpec = commandArgs[0];
		String typeNames = commandArgs[1];
		String relIds = commandArgs[2];
		String whereClause = commandArgs[3];
		boolean forceIndex = Boolean.parseBoolean(commandArgs[4]);

		boolean clearIndex = false;
		boolean isFromBo = false;
		return updateIndexing(context, vaultSpec, typeNames, relIds, whereClause, clearIndex, isFromBo, forceIndex);
	}

    public String updateIndexing(Context context,
            String vaultSpec,
            String typeNames,
            String objectNames,
            String whereClause,
            boolean clearIndex,
            boolean forceIndex) throws MatrixException {
            // Defaults fromBO to true, so this overload handles business objects.
            return updateIndexing(context, vaultSpec, typeNames, objectNames, whereClause, clearIndex, true, forceIndex);
    }
    public String updateIndexing(Context context, String vaultSpec, String typeNames,
        String objectNames, String whereClause, boolean clearIndex, boolean fromBO, boolean forceIndex)
        throws MatrixException {
        // Takes one of two paths. With no object names, whole vaults are re-synced through a
        // SynchronizationEngine over INIT partitions. With object names, PartialUpdateExecutor
        // sends update orders for just those ids. Both refuse to start while a vault's stats
        // report crawlerStatus 6, and with forceIndex they wait until the result is searchable.
        OLOGGER.info(getTenantMarker(tenant), "Start ***** On tenant:{} executing update searchIndex on {} type(s): {} and vault <<{}>>;", Config.getTenant(context), fromBO ? "BO" : "REL", typeNames, vaultSpec);
        if (vaultSpec == null || vaultSpec.length() == 0)
            vaultSpec = "*";
        Config config = Config.getInstance(context);
        CrawlerConfig crawlerConfig = config.getCrawlerConfig();

        if (BLOGGER.isDebugEnabled()) {
            BLOGGER.debug(getTenantMarker(tenant), "Update searchindex on vault <<{}>> with where clause <<{}>>", vaultSpec, whereClause);
        }
        captureSysDetailsForMonitoring("updateIndex");

        resetCaches(context);
        // On a mismatch, only crawlerConfig is replaced by the reloaded one; config keeps the
        // instance read above.
        if (!checkIndexSchema(context, config, false)) {
            OLOGGER.info(getTenantMarker(tenant), "updateIndexing: Index definition mismatch.  \"set system searchindex\" command will need to be run again to use index server. Reloading config and continuing for now!");
            crawlerConfig = Config.reload(context).getCrawlerConfig();
        }

        // Thrown here, whereas startIndexing returns a message for the same case.
        if (context.isTransactionActive()) {
            throw new MatrixException("Cannot start indexing if a transaction is already running");
        }

        // This transaction covers the dataset cleanup; the whole-vault path commits it before
        // syncing.
        context.start(false);
        try {
            preIndexingCheck(context, config, false);
            
            String[] vaultNames = IndexingUtils.matchVaults(context, vaultSpec);
            String[] indexedVaults = IndexingUtils.computeIndexedVaults(context, config);
            if (!StringArrayUtils.contains(indexedVaults, vaultNames) && !"*".equals(vaultSpec)) {
                throw new MatrixException("You specified a vault that is not configured for indexing");            
            }
            vaultNames = StringArrayUtils.intersection(vaultNames, indexedVaults);

            ProgressMonitor monitor = new IndexingProgressMonitor(context);

            // An empty object list means re-indexing whole vaults, filtered by type names and
            // where clause.
            if (objectNames == null || objectNames.length() <= 0) {
                VaultWithStats[] vaultNamesWithStats  = makeVaultsWithStats(vaultNames);

                LatticeType latticeType = fromBO ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP;
                EnumSet<LatticeType> latticeTypes = EnumSet.of(latticeType);
                // Update state: not full, update true, resume false; clearIndex fills the
                // includeFiles slot.
                IndexingState state = new IndexingState(false, true, false, clearIndex, false, Arrays.asList(vaultNamesWithStats), typeNames, latticeTypes, whereClause);

                // check if there are indexing operations running on the vaults
                // let's just use the simplest possible check and see
                // if any indexing operation is running on any of the vault
                IndexStats stats = null;
                IndexingServiceXL indexingService = new IndexingServiceXL(tenant, config.getCrawlerConfig());
                // Hides the tenant field for the rest of this block, including the finally
                // lambdas.
                String tenant = Config.getTenant(context);
                try {
                    IndexStats[] vaultadminIndexingStats = new IndexStats[vaultNamesWithStats.length];
                    for (int i = 0; i < vaultNamesWithStats.length; i++) {
                        String vaultName = vaultNamesWithStats[i].vault;
                        String prefix = fromBO ? "" : "REL_";
                        String statsString = monitor.getIndexingStats(prefix + vaultName, false);
                        // Only non-empty stats are parsed; a vault that was never indexed has
                        // nothing to check.
                        if (statsString.length() > 0) {
                            stats = IndexStats.parseIndexStats(context, statsString, "");
                            vaultadminIndexingStats[i] = stats;
                            if (stats.crawlerStatus == 6)
                                throw new MatrixException
                                ("an indexing operation is already running on vault '" + vaultName
                                        + "'; isBO: " + Boolean.toString(fromBO)
                                        + ", cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
                        }
                    }
                    // we can start the operation...
                    // cleaning up the dataset on vaultadmin index...
                    IndexingUtils.cleanUpDataSets(context, crawlerConfig, false, true, false, Arrays.stream(vaultNamesWithStats).map(VaultWithStats::getVault).collect(Collectors.toList()), latticeTypes);

                    // committing the cleanup...
                    context.commit();

                    // The cleanup is committed before the connector and engine start.
                    XLHAConnector connector = new XLHAConnector(context, config, state);

                    EnumSet<CrawlDataSet.PartitionType> types = EnumSet.of(CrawlDataSet.PartitionType.INIT);
                    new SynchronizationEngine(context, indexingService.getAllPapiService(), connector, "").syncDocuments(types);

                    // Without new octrees, waits until the FCS thread pools are empty; an
                    // interrupt sets the flag again, and polling continues.
                    if (!crawlerConfig.derObjConfig.useNewOctrees) {
                        // wait until indexing is propagated
                        // then stop the fcs queues...
                        while (!FCSQueuesHelper.isThreadpoolEmpty(context, FCSHelper.getFcsURLLookup(context))) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    OLOGGER.error(getTenantMarker(tenant), "Update indexing error: " + e.getMessage(), e);
                    throw new MatrixException(e);
                } finally {
                    // Same per-tenant cleanup as startIndexing; it runs before the outer finally
                    // block commits.
                    SXIThreadPoolExecutor.shutDownTenantExecutor(tenant);
                    Stream.of(new Boolean[]{Boolean.TRUE, Boolean.FALSE}).forEach( r -> PartitionPrioritizer.cleanupPartitionPriorityQueue(tenant, r));
                    indexingService.cleanupThreadLevelCheckPoints(context);
                    try {
                        MQLProcessPool.shutdown(tenant);
                    } catch (MatrixException e) {
                        OLOGGER.error(getTenantMarker(tenant),"An error happened while closing MQL Process pool: '{}' of tenant:'{}'", e.getMessage(), tenant, e);
                    }
                }
            }
            else {
                // partial update

                // check if there are indexing operations running on the vaults
                // let's just use the simplest possible check and see
                // if any indexing operation is running on any of the vault
                for (String vault : vaultNames) {
                    // The partial path applies the same running-status check per vault, with a
                    // null check on the parsed stats.
                    String prefix = fromBO ? "" : "REL_";
                    String statsString = monitor.getIndexingStats(prefix + vault, false);
                    if (statsString.length() > 0) {
                        IndexStats stats = IndexStats.parseIndexStats(context, statsString, "");
                        if (stats != null && stats.crawlerStatus == 6)
                            throw new MatrixException
                                ("an indexing operation is already running on vault '" + vault
                                        + "'; isBO: " + Boolean.toString(fromBO)
                                        + ", cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
                    }
                }

                Set<String> vaultNamesSet = new HashSet<>();
                for (String vault : vaultNames) {
                	vaultNamesSet.add(vault);
                }
                // Pattern.splitAsStream on an empty string yields one empty element, so empty type
                // names become the set {""}; duplicates collapse in the sets.
                java.util.Set<String> objectIds = COMMA_PATTERN.splitAsStream(objectNames).map(String::trim).collect(Collectors.toSet());
                java.util.Set<String> typeNamesSet = COMMA_PATTERN.splitAsStream(typeNames).map(String::trim).collect(Collectors.toSet());

                long newSytem = System.nanoTime();
        		// Placeholder until an update call returns the number of orders sent; it is logged
        		// only at trace level.
        		int totalOids = Integer.MIN_VALUE;
        		// try-with-resources closes the executor after the BO or REL update.
        		try (PartialUpdateExecutor pupdate = new PartialUpdateExecutor(context, config)) {
                    if (fromBO) {
                        totalOids = pupdate.updateBusinessObjects(vaultNamesSet, typeNamesSet, objectIds, whereClause);
                    } else {
                        totalOids = pupdate.updateRelationships(vaultNamesSet, typeNamesSet, objectIds, whereClause);                    	
                    }
                }
                if (OLOGGER.isTraceEnabled())
					BLOGGER.info(Log.getTenantMarker(tenant), "Took '{}' to send '{}' update orders",
							StringUtils.nanosecondsToString((System.nanoTime() - newSytem)), totalOids);
            }
            // Forcing after either path waits until the documents are searchable.
            if (forceIndex) {
                forceIndexing(new IndexingServiceXL(tenant, config.getCrawlerConfig()), context, true);
            }

        } catch (Exception e) {
            OLOGGER.error(getTenantMarker(tenant), "Update indexing error: " + e.getMessage(), e);
            throw new MatrixException(e);
        } finally {
            SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(context));
            // Commits anything left open and stops the FCS queues in old-octree mode, on success
            // and failure alike.
            if (context.isTransactionActive())
                context.commit();
            if (!crawlerConfig.derObjConfig.useNewOctrees)
                FCSHelper.stopFCSQueues(context);
        }
        OLOGGER.info(getTenantMarker(tenant), "End ***** On tenant:{} executing update searchIndex on {} type(s): {} and vault <<{}>>;", Config.getTenant(context), fromBO ? "BO" : "REL", typeNames, vaultSpec);
        return "";
    }

    
    /**
     * Pushes pending documents to the index and, if waitForSearchable is set, triggers an indexing
     * job and polls once a second until the documents are searchable. A ConfiguredServerGroupMPAPI
     * synchronizes all its targets and is asked about the returned map of serials; any other
     * PushAPI synchronizes once and is asked about its single serial id. Failures are logged, not
     * thrown; an interrupt sets the flag again and returns.
     */
    private void forceIndexing(IndexingServiceXL service, Context context, boolean waitForSearchable) throws MatrixException {
        PushAPI pushAPI = service.getService(context);
        
        if(pushAPI instanceof ConfiguredServerGroupMPAPI){
            Map listOfSynchronizedTargets = null;
            try {
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Crawler about to synchronize all targets");
                }
                // Returns the serials per target that areDocumentsSearchable checks below; after a
                // failure the map stays null.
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
                    // There is no timeout: the loop runs until the server reports searchable or
                    // the thread is interrupted.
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
                // The serial of this synchronization, which stays null if the call failed.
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
        // Delegates to runIndexingCount, which only throws.
        return runIndexingCount(context, true, args[0]);
    }
    
    /**
     * API for counting the partial indexing
     */
    @Deprecated
    public String countPartial(Context context, String[] args) throws MatrixException {
        // Delegates to runIndexingCount, which only throws.
        return runIndexingCount(context, false, args[0]);
    }

    @Deprecated
    public String runIndexingCount(Context context, boolean fullIndexing, String vault) throws MatrixException{
        Log.OLOGGER.info(Log.getTenantMarker(tenant), "Count *****{} index on vault <<{}>>", ( fullIndexing ? "full" : "partial"), vault);
        Log.OLOGGER.info(Log.getTenantMarker(tenant), "This operation has been deprecated from 2017x!!!");
        // Always throws after logging; counting is not supported.
        throw new MatrixException("This operation has been deprecated from 2017x!!!");
    }

    @Deprecated
    public String stopIndexing(Context context, String[] args) throws MatrixException {
        // The notice is returned as the command result instead of being thrown.
        final String notSupportedMessage = "stop searchindex command is removed from the product.\n"
                + " Please refer to clear searchindex command documentation for resetting index status.\n"
                + " > clear searchindex statsonly [vault PATTERN];";
        return notSupportedMessage;
    }

    /**
     * Builds the status text: one line per vault, plus MIB_ALL_VAULTS and __system__ when MIB is
     * active, from the JSON returned by StatusIndexXL, then the ACL line. Verbose mode adds the
     * dataset status per vault and the FCS queue status at the end. Arguments are the vault
     * pattern and an optional "verbose".
     */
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
                    // Any second argument other than "verbose" in any case is accepted and
                    // ignored.
                    if("verbose".equalsIgnoreCase(args[1])) { verbose = true; }
                    break;
                default: {
                    throw new MatrixException("Invalid number of arguments");
                }
            }
            // reset caches before the status
            resetCaches(context);
    
            // Vaults matching the pattern; the MIB entries are added to a copy of the list.
            List<String> vaults  = CrawlerCache.getVault(context, vaultPattern);
            List<String> vaultsWithMIB = new ArrayList<>(vaults);

            Config config = Config.getInstance(context);
            StringBuilder resultToPrint = new StringBuilder(); 
            
            // try-with-resources closes StatusIndexXL before the FCS queue status is appended.
            try (StatusIndexXL status = new StatusIndexXL(context, verbose)) {
                
                if(config.isMIBActive(context)) {
                    vaultsWithMIB.add("MIB_ALL_VAULTS");
                    vaultsWithMIB.add("__system__");
                }
                for (String vault : vaultsWithMIB) {
                    String statusData = status.retrieveVaultStatus(vault);
                    // Vaults with no stored status produce no line.
                    if(statusData != null && !statusData.trim().isEmpty()){
                        try (JsonReader jsonReader = Json.createReader(new StringReader(statusData))) {
                            JsonObject crawlerStatusAsJsonObject = jsonReader.readObject();
                            // The date keys are optional and are converted from ISO-8601 GMT to
                            // the Matrix normal format. The count, mode, status and duration keys
                            // are required, and a missing one makes the JSON getter throw, failing
                            // the command.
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
                        // MIB_ALL_VAULTS reads its dataset status through the two-argument variant
                        // with true.
                        resultToPrint.append(buildDataSetStatus(context,"MIB_ALL_VAULTS".equals(vault)? status.retrieveDataSetStatus(vault,true):status.retrieveDataSetStatus(vault)));
                     }
                }
                // Load ACL status along with vault status
                String aclJsonString = status.retrieveAclStatus();
                // The ACL line is printed with the ACL flag set in print.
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
                // This catch also wraps a MatrixException thrown inside, which the outer catch
                // then logs again before rethrowing.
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
      
    /**
     * Parses the stored stats of one vault, using the vaultchk_ checkpoint converted to a query
     * date as the from-date; returns null when the vault has no stats.
     */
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

    
    /**
     * In old-octree mode, resumes the FCS queues and polls once a second until their thread pools
     * are empty or any vault reports an interruption, then stops the queues again.
     */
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
    
    /**
     * Lists vaults, one per line, in a frame context closed by try-with-resources, and asks the
     * monitor about each in turn.
     */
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

    /**
     * Dispatches on the argument count. With 1 (a vault pattern), it resumes INIT then ERROR
     * partitions for BOs and relationships and then drains the FCS queues. With 2, the second is
     * "initonly" or "erroronly". With 5 (vault, dataset id, partition type, partition id, thread
     * name), it resumes one partition and returns "lastindexed_" plus its result. The linked frame
     * context is shut down in finally.
     */
    public String resume(Context context, String[] args) throws MatrixException {
        Log.OLOGGER.info(Log.getTenantMarker(tenant) ,"Resume searchindex {}", Arrays.toString(args));
        Context linkedContext = null;
        try {
            switch(args.length) {
                // Default resume modes
                case 1:
                    linkedContext = context.getFrameContext(Thread.currentThread().getName());
                    // The log context key sxiUID becomes "<pattern>_all".
                    MDC.put("sxiUID", (args[0]) + "_all");
                    Log.OLOGGER.info(Log.getTenantMarker(tenant),"Running resume searchindex for init partitions and then for error  partitions");
                    EnumSet<CrawlDataSet.PartitionType> defaultPartitionTypes = EnumSet.of(CrawlDataSet.PartitionType.INIT, CrawlDataSet.PartitionType.ERROR);
                    EnumSet<LatticeType> latticeTypes = EnumSet.of(LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP);
                    resumeIndexing(linkedContext, args[0], defaultPartitionTypes, latticeTypes);
                    // Uses the caller's context, not the linked one.
                    resumeFCSQueues(context);
                    break;
                // Individual resume mode
                case 2:
                    linkedContext = context.getFrameContext(Thread.currentThread().getName());
                    // An unknown type name throws MatrixException before any resume runs.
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
                    // sxiUID becomes "<dataset id>_<partition id>".
                    MDC.put("sxiUID", (args[1]) + "_" +args[3]);
                    String resumeIndexingType = args[4];
                    linkedContext = context.getFrameContext(Config.getTenant(context)+ "_resume_" + resumeIndexingType);
                    // PartitionType.valueOf throws IllegalArgumentException for an unknown name;
                    // that is not a MatrixException, so it passes the catch below. A POISON
                    // partition returns "lastindexed_POISON".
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
        // Resumes the given partition types over all vaults matching the pattern. Failures are
        // logged and not rethrown, so the caller sees no error. The finally block restores
        // history, stops the FCS queues in old-octree mode and runs the same per-tenant cleanup as
        // startIndexing.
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
                // A plain Exception, which the outer catch logs like every other failure here.
                throw new Exception(errorMessage);
            }
            if (classOfObjects == null || classOfObjects.length() == 0) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid vault pattern: {} ", classOfObjects);
                throw new MatrixException("Invalid vault pattern: " + classOfObjects);
            }
            // false is also passed as the assembly-build flag, so preIndexingCheck runs its
            // program checks; the state records a non-full run with resume set.
            boolean isIncremental = false;
            preIndexingCheck(context, config, isIncremental);
            String[] vaults = IndexingUtils.matchVaults(context, classOfObjects);
            String[] configuredVaults = IndexingUtils.computeIndexedVaults(context, config);
            if (!StringArrayUtils.contains(configuredVaults, vaults) && !"*".equals(classOfObjects))
                throw new MatrixException("You specified a vault that is not configured for indexing");
            List<VaultWithStats> statsVaults = Arrays.asList(makeVaultsWithStats(StringArrayUtils.intersection(vaults, configuredVaults)));
            // Transaction for the history command and the sync; it is committed in finally.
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

	/**
	 * Resumes the indexing of the given vault for the given partition.
	 * 
	 */
	public String resumeIndexing(Context ctx, String vaultName, String datasetId, CrawlDataSet.PartitionType partitionType,
			String partitionId, String threadName) throws MatrixException {

		// Crawler Config initialization begins
		Config crawlerConfig = Config.getInstance(ctx);
		// Resumes one partition of one dataset. The lattice type is the text after the last "_" of
		// the dataset id, so "..._RELATIONSHIP" gives RELATIONSHIP, and an unknown name makes
		// valueOf throw. A POISON partition id cleans up data loaders (except for MIB_ALL_VAULTS),
		// shuts down the tenant executor and returns "POISON". Otherwise the result's last indexed
		// value is returned, "" for a null result, and a stopped or failed result throws.
		String tenant = null;

		try {
			if (datasetId.indexOf("_") == -1) {
				throw new MatrixException("Invalid dataset id: " + datasetId);
			}

			String latticeTypeName = datasetId.substring(datasetId.lastIndexOf("_") + 1);
			if (latticeTypeName == null || latticeTypeName.trim().isEmpty()) {
				throw new MatrixException(
						"Invalid lattice type name: " + latticeTypeName + " while processing dataset id: " + datasetId);
			}
			tenant = Config.getTenant(ctx);
			LatticeType latticeType = LatticeType.valueOf(latticeTypeName);

			if ("POISON".equals(partitionId)) {
				if (!("MIB_ALL_VAULTS".equals(vaultName))) {
					Log.OLOGGER.info(Log.getTenantMarker(tenant),
							"Initiating dataloaders cleanup. Found POISON partitionId while processing tenant: '{}'; vault: '{}'; latticeType:'{}'; partitionType: '{}'; dataSetId: '{}'",
							new Object[] { tenant, vaultName, latticeType.toString(), partitionType, datasetId });

					NonMIBIndexingContext.cleanUpDataLoaders(tenant, vaultName, latticeType);

					Log.OLOGGER.info(Log.getTenantMarker(tenant),
							"Completed dataloaders cleanup after finding POISON partitionId while processing tenant: '{}'; vault: '{}'; latticeType:'{}'; partitionType: '{}'; dataSetId: '{}'",
							new Object[] { tenant, vaultName, latticeType.toString(), partitionType, datasetId });
				}
				IndexingServiceXL indexingService = new IndexingServiceXL(tenant, crawlerConfig.getCrawlerConfig());
				if (indexingService != null) {
					SXIThreadPoolExecutor.shutDownTenantExecutor(tenant);
				}

				return "POISON";

			}

			// Whether the state is full or update comes from the dataset id.
			IndexingContext.IndexType indexType = IndexingContext.IndexType.getIndexTypeFromDataSetId(tenant, datasetId);
			IndexingState indexingState = new IndexingState(indexType == IndexingContext.IndexType.FULL,
					indexType == IndexingContext.IndexType.UPDATE,
					false, true, false, Arrays.asList(makeVaultsWithStats(new String[] { vaultName })), "",
					EnumSet.of(latticeType), "");

			XLHAConnector xlc = new XLHAConnector(ctx, crawlerConfig, indexingState);

			IndexingServiceXL indexingService = new IndexingServiceXL(tenant, crawlerConfig.getCrawlerConfig());

			SynchronizationEngine se = new SynchronizationEngine(ctx, indexingService.getAllPapiService(), xlc, "");

			// LatticeTypeProcessor gets true for business objects and false for relationships.
			IndexingResult result = se.syncPartition(vaultName, datasetId, partitionId, partitionType, threadName,
					new LatticeTypeProcessor(LatticeType.BUSINESSOBJECT.equals(latticeType)));

			if (result == null) {
				return "";
			}

			if (result.isStopped() || result.isErrorsFound()) {
				String errorMesssage = "Indexing result had errors and hence stopped while running indexation for dataset: "
						+ datasetId + "; partition: " + partitionId + "; partition-type: " + partitionType
						+ " on thread: " + threadName;
				Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMesssage);
				throw new Exception(errorMesssage);
			}

			return result.getLastIndexed();

		} catch (Exception e) {
			// Every failure, including the stopped or error case above, ends up wrapped in
			// MatrixException.
			Log.OLOGGER.error(Log.getTenantMarker(tenant),
					"Exception while running resume indexation command for dataset:{}; partition:{}; partition-type:{} on thread:{}",
					new Object[] { datasetId, partitionId, partitionType, threadName, e });
			throw new MatrixException(e);
		}
	}

	/**
	 * Modify the metadata about current indexing status
	 * 
	 * @param ctx
	 *            Context
	 * @param args
	 *            [0] vault list [1] new date string
	 * @return empty string
	 * @throws MatrixException
	 *             error will be thrown
	 */
	public String modify(Context ctx, String[] args) throws MatrixException {
		// Needs exactly two arguments: a vault pattern and a value. The value is split at the
		// first "=": "serial=<date>" sets the serial checkpoint, and a plain date sets vaultchk_
		// and rel_vaultchk_ for each matching vault. A value of "repair", also when it follows an
		// "=", instead repairs the logicalid and cestamp fields on every MAMI server.
		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Modify indexing vault: {}", Arrays.toString(args));

		try {
			final ProgressMonitor globalStats;

			switch (args.length) {
			case 2: {
				final String newDateStr;
				final boolean serialMode;

				// Limit 2 keeps any later "=" characters in the date part.
				String[] splittedInput = args[1].split("=", 2);
				switch (splittedInput.length) {
				case 1:
					serialMode = false;
					newDateStr = splittedInput[0];
					break;
				case 2:
					serialMode = true;
					newDateStr = splittedInput[1];
					break;
				default:
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "modify searchindex: Invalid modified date argument: {}",
							Arrays.toString(args));
					throw new MatrixException("modify searchindex: Invalid modified date argument.");
				}

				// REPAIR command to fix certain server side configurations
				if ("repair".equals(newDateStr)) {
					// Repair reloads the config, runs one task per MAMI client on the tenant
					// executor and waits for every task; the first failure is rethrown.
					Config crawlerConfig = Config.reload(ctx);

					IndexingServiceXL indexingService = new IndexingServiceXL(tenant, crawlerConfig.getCrawlerConfig());
					Map<String, Future<String>> applyConfigurationTasks = new HashMap<>();
					Map<String,MAMIClient> allAdminServices = indexingService.getAdminService();
					String tenantName = Config.getTenant(ctx);
					SXIThreadPoolExecutor sxiThreadPoolExecutor
						= SXIThreadPoolExecutor.getExecutor(tenantName, allAdminServices.size(), 50,
							SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVMAMI_LAUNCHER);

					for (Map.Entry<String, MAMIClient> serviceEntry : allAdminServices.entrySet()) {
						final String configuredConnection = serviceEntry.getKey();
						final MAMIClient admin = serviceEntry.getValue();

						applyConfigurationTasks.put(configuredConnection, sxiThreadPoolExecutor.submit(new Callable<String>() {

							@Override
							public String call() throws Exception {
								// step1: read the index schema list and the analysis config
								IndexSchemaList isl = admin.getMAMIManagers().getIndexingManager().getIndexSchemaList();
								IndexSchemaListHelper indexSchemaListHelper = new IndexSchemaListHelper(isl);
								AnalysisConfigList configurationList = admin.getMAMIManagers().getIndexingManager()
										.getAnalysisConfigList();
								AnalysisConfigListHelper analysisConfigListHelper = new AnalysisConfigListHelper(
										configurationList);
								// The first analysis pipeline of sximodel is the one whose name is
								// passed to the field helper.
								String cfgName = analysisConfigListHelper.getAnalysisConfig("sximodel")
										.getAnalysisPipeline().get(0).getName();

								// step2: read the searchlogiclist
								SearchLogicList searchLogicList = admin.getMAMIManagers().getSearchManager()
										.getSearchLogicList();
								SearchLogicListHelper searchLogicListHelper = new SearchLogicListHelper(searchLogicList);

								// step3: add missing logicalid field
								addValueFieldLite("sxiclass_logicalid", "sximodel", indexSchemaListHelper, analysisConfigListHelper,
										"sximodel", cfgName, searchLogicListHelper, "sxisl", true, false);
								// addValueFieldLite only adds the schema field; the meta is
								// created if missing, and its sources are then rebuilt.
								if (!searchLogicListHelper.hasMeta("sxisl", "logicalid")) {
									searchLogicListHelper.addMeta("sxisl", "logicalid",
											"sxiclass_" + AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_identifier.name());
								}
								List metaSourceAdd = searchLogicListHelper.getMeta("sxisl", "logicalid").getMetaSource();
								// The sources are cleared and refilled, so the meta reads the
								// dynamic identifier field first and the fixed sxiclass_logicalid
								// field second, whatever it held before.
								metaSourceAdd.clear();
								metaSourceAdd.add(new DynamicFieldElementSource()
										.withIndexField("sxiclass_" + AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_identifier.name())
										.withName("logicalid"));
								metaSourceAdd.add(new FieldSource().withIndexField("sxiclass_logicalid"));

								// step4: add missing cestamp field
								addValueFieldLite("sxiclass_cestamp", "sximodel", indexSchemaListHelper, analysisConfigListHelper,
										"sximodel", cfgName, searchLogicListHelper, "sxisl", true, false);
								if (!searchLogicListHelper.hasMeta("sxisl", "cestamp")) {
									searchLogicListHelper.addMeta("sxisl", "cestamp",
											"sxiclass_" + AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_identifier.name());
								}
								// The same rebuild for cestamp, with sxiclass_cestamp as the fixed
								// field.
								List metaSourceAdd2 = searchLogicListHelper.getMeta("sxisl", "cestamp").getMetaSource();
								metaSourceAdd2.clear();
								metaSourceAdd2.add(new DynamicFieldElementSource()
										.withIndexField("sxiclass_" + AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_identifier.name())
										.withName("cestamp"));
								metaSourceAdd2.add(new FieldSource().withIndexField("sxiclass_cestamp"));

								// step5: push new index schema list and search logic list
								SetIndexSchemaList sisl = new SetIndexSchemaList();
								sisl.setIndexSchemaList(isl);
								admin.getMAMIManagers().getIndexingManager().setIndexSchemaList(sisl);
								SetSearchLogicList ssll = new SetSearchLogicList();
								ssll.setSearchLogicList(searchLogicList);
								admin.getMAMIManagers().getSearchManager().setSearchLogicList(ssll);

								// step6: apply configuration
								ApplyConfiguration applyConfig = new ApplyConfiguration();
								// Applies with restarts, like a normal configuration push.
								applyConfig.setApplyPostRestarts(true);
								MillisecondTimer applyConfigTimer = new MillisecondTimer(2);
								if (Log.BLOGGER.isDebugEnabled()) {
									Log.BLOGGER.debug(Log.getTenantMarker(tenantName),
											"On configured connection: {}, applying repair data-model and consolidation server configuration changes ...",
											configuredConnection);
								}
								applyConfigTimer.restart();
								admin.getMAMIManagers().getMasterManager().applyConfiguration(applyConfig);
								applyConfigTimer.stop();
								if (Log.OLOGGER.isTraceEnabled()) {
									Log.BLOGGER.info(Log.getTenantMarker(tenantName),
											"On configured connection: {}, time taken for CV applyConfiguration (s) = {}",
											configuredConnection, applyConfigTimer.getElapsedTimeSecondsStr());
								}

								return "";
							}
						}));

					}

					for (Map.Entry<String, Future<String>> submittedTask : applyConfigurationTasks.entrySet()) {
						try {
							// An interrupt sets the flag again and moves on; any other failure is
							// rethrown and ends the command.
							submittedTask.getValue().get();
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
						} catch (Exception e) {
							Log.OLOGGER.error(Log.getTenantMarker(tenantName),
									"On configured connection: {}, error while applying repair of data-model and consolidation server"
											+ " configuration changes", submittedTask.getKey(), e);
							throw e;
						}
					}

					return "";
				}

				// set the new checkpoint date
				final SimpleDateFormat mxNormalDateFormat;

				final Date parsedNewDate;
				final Date curDate;
				String newDateStr4Mx;

				// get mx normal dateformat
				mxNormalDateFormat = IndexingUtils.initMxNormalDateFormat(ctx);
				parsedNewDate = null;
				curDate = new Date();
				newDateStr4Mx = "";

				// parse the new date string; a date that is not before now is replaced by the current date
				mxNormalDateFormat.setLenient(false);
				// A ParseException reaches the outer catch and fails the command; a future date is
				// clamped to now below.
				Date deserializedDate = mxNormalDateFormat.parse(newDateStr);

				if (deserializedDate != null) {
					if (deserializedDate.before(curDate)) {
						newDateStr4Mx = mxNormalDateFormat.format(deserializedDate);
					} else {
						newDateStr4Mx = mxNormalDateFormat.format(curDate);
					}
				} else {
					newDateStr4Mx = mxNormalDateFormat.format(curDate);
				}
				globalStats = new IndexingProgressMonitor(ctx);

				if (serialMode) {
					// set the new date for serial key
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Begin to set serial checkpoint");
					}

					// The serial checkpoint stores the date converted to GMT.
					String newGMTDateStr = IndexingUtils.mxNormalToGMT(ctx, newDateStr4Mx);
					globalStats.setIndexingStats("serial", newGMTDateStr);

				} else {
					// modify each vault
					List<String> wildcardExpandedVaultNames = CrawlerCache.getVault(ctx, args[0]);

					for (String vault : wildcardExpandedVaultNames) {
						if (Log.BLOGGER.isDebugEnabled()) {
							Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Begin to set status for vault \"{}\"", vault);
						}

						// The same GMT date is written to the BO and relationship checkpoints of
						// each vault.
						String newGMTDateStr = IndexingUtils.mxNormalToGMT(ctx, newDateStr4Mx);

						globalStats.setIndexingStats("vaultchk_" + vault, newGMTDateStr);
						globalStats.setIndexingStats("rel_vaultchk_" + vault, newGMTDateStr);
					}
				}

				return "";
			}
			default:
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "modify searchindex: invalid number of arguments: {}",
						Arrays.toString(args));
				throw new MatrixException("modify searchindex: Invalid modified date argument.");
			}
		} catch (Exception ex) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Modify indexing error!", ex);
			throw new MatrixException(ex);
		} finally {
			// The local tenant hides the field; the executor is shut down on every exit, repair or
			// not.
			String tenant = Config.getTenant(ctx);
			SXIThreadPoolExecutor.shutDownTenantExecutor(tenant);
		}
	}

	/**
	 * Run a validation on the current Index
	 * 
	 * @param ctx
	 *            Context
	 * @param args
	 *            process parameters
	 * @return Validation result
	 * @throws MatrixException
	 *             error will be thrown
	 */
	public String validateIndexing(Context ctx, String[] args) throws MatrixException {
		// With the new validation enabled, the validator class is loaded by name and its
		// Instantiate and execute methods are called by reflection; otherwise the legacy path
		// runs.
		if (!Config.useNewValidateIndex())
			return validateIndexingLegacy(ctx, args);

		// Exactly five non-null arguments are required; otherwise "ERROR!" is returned without
		// throwing.
		if (args == null || args.length != 5 || Arrays.stream(args).anyMatch(Objects::isNull)) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid Arguments passed to validate command. Args {}", (Object) args);
			return "ERROR!";
		}

		try {
			Class<?> clazz = Class.forName("com.lanvebex.search.index.validate.ValidateIndex");
			Method instanciate = clazz.getMethod("Instantiate", Context.class, String.class, String.class, String.class,
					String.class, String.class, String.class, String.class);
			Method execute = clazz.getMethod("execute", Context.class);
			// args[1] and args[2] become "*" when exactly "true" and "" otherwise; args[3] and
			// args[4] pass through unchanged.
			Object instance = instanciate.invoke(null, ctx, args[0], args[1].equals("true") ? "*" : "",
					args[2].equals("true") ? "*" : "", "", args[3], args[4], "");
			execute.invoke(instance, ctx);
			return "";
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| InvocationTargetException ex) {
			// A missing class or method, or an exception thrown by the validator itself (wrapped
			// in InvocationTargetException), is logged, and the error text is returned.
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Jar {} Not in CLASSPATH ", "search_validate_utils.jar", ex);
		}

		return "Error, please Review Logs";
	}




    /**
     * Legacy validation. For every search group and each group of connections, it compares the
     * index with the DB per CV host. It writes counts, object lists and a Tcl repair script per
     * host into files zipped per connection group, plus one overall zip when there is more than
     * the default group. Arguments: notification id, validate taxonomies, validate relationships,
     * from-date and to-date.
     */
    @Deprecated
    @Override
    public String validateIndexingLegacy(Context ctx, String[] args) throws MatrixException {

        // One start timestamp names every file of this run, so all its outputs share it.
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

        // A wrong argument count or empty flags are logged, and "" is returned.
        if (args.length != 5 || args[1].isEmpty() || args[2].isEmpty() ) {
            OLOGGER.error(getTenantMarker(tenant), "Invalid Arguments passed to the validate searchindex command.");
            OLOGGER.error(getTenantMarker(tenant), "Passed Arguments are as below:");
            Stream.of(args).forEach(arg -> OLOGGER.error(getTenantMarker(tenant),"Argument: {}", arg));
            return "";
        }

        boolean validateTaxonomies = Boolean.parseBoolean(args[1]);
        boolean validateRelationships = Boolean.parseBoolean(args[2]);

        String toDate = "";
        // The to-date is args[4] when it converts to GMT; otherwise it is the run start time in
        // the Matrix normal format.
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
        // The from-date is args[3] when it converts; otherwise it stays empty.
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
        // Two worker threads for HA and one otherwise; the taxonomy tasks run on this pool.
        if (ha){
            executorService = Executors.newFixedThreadPool(2);
        } else {
            executorService = Executors.newFixedThreadPool(1);
        }

        // Declared once for the whole run and filled for every host of every group.
        Map<String,String> sxiFileMap = new HashMap<>();
        Set<String> allSearchGroups = new HashSet<>();

        // Collects the names of all non-default search groups.
        for (String searchGroup : config.getCrawlerConfig().getConnections().keySet()) {
            String searchGroupNormalized = searchGroup.equalsIgnoreCase("defaultcollabspacegroup") ? "" : searchGroup;

            // Do not collect the default search group
            if (!searchGroupNormalized.isEmpty()) {
                allSearchGroups.add(searchGroupNormalized);
            }
        }

        // True when the only search group is defaultcollabspacegroup; then zip ids carry no group
        // or host suffix, and no overall zip is made.
        boolean isSingleConnection = config.getCrawlerConfig().getConnections().keySet().size() == 1 &&
                config.getCrawlerConfig().getConnections().containsKey("defaultcollabspacegroup");

        for (String searchGroup : config.getCrawlerConfig().getConnections().keySet()) {
            String searchGroupNormalized = searchGroup.equalsIgnoreCase("defaultcollabspacegroup") ? "" : searchGroup;
            // The directory tag is "cssg_" plus the group name, or just "cssg_" for the default
            // group.
            StringBuilder CSSGDir = new StringBuilder("cssg_" + (!searchGroupNormalized.isEmpty() ? searchGroupNormalized : ""));

            for (List<Connection> connections : config.getCrawlerConfig().getConnections().get(searchGroup)) {
                Map<String, Connection> rootsConnections = ValidateIndexXL.buildSearchAPIRootConnections(ctx, connections, ha);

                if(rootsConnections.size() == 0) {
                    OLOGGER.error(getTenantMarker(tenant), "No active search servers in this search group and hence skipping validations for {} search group.", connections.stream().map(Connection::getHost).collect(Collectors.joining(",")));
                    continue;
                }

                List<ValidateIndexXL.ValidateCVHost> cvHosts = new ArrayList<>();
                for (Map.Entry<String, Connection> entry : rootsConnections.entrySet()) {
                    // The digits of the build group give the host index, so "bg1" gives 1; a build
                    // group without digits makes parseInt throw.
                    int cvHostIndex = Integer.parseInt(entry.getValue().getBuildGroup().replaceAll("[^0-9]+",""));
                    Map<String, ValidateIndexXL.ValidateIdsFileReaderWriter> chunkFilesMap = new HashMap<>();

                    // With HA, index 0 is primary and any other index secondary; without HA the
                    // type is empty, giving names like "validate_searchindex_counts__<ms>.log".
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
                        // A host whose files cannot be created is skipped, and the others are
                        // still validated.
                        continue;
                    }

                    for(String fileType : fileTypes) {
                        
                        try {
                            chunkFilesMap.put(fileType, new ValidateIndexXL.ValidateIdsFileReaderWriter(ctx,fileType, ha, cvHostIndex, consolidateStartTimestamp));
                        } catch (Exception e) {
                            OLOGGER.error(getTenantMarker(tenant), "Unable to create the validate searchindex ids tmp files for {} associated with cvHostIndex: {}", fileType, cvHostIndex, e);
                            // A failing id file aborts the whole command with "".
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

                        // For the default group, the filter is "!" plus the other group names, so
                        // groups g1 and g2 give "!g1,g2"; otherwise it is the group name itself.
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
                        // BO taxonomy tasks are queued first; file and ACL status run in this
                        // thread, and those ids are written before relationship tasks are queued.
                        futureList.addAll(ValidateIndexXL.getTaxonomies(ctx, config, cvHosts, notificationId, true, executorService));
                        ValidateIndexXL.getFileStatus(ctx, config.getDataModelConfig(), cvHosts, notificationId);
                    }

                    ValidateIndexXL.getACLStatus(ctx, config, cvHosts);
                    ValidateIndexXL.writeIdsToRepairScripts(cvHosts, true, true);

                    if (validateRelationships) {
                        OLOGGER.info(getTenantMarker(tenant),"Validating Relationships...");
                        futureList.addAll(ValidateIndexXL.getTaxonomies(ctx, config, cvHosts, notificationId, false, executorService));
                    }

                    // Waits for every queued taxonomy task before the BO and relationship repair
                    // ids are written.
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
                        // The zip id is "validate_<ms>"; for multi-group setups it adds the group
                        // tag and each host with its consolidation port minus 52, so port 10052
                        // gives "_<host>_10000".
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
        // Combines the per-group zips into one when there is more than the default group.
        if (!isSingleConnection) {
            if (!filesMap.isEmpty()) {
                String zipFile = IndexingUtils.createSXIZip(ctx, "validate", "validate_" + Long.toString(consolidateStartTimestamp), filesMap);
            }
        }
        return "";
    }

    /**
     * Reloads the config and reports whether the stored hashes match. A MatrixException from the
     * check is reported as a connection failure, and a null config or a mismatch as invalid.
     */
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

        // Records the current config hashes as checkpoints: config_mc only from a non-tenant
        // context and config_cc always; returns the result of the config_cc write.
        Config config = Config.reload(ctx);
        IndexingServiceXL service = new IndexingServiceXL(this.tenant, config.getCrawlerConfig());
        //setting the config in indexing
        //Update config_mc if 'mx' context, config_cc in all context
        if (!ctx.isTenant()) {
            service.setIndexingStatsAndCommit(ctx, "config_mc", config.getMainConfig().getXmlHash());
        }

        return service.setIndexingStatsAndCommit(ctx, "config_cc", config.getCustomConfig().getXmlHash());

    }

    /**
     * Returns true when the loaded config matches the hashes stored in the consolidation box, and
     * false when callers should reload it. The checks run in order: missing config_mc (true), a
     * change of the cached global hash (tenant contexts reload here and return true), a missing
     * config_cc, then custom and main hash mismatches. Any exception is wrapped in
     * MatrixException.
     */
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
                // Without a global checkpoint nothing can be compared, so no reload is requested.
                return true;
            }

            globalCheckpoint = cpInfo.getValue();

            if (BLOGGER.isDebugEnabled()) {
                BLOGGER.debug(getTenantMarker(tenant), "Global checkpoint \"{}\" in cloudview is: {}", "config_mc", globalCheckpoint);
            }

            // "0" counts as no checkpoint.
            if ("0".equals(globalCheckpoint)) {
                globalCheckpoint = "";
            }

            if (BLOGGER.isDebugEnabled()) {
                BLOGGER.debug(getTenantMarker(tenant), "Global checkpoint cached in memory is: {}", GLOBAL_CONFIG_HASH);
            }
            // A change since the last call means the global config changed; a tenant context then
            // reloads its own config and returns true instead of going on with the comparison.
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

            // A hash of the main and custom hashes concatenated, used only to look for a failed
            // push log.
            String currrentEffectiveConfigHash = mainConfigHash + customConfigHash;
            String newHash = IndexingUtils.getHash(currrentEffectiveConfigHash);

            // log any failure left by the last setIndexProperty()
            checkSetConfigZipError(ctx, newHash);

            boolean isPCSUsed;

            // Whether this context uses a local custom config, which decides how a missing or
            // differing config_cc is treated.
            isPCSUsed = ConfigModeler.isLocalCustomConfig(ctx);

            if (BLOGGER.isDebugEnabled()) {
                BLOGGER.debug(getTenantMarker(tenant), "Context {} {} in cloudview is {}    CustomConfig object hash in memory is: {}",
                        new Object[]{tenantPrefix, consoBoxCheckpointName, consoBoxCheckpoint, customConfigHash});
            }

            // With no config_cc: a local custom config with PCS returns true. A local custom
            // config without PCS, on a tenant, returns false if the main hash differs from the
            // global one and true otherwise. No local custom config returns false if the main hash
            // differs. Other cases fall through to the checks below.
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

            // With PCS, a non-empty custom hash that differs from config_cc, ignoring case,
            // requests a reload.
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

            // Finally, the main hash must equal config_mc, ignoring case.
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

        // Warns about zip logs in <MX_TRACE_FILE_PATH>/sxi/config/<tenant> whose name contains
        // "<hash>_FAILED" and ends in .zip. A missing directory makes listFiles return null, which
        // is checked.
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

    /** Defines the different Types of clear searchindex actions that can be performed 
     *  1) TENANT_CLEARSEARCHINDEX : It resets the top level checkpoints, the data set checkpoints and the crawl and vault checkpoints.
     *  2) STATSONLY : It resets the top level checkpoints and the data set checkpoints.
     */ 
    public enum ClearSearchIndex {
        
       /**
        * Each constant's toString returns its label instead of the constant name.
        */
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

    /**
     * Clears the search index. It removes the event monitor, resets the index databases and FCS
     * queues, and clears the tenant checkpoints on a tenant context. It then writes back the
     * config_mc and config_cc checkpoints saved before the reset, so the config hashes outlive it.
     * Exactly one argument, the vault pattern, is accepted.
     */
    public String clearIndex(Context iContext, String[] iArgs)
            throws MatrixException {

        Config config = Config.getInstance(iContext);
        Log.OLOGGER.info(Log.getTenantMarker(tenant), "Clear searchindex {} ",
                Arrays.toString(iArgs));
           
        //Remove the event monitor; a failure is only logged
        try{
            // Runs before the argument check, so even a call with wrong arguments removes the
            // event monitor.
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
            // The checkpoints saved above are read before this reset and written back after it.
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
            // Every non-empty config_cc entry is restored, on any context.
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
            // Up to six arguments are accepted, but only the first, the vault pattern, is used.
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
        // The update transaction is committed in finally; failures inside are logged and
        // swallowed.
        try {
            resetCaches(iContext);
            String[] matchedVaults = IndexingUtils.matchVaults(iContext, iArgs[0]);
            String[] indexedVaults = IndexingUtils.computeIndexedVaults(iContext, config);
            // Same vault validation as the indexing commands; the exception thrown here is caught
            // below and only logged.
            if (!StringArrayUtils.contains(indexedVaults, matchedVaults) && !"*".equals(iArgs[0])) {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "you specified a vault that is not configured for indexing");
                throw new MatrixException("you specified a vault that is not configured for indexing");
            }

            matchedVaults = StringArrayUtils.intersection(matchedVaults, indexedVaults);
            List<String> vaultList = new ArrayList<>(Arrays.asList(matchedVaults));

            // The MIB entries are cleared like vaults.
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
                    // STATSONLY empties the ACL stats only for the "*" pattern.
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
                                // Dataset checkpoint keys carry the checkpoint prefix; cutting off
                                // its length gives the name setIndexingStats expects, so a key
                                // "<prefix>X" clears X.
                                monitor.setIndexingStats(key.substring(IndexingUtils.computeCheckpointPrefix(iContext).length()), "");
                            } catch (MatrixException matExp) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenantName), "Error while clearing dataSetCheckPoint: {} on tenant:{}", new Object[] {key, tenantName, matExp});
                            }
                        }
                    }
                    service.cleanupThreadLevelCheckPoints(iContext);
                    break;

                // A full tenant clear also empties the serial, ACL and access checkpoints and the
                // crawl and vault checkpoints of every listed vault.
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

        // Build group names may contain only letters, digits, '-' and '_', so "bg.1" fails at '.'.
        // Character.isLetterOrDigit also accepts non-ASCII letters.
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

        // The assembly-build variant stops after the name check.
        if (iAssemblyBuild) {
                return;
        }
        
        Taxonomy[] taxos = iConfig.getDataModelConfig().taxonomies();
        for (int i = 0; i < taxos.length; i++) {
            try {
                // A missing program is recorded in the missing-program list and the taxonomy is
                // skipped; a found one is removed from that list, so the list follows the current
                // DB.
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
        // At least one indexed vault is required.
        if (vaults.length == 0) {
            throw new MatrixException("No vault is configured for indexing.");
        }
        for (int i = 0; i < vaults.length; i++) {
            Field[] fields = vaults[i].indexedBOFields();
            for (int j = 0; j < fields.length; j++) {
                try {
                    // The same handling applies to the BO fields of each indexed vault.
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

        // Indexes the given vaults as business objects and the given relationships directly
        // through IndexingActionXL, with history off. Run errors are logged, not thrown; the
        // finally block commits and shuts down the tenant executor.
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

                // Each lattice type gets its own indexing context, closed by try-with-resources; a
                // null or empty array skips that type.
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
                // An interrupt sets the flag again and is logged; history is still switched back
                // on below.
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

    /**
     * Adds a single-valued, RAM-based, searchable and retrievable category field with the strbtree
     * implementation, unless the schema already has a field of that name.
     */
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

    /**
     * Adds a multivalued, searchable and retrievable value field to the schema only; no analysis
     * target or prefix handler is added. iDrop true turns off sorting and delta encoding of the
     * values.
     */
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

    /**
     * Adds a value field together with its analysis target and an exact-match full-text prefix
     * handler in the named search logic. Nothing happens when the field already exists, so target
     * and handler are added only together with a new field. Reads dmCfg for the pattern max
     * matches.
     */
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

        // An existing prefix handler of the same name is removed, so the new one replaces it.
        if ((sl.getUQLConfig()
                .getQueryPrefixHandlerByName(iValueFieldName)) != null) {
            sl.getUQLConfig().removeQueryPrefixHandlerByName(iValueFieldName);
        }

        fqf = SearchLogicListHelper.makeNonSemanticFullTextPrefixHandler(
                iValueFieldName, null, iValueFieldName,
                FullTextPrefixHandler.MatchingMode.EXACT);
        // If no handler can be built, the schema field and analysis target stay added without a
        // prefix handler.
        if (null == fqf) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant),
                    "Failed to make FullTextPrefixHandler for "
                            + iValueFieldName);
            return;
        }
        fqf.withPatternSearch(false);
        fqf.withPatternMaxMatches(maxMatches);
        // The index field weight is "2" as a string, pattern search is off, and matching is exact.
        fqf.setIndexFieldWeights("2");
        fqf.withSemanticContent(false)
                .withTokenizationConfig(null).withDictionaryName(null);
        fqf.setMatchingMode(FullTextPrefixHandler.MatchingMode.EXACT);
        sl.getUQLConfig().getQueryPrefixHandler().add(fqf);

    }

    /**
     * Adds a single-valued binary field; when iMakeTarget is set, the source named iFieldValue is
     * mapped to it, so "matrixbin" feeds "matrix".
     */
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

    /**
     * Adds the tenantvalue field fed from the "tenant" source, with an exact-match prefix handler
     * in the search logic; skipped when the field already exists.
     */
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

    /**
     * The field and the analysis mapping for hashforassemblythumbnail are checked separately, so
     * either one is added if only it is missing.
     */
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

        // iField and iValue are not passed on; the objects are re-indexed in update mode.
        index(iContext, iBusinessObjectList, iRelationshipList, true);
    }


  /**
   * Ensures the internal non-dynamic fields, document processors and search logics exist in the XL configuration.
   *
   * @param mamiConfigUrl
   *          the mami config index url
   * @param xl
   *          the XL client
   * @throws Exception
   */
  private void createInternalNonDynaFields(Context context, Config config, String mamiConfigUrl, MAMIClient xl)
      throws Exception {
    // Ensures the fixed sximodel fields, processors and search logics exist on one server, then
    // pushes the schema, analysis and search logic lists, each stamped with the server's current
    // version. It also rebuilds the "validate" search logic as a trimmed copy of sxisl, sets the
    // convert option and, if enabled, the suggest. Changes accumulate in local lists and are sent
    // only at the end.
    if (Log.BLOGGER.isDebugEnabled()) {
      Log.BLOGGER.debug(Log.getTenantMarker(tenant), "createInternalNonDynaFields-0 for mami config index url:{}", mamiConfigUrl);
    }
    MillisecondTimer timer = new MillisecondTimer(2);
    timer.restart();
    IndexSchemaList isl = xl.getMAMIManagers().getIndexingManager().getIndexSchemaList();
    IndexSchemaListHelper islHelper = new IndexSchemaListHelper(isl);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-0-1. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    AnalysisConfigList acl = xl.getMAMIManagers().getIndexingManager().getAnalysisConfigList();
    AnalysisConfigListHelper aclHelper = new AnalysisConfigListHelper(acl);

    // The first analysis pipeline of the sximodel analysis config receives every document
    // processor and mapping added here.
    String analysisPipelineName = ((AnalysisPipeline) aclHelper.getAnalysisConfig("sximodel").getAnalysisPipeline().get(0)).getName();
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-0-2. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    // get searchlogic list and prefixes from XL
    SearchLogicList sll = xl.getMAMIManagers().getSearchManager().getSearchLogicList();
    SearchLogicListHelper sllHelper = new SearchLogicListHelper(sll);
    timer.stop();
    Log.BLOGGER.trace(Log.getTenantMarker(tenant),"createInternalNonDynaFields-1. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    timer.restart();

    boolean foundMxGraphSplittor = false;
    // Looks for the graph splitter by its exact name before adding one.
    for (DocumentProcessor dp : (List<DocumentProcessor>) (List) aclHelper.getAnalysisPipeline("sximodel", analysisPipelineName).getDocumentProcessor()) {
      if (dp.getName().equals("mx_graph_splittor")) {
        foundMxGraphSplittor = true;
      }
    }
    timer.stop();

    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-2. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    // Add the graph splittor document processor (used for indexing the graph information), if not defined
    if (!foundMxGraphSplittor) {
      // Splits graph_merged on "#" into the graph field.
      aclHelper.addSplitValues("sximodel", analysisPipelineName, "mx_graph_splittor", "graph_merged", "graph", "#");
    }

    if (!aclHelper.hasDocumentProcessor("sximodel", analysisPipelineName, "HashForAssemblyThumbnailProcessor")) {
      CustomDocumentProcessor dp = new CustomDocumentProcessor();
      dp.setName(IndexingResourceConstants.AnalysisProcessor.HASH_FOR_ASSEMBLY_THUMBNAIL.getName());
      dp.setClassId(IndexingResourceConstants.AnalysisProcessor.HASH_FOR_ASSEMBLY_THUMBNAIL.getClassName());

      aclHelper.addDocumentProcessor("sximodel", analysisPipelineName, dp);
    }

    // newcategories is a category field added to the schema only.
    addCategoryField("newcategories", "sximodel", islHelper);

    if (!aclHelper.hasDocumentProcessor("sximodel", analysisPipelineName, "ConfigEffectivityPredicatesProcessor")) {
      CustomDocumentProcessor dp = new CustomDocumentProcessor();
      dp.setName(IndexingResourceConstants.AnalysisProcessor.CONFIG_EFFECTIVITY_PREDICATES.getName());
      dp.setClassId(IndexingResourceConstants.AnalysisProcessor.CONFIG_EFFECTIVITY_PREDICATES.getClassName());

      aclHelper.addDocumentProcessor("sximodel", analysisPipelineName, dp);
    }

    // graph and cfgdicoid get RAM-based value fields with sorting and delta encoding off (iDrop
    // true).
    addValueField("graph", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl", true, true);
    addValueField("cfgdicoid", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl", true, true);
    addTenantByPass18xField("sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl");
    addHashThumbnail("sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl");

    // Add 'wname' support when name weighted search is enabled
    DataModelConfig dmConfig = config.getDataModelConfig();
    if(dmConfig.isNameWeightedSearch()) {
      addValueField("wname", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl", true, true);
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-3. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    // octree is retrievable but not searchable and has no analysis target; its source is the
    // octreebin part mapping added below.
    addBinaryField("octree", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, false, true, true, false, null);
    // matrix and invmatrix are fed from matrixbin and invmatrixbin.
    addBinaryField("matrix", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, false, true, true, true, "matrixbin");
    addBinaryField("invmatrix", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, false, true, true, true, "invmatrixbin");

    MappingConfiguration mc = aclHelper.getMappingConfiguration("sximodel", analysisPipelineName);
    boolean foundOctreeEntries = false;
    for (PartMapping pm : (List<PartMapping>) (List) mc.getPartMapping()) {
      // contentEquals compares the part mapping name with the text "octreebin".
      if ("octreebin".contentEquals(pm.getName())) {
        foundOctreeEntries = true;
        break;
      }
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-4. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }

    timer.restart();
    PartMapping octreePartMapping = null; // define octree part mappings, if not already defined
    PartTarget octreeTarget = null;
    // An octreebin part mapping targeting the octree field is added only when none exists.
    if (!foundOctreeEntries) {
      octreePartMapping = new PartMapping();
      octreePartMapping.setName("octreebin");
      octreeTarget = new PartTarget();
      octreeTarget.setIndexField("octree");
      octreePartMapping.partTarget.add(octreeTarget);
      mc.getPartMapping().add(octreePartMapping);
    }

    // Add mxov signed field
    if (Config.useNewIndexedSecurity()) {
      // New indexed security makes mxov a value field with an exact-match handler; otherwise it is
      // a signed field with a numerical EQ prefix handler, added only if absent.
      addValueField("mxov", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl", true, true);
      sllHelper.addRetrievedFieldSafe("sxisl", "mxov");
    } else {
    if (!islHelper.hasField("sximodel", "mxov")) {
      islHelper.addSignedField("sximodel",
                               "mxov",
                               true, // indexed
                            true, // stored
                            true, // word04
                            true); // high score
      aclHelper.addStandardContentTarget(
                            "sximodel",
                            analysisPipelineName,
                            "mxov",
                            false, // dynamic
                            "mxov",
                            true, // xi
                            0, // xi pass
                            0, // xi pass no norm
                            true, // tokenize
                            "mxov",
                            false, // add multivalued start/stop tokens
                            false, // bigrams
                            true, // norm term count
                            false, // norm nterm adjust
                            null, // doc prefix
                            false, // 1 if high score
                            false, // text in suggest
                            false); // 1 if text in catalog
      sllHelper.addNumericalPrefixHandler("sxisl", "mxov", null, "mxov", BaseNumericalPrefixHandler.DefaultOperator.EQ);
      sllHelper.addRetrievedFieldSafe("sxisl", "mxov");
    }
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-5. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    // Add MXPHID
    if (!islHelper.hasField("sximodel", "mxphid")) {
      // mxphid is added as a strbtree uid field with its analysis target and as a retrieved field,
      // only when absent.
      islHelper.addUidFieldConfig("sximodel", "mxphid", true, true, true, "strbtree", 10000);
      aclHelper.addStandardContentTarget(
                                          "sximodel",
                                          analysisPipelineName,
                                          "mxphid",
                                          false, // dynamic
                                          "mxphid",
                                          true, // xi
                                          0, // xi pass
                                          0, // xi pass no norm
                                          true, // tokenize
                                          "mxphid",
                                          false, // add multivalued start/stop tokens
                                          false, // bigrams
                                          true, // norm term count
                                          false, // norm nterm adjust
                                          null, // doc prefix
                                          false, // 1 if high score
                                          false, // text in suggest
                                          false); // 1 if text in catalog
      sllHelper.addRetrievedFieldSafe("sxisl", "mxphid");
    }
    // url is added to the retrieved fields of sxisl when it is missing.
    if (!sllHelper.hasRetrievedField("sxisl", "url")) {
      sllHelper.addRetrievedField("sxisl", "url");
    }
    // The query limits of sxisl come from the data model config.
    int maxHitsPerSlice = dmConfig.getMaxHitsPerSlice();
    // update limits
    sllHelper.setLimits("sxisl", 0, dmConfig.getMaxQueryTimeMS(), dmConfig.getMaxTotalTimeMS(), 0, maxHitsPerSlice);

    // update pattern expansion config
    sllHelper.getPatternsExpansionConfig("sxisl").withMinPrefixSize(2).withMinSuffixSize(2);

    // Read after all the sxisl changes above, so the copy inherits them before its own limits are
    // overwritten.
    SearchLogic validateSearchLogic = sll.getSearchLogicByName("sxisl");

    // Deep copy of the `sxisl' search logic through serialization
    SearchLogic oldValidateSearchLogin = null;
    // Java serialization gives an independent deep copy, so editing it leaves sxisl untouched; if
    // serialization fails, validate is not rebuilt this time.
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(validateSearchLogic);
      oos.close();

      ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
      ObjectInputStream ois = new ObjectInputStream(bis);
      oldValidateSearchLogin = (SearchLogic) ois.readObject();
      ois.close();
    } catch (Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"Unable to create searchlogic: {}", "validate", e);
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-6. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    if (oldValidateSearchLogin != null) {
      oldValidateSearchLogin.setName("validate");
      // Save the default `flattenedtaxonomies' before the following overwrites the facets
      List origFacets = oldValidateSearchLogin.getFacetsConfig().getFacet();
      Facet oldFacet = null;
      // Keeps the last facet with id flattenedtaxonomies; every other facet is dropped below.
      for (Facet f : (List<Facet>) origFacets) {
        if ("flattenedtaxonomies".equals(f.getId())) {
          oldFacet = f;
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-7. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();

      // validate gets 300000 ms of query time, 300005 ms in total, and no hits-per-slice limit
      // (0).
      oldValidateSearchLogin.getLimitsConfig().setMaxQueryTimeMS(300000);
      oldValidateSearchLogin.getLimitsConfig().setMaxTotalTimeMS(300005);
      oldValidateSearchLogin.getLimitsConfig().setMaxHitsPerSlice(0);

      // Remove all ds6w sorts from `validate'
      List<SortBy> ds6wSorts = oldValidateSearchLogin.getRelevanceConfig().getSortConfig().getSortBy();
      for (Iterator<SortBy> iterator = ds6wSorts.iterator(); iterator.hasNext();) {
        SortBy sortBy = iterator.next();
        if (sortBy.getName().startsWith("ds6w")) {
          iterator.remove();
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-8. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();
      // Remove all ds6w metas from `validate'
      List<Meta> ds6wMetas = oldValidateSearchLogin.getHitConfig().getMeta();
      for (Iterator<Meta> iterator = ds6wMetas.iterator(); iterator.hasNext();) {
        Meta meta = iterator.next();
        if (meta.getName().startsWith("ds6w")) {
          iterator.remove();
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-9. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();
      // Remove the sxi_ and sxiclass_ prefix handlers from `validate', except the ones to keep
      Iterator<QueryPrefixHandler> ih = oldValidateSearchLogin.getUQLConfig().getQueryPrefixHandler().iterator();
      boolean removeHandler = false;
      while (ih.hasNext()) {
        QueryPrefixHandler s = ih.next();
        // sxi_ and sxiclass_ handlers are removed unless their aliases equal, ignoring case, one
        // of Config.KEEP_VALIDATE_PREFIXES; other handlers stay.
        if (s.getName().startsWith("sxi_") || s.getName().startsWith("sxiclass_")) {
          removeHandler = true;
          for (String keepValidate : Config.KEEP_VALIDATE_PREFIXES) {
            if (s.getAliases().equalsIgnoreCase(keepValidate)) {
              removeHandler = false;
            }
          }
          if (removeHandler) {
            ih.remove();
          }
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-10. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();

      oldValidateSearchLogin.getFacetsConfig().getFacet().clear();
      // Add back only the default `flattenedtaxonomies'
      if (oldFacet != null)
        oldValidateSearchLogin.getFacetsConfig().getFacet().add(oldFacet);

      // Remove any existing `validate' search logic, then add the new one
      for (SearchLogic sl : (List<SearchLogic>) (List) sll.getSearchLogic()) {
        // The break right after remove ends the loop before its iterator sees the changed list.
        if ("validate".equals(sl.getName())) {
          sll.getSearchLogic().remove(sl);
          break;
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-11. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();

      sll.getSearchLogic().add(oldValidateSearchLogin);
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-1. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    // Each list is stamped with the version the server currently reports before being sent.
    isl.setVersion(xl.getMAMIManagers().getIndexingManager().getIndexSchemaList().getVersion());
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-2. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    SetIndexSchemaList setSil = new SetIndexSchemaList();
    setSil.setIndexSchemaList(isl);
    xl.getMAMIManagers().getIndexingManager().setIndexSchemaList(setSil);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-3. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    acl.setVersion(xl.getMAMIManagers().getIndexingManager().getAnalysisConfigList().getVersion());
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-4. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    SetAnalysisConfigList setAcl = new SetAnalysisConfigList();
    setAcl.setAnalysisConfigList(acl);
    xl.getMAMIManagers().getIndexingManager().setAnalysisConfigList(setAcl);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-5. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    sll.setVersion(xl.getMAMIManagers().getSearchManager().getSearchLogicList().getVersion());
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-6. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    SetSearchLogicList setSll = new SetSearchLogicList();
    setSll.setSearchLogicList(sll);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-7. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }

    timer.restart();
    xl.getMAMIManagers().getSearchManager().setSearchLogicList(setSll);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-8. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    // The convert setting is optional: a failure only produces a warning.
    try {
      ConvertConfig convertConfig = xl.getMAMIManagers().getConvertManager().getConvertConfig();
      convertConfig.getConvertDocumentProcessingSettings().setIndexSingleContainersAsOneDocument(true);
      convertConfig.setVersion(xl.getMAMIManagers().getConvertManager().getConvertConfig().getVersion());
      SetConvertConfig scc = new SetConvertConfig();
      scc.setConvertConfig(convertConfig);
      xl.getMAMIManagers().getConvertManager().setConvertConfig(scc);
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-9. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
    } catch (Exception e){
      Log.BLOGGER.warn(Log.getTenantMarker(tenant),"Unable to set convert setting for setIndexSingleContainersAsOneDocument.",e);
    }

    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-13. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    // The suggest is replaced only when the data model config enables it.
    if (dmConfig.hasSuggest()) {
      createSuggest(config, xl);
    }
  }

  /**
   * Wipes parts of the sximodel setup before a fresh push. It clears the properties and dynamic
   * properties of every sximodel data model class, resets the sxisl term score config to RANK and
   * enables term frequency storage on the text field. setIndexPropertyImpl calls it only from a
   * non-tenant context.
   */
  private void clearXLSchema(MAMIClient xl) throws Exception {
    // Prepare to update XL configuration
    SearchManager sm = xl.getMAMIManagers().getSearchManager();
    IndexingManager im = xl.getMAMIManagers().getIndexingManager();

    // 1. Remove all properties and dynamic properties from the `sximodel' classes
    DataModelManager dmm = xl.getMAMIManagers().getDataModelManager();
    DataModelList dml = dmm.getDataModelList();
    for (DataModelClass dmc : (List<DataModelClass>) (List) dml.getDataModelByName("sximodel").getDataModelClass()) {
      dmc.getProperty().clear();
      dmc.getDynamicProperty().clear();
    }

    SetDataModelList setdml = new SetDataModelList();
    setdml.setDataModelList(dml);
    dmm.setDataModelList(setdml);

    // 2. Reset the term score config of `sxisl'
    SearchLogicList searchLogicList = sm.getSearchLogicList();
    SearchLogic searchLogic = searchLogicList.getSearchLogicByName("sxisl");
    if (searchLogic != null) {
      RelevanceConfig relevanceConfig = searchLogic.getRelevanceConfig();
      if (relevanceConfig != null) {
        relevanceConfig.setTermScoreConfig(new TermScoreConfig().withType("RANK"));
      }
    }

    // send update to search mamiClient
    SetSearchLogicList setsearchLogicList = new SetSearchLogicList();
    setsearchLogicList.setSearchLogicList(searchLogicList);
    sm.setSearchLogicList(setsearchLogicList);

    // 3. Store term frequencies for the `text' field
    IndexSchemaList il = im.getIndexSchemaList();
    // The text field is cast to AlphanumFieldConfig; when it is missing, the schema list is still
    // sent back unchanged.
    AlphanumFieldConfig textfield = (AlphanumFieldConfig) il.getIndexSchemaByName("sximodel").getFieldConfigByFieldName("text");

    if (textfield != null) {
      textfield.setStoreTf(true);
    }

    SetIndexSchemaList setil = new SetIndexSchemaList();
    setil.setIndexSchemaList(il);
    im.setIndexSchemaList(setil);
  }

  /**
   * Does nothing.
   */
  @Override
  public void reset(Context context) throws MatrixException {

  }
	
	// ------------------------------------------------------------
	// --------------------UTILITY METHODS-------------------------

	protected boolean addEventMonitor(Context context, Config config, String eventMonitorName, boolean eatFirstHour, boolean cleanUpOnComplete) throws MatrixException {
		// Creates or updates the event monitor. It checks that event monitors are available and
		// creates one with bus and rel delete events if listing it returns nothing. It adds the
		// BO/REL change events for indexed security and the ACL events for event-based ACL
		// crawling when they are not yet present. It adds type exclusion filters, and clears the
		// recorded events when both flags are true. Returns true only if the monitor was created
		// here.
		boolean monitorAdded = false;
		String result = null;

		// Make sure the eventmonitor is available in this installation.
		result = IndexingUtils.runCommand(context, "check $1", new String[] {"eventmonitor"});
		if (result.length() > 0){
			
			// Read the current events and filters of this event monitor; add it if missing.
			String eventMonitorFilter = IndexingUtils.runCommand(context, "list eventmonitor $1 select $2 $3", new String[] {eventMonitorName, "event", "filter"});
			if (eventMonitorFilter.length()==0){
				result = IndexingUtils.runCommand(context, "add eventmonitor $1 event bus delete event rel delete;", new String[] {eventMonitorName});
				monitorAdded = (result.length() > 0);
			}
			// Exclusions come only from the first indexed vault.
			List<String> excludeBOTypes = config.indexedVaults()[0].excludeBOTypes;
			List<String> excludeRelTypes = config.indexedVaults()[0].excludeRelTypes;

			if (config.isUseIndexedSecurity()) {
				StringBuilder indexEventCommand = new StringBuilder();
				// The presence of "bestsofar" in the listing marks the change events as already
				// added; "obsoleteov" plays the same role for the ACL events.
				if (eventMonitorFilter.indexOf("bestsofar")== -1) {
					indexEventCommand.append("mod eventmonitor '$1'")
					.append(" add event businessobject add")
					.append(" add event businessobject modify")
					.append(" add event businessobject bestsofar")
					.append(" add event businessobject custom")
					.append(" add event relationship add")
					.append(" add event relationship modify")
					.append(" add event relationship bestsofar")
					.append(" add event relationship modifyfrom")
					.append(" add event relationship modifyto")
					.append(" add event relationship custom");

					IndexingUtils.runCommand(context, indexEventCommand.toString(), new String[] {eventMonitorName});

				}

				if (Config.useEventBasedAclCrawling() && eventMonitorFilter.indexOf("obsoleteov")== -1) {
					indexEventCommand.setLength(0);
					indexEventCommand.append("mod eventmonitor '$1'")
					.append(" add event businessobject obsoleteov")
					.append(" add event relationship obsoleteov")
					.append(" add event admin add")
					.append(" add event admin modify")
					.append(" add event admin delete");

					IndexingUtils.runCommand(context, indexEventCommand.toString(), new String[] {eventMonitorName});
				}
			}


			// A filter is added only when "exclude <type>" is not yet in the listing; types are
			// trimmed only when added.
			for (String excludeType : excludeBOTypes) {
				if (!excludeType.isEmpty() 
					&& eventMonitorFilter.indexOf("exclude "+excludeType)== -1) {
					IndexingUtils.runCommand(context, "mod eventmonitor '$1' filter businesstype exclude $2", new String[] {eventMonitorName, excludeType.trim()});
				}
			}

			for (String excludeType : excludeRelTypes) {
				if (!excludeType.isEmpty() 
					&& eventMonitorFilter.indexOf("exclude "+excludeType)== -1) {
					IndexingUtils.runCommand(context, "mod eventmonitor '$1' filter relationshiptype exclude $2", new String[] {eventMonitorName, excludeType.trim()});
				}
			}

			// Clear the events already recorded by the eventmonitor when requested.
			if (eatFirstHour && cleanUpOnComplete) {
				// startIndexing passes isFull and clearIndex, so only a full run with a clear
				// empties the recorded events.
				IndexingUtils.runCommand(context, "clear eventmonitor $1", new String[] {eventMonitorName});
			}
		}
		return monitorAdded;
	}
	
	/**
	 * Deletes the event monitor when monitors are available and this one is listed; returns true
	 * if the delete produced output.
	 */
	protected boolean removeEventMonitor(Context context, String eventMonitorName) throws MatrixException {
		boolean monitorRemoved = false;
		String result = null;
		
		// Make sure the eventmonitor (i) is available in this installation and (ii) exists.
		result = IndexingUtils.runCommand(context, "check $1", new String[] {"eventmonitor"});
		if (result.length() > 0) {
			result = IndexingUtils.runCommand(context, "list eventmonitor $1", new String[] {eventMonitorName});
			if (result.length() > 0) {
				result = IndexingUtils.runCommand(context, "delete eventmonitor $1", new String[] {eventMonitorName});
				monitorRemoved = result.length() > 0;
			}
		}
		return monitorRemoved;
	}
	
	/**
	 * Replaces every suggest definition with one named "suggest" on the text field of sxisl,
	 * rebuilt periodically from now: 24 rebuild hours give a repeat interval of 86400000 ms.
	 * Entries are at most 50 long, with 15 URLs each.
	 */
	private void createSuggest(Config config, MAMIClient client) throws Exception {
		DataModelConfig dataModelConfig = config.getDataModelConfig();
		SuggestConfig sc = client.getMAMIManagers().getSearchManager().getSuggestConfig();

		List suggests = sc.getSuggest();
		suggests.clear();
		
		IndexFieldSuggest ifs = new IndexFieldSuggest();
		ifs.setSuggestName("suggest");
		ifs.setLogic("sxisl");
		ifs.setQuery("#all");
		ifs.setTarget("sxist");
		ifs.setIndexField("text");
		ifs.getSuggestBuildConfig().setMaxEntryLength(50);
		ifs.getSuggestBuildConfig().setNbUrlsPerEntry(15);
		ifs.getSuggestBuildConfig().setSplitNGrams(Integer.valueOf(dataModelConfig.getNGrams()));
	    ifs.getSuggestBuildConfig().setTokenizationConfig("sxitok");

	    SimpleSuggestBuildTrigger sbt = new SimpleSuggestBuildTrigger().withRepeatInterval(3600000*dataModelConfig.getRebuildIntervalHours());
	    sbt.setStartTimestamp(System.currentTimeMillis());
	    ifs.setSuggestBuildTrigger(sbt);
	    
		suggests.add(ifs);
		
		SetSuggestConfig ssc = new SetSuggestConfig();
		ssc.setSuggestConfig(sc);
		client.getMAMIManagers().getSearchManager().setSuggestConfig(ssc);
	}

	// ---------------------------------------------------------------
	// --------------------INTERFACE METHODS--------------------------

	public void buildSuggest(Context context, Config config) throws MatrixException {
		// Builds the suggest on each HA group's config server once its consolidation queues
		// settle. One task per group polls each PushAPI's synced entry count every second. With a
		// steady count V not 0, the first read counts as a change, then six more equal reads are
		// needed (nLoops 6 > 5), about 6 seconds. The group's first settled URL maps to its config
		// index URL, whose MAMI client builds the suggest.
		IndexingServiceXL  indexingService = new IndexingServiceXL(this.tenant, config.getCrawlerConfig());
		String tenant = Config.getTenant(context);
		SXIThreadPoolExecutor tpool = SXIThreadPoolExecutor.getExecutor(tenant, indexingService.getPapiService().size(),
				50, SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVMAMI_LAUNCHER);
		
		try {
			Map<String, MAMIClient> mamiClientMap = indexingService.getAdminService();
			Map<String, Future<Void>> futuresMap = new HashMap<>();
			// map each consolidation url to its config index url
			Map<String, String> consoUrlToCfgIndexUrlMap = config.getCrawlerConfig().getAllConnections().stream()
			.collect(Collectors.toMap(Connection::getConsolidationUrl, Connection::getCfgIndexUrl, (oldValue, newValue) -> oldValue)); //discard duplicate
			// The merge function above keeps the first config index URL for a consolidation URL
			// seen twice, so toMap does not throw on duplicates.
			for (Map<String, PushAPI> papiGroup : indexingService.getHAMappedPapiService()) {
				Future<Void> future = tpool.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						String cfgIndexUrl = "";
						try {
							String consoboxUrl = "";
							for (Map.Entry<String, PushAPI> papiService : papiGroup.entrySet()) {
								long lastVal = 0;
								int nLoops = 0; //detect queue stabilization
								while (true) {
									long val = papiService.getValue().countSyncedEntries("", EnumerationMode.NOT_RECURSIVE_DOCUMENTS);
									if (lastVal == val) {
										nLoops += 1;
									} else {
										nLoops = 0;
										lastVal = val;
									}
									if (nLoops > 5) {
										// consoboxUrl stays the first service of the group to
										// settle, since it is set only while still empty.
										if (consoboxUrl.isEmpty()) {
											consoboxUrl = papiService.getKey();
										}
										break;
									}
									Thread.sleep(1 * 1000);
								}
							}
							
							cfgIndexUrl = consoUrlToCfgIndexUrlMap.get(consoboxUrl);
							if (cfgIndexUrl == null || cfgIndexUrl.isEmpty()) {
								Log.OLOGGER.error(Log.getTenantMarker(tenant), "No mami config index url found for consoboxUrl:{}", consoboxUrl);
								throw new MatrixException("No mami config index url found for consoboxUrl:"+ consoboxUrl);
							}
							MAMIClient indexClient = mamiClientMap.get(cfgIndexUrl);
							BuildSuggest bs = new BuildSuggest();
							bs.setSuggestName("suggest");
							indexClient.getMAMIManagers().getSearchManager().buildSuggest(bs);

						} catch (Exception e) {
							Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while building suggest for mami config index url: {}", cfgIndexUrl, e);
							throw new MatrixException(e);
						}
						return null;
					}
				});
				// Futures are keyed by the group's joined URLs, which appear in error messages.
				futuresMap.put(papiGroup.keySet().stream().collect(Collectors.joining(",")), future);
			}
			
			//check status
			for (Map.Entry<String, Future<Void>> future : futuresMap.entrySet()) {
				try {
					// Waits at most two minutes per group. A timeout only produces a warning and
					// leaves the task running, while a task failure is rethrown.
					future.getValue().get(2, TimeUnit.MINUTES);
				} catch (TimeoutException te) {
					//timeout is not an issue here
					Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited 5 minutes! Timeout Exception while building suggest!");
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}catch (ExecutionException ee) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while building suggest for connection set: {}", future.getKey(), ee);
					throw new MatrixException(ee);
				}
			}

		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while building suggest!", e);
			throw new MatrixException(e);
		}
	}
	
	/**
	 * Logs and records the OS name, the CPU count, and the JVM max, total and free memory in bytes
	 * under the given operation label.
	 */
	private void captureSysDetailsForMonitoring(String startIndex) {
		String osName = System.getProperty("os.name");
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexStats :::: startIndex: {}; {}; {}; {}; {}; {}", startIndex, osName, availableProcessors, maxMemory, totalMemory, freeMemory);
		}
		
		FTSUsageMonitor.addMonitoringStats("IndexStats :::: startIndex: "+ startIndex +"; "+osName+"; "+ availableProcessors + "; "+maxMemory + "; "+totalMemory + "; "+ freeMemory );
	}
	
	/**
	 * Every vault gets count -1.
	 */
	public static VaultWithStats[] makeVaultsWithStats(String[] vaultsAsString) {
		List<VaultWithStats> vaultsWithStatsList = new ArrayList<>();
		for (String vault : vaultsAsString) {
			VaultWithStats vaultWithStats = new VaultWithStats(vault, -1);
			vaultsWithStatsList.add(vaultWithStats);
		}
	
		return vaultsWithStatsList.toArray(new VaultWithStats[0]);
	}

	public static List<String> getVaultsAsList(VaultWithStats[] vaultsWithStats) {
		List<String> vaultsAsList = new ArrayList<>();
		for (VaultWithStats currVaultWithStats : vaultsWithStats) {
			vaultsAsList.add(currVaultWithStats.vault);
		}
		return vaultsAsList;
	}
	
	/**
	 * Keeps the vaults that appear in the event monitor's vault-count dump, one "vault|count" line
	 * each, so "V1|12" yields V1 with count 12. The result follows the dump's order, vaults absent
	 * from the dump are dropped, and a non-numeric count throws NumberFormatException.
	 */
	public static VaultWithStats[] filterVaultsWithNoEvents(VaultWithStats[] vaultsWithStats, 
			Context context, String eventMonitorName) throws MatrixException {
		List<VaultWithStats> vaultsWithStatsList = new ArrayList<>();
		
		String result = IndexingUtils.runCommand(context, 
				"print eventmonitor $1 select $2 dump",
				new String[] {eventMonitorName, "vaultcount"});
		String[] vaultsWithStatFmqlLines = result.split("\n");
		for(String vaultWithStatFmqlLine: vaultsWithStatFmqlLines){
			String[] vaultWithStatFmqlVals = vaultWithStatFmqlLine.split("\\|");
			if (vaultWithStatFmqlVals != null && vaultWithStatFmqlVals.length == 2) {
				for (VaultWithStats currVaultWithStats : vaultsWithStats) {
					if (currVaultWithStats.vault.equals(vaultWithStatFmqlVals[0])) {
						vaultsWithStatsList.add(new VaultWithStats(currVaultWithStats.vault, Integer.valueOf(vaultWithStatFmqlVals[1])));
					}
				}
			}
		}
		
		return vaultsWithStatsList.toArray(new VaultWithStats[0]);
	}

	// ------------------------------------------------------------
	// ---------------------CACHE METHODS--------------------------	

	private static final void resetCaches(Context context) throws MatrixException
	{
		// Reloads the crawler cache and resets the type and relationship lineages and the
		// MIB-active flag, so later calls read the current DB state.
		CrawlerCache.reloadXLCache(context);
		TypeLineage.resetLineage(context);
		RelationshipLineage.resetLineage(context);
		Config.resetMIBActive(context);
	}
	
	// ------------------------------------------------------------
	// --------------METHODS TO REPORT STATS-----------------------	

	private final StringBuilder buildDataSetStatus(Context context, String manageDataSetsResp) throws Exception {
		// Formats one vault's dataset status JSON as "<vault> - <lattice type in lower case>
		// dataset: <status>    number of objects: <n>    last modified: <date>", then the same for
		// relationships. Each part appears only if its status key is present and non-empty; counts
		// default to 0 and dates to "". Null or blank input gives an empty builder.
		StringBuilder reportMsg = new StringBuilder();
		if (manageDataSetsResp == null || manageDataSetsResp.trim().isEmpty()) {
			return reportMsg;
		}
		try (JsonReader jsonReader = Json.createReader(new StringReader(manageDataSetsResp))) {
			JsonObject jobj = jsonReader.readObject();
			reportMsg.append(jobj.getString("vault")+ " - ");
			if (jobj.containsKey("boDataSetStatus") && !jobj.getString("boDataSetStatus").isEmpty()) {
				reportMsg.append(LatticeType.BUSINESSOBJECT.toString().toLowerCase()+ " dataset: ");
				reportMsg.append(jobj.getString("boDataSetStatus"));
				reportMsg.append("    number of objects: ");
				reportMsg.append(jobj.containsKey("numberOfObjects") && !jobj.getString("numberOfObjects").isEmpty() ? jobj.getString("numberOfObjects"): 0);
				reportMsg.append("    last modified: ");
				reportMsg.append(!jobj.containsKey("boDataSetLastModified") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, jobj.getString("boDataSetLastModified")));
				reportMsg.append("    ");
			}
			if (jobj.containsKey("relDataSetStatus") && !jobj.getString("relDataSetStatus").isEmpty()) {
				reportMsg.append(LatticeType.RELATIONSHIP.toString().toLowerCase()+ " dataset: ");
				reportMsg.append(jobj.getString("relDataSetStatus"));
				reportMsg.append("    number of connections: ");
				reportMsg.append(jobj.containsKey("numberOfRels") && !jobj.getString("numberOfRels").isEmpty() ? jobj.getString("numberOfRels"): 0);
				reportMsg.append("    last modified: ");
				reportMsg.append(!jobj.containsKey("relDataSetLastModified") ? "" : IndexingUtils.ISO8601GMTToMxNormal(context, jobj.getString("relDataSetLastModified")));
			}
			reportMsg.append("\n");
		}
		return reportMsg;
	}

		/**
		 * Values accepted as the second argument of resume searchindex; matching against
		 * "initonly" or "erroronly" is exact and case-sensitive.
		 */
		public enum ResumeSearchIndexType {
			INIT_ONLY("initonly"),
			ERROR_ONLY("erroronly"),;
			
			private String resumeSearchIndexType;
			
			/**
			 * values() is copied once into this array instead of on every lookup.
			 */
			private static final ResumeSearchIndexType[] definedResumeSearchIndexTypes = values();
			
			private ResumeSearchIndexType(String type) {
				resumeSearchIndexType = type;
			}

			public String toString() {
				return resumeSearchIndexType;
			}

			public static ResumeSearchIndexType getResumeSearchIndexType(String tenant, String resumeSearchIndexTypeStr)
					throws MatrixException {
				ResumeSearchIndexType destinedResumeSearchIndexTypeStr = null;
				for (ResumeSearchIndexType currentResumeSearchIndexType : definedResumeSearchIndexTypes) {
					if (currentResumeSearchIndexType.resumeSearchIndexType.equals(resumeSearchIndexTypeStr)) {
						destinedResumeSearchIndexTypeStr = currentResumeSearchIndexType;
						break;
					}
				}
				if (destinedResumeSearchIndexTypeStr == null) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid ResumeSearchIndexType: {}", resumeSearchIndexTypeStr);
					throw new MatrixException("Invalid ResumeSearchIndexType: " + resumeSearchIndexTypeStr);
				}
				return destinedResumeSearchIndexTypeStr;
			}
		}
		
		/**
		 * Empties the access checkpoints and, for each vault V, vaultchk_V, rel_vaultchk_V,
		 * crawl_vaultchk_V and crawl_rel_vaultchk_V.
		 */
		private void cleanupCrawlAndVaultChkCheckpoints(List<String> vaults, ProgressMonitor progress) throws MatrixException {
			// cleanup accesschk checkpoints
			progress.setIndexingStats("accesschk_acl", "");
			progress.setIndexingStats("crawl_accesschk_acl", "");
			// cleanup vaultchk, rel_vaultchk, crawl_vaultchk, crawl_rel_vaultchk
			// even if the vault wasn't actually checkpointed
			for (String vaultName : vaults) {
				progress.setIndexingStats("vaultchk_" + vaultName, "");
				progress.setIndexingStats("rel_vaultchk_" + vaultName, "");
				progress.setIndexingStats("crawl_vaultchk_" + vaultName, "");
				progress.setIndexingStats("crawl_rel_vaultchk_" + vaultName, "");
			}
		}
	// --------------CHECKPOINT METHODS--------------------
	public void setCheckpoint(Context ctx, String key, String value) throws Exception {
		// Writes a raw checkpoint through the tenant's PushAPI, which takes the value before the
		// key.
		Config config = Config.getInstance(ctx);
		IndexingServiceXL service = new IndexingServiceXL(tenant, config.getCrawlerConfig());
		PushAPI papi = service.getService(ctx);
		papi.setCheckpoint(value, key, false);
	}

	/**
	 * Reads a raw checkpoint value; a null CheckpointInfo for an unknown key would throw here.
	 */
	public String getCheckpoint(Context ctx, String key) throws Exception {
		Config config = Config.getInstance(ctx);
		IndexingServiceXL service = new IndexingServiceXL(tenant, config.getCrawlerConfig());
		PushAPI papi = service.getService(ctx);
		return papi.getCheckpoint(key, false).getValue();

	}
}
