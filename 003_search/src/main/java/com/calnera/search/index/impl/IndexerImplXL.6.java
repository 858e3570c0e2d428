package com.calnera.search.index.impl;
import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.mercury.mami.helper.v10.core.AnalysisConfigListHelper;
import com.exalead.mercury.mami.helper.v10.core.IndexSchemaListHelper;
import com.exalead.mercury.mami.helper.v10.core.SearchLogicListHelper;
import com.exalead.mercury.mami.indexing.v10.IndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.SetIndexSchemaList;
import com.exalead.mercury.mami.master.v10.ApplyConfiguration;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSearchLogicList;
import com.exalead.search.v30.DynamicFieldElementSource;
import com.exalead.search.v30.FieldSource;
import com.calnera.search.Log;
import com.calnera.search.index.AbstractDynPropFactory;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.IndexingProgressMonitor;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.util.MillisecondTimer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IndexerImplXL implements Indexer {

	private String tenant;

	/**
	 * Resumes the indexing of the given vault for the given partition.
	 * 
	 */
	public String resumeIndexing(Context ctx, String vaultName, String datasetId, CrawlDataSet.PartitionType partitionType,
			String partitionId, String threadName) throws MatrixException {

		// Crawler Config initialization begins
		Config crawlerConfig = Config.getInstance(ctx);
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

			IndexingContext.IndexType indexType = IndexingContext.IndexType.getIndexTypeFromDataSetId(tenant, datasetId);
			IndexingState indexingState = new IndexingState(indexType == IndexingContext.IndexType.FULL,
					indexType == IndexingContext.IndexType.UPDATE,
					false, true, false, Arrays.asList(makeVaultsWithStats(new String[] { vaultName })), "",
					EnumSet.of(latticeType), "");

			XLHAConnector xlc = new XLHAConnector(ctx, crawlerConfig, indexingState);

			IndexingServiceXL indexingService = new IndexingServiceXL(tenant, crawlerConfig.getCrawlerConfig());

			SynchronizationEngine se = new SynchronizationEngine(ctx, indexingService.getAllPapiService(), xlc, "");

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
		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Modify indexing vault: {}", Arrays.toString(args));

		try {
			final ProgressMonitor globalStats;

			switch (args.length) {
			case 2: {
				final String newDateStr;
				final boolean serialMode;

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
								String cfgName = analysisConfigListHelper.getAnalysisConfig("sximodel")
										.getAnalysisPipeline().get(0).getName();

								// step2: read the searchlogiclist
								SearchLogicList searchLogicList = admin.getMAMIManagers().getSearchManager()
										.getSearchLogicList();
								SearchLogicListHelper searchLogicListHelper = new SearchLogicListHelper(searchLogicList);

								// step3: add missing logicalid field
								addValueFieldLite("sxiclass_logicalid", "sximodel", indexSchemaListHelper, analysisConfigListHelper,
										"sximodel", cfgName, searchLogicListHelper, "sxisl", true, false);
								if (!searchLogicListHelper.hasMeta("sxisl", "logicalid")) {
									searchLogicListHelper.addMeta("sxisl", "logicalid",
											"sxiclass_" + AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_identifier.name());
								}
								List metaSourceAdd = searchLogicListHelper.getMeta("sxisl", "logicalid").getMetaSource();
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

					String newGMTDateStr = IndexingUtils.mxNormalToGMT(ctx, newDateStr4Mx);
					globalStats.setIndexingStats("serial", newGMTDateStr);

				} else {
					// modify each vault
					List<String> wildcardExpandedVaultNames = CrawlerCache.getVault(ctx, args[0]);

					for (String vault : wildcardExpandedVaultNames) {
						if (Log.BLOGGER.isDebugEnabled()) {
							Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Begin to set status for vault \"{}\"", vault);
						}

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
		if (!Config.useNewValidateIndex())
			return validateIndexingLegacy(ctx, args);

		if (args == null || args.length != 5 || Arrays.stream(args).anyMatch(Objects::isNull)) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid Arguments passed to validate command. Args {}", (Object) args);
			return "ERROR!";
		}

		try {
			Class<?> clazz = Class.forName("com.lanvebex.search.index.validate.ValidateIndex");
			Method instanciate = clazz.getMethod("Instantiate", Context.class, String.class, String.class, String.class,
					String.class, String.class, String.class, String.class);
			Method execute = clazz.getMethod("execute", Context.class);
			Object instance = instanciate.invoke(null, ctx, args[0], args[1].equals("true") ? "*" : "",
					args[2].equals("true") ? "*" : "", "", args[3], args[4], "");
			execute.invoke(instance, ctx);
			return "";
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| InvocationTargetException ex) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Jar {} Not in CLASSPATH ", "search_validate_utils.jar", ex);
		}

		return "Error, please Review Logs";
	}

}
