package com.calnera.search.index.impl;
import static com.calnera.search.Log.BLOGGER;
import static com.calnera.search.Log.OLOGGER;
import static com.calnera.search.Log.getTenantMarker;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.Log;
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
import com.calnera.search.indexing.update.PartialUpdateExecutor;
import com.calnera.search.util.StringArrayUtils;
import com.calnera.search.util.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IndexerImplXL implements Indexer {
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    /**
     * The tenant for this indexer.
     *
     */
    private String tenant;
    /**
     * Pairs a vault name with a count.
     *
     */
    public static class VaultWithStats {
        private String vault;
        private int count;

        public VaultWithStats(String vault, int count) {
            this.vault = vault;
            this.count = count;
        }

        public String getVault() {
            return vault;
        }

        public int getCount() {
            return count;
        }
    }


	public String startIndexing(Context context, boolean isFull, 
		                          String vault, boolean clearIndex,
		                          boolean aclonly, boolean keepProgress, 
		                          String whereClause, String aclStartDate) throws MatrixException {

		if (aclonly) {
			startAclIndexing(context, isFull, aclStartDate);
			return "";
		}
		
		String mode = isFull ? "full" : "incremental";
		clearIndex = isFull ? clearIndex : false; 
		String tenant = Config.getTenant(context);
		OLOGGER.info(getTenantMarker(tenant), "Start *****{} indexing on vault <<{}>>; tenant:{} with clearIndex: {}; whereClause: '{}'", mode, vault, tenant, clearIndex, whereClause);
		captureSysDetailsForMonitoring(mode);

		resetCaches(context);
		
		Config config = Config.getInstance(context);
		if (!checkIndexSchema(context, config, false)) {
			if (BLOGGER.isDebugEnabled()) {
				BLOGGER.debug(Log.getTenantMarker(tenant), "startIndexing: Index definition mismatch.  Reloading config and continue...");
			}
			config = Config.reload(context);
		}

		CrawlerConfig crawlerConfig = config.getCrawlerConfig();
		try {
			if (crawlerConfig.useEventMonitor())
				addEventMonitor(context, config, Config.getEventMonitorName(context), isFull, clearIndex);
			else
				removeEventMonitor(context, Config.getEventMonitorName(context));
		} catch (Exception e) {
			BLOGGER.warn(Log.getTenantMarker(tenant), "Failed to add eventMonitor \"{}\"!", Config.getEventMonitorName(context));
		}
		
		IndexingUtils.resizeConnectionPool(context, crawlerConfig.getThreadpoolSize());
		HashMap pushApiMap = new HashMap<>();
		IndexStats stats = null;
		try {
			IndexingServiceXL indexingService = new IndexingServiceXL(tenant, config.getCrawlerConfig());
			if (context.isTransactionActive()) {
				return "Cannot start indexing if a transaction is already running";
			}

			if (vault == null || vault.length() == 0) {
				vault = "*";
			}
			preIndexingCheck(context, config, false);

			String[] vaultsUnderIndexing = IndexingUtils.matchVaults(context, vault);
			String[] indexedVaults = IndexingUtils.computeIndexedVaults(context, config);
			if (!StringArrayUtils.contains(indexedVaults, vaultsUnderIndexing) && !"*".equals(vault)) {
				throw new MatrixException("You specified a vault that is not configured for indexing");
			}
			vaultsUnderIndexing = StringArrayUtils.intersection(vaultsUnderIndexing, indexedVaults);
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

		    String statsString = monitor.getIndexingStats("acl", false);
	        if (statsString != null && !statsString.isEmpty()) {
	           stats = IndexStats.parseIndexStats(context, statsString, "");
	            if (stats.crawlerStatus == 6)
	                throw new MatrixException
	                    ("An indexing operation is already running for accesslists on tenant:" + tenant
	                            + ", cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
	        }
			if (Config.useEventBasedAclCrawling()) {
				VaultWithStats admVaultStats = new VaultWithStats("ADMINISTRATION", 0);
				List<VaultWithStats> vaultStatsList = new ArrayList<>();
				vaultStatsList.add(admVaultStats);
				vaultStatsList.addAll(Arrays.asList(vaultsWithStats));
				vaultsWithStats = vaultStatsList.toArray(new VaultWithStats[0]);
			}
			
			try {
				if (aclStartDate.isEmpty() && !isFull && crawlerConfig.useEventMonitor()) {
					VaultWithStats[] prunedVaultStats = filterVaultsWithNoEvents(vaultsWithStats,
							context, Config.getEventMonitorName(context));
					Set<String> vaultsWithNoEvents = new HashSet<>();
					vaultsWithNoEvents.addAll(getVaultsAsList(vaultsWithStats));
					vaultsWithNoEvents.removeAll(getVaultsAsList(prunedVaultStats));
							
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
					
					if (config.isMIBActive(context))
						vaultsWithStats = StringArrayUtils.addToExisingArray(vaultsWithStats,
							new VaultWithStats("MIB_ALL_VAULTS", -1));
				}

				runIndexing(context, config, new IndexingActionXL(context, config), monitor, 
					isFull, clearIndex, vaultsWithStats, keepProgress, whereClause, aclStartDate, vault, pushApiMap);
			} catch (Exception e) {
				OLOGGER.error(getTenantMarker(tenant), "Error during {} indexing on vault <<{}>>; tenant:{} with clearIndex: {}", mode, vault, tenant, clearIndex, e);
				return e.getMessage(); 
			} finally {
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
	           stats = IndexStats.parseIndexStats(context, statsString, aclStartDate);
	            if (stats.crawlerStatus == 6)
	                throw new MatrixException
	                    ("An indexing operation is already running for accesslists, cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
	        }
	        
			runAclIndexing(context, crawlerConfig, monitor, clearIndex, pushApiMap, aclStartDate);
			
			OLOGGER.info(getTenantMarker(tenant), "End *****aclonly indexing on tenant:{} with start date: {}", tenant, aclStartDate);

		} catch (Exception e) {
			OLOGGER.error(getTenantMarker(tenant), "Run indexing error!", e);
			return e.getMessage();
		} finally {
			SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(context));
		}

		return "";
	}

	public String updateIndexing(Context context, String[] commandArgs) throws MatrixException {
        if (commandArgs.length < 6) {
            OLOGGER.error(getTenantMarker(tenant), "{} {}", "Update searchindex: invalid number of arguments!" , Arrays.toString(commandArgs));
            throw new MatrixException("Update searchindex: invalid number of arguments!");
        }

        String vaultSpec = commandArgs[0];
        String typeNames = commandArgs[1];
        String objectIds = commandArgs[2];
        String whereClause = commandArgs[3];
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
		if (StringUtils.isNullOrEmpty(delta)) {
			return existingWhere;
		}
		if (StringUtils.isNullOrEmpty(existingWhere)) {
			return delta;
		}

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
		if(commadSeparatedSets == null || commadSeparatedSets.isEmpty()) {
			return commadSeparatedSets;
		}
		
		StringJoiner whereClause = new StringJoiner(" ");
		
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
            return updateIndexing(context, vaultSpec, typeNames, objectNames, whereClause, clearIndex, true, forceIndex);
    }
    public String updateIndexing(Context context, String vaultSpec, String typeNames,
        String objectNames, String whereClause, boolean clearIndex, boolean fromBO, boolean forceIndex)
        throws MatrixException {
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
        if (!checkIndexSchema(context, config, false)) {
            OLOGGER.info(getTenantMarker(tenant), "updateIndexing: Index definition mismatch.  \"set system searchindex\" command will need to be run again to use index server. Reloading config and continuing for now!");
            crawlerConfig = Config.reload(context).getCrawlerConfig();
        }

        if (context.isTransactionActive()) {
            throw new MatrixException("Cannot start indexing if a transaction is already running");
        }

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

            if (objectNames == null || objectNames.length() <= 0) {
                VaultWithStats[] vaultNamesWithStats  = makeVaultsWithStats(vaultNames);

                LatticeType latticeType = fromBO ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP;
                EnumSet<LatticeType> latticeTypes = EnumSet.of(latticeType);
                IndexingState state = new IndexingState(false, true, false, clearIndex, false, Arrays.asList(vaultNamesWithStats), typeNames, latticeTypes, whereClause);

                // check if there are indexing operations running on the vaults
                // let's just use the simplest possible check and see
                // if any indexing operation is running on any of the vault
                IndexStats stats = null;
                IndexingServiceXL indexingService = new IndexingServiceXL(tenant, config.getCrawlerConfig());
                String tenant = Config.getTenant(context);
                try {
                    IndexStats[] vaultadminIndexingStats = new IndexStats[vaultNamesWithStats.length];
                    for (int i = 0; i < vaultNamesWithStats.length; i++) {
                        String vaultName = vaultNamesWithStats[i].vault;
                        String prefix = fromBO ? "" : "REL_";
                        String statsString = monitor.getIndexingStats(prefix + vaultName, false);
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

                    XLHAConnector connector = new XLHAConnector(context, config, state);

                    EnumSet<CrawlDataSet.PartitionType> types = EnumSet.of(CrawlDataSet.PartitionType.INIT);
                    new SynchronizationEngine(context, indexingService.getAllPapiService(), connector, "").syncDocuments(types);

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
                java.util.Set<String> objectIds = COMMA_PATTERN.splitAsStream(objectNames).map(String::trim).collect(Collectors.toSet());
                java.util.Set<String> typeNamesSet = COMMA_PATTERN.splitAsStream(typeNames).map(String::trim).collect(Collectors.toSet());

                long newSytem = System.nanoTime();
        		int totalOids = Integer.MIN_VALUE;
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
            if (forceIndex) {
                forceIndexing(new IndexingServiceXL(tenant, config.getCrawlerConfig()), context, true);
            }

        } catch (Exception e) {
            OLOGGER.error(getTenantMarker(tenant), "Update indexing error: " + e.getMessage(), e);
            throw new MatrixException(e);
        } finally {
            SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(context));
            if (context.isTransactionActive())
                context.commit();
            if (!crawlerConfig.derObjConfig.useNewOctrees)
                FCSHelper.stopFCSQueues(context);
        }
        OLOGGER.info(getTenantMarker(tenant), "End ***** On tenant:{} executing update searchIndex on {} type(s): {} and vault <<{}>>;", Config.getTenant(context), fromBO ? "BO" : "REL", typeNames, vaultSpec);
        return "";
    }
}
