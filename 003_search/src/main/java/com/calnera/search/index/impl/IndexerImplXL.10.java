package com.calnera.search.index.impl;
import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.mercury.mami.search.v20.BuildSuggest;
import com.exalead.mercury.mami.search.v20.IndexFieldSuggest;
import com.exalead.mercury.mami.search.v20.SetSuggestConfig;
import com.exalead.mercury.mami.search.v20.SimpleSuggestBuildTrigger;
import com.exalead.mercury.mami.search.v20.SuggestConfig;
import com.exalead.papi.helper.EnumerationMode;
import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.monitoring.FTSUsageMonitor;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IndexerImplXL implements Indexer{

    private String tenant;
	
	// ------------------------------------------------------------
	// --------------------UTILITY METHODS-------------------------

	protected boolean addEventMonitor(Context context, Config config, String eventMonitorName, boolean eatFirstHour, boolean cleanUpOnComplete) throws MatrixException {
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
			List<String> excludeBOTypes = config.indexedVaults()[0].excludeBOTypes;
			List<String> excludeRelTypes = config.indexedVaults()[0].excludeRelTypes;

			if (config.isUseIndexedSecurity()) {
				StringBuilder indexEventCommand = new StringBuilder();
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
					indexEventCommand.append(" add event businessobject obsoleteov")
					.append(" add event relationship obsoleteov")
					.append(" add event admin add")
					.append(" add event admin modify")
					.append(" add event admin delete");

					IndexingUtils.runCommand(context, indexEventCommand.toString(), new String[] {eventMonitorName});
				}
			}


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
				IndexingUtils.runCommand(context, "clear eventmonitor $1", new String[] {eventMonitorName});
			}
		}
		return monitorAdded;
	}
	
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
				futuresMap.put(papiGroup.keySet().stream().collect(Collectors.joining(",")), future);
			}
			
			//check status
			for (Map.Entry<String, Future<Void>> future : futuresMap.entrySet()) {
				try {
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

	
	
	// ---------------------------------------------------------------
	// -------------------VAULT UTILITIES-----------------------------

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
		CrawlerCache.reloadXLCache(context);
		TypeLineage.resetLineage(context);
		RelationshipLineage.resetLineage(context);
		Config.resetMIBActive(context);
	}
	
	// ------------------------------------------------------------
	// --------------METHODS TO REPORT STATS-----------------------	

	private final StringBuilder buildDataSetStatus(Context context, String manageDataSetsResp) throws Exception {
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

	// ------------------------------------------------------------
	// ----------------------ENUMS----------------------------	
	
	public enum ClearSearchIndex {
		STATSONLY("STATS_ONLY"),
		TENANT_CLEARSEARCHINDEX("TENANT_CLEAR_SEARCHINDEX");
		private String clearSearchIndexType;

		private ClearSearchIndex(String type) {
			clearSearchIndexType = type;
		}

		public String toString() {
			return clearSearchIndexType;
		}
	}

		public enum ResumeSearchIndexType {
			INIT_ONLY("initonly"),
			ERROR_ONLY("erroronly"),;
			
			private String resumeSearchIndexType;
			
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
		Config config = Config.getInstance(ctx);
		IndexingServiceXL service = new IndexingServiceXL(tenant, config.getCrawlerConfig());
		PushAPI papi = service.getService(ctx);
		papi.setCheckpoint(key, value, false);
	}

	public String getCheckpoint(Context ctx, String key) throws Exception {
		Config config = Config.getInstance(ctx);
		IndexingServiceXL service = new IndexingServiceXL(tenant, config.getCrawlerConfig());
		PushAPI papi = service.getService(ctx);
		return papi.getCheckpoint(key, false).getValue();

	}

}
