package com.calnera.search.index.impl;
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
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.exalead.search.v30.QueryExpansionConfig;
import com.calnera.search.Log;
import com.calnera.search.index.DynamicPropertyManager;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.util.MillisecondTimer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Cloudview implementation of {@link Indexer}.
 */
public class IndexerImplXL implements Indexer {
	private String tenant;
	private DataModelConfig dmCfg;

	/**
	 * Result of setting the config.xml / custom.xml configuration in cloudview.
	 */
	static final class ConfigXMLCheckpoint {
		String checkpointCV;
		String status;
		int version = -1;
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
		File tempConfigXMLFile = null;
		ConfigXMLCheckpoint configXMLCheckpoint = null;
		try {
			tempConfigXMLFile = IndexingUtils.createFile(ctx, "sxi", "config",
					Long.toString(setIndexPropertyStartTime));
		} catch (IOException | MatrixException ex) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to create temporary config.xml log file", ex);
		}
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

			String cvConfigurationFingerPrint = parsedConfig.getMainConfig().getXmlHash();
			String consoConfigurationFingerPrint = parsedConfig.getCustomConfig().getXmlHash();

			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "hash of the parsed MainConfig object: " + cvConfigurationFingerPrint);
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "hash of the parsed CustomConfig object: " + consoConfigurationFingerPrint);
			}

			CrawlerConfig crawlerConfig = parsedConfig.getCrawlerConfig();
			IndexingServiceXL indexingService = new IndexingServiceXL(tenant, crawlerConfig);
			String dbPrefix = IndexingUtils.computeCheckpointPrefix(ctx);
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

			if (checkpointType.equals("mc")) {
				String checkpointCV = null;
				boolean updateConfig = true;
				CheckpointInfo checkpointinfo = null;
				try {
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

					if (cvConfigurationFingerPrint.equals(checkpointCV))
						updateConfig = false;

				} catch (PushAPIException e) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "exception while PushAPI.getCheckpoint() on {}", "config_mc");
				}
				configXMLCheckpoint = setIndexPropertyImpl(ctx, parsedConfig, forceSet, indexingService,
						updateConfig || updateConfigForXL);
				configXMLCheckpoint.checkpointCV = cvConfigurationFingerPrint;
				if (Log.BLOGGER.isDebugEnabled())
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "{} to be set in CV: {}", dbPrefix + "config_mc",
							cvConfigurationFingerPrint);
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
			configXMLCheckpoint.checkpointCV = configXMLCheckpoint.version > -1 ? configXMLCheckpoint.checkpointCV + "_" + configXMLCheckpoint.version : configXMLCheckpoint.checkpointCV;
		} catch (IOException ex) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to close temporary config.xml log file", ex);
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Setting index property failed!", e);
		} finally {
			if (tempConfigXMLFile != null) {
				try {
					String configXmlFileName = tempConfigXMLFile.getCanonicalPath() + "_" + checkpointType;
					if (configXMLCheckpoint != null && configXMLCheckpoint.checkpointCV != null
							&& !configXMLCheckpoint.checkpointCV.isEmpty()) {
						configXmlFileName += "_" + configXMLCheckpoint.checkpointCV + "_" + configXMLCheckpoint.status;
					} else {
						configXmlFileName += "_FAILED";
					}
					configXmlFileName += ".zip";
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

	private ConfigXMLCheckpoint setIndexPropertyImpl(Context ctx, Config parsedConfig, boolean forceSet,
			IndexingServiceXL indexingService, boolean updateConfigForXL) throws MatrixException {
		long setIndexPropertyStartTime = System.currentTimeMillis();
		ConfigXMLCheckpoint configXMLCheckpoint = new ConfigXMLCheckpoint();
		resetCaches(ctx);
		CrawlerConfig crawlerConfig = parsedConfig.getCrawlerConfig();
		Map<String, PushAPI> papiService = indexingService.getPapiService();
		// every consolidation cloudview must be available
		for (Connection conn : (Set<Connection>) (Set) crawlerConfig.getAllConnections()) {

			String cloudVieUrl = conn.getConsolidationUrl();
			PushAPI pushAPIService = papiService.get(cloudVieUrl);

			if (pushAPIService == null) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant), "no cloudview available, can not proceed with setIndexProperty!");
				configXMLCheckpoint.status = "FAILED";
				return configXMLCheckpoint;
			}
		}

		indexingService.setIndexingStatsAndCommit(ctx, "config", "");

		if (!updateConfigForXL) {
			if (forceSet) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Force-setting cloudview datamodel + consolidation configuration...");
				}
				try {

					Map<String, Future<Integer>> taskSet = new HashMap<>();
					Map<String, MAMIClient> mamiConfigSrvClientMap = indexingService.getAdminService();
					String tenantName = Config.getTenant(ctx);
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
						contextList.add(frameContext);
						Callable<Integer> task = new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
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
					int postSetLastVersion = -2;
					for (Map.Entry<String, Future<Integer>> taskResult : taskSet.entrySet()) {
						try {
							postSetLastVersion = ((Future<Integer>) taskResult.getValue()).get();
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
						} catch (Exception e) {
							Log.OLOGGER.error(Log.getTenantMarker(tenantName),
									"Error while setting cloudview datamodel + consolidation configuration on mami config index url: {}",
									taskResult.getKey());
							throw e;
						}
					}
					for (Context context : contextList) {
						if(context != null)
							context.close();
					}
					configXMLCheckpoint.version = postSetLastVersion;
					configXMLCheckpoint.status = "OK";
					if (Log.OLOGGER.isTraceEnabled())
						Log.BLOGGER.info(Log.getTenantMarker(tenantName),
								"Time(in ms) taken to force-set the data-model & consolidation server configuration changes: {}",
								(System.currentTimeMillis() - setIndexPropertyStartTime));
				} catch (Exception exp) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Force set index property exception!", exp);
					configXMLCheckpoint.status = "FAILED";
					throw new MatrixException(exp);
				}
			} else {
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
			int postSetLastVersion = -2;
			for (Map.Entry<String, Future<Integer>> taskResult : taskSet.entrySet()) {
				try {
					postSetLastVersion = ((Future<Integer>) taskResult.getValue()).get();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					Log.OLOGGER.error(Log.getTenantMarker(tenantName),
							"Error while setting cloudview datamodel + consolidation configuration on mami config index url: {}",
							taskResult.getKey());
				}
			}

			configXMLCheckpoint.version = postSetLastVersion;
			configXMLCheckpoint.status = "OK";
			if (Log.OLOGGER.isTraceEnabled())
				Log.BLOGGER.info(Log.getTenantMarker(tenantName),
						"Time(in ms) taken to force-set the data-model & consolidation server configuration changes: {}",
						(System.currentTimeMillis() - setIndexPropertyStartTime));
		} catch (MatrixException mex) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Tenant exception!", mex);
			throw mex;
		} catch (Exception exp) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Set index property exception!", exp);
			throw new MatrixException(exp);
		} finally {
			Config.flush(ctx);
		}
		return configXMLCheckpoint;
	}

	private int setCloudviewConfiguration(IndexingServiceXL util, Context context, Config config,
			String mamiConfigUrl, MAMIClient mamiCfgSrvClient) throws Exception {

		DynamicPropertyManager propMgr = new DynamicPropertyManager(context, config.getDataModelConfig(),
				mamiCfgSrvClient);
		propMgr.createProperties(context);
		this.dmCfg = config.getDataModelConfig();

		MillisecondTimer timer = new MillisecondTimer(2);
		timer.restart();
		createInternalNonDynaFields(context, config, mamiConfigUrl, mamiCfgSrvClient);
		timer.stop();
		if (Log.OLOGGER.isTraceEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Time taken to createInternalNonDynaFields (s) = {}",
					timer.getElapsedTimeSecondsStr());
		}

		timer.restart();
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
		IndexSchema indexSchema1 = list.getIndexSchemaByName("default_model");
		IndexSchema indexSchema2 = list.getIndexSchemaByName("sximodel");
		indexSchema2.attributeGroupStore = indexSchema1.getAttributeGroupStore();
		mamiCfgSrvClient.getMAMIManagers().getIndexingManager()
				.setIndexSchemaList(new SetIndexSchemaList().withIndexSchemaList(list));

		// enable exact phrase expansion in the query expansion of the search logics
		SearchLogicList searchLogicList = mamiCfgSrvClient.getMAMIManagers().getSearchManager().getSearchLogicList();
		SearchLogicListHelper helper = new SearchLogicListHelper(searchLogicList);
		String[] slList = { "sxisl", "validate" };
		for (String sl : slList) {

			SearchLogic ret = helper.getSearchLogic(sl);
			QueryExpansionConfig qea = ret.getUQLConfig().getQueryExpansionConfig();
			if (qea != null)
				qea.setPerformExactPhraseExpansion(true);
			ret.getUQLConfig().setQueryExpansionConfig(qea);
		}
		mamiCfgSrvClient.getMAMIManagers().getSearchManager()
				.setSearchLogicList(new SetSearchLogicList().withSearchLogicList(searchLogicList));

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
}
