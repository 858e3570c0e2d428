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

public class IndexerImplXL
    implements Indexer
{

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
    
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    private static String GLOBAL_CONFIG_HASH = "";
    
    public static final String ALL_VAULTS_AND_ACL = "allvaultsacl";
   
    public static final String SXI_RESUME_SEARCHINDEX_TYPE = "SXI_RESUME_SEARCHINDEX_TYPE";
    
    private String tenant;
    
    private DataModelConfig dmCfg;
    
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

        public boolean start_date_override;

        public boolean errors_found;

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
    
    public IndexerImplXL(Context context){
        this.tenant = Config.getTenant(context);
    }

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
        IndexingServiceXL indexingService =
            new IndexingServiceXL( this.tenant, cfg.getCrawlerConfig() );
        final CrawlerConfig derObjConfig = cfg.getCrawlerConfig();
        final List<VaultWithStats> listVwS = Arrays.asList( vaultWithStats );
        final IndexingState state =
            new IndexingState( fullIndex, false, false, true, resumeSI.length() > 0, listVwS, "", EnumSet
                .of( LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP ), whereClause );

        final VaultWithStats[] vaultWithStatsWithoutADM = Arrays.stream( vaultWithStats )
                .filter( vwss -> !vwss.getVault().equals( "ADMINISTRATION" ) ).toList().toArray( new VaultWithStats[0]);

        try {
            ctx.start( false );
            IndexingUtils.runCommand( ctx, "history $1", new String[]{"off"});
            if (fullIndex && baseline) {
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
                    Map ccStats = indexingService.listConsoBoxStats( ctx, "config_cc", false );
                    
                    action.resetDb(cfg.getConnections());
                    FCSHelper.clearFCSQueues( ctx );
                    if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Baseline indexing. After reset DB. Set back checkpoints...");
                    // reset the CV config hashes to their previous values
                    if ( !ctx.isTenant() && ( !Objects.isNull( mcStats ) && !mcStats.isEmpty() ) )
                        indexingService.getService( ctx ).setCheckpoint( mcStats, "config_mc" , true);
                    for ( String key : (Set<String>)ccStats.keySet() ) {
                        String value = (String)ccStats.get( key );
                        if ( !Objects.isNull( value ) && !value.isEmpty() )
                            indexingService.getService( ctx ).setCheckpoint( value, key, true );
                    }
                }
                catch ( Exception ex ) {
                    Log.OLOGGER.error( Log.getTenantMarker(tenant), "checkIndexSchema: failed" );
                    throw new MatrixException( ex );
                }
                
            }

            final EnumSet<LatticeType> latticeTypes = EnumSet.of( LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP );
            IndexingUtils.cleanUpDataSets( ctx,
                                    derObjConfig,
                                    fullIndex,
                                    false,
                                    false,
                                    Arrays.stream( vaultWithStatsWithoutADM ).map( VaultWithStats::getVault )
                                        .collect( java.util.stream.Collectors.toList() ),
                                    latticeTypes );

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

            ctx.commit();
            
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

            final XLHAConnector action_complete =
            		new XLHAConnector( ctx,cfg,state);
            final String indexingDate = IndexTimeStamp.getCurrentIndexingTime();
            
            final SynchronizationEngine engine =
                    new SynchronizationEngine( ctx, indexingService.getAllPapiService(), action_complete,
                                               resumeSI );

            final EnumSet<CrawlDataSet.PartitionType> initTypes =
                EnumSet.of( CrawlDataSet.PartitionType.INIT );
            
            final boolean isSuccess = engine.syncDocuments( initTypes );

            if ( isSuccess ) {
            	indexingService.updateIndexingDateDocument( ctx, new String[]{ALL_VAULTS_AND_ACL}, indexingDate, StructureGraph.DocumentType.INTERNAL );
            }

            // wait while FCS thread pools are emptied when new octrees are not used
            if ( !derObjConfig.useNewOctrees) {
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
            if ( forceIndex || fullIndex && !ctx.isTenant() ) {
                
                String tenant = Config.getTenant( ctx );
                final boolean successStartPosts = indexingService.waitForAllPostsToBeDone( ctx );
                if ( !successStartPosts ) {
                    String errorMessage = "Could not confirm that all CV posts were completed on vaults: " + Arrays.stream(vaultWithStatsWithoutADM).map( VaultWithStats::getVault ).collect( java.util.stream.Collectors.toList() ) + " of tenant: " + tenant + "; Please refer to crawler logs for specific details!";
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage);
                    throw new MatrixException(errorMessage);
                }
                if ( indexingService.isPostFailed( ctx ) ) {
                    String errorMessage = "At least one CV post has failed while processing vaults: " + Arrays.stream(vaultWithStatsWithoutADM).map( VaultWithStats::getVault ).collect( java.util.stream.Collectors.toList() ) + " of tenant: " + tenant + "; Please refer to crawler logs for specific details!";
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage);
				}
            	forceIndexing( indexingService, ctx , forceIndex);
            }

        }
        catch ( Exception e ) {
            Log.OLOGGER.error( Log.getTenantMarker(tenant), "Exception while running indexation command!", e );
        }
        finally {
            if (ctx.isTenant())
                cleanupCrawlAndVaultChkCheckpoints(Arrays.stream(vaultWithStatsWithoutADM).map(VaultWithStats::getVault)
                    .collect( java.util.stream.Collectors.toList()), monitor);
            
            if ( ctx.isTransactionActive() )
            {
                ctx.commit();
            }

            ctx.start( false );
            IndexingUtils.runCommand( ctx , "history $1", new String[]{"on"});
            ctx.commit();	

            if ( !derObjConfig.useNewOctrees ) {
                FCSHelper.stopFCSQueues( ctx );
            }
        }
    }

    public void runAclIndexing(final Context ctx, final CrawlerConfig config,
                                final ProgressMonitor monitor, final boolean fullIndex, final Map<String,PushAPI> pushApis,
                               final String fetchAclFileName) throws MatrixException {
        try {
            ctx.start( false );
            IndexingUtils.runCommand( ctx , "history $1", new String[]{"off"});
            if (ctx.isTransactionActive()) {
                ctx.commit();
            }
            Config currentConfig = Config.getInstance(ctx);
            if ( !checkIndexSchema( ctx, currentConfig, false ) ) {
                Log.BLOGGER.warn( Log.getTenantMarker(tenant), "Index definition mismatch.  \"set system searchindex\" command will need to be run again to use index server" );
            }
            
            final IndexingState state =
                new IndexingState( fullIndex, false, false, false, false, new ArrayList<>(), "", EnumSet
                .of( LatticeType.BUSINESSOBJECT, LatticeType.RELATIONSHIP ), "" );

            final XLHAConnector action_complete =
                new XLHAConnector( ctx, currentConfig, state );

            final IndexingServiceXL indexingService =
                new IndexingServiceXL( this.tenant, currentConfig.getCrawlerConfig() );

            final SynchronizationEngine engine =
                new SynchronizationEngine( ctx, indexingService.getAllPapiService(), action_complete,
                                           fetchAclFileName );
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
    
	static final class ConfigXMLCheckpoint {
		String checkpointCV;
		String status;
		int version=-1;	
	}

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
        final String customNewCfgHash = IndexingUtils.getHash(customNewConfig);
        if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "hash of the passedin custom config string: " + customNewCfgHash);

        final String readConfigCustomInXML = ConfigParserUtil.readConfigCustomInXML(context);
        customconfigbefore = readConfigCustomInXML;
        final String readConfigCustomInXMLHash = IndexingUtils.getHash(readConfigCustomInXML);
        if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Saved the passedin custom config to DB, read and use its hash: {}", readConfigCustomInXMLHash);

        try {
        	//Get main config
        	final String mainConfig = ConfigParserUtil.readConfigInXML(context);
            setIndexPropertyCommon(context, cfg, mainConfig, readConfigCustomInXML, isresumeReindex,  "cc");
        }
        catch(MatrixException mfe) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error setting custom index property", mfe.getMessage());
        }

        return customconfigbefore;
    }

    public String setIndexProperty( Context context, String mainconfig, boolean isresumeReindex ) throws MatrixException
    {
    	String mainconfigbefore = "";

    	// get customconfig
    	final String customconfig = ConfigParserUtil.readConfigCustomInXML(context);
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

            final Config cfg = Config.reload(context);

            final String mainNewCfgHash = IndexingUtils.getHash(mainConfigCleanedOfDUP);
            if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "hash of the passedin main config string after clearning DUP customized elements: " + mainNewCfgHash);

            final String readClearnedMainConfigInXML = ConfigParserUtil.readConfigInXML(context);
            mainconfigbefore = readClearnedMainConfigInXML;
            final String readClearnedMainConfigInXMLHash = IndexingUtils.getHash(readClearnedMainConfigInXML);
            if(Log.BLOGGER.isDebugEnabled())Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Saved the passedin/dupCleaned main config to DB, read and use its hash: {}", readClearnedMainConfigInXMLHash);

		    try {
		        setIndexPropertyCommon(context, cfg, mainconfig, customconfig, isresumeReindex, "mc");
		    }catch (Exception ex){
		        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while running setIndexProperty!", ex);
		    }
      }
		
      return mainconfigbefore;
    }
}
