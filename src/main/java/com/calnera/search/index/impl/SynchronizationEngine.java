/*
 * Runs one indexing synchronization pass. For each vault and lattice type it reads the checkpoint
 * that every configured push API host holds and folds those values into a minimum checkpoint, a
 * query checkpoint, a next serial checkpoint and a max checkpoint, all stored in an
 * SXICrawlVaultInfo. It then passes these objects to a single lazily created Synchronizer, which
 * builds datasets (MIB first when active, then regular) and syncs each vault, and optionally ACLs
 * afterwards. Every task is run on the calling thread through call(). The XLHAConnector state
 * flags (resumeSearchIndex, updateSearchIndex, errors_found) decide which steps run and what
 * syncDocuments returns.
 */
package com.calnera.search.index.impl;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet.PartitionType;
import com.exalead.papi.helper.CheckpointInfo;
import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.IndexerImplXL.VaultWithStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The synchronization engine retrieves data from the DB, aggregates it into DataSet and send it to different partitions
 * This class needs to handle serial numbers
 */
public final class SynchronizationEngine {
	/** Checkpoint name prefix */
	public static final String VAULT_CHECKPOINT_PREFIX = "vaultchk_";
	/** Relationship Vault checkpoint name prefix */
	public static final String RELVAULT_CHECKPOINT_PREFIX = "rel_" + VAULT_CHECKPOINT_PREFIX;
	/** Checkpoint name prefix */
	public static final String ACCESS_CHECKPOINT_PREFIX = "accesschk_";
	/** Relationship checkpoint name prefix */
	public static final String REL_CHECKPOINT_PREFIX = "REL_";
	/** Crawling with checksum*/
	public static final String CRAWL_CHECKPOINT_PREFIX = "crawl_";
	/** constant string passed to runCommand to get MQL kernel version info */
	private static final String CONST_MQL_COMMAND_VERSION = "version";

	/**
	 * Grouped host maps: each inner map goes from host name, as logged, to the PushAPI for that
	 * host. Every loop below flattens all groups into a Set, so equal maps that appear in several
	 * groups are read only once.
	 */
	final Map<String, List<Map<String, PushAPI>>> configuredPapis;
	final HAConnector connector;
	private final String tenant;
	/**
	 * When this is non-null and non-empty it replaces the computed checkpoint query for vaults and
	 * access lists, and the crawl info is flagged as overridden.
	 */
	final String start_date_override;

	Context ctx;

	/**
	 * Each add in this class is guarded by isEmpty(), so the list holds at most one Synchronizer
	 * from here, and only index 0 is ever used. It stays across calls, so later runs reuse the
	 * first synchronizer created.
	 */
	List<Synchronizer> synchronizers = new ArrayList<>();

	/** Constructor */
	public SynchronizationEngine(Context ctx, Map<String, List<Map<String, PushAPI>>> configuredPapis,
			HAConnector connector, final String start_date_override) {
		this.ctx = ctx;
		this.configuredPapis = configuredPapis;
		this.connector = connector;
		this.start_date_override = start_date_override;
		this.tenant = Config.getTenant(this.ctx);
	}

	/** Synchronize everything */
	@SuppressWarnings("boxing")
	public boolean syncDocuments(final EnumSet<PartitionType> partitionTypes) throws MatrixException {
		final List<VaultWithStats> vaults = new ArrayList<>();
		// The connector fills the list in place. Its ADMINISTRATION entry, if there is one, is
		// skipped by syncVaults and is used only for the event-based ACL crawl below.
		this.connector.fillVaultList(vaults);
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(this.tenant),
					"Starting synchronization run: {} vaults", vaults.size());
		}

		syncVaults(vaults, partitionTypes);
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(this.tenant), "Vaults synchronized");
		}
		// The cast assumes the connector is an XLHAConnector whenever indexed security is enabled.
		// ACL sync is skipped entirely while the XL state has updateSearchIndex set.
		if (this.connector.getConfig().isUseIndexedSecurity()) {
			XLHAConnector xl = (XLHAConnector) this.connector;
			if (!xl.state.updateSearchIndex) {
				if (Config.useEventBasedAclCrawling()) {

					// Event-based ACL crawling runs only if an ADMINISTRATION vault was listed.
					// Its count becomes the stats of an "acl" pseudo-vault, with -1 used only if
					// findFirst finds nothing.
					if (vaults.stream().anyMatch(s -> s.getVault().equals("ADMINISTRATION"))) {
							Optional<Integer> aclCount = vaults.stream().filter(s -> s.getVault().equals("ADMINISTRATION")).map(v -> v.getCount()).findFirst();
						syncAccess(new VaultWithStats("acl", aclCount.orElse(-1)));
					}
				} else {
					syncAccess();
				}
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(this.tenant),
							"ACLs synchronized, syncing PAPI");
				}
			}
		}
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(this.tenant),
					"Synchronization run done.");
		}
		// The result is the inverse of the connector state's errors_found flag, so false means
		// some step recorded an error. This cast is done unconditionally, not only when indexed
		// security is on.
		return !((XLHAConnector) this.connector).state.errors_found;
	}

	/**
	 * To manage the synchronization of all Vaults
	 *
	 * @param vaults  List of all vaults to crawl
	 * @param partitionTypes partition types to synchronize
	 * @throws MatrixException
	 */
	public void syncVaults(final List<VaultWithStats> vaults,final EnumSet<PartitionType> partitionTypes)
			throws MatrixException {
		// ADMINISTRATION is excluded from vault crawling here; syncDocuments handles its ACL
		// content separately.
		final List<VaultWithStats> vaultsWithoutAdmin = vaults.stream().filter(v -> !v.getVault().equals("ADMINISTRATION"))
				.toList();
		final CrawlerConfig crawlerConfig = this.connector.getConfig();
		String tenant = Config.getTenant(this.ctx);
		// There is one prefix per lattice type in the XL state, in the same order: BUSINESSOBJECT
		// gives "vaultchk_", RELATIONSHIP gives "rel_vaultchk_", and any other type gives "".
		List<String> checkpointPrefixes =
				((XLHAConnector)this.connector).state.latticeTypes
						.stream()
						.map(lt -> getCheckPointPrefix(tenant, lt))
						.collect(Collectors.toList());


		// This is a 1-based running position given to each SXICrawlVaultInfo; the first vault gets
		// 1 because of the pre-increment.
		int index = 0;
		// Compute min checkpoint per vault in order to reuse dataSets from crawling
		// procedure
		List<SXICrawlVaultInfo> crawlVaultInfoList = new ArrayList<>();
		for (final VaultWithStats vaultAndStats : vaultsWithoutAdmin) {
			SXICrawlVaultInfo CVInfo = new SXICrawlVaultInfo(ctx, vaultAndStats, start_date_override, ++index);
			for (String checkpointPrefix: checkpointPrefixes) {
					// The checkpoint name is the crawl info's own prefix, then the lattice prefix,
					// then the vault. For vault V with the lattice prefix "vaultchk_" it ends in
					// "vaultchk_V". The same name keys every per-checkpoint value stored in
					// CVInfo.
					String currentCheckpointName = CVInfo.getCheckPointPrefix() + checkpointPrefix + CVInfo.getVault();
					ArrayList<String> currentCheckPointList = new ArrayList<>();
					CVInfo.setCurrentCheckPoint(currentCheckpointName, currentCheckPointList);
					// The minimum restarts for each checkpoint name, seeded from the override date
					// converted to GMT, so one lattice type's host values never leak into
					// another's.
					String minCheckpoint = IndexingUtils.mxNormalToGMT(ctx, start_date_override);
					for (final Map<String, PushAPI> papis : this.configuredPapis.values().stream()
							.flatMap(List::stream).collect(Collectors.toSet())) {
						int papiCount = 0;
						for (final Entry<String, PushAPI> entry : papis.entrySet()) {
							PushAPI papi = entry.getValue();
							try {
								// A host that has no such checkpoint yields null, which is folded
								// in as "", so it still takes part in the minimum computation.
								final CheckpointInfo cinfo = papi.getCheckpoint(currentCheckpointName, false);
								final String checkPointVal =  cinfo == null ? "" : cinfo.getValue();
								if (Log.BLOGGER.isDebugEnabled()) {
									Log.BLOGGER.debug(Log.getTenantMarker(tenant),
											"*******host index: {}; host name: {}; vault: {}; checkPointName: {}; checkPointValue(GMT): {} checkPointValue(Local): {}*************"
											, Integer.valueOf(papiCount)
											, entry.getKey()
											, CVInfo.getVault()
											, currentCheckpointName
											, checkPointVal
								, IndexingUtils.gmtToLocal(ctx, checkPointVal));
								}
								// This is a running fold over every host of every group. After all
								// hosts have been read, CVInfo holds the combined minimum for this
								// checkpoint name, because it is overwritten after each successful
								// read.
								minCheckpoint = IndexingUtils.earliestDate(null, minCheckpoint, checkPointVal);
								CVInfo.setMinCheckPoint(currentCheckpointName, minCheckpoint);
								if (Log.BLOGGER.isDebugEnabled()) {
									Log.BLOGGER.debug(Log.getTenantMarker(tenant),
											"SyncEngine->syncVault: {} checkPointName: {} minCheckpoint= {}"
													, CVInfo.getVault()
											, currentCheckpointName
											, minCheckpoint);
								}


								if (Log.BLOGGER.isDebugEnabled()) {
									Log.BLOGGER.debug(Log.getTenantMarker(tenant),
											"Host index: {}; host name: {}; vault: {}; checkPointName: {}"
											, Integer.valueOf(papiCount)
											, entry.getKey()
											, CVInfo.getVault()
															,
											currentCheckpointName);
								}
							} catch (final Throwable t) {
								Log.BLOGGER.warn(Log.getTenantMarker(tenant),
										"Could not get checkpoint!!! Host index: {}; host name: {}; checkPointName: {}; vault:{}"
										, Integer.valueOf(papiCount)
										, entry.getKey()
										, currentCheckpointName
										, CVInfo.getVault()
										, t);
								// A failed host adds a null entry to the list passed to CVInfo for
								// this name and leaves the minimum unchanged. The loop continues
								// with the next host.
								currentCheckPointList.add(null);
								Log.OLOGGER.error(Log.getTenantMarker(tenant),
										"Check index server.  Error while synchronizing to index on vault \"{}\"; Host index: {}; host name: {}; checkPointName: {};"
										, CVInfo.getVault()
										, Integer.valueOf(papiCount)
										, entry.getKey()
										, currentCheckpointName
										, t);
							}
							// papiCount is only a per-map host index used in log messages. It
							// restarts at 0 for each host map.
							++papiCount;
						}
					}

					// The next serial checkpoint is the wall-clock milliseconds taken after all
					// hosts have been read for this checkpoint name.
					CVInfo.setNextSerialCheckPoint(currentCheckpointName, Long.toString(System.currentTimeMillis()));
				// Without an override, the query start comes from
				// connector.computeThreadSafeCheckpoint applied to the combined minimum. With an
				// override, the raw override string is used and the info is marked as overridden.
				if ((start_date_override == null) || start_date_override.isEmpty()) {
					CVInfo.setCheckPointQuery(currentCheckpointName, this.connector.computeThreadSafeCheckpoint(
							CVInfo.getMinCheckPoints(currentCheckpointName)));

				} else {
					CVInfo.setCheckPointQuery(currentCheckpointName, start_date_override);
					CVInfo.setOverrideStartDate(true);
				}

			}
			crawlVaultInfoList.add(CVInfo);

		}
		// The synchronizer is created lazily with an empty vault name. If creation fails, the
		// error is only logged and execution continues.
		if (this.synchronizers.isEmpty()) {
			try {
				this.synchronizers.add(this.connector.createSynchronizerLocalThread(""));
			} catch (MatrixException e1) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "create SynchronizerLocalThread Error!", e1);
			}
		}


		// One multi-host push API wrapper is built per run and shared by the dataset builds and
		// all vault tasks below.
		ConfiguredServerGroupMPAPI mpapis = new ConfiguredServerGroupMPAPI(this.configuredPapis,
				crawlerConfig.getPostThreadPoolSize(), tenant, crawlerConfig.getAllBuildGroupsBORelTypes());

		boolean mibEnabled = false;

		try {

			// If the config cannot be loaded, mibEnabled stays false and the MIB branch is
			// skipped.
			mibEnabled = Config.getInstance(ctx).isMIBActive(ctx);

		} catch (MatrixException e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to load the CONFIG object to check if mib is active. Setting mibactive to false and continuing!", e);
		}

		List<LatticeTypeProcessor> latticeTypeProcessors = new ArrayList<>();

		if (mibEnabled) {

			boolean overrideRelContent = false;

			Log.BLOGGER.warn(Log.getTenantMarker(tenant), "MIB is active for tenant: {}", tenant);

			 // The inivar output is split on "=" and only exactly two parts are accepted. For
			 // example, "INDEX_RELCONTENT_OVERRIDE=true" gives
			 // ["INDEX_RELCONTENT_OVERRIDE","true"], so the override is true. Null or any other
			 // shape leaves it false.
			 String overrideRelContentInivar = IndexingUtils.runCommand(ctx,  "print system inivar $1", new String[] {"INDEX_RELCONTENT_OVERRIDE"});

			if (overrideRelContentInivar != null) {
				String[] val = overrideRelContentInivar.split("=");
				if (val != null && val.length == 2) {
					overrideRelContent = Boolean.parseBoolean(val[1].trim());
				}
			}
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Environment variable - INDEX_RELCONTENT_OVERRIDE: {}",
						Boolean.toString(overrideRelContent));
			}


			// When the kernel reports 2024x and no override is set, only the processor built with
			// true is used. Otherwise both the true and false processors are used. This list also
			// drives the MIB_ALL_VAULTS loop further down.
			latticeTypeProcessors.addAll(
					// crawls all relcontent if the lattice types can be crawl async <== 2025 and
					// higher. if not crawl based on build groups
					(this.isKernelVersion2024x(ctx, tenant) && !overrideRelContent) ? Arrays.asList(new LatticeTypeProcessor(true)
							) :
					Arrays.asList(new LatticeTypeProcessor(true),
									new LatticeTypeProcessor(false))

			);

			//get the executor and await for crawling threads to complete
			SXIThreadPoolExecutor executor = SXIThreadPoolExecutor.getExecutor(tenant,
					SXIThreadPoolExecutor.setNumberOfThreads(SXIThreadPoolExecutor.ExecutorType.SXI_MIB_DATASET_BUILD_LAUNCHER, 1, tenant),
					SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.SXI_MIB_DATASET_BUILD_LAUNCHER, 10, tenant),
					SXIThreadPoolExecutor.ExecutorType.SXI_MIB_DATASET_BUILD_LAUNCHER);

			// crawl MIB data sets only when the XL state is not resuming i.e search index has not updated
			// even if the one dataset is successful, the state should be updated so as to set the state to resume search index.
			// thereby stopping the crawling of the non MIB vaults and BO's in general. It will resume from which ever dataset left off.
			// in case of XL crash or network outage etc... all DS will resume from the location it left off.
			if (!((XLHAConnector)this.connector).state.resumeSearchIndex) {

				// The MIB checkpoint prefixes are derived from the chosen processors, not from the
				// XL state's lattice types used for regular vaults.
				List<String> mibCheckpointPrefixes = latticeTypeProcessors.stream()
						.map(lt -> getCheckPointPrefix(tenant, lt.getLatticeType()))
						.collect(Collectors.toList());

				// MIB datasets are built before regular datasets and are skipped while the XL
				// state is resuming the search index.
				this.synchronizers.get(0).synchronizeMIBDataSets(executor, mpapis, crawlVaultInfoList, mibCheckpointPrefixes);
			}

		} else {

			Log.BLOGGER.warn(Log.getTenantMarker(tenant), "MIB is inactive for tenant: {}", tenant);
		}



		//get the executor and await for crawling threads to complete
		SXIThreadPoolExecutor executor = SXIThreadPoolExecutor.getExecutor(tenant,
				SXIThreadPoolExecutor.setNumberOfThreads(SXIThreadPoolExecutor.ExecutorType.SXI_DATASET_BUILD_LAUNCHER, 1, tenant),
				SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.SXI_DATASET_BUILD_LAUNCHER, 10, tenant),
				SXIThreadPoolExecutor.ExecutorType.SXI_DATASET_BUILD_LAUNCHER);

		// crawl data sets only when the XL state is not resuming i.e search index has not updated
		if (!((XLHAConnector)this.connector).state.resumeSearchIndex) {
			// The regular dataset build gets the full prefix list from the XL state and is skipped
			// while resuming the search index.
			this.synchronizers.get(0).synchronizeDataSets(executor, mpapis, crawlVaultInfoList, checkpointPrefixes);
		}


		// This is the start time for the total partition consumption figure logged at the end of
		// the method.
		long counter = System.currentTimeMillis();
		for (SXICrawlVaultInfo CVInfo: crawlVaultInfoList) {
			// The MIB_ALL_VAULTS entry runs one task per chosen lattice processor and gets no max
			// checkpoint set here. Every other vault goes through the per-prefix loop in the else
			// branch.
			if ("MIB_ALL_VAULTS".equals(CVInfo.getVault())) {
				for (LatticeTypeProcessor ltProcessor: latticeTypeProcessors) {
					SyncVaultTask task = new SyncVaultTask(tenant, mpapis, synchronizers.get(0), CVInfo, ltProcessor, partitionTypes);
					try {
						// Tasks run synchronously on this thread. SyncVaultTask catches its own
						// exceptions and flags errors, so this wrap only sees failures that escape
						// it.
						task.call();
					} catch (Exception e) {
						throw new MatrixException(e);
					}
				}
			} else {

				// The max checkpoint is computed once per vault and shared by all its lattice types
				final String maxCheckpoint = this.connector.computeMaxCheckpoint(CVInfo.getVault());


				for (String checkpointPrefix: checkpointPrefixes) {
					String currentCheckpointName = CVInfo.getCheckPointPrefix() + checkpointPrefix + CVInfo.getVault();
					// Only the exact prefix "vaultchk_" (BUSINESSOBJECT) gets the processor built
					// with true. "rel_vaultchk_", and "" from an unknown type, both get the one
					// built with false.
					LatticeTypeProcessor ltProcessor = checkpointPrefix.equals("vaultchk_") ? new LatticeTypeProcessor(true) :
										new LatticeTypeProcessor(false);

					// Each checkpoint name of this vault is given the same max value, computed
					// once above from the vault name.
					CVInfo.setMaxCheckPoint(currentCheckpointName, maxCheckpoint);
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant),
								"Vault:{}; current checkpoints: {}; minCheckPoint: {}; maxCheckPoint: {}; nextSerialCheckpoint: {}"
								, CVInfo.getVault()
								, CVInfo.getCurrentCheckPoints(currentCheckpointName).stream().collect(Collectors.joining(","))
								, CVInfo.getMinCheckPoints(currentCheckpointName)
								, CVInfo.getMaxCheckPoints(currentCheckpointName)
								, CVInfo.getNextSerialCheckPoints(currentCheckpointName));
					}
					// create Task
					SyncVaultTask task = new SyncVaultTask(tenant, mpapis, synchronizers.get(0), CVInfo, ltProcessor, partitionTypes);
					try {
						task.call();
					} catch (Exception e) {
						throw new MatrixException(e);
					}
				}
			}
		}
		if (Log.OLOGGER.isDebugEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant),
					"Crawler_Stats:::::Total partition consumption(includes ov + data loads) time(in ms) for all datasets: {}",System.currentTimeMillis() - counter);
		}
	}

	/**
	 * Checks if this is the kernel version is 2024x
	 *
	 * @param ctxParam Context
	 * @param tenantParam String
	 * @return boolean
	 */
	public boolean isKernelVersion2024x(Context ctxParam, String tenantParam) {
		boolean retValue = false;
		try {
			// The kernel version is read through the MQL "version" command with no arguments.
			String mqlOutput = IndexingUtils.runCommand(ctxParam, true, SynchronizationEngine.CONST_MQL_COMMAND_VERSION, new String[] {});

			// This is a plain substring test: any output containing "2024x" counts as 2024x. Null,
			// empty or other output gives false.
			if (mqlOutput != null && !mqlOutput.isEmpty() && mqlOutput.contains("2024x")) {
				retValue = true;
			}
			if (retValue && Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(ctxParam), "Is Kernel Version 2024x? '{}'", Boolean.toString(retValue));
			}
		} catch (Exception kernelVersionX) {
			// On any failure the method returns false, which the MIB branch treats the same as a
			// non-2024x kernel.
			Log.OLOGGER.error(Log.getTenantMarker(tenantParam),
					"Failed to retrieve kernel version number from mql command:\"{}\". Assuming 2025x or higher version.",
					SynchronizationEngine.CONST_MQL_COMMAND_VERSION, kernelVersionX);
		}
		return retValue;
	}

	/**
	 * Synchronize a single partition of a dataset
	 *
	 * @param vault             is the vault from which to pick up the max checkpoint
	 * @param dataSetId         is a unique identifier for this dataSet
	 * @param partitionId       is the identifier of the partition
	 * @param partitionType     type of the partition
	 * @param parentProcessName name of the parent process
	 * @param ltProcessor       lattice type processor
	 * @throws MatrixException
	 */
	public IndexingResult syncPartition(final String vault, String dataSetId, String partitionId, PartitionType partitionType,
										String parentProcessName,  LatticeTypeProcessor ltProcessor) throws MatrixException {
		String tenant = Config.getTenant(this.ctx);
		// The max checkpoint is computed per call from the given vault, and a fresh MPAPI wrapper
		// is built on every call rather than reused.
		String max = this.connector.computeMaxCheckpoint(vault);

		ConfiguredServerGroupMPAPI mpapis = new ConfiguredServerGroupMPAPI(this.configuredPapis,
				this.connector.getConfig().getPostThreadPoolSize(), tenant,
				this.connector.getConfig().getAllBuildGroupsBORelTypes());
		try {
			if (this.synchronizers.isEmpty()) {
				// If synchronizers is still empty, it is created lazily here using this vault's
				// name. An exception from the factory goes to the outer catch and surfaces as a
				// MatrixException.
				this.synchronizers.add(this.connector.createSynchronizerLocalThread(vault));
			}
			// This second check covers a factory call that returned without adding a usable
			// synchronizer. The checked exception thrown here is wrapped by the outer catch.
			if (synchronizers.isEmpty()) {
				String errorMsg = "Unable to create a synchronizer while processing dataSetId: "
						+ dataSetId + "; partitionId: " + partitionId
						+ "; partitionType: " + partitionType
						+ "; parentProcessName: " + parentProcessName;
				Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMsg);
				throw new Exception(errorMsg);
			}
			// The result comes directly from the shared synchronizer at index 0. The max
			// checkpoint, dataset, partition and processor are passed through unchanged.
			IndexingResult result =  this.synchronizers.get(0).synchronizePartition(mpapis, vault, max, dataSetId, partitionId,partitionType, parentProcessName, ltProcessor);
			return result;
		} catch (Exception e) {
			throw new MatrixException(e);
		}
	}
	/**
	 * Synchronize All Accesses.
	 *
	 * @throws MatrixException
	 */
	public void syncAccess() throws MatrixException {
		String tenant = Config.getTenant(this.ctx);
		CrawlerConfig crawlerConfig = null;
		// The pool size falls back to 1 when the crawler config cannot be loaded. In that case
		// crawlerConfig stays null and the method later throws rather than crawling.
		int crawlerThreadPoolSize = 1;
		try {
			crawlerConfig = Config.getInstance(this.ctx).getCrawlerConfig();
			crawlerThreadPoolSize = crawlerConfig.getPostThreadPoolSize();
		} catch (MatrixException e1) {
			Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Unable to load the crawler config. Setting CV Post threadpool size to 1." ,e1);
		}

		// This starts as null, so the first host's value is folded through earliestDate with a
		// null running minimum.
		String minCheckpoint = null;
		String currentCheckpoint;
		for (final Map<String, PushAPI> papis : this.configuredPapis.values().stream().flatMap(List::stream)
				.collect(Collectors.toSet())) {
			for (final Entry<String, PushAPI> entry : papis.entrySet()) {
				try {
					// The access checkpoint name is the connector's checkpoint prefix followed by
					// "accesschk_". It is the same for every host.
					currentCheckpoint = this.connector.computeCheckpointPrefix() + ACCESS_CHECKPOINT_PREFIX;
					PushAPI papi = entry.getValue();
					final CheckpointInfo cinfo = papi.getCheckpoint(currentCheckpoint, false);
					String strdate = "";
					if (cinfo != null) {
						strdate = cinfo.getValue();
					}

					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant),
								"SyncEngine->SyncAccess(). checkpoint name:{}  checkpoint value:{} host:{} tenant:{}",
								currentCheckpoint, strdate, entry.getKey(), tenant);

						Log.BLOGGER.debug(Log.getTenantMarker(tenant),
								"SyncEngine->SyncAccess(). compare date - minCheckPoint:{} strdate:{} host:{} tenant:{}",
								minCheckpoint, strdate, entry.getKey(), tenant);
					}

					// A non-empty override replaces the minimum on every host iteration, so host
					// values are ignored, although they are still read and logged.
					if ((this.start_date_override != null) && !this.start_date_override.isEmpty()) {
						minCheckpoint = this.start_date_override;
					} else {
						// Once the running minimum is blank it stays "" for the rest of the hosts.
						// For example, if host 1 yields "" and host 2 yields a date, the result is
						// still "". Any non-blank value, or null, is folded with earliestDate.
						minCheckpoint = (minCheckpoint != null && minCheckpoint.trim().isEmpty())
		                        ? ""
		                        : IndexingUtils.earliestDate(null, minCheckpoint, strdate);
					}
				} catch (final Throwable t) {
					Log.BLOGGER.warn(Log.getTenantMarker(tenant),
							"Could not get checkpoint on host:{}; tenant:{}", entry.getKey(), tenant);
					Log.OLOGGER.error(Log.getTenantMarker(tenant),
							"Check index server.  Error while synchronizing to index for access.", t);
				}
			}
		}

		// Access lists are crawled only when at least one PAPI group is configured and the crawler
		// config loaded. Otherwise the method logs and throws.
		if (!this.configuredPapis.isEmpty() && crawlerConfig != null) {  // crawl access lists only if a PAPI is configured
			@SuppressWarnings("null")
			String maxCheckpoint = this.connector.computeMaxCheckpoint("");
			String nextSerialCheckpoint = Long.toString(System.currentTimeMillis());
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant),
						"SyncEngine->SyncAccess(). Accesslists will be crawled using minCheckPoint:{}; nextSerialCheckpoint:{} on tenant:{}",
						minCheckpoint, nextSerialCheckpoint, tenant);
			}
			ConfiguredServerGroupMPAPI mpapis = new ConfiguredServerGroupMPAPI(this.configuredPapis,
					crawlerThreadPoolSize, tenant, crawlerConfig.getAllBuildGroupsBORelTypes());
			if (this.synchronizers.isEmpty()) {
				try {
					this.synchronizers.add(this.connector.createSynchronizerLocalThread(""));
				} catch (MatrixException e) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Sync access error for tenant:{}", tenant,e);
				}
			}
			// The computed minimum is passed as the current checkpoint. The query checkpoint is
			// the override as-is, or the connector's thread-safe version of the minimum.
			SyncAccessTask task = new SyncAccessTask(tenant, "access", mpapis, this.synchronizers.get(0),
					maxCheckpoint,
					nextSerialCheckpoint, minCheckpoint,
					((this.start_date_override != null) && !this.start_date_override.isEmpty()) ? minCheckpoint
							: this.connector.computeThreadSafeCheckpoint(minCheckpoint),
					this.connector.computeCheckpointPrefix());
			try {
				task.call();
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while synchronizing accesslists on tenant:{}", tenant, e);
				throw new MatrixException(e);
			}
		} else {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to start accesslist indexation for tenant: {}", tenant);
			throw new MatrixException("Unable to start accesslist indexation for tenant: " + tenant);
		}
	}



	/**
	 * Maps a lattice type to its checkpoint name prefix: BUSINESSOBJECT gives "vaultchk_" and
	 * RELATIONSHIP gives "rel_vaultchk_". Any other type is logged and gives "", so callers still
	 * build a name from the crawl prefix and the vault alone.
	 */
	public static String getCheckPointPrefix(final String tenant, final LatticeType type) {

		String prefix = "";

		switch (type) {
			case BUSINESSOBJECT: {
				prefix = SynchronizationEngine.VAULT_CHECKPOINT_PREFIX;
				break;
			}
			case RELATIONSHIP: {
				prefix = SynchronizationEngine.RELVAULT_CHECKPOINT_PREFIX;
				break;
			}
			default:
				Log.OLOGGER.error(Log.getTenantMarker(tenant),"Invalid Lattice Type: {}, Will ignore this and continue.", type.toString());
		}


		return prefix;
	}

	/**
	 * Wraps one vault/lattice-type sync as a Callable. Its call never throws Synchronizer
	 * exceptions: it logs them, flags errors on the synchronizer and returns null, so later vaults
	 * in the loop still run.
	 */
	final static class SyncVaultTask implements Callable<Void> {
		private final PushAPI papi;
		private final Synchronizer synchronizer;
		private final SXICrawlVaultInfo sxiCrawlVaultInfo;
		private final LatticeTypeProcessor ltProcessor;
		private final EnumSet<PartitionType> partitionTypes;
		private String tenant;

		public SyncVaultTask(String tenant, PushAPI papi, Synchronizer synchronizer, SXICrawlVaultInfo CVInfo,
                             LatticeTypeProcessor ltProcessor, EnumSet<PartitionType> partitionTypes) {
			this.tenant = tenant;
			this.papi = papi;
			this.synchronizer = synchronizer;
			this.sxiCrawlVaultInfo = CVInfo;
			this.ltProcessor = ltProcessor;
			this.partitionTypes = partitionTypes;
		}

		@Override
		public Void call() throws Exception {
			try {
				synchronizer.synchronizeVault(papi, sxiCrawlVaultInfo, ltProcessor, partitionTypes);
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant),
						"Check index server.  Error while synchronizing latticeType:{} to index on vault \"{}\""
						,ltProcessor.getLatticeType() ,this.sxiCrawlVaultInfo.getVault(),e);
				// The error is recorded only through the synchronizer's flag; the caller is given
				// no failure.
				synchronizer.setErrorsFound();
			}
			return null;
		}

	}

	/**
	 * Carries a precomputed set of access checkpoints to Synchronizer.synchronizeAccess. Unlike
	 * the vault task, it flags an error and then rethrows, so syncAccess() sees the failure and
	 * wraps it.
	 */
	final static class SyncAccessTask implements Callable<Void> {
		final PushAPI papi;
		final Synchronizer synchronizer;
		final String maxCheckpoint;
		final String nextSerialCheckpoint;
		final String currentCheckpoint;
		final String name;
		final String currentCheckpointQuery;
		final String checkPointPrefix;
		private String tenant;

		public SyncAccessTask(String tenant, String currentCheckpointName, PushAPI papi, Synchronizer synchronizer, String maxCheckpoint,
							  String nextSerialCheckpoint, String currentCheckpoint, String currentCheckpointQuery, String checkPointPrefix) {
			this.tenant = tenant;
			this.name = currentCheckpointName;
			this.papi = papi;
			this.synchronizer = synchronizer;
			this.maxCheckpoint = maxCheckpoint;
			this.nextSerialCheckpoint = nextSerialCheckpoint;
			this.currentCheckpoint = currentCheckpoint;
			this.currentCheckpointQuery =  currentCheckpointQuery;
			this.checkPointPrefix = checkPointPrefix;
		}

		@Override
		public Void call() throws Exception {
			try {
				if (Log.BLOGGER.isDebugEnabled()) {
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(this.tenant), "Sync Access Task has started.....");
                    }
                }
				// The arguments are reordered for the callee: current, query, max, next serial,
				// then prefix. The name field is not passed.
				this.synchronizer.synchronizeAccess(this.papi, this.currentCheckpoint, this.currentCheckpointQuery, this.maxCheckpoint,
						this.nextSerialCheckpoint, this.checkPointPrefix);
				return null;
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(this.tenant),
						"Check index server.  Error while synchronizing index access task.", e);
				this.synchronizer.setErrorsFound();
				throw e;
			}
		}

	}

	/**
	 * Synchronize All Accesses as a vault-like crawl.
	 * @param vaultStats statistics of the access list "vault"
	 *
	 * @throws MatrixException
	 */
	public void syncAccess(VaultWithStats vaultStats) throws MatrixException {
		// Builds an access crawl info object using the position value 999, with the same override
		// date as vault crawls.
		SXICrawlVaultInfo CVInfo = new SXICrawlVaultInfo(ctx, vaultStats, start_date_override, 999);

		CrawlerConfig crawlerConfig = null;
		int crawlerThreadPoolSize = 1;
		try {
			crawlerConfig = Config.getInstance(ctx).getCrawlerConfig();
			crawlerThreadPoolSize = crawlerConfig.getPostThreadPoolSize();
		} catch (MatrixException e1) {
			Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Unable to load the crawler config. Setting CV Post threadpool size to 1." ,e1);
		}

		// The minimum is seeded from the override date converted to GMT and then folded with each
		// host's value, as in syncVaults, but only once because access lists use a single
		// checkpoint name.
		String minCheckpoint = IndexingUtils.mxNormalToGMT(ctx, start_date_override);
		Set<Map<String, PushAPI>> papiSet = this.configuredPapis.values().stream().flatMap(List::stream).collect(Collectors.toSet());


		// This is the same access checkpoint name as in syncAccess(): the connector prefix
		// followed by "accesschk_".
		String currentCheckpointName = connector.computeCheckpointPrefix() + ACCESS_CHECKPOINT_PREFIX;
		ArrayList<String> currentCheckPointList = new ArrayList<>();
		CVInfo.setCurrentCheckPoint(currentCheckpointName, currentCheckPointList);
		for (final Map<String, PushAPI> papis : papiSet) {
			int papiCount = 0;
			for (final Entry<String, PushAPI> entry : papis.entrySet()) {
				try {
					PushAPI papi = entry.getValue();
					final CheckpointInfo cinfo = papi.getCheckpoint(currentCheckpointName, false);
					String checkPointValue = cinfo == null ? "" : cinfo.getValue();
						Log.BLOGGER.debug(Log.getTenantMarker(tenant),
								"*******host index: {}; host name: {}; vault: {}; checkPointName: {}; checkPointValue(GMT): {} checkPointValue(Local): {}*************",
								Integer.valueOf(papiCount)
								,entry.getKey()
								,CVInfo.getVault()
								, currentCheckpointName
								, checkPointValue
								, IndexingUtils.gmtToLocal(ctx, checkPointValue));

					// The running minimum is written into CVInfo after each successful host read,
					// so its last value reflects all hosts read without error.
					minCheckpoint = IndexingUtils.earliestDate(null, minCheckpoint, checkPointValue);

					CVInfo.setMinCheckPoint(currentCheckpointName, minCheckpoint);

					CVInfo.setMinCheckPoint(currentCheckpointName, minCheckpoint);
					String compareDate = "";

					if (cinfo != null) {
						compareDate = cinfo.getValue();
					}

					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant),
								"SyncEngine->SyncAccess(). checkpoint name:{}  checkpoint value:{} host:{} tenant:{}",
								currentCheckpointName, compareDate, entry.getKey(), tenant);

						Log.BLOGGER.debug(Log.getTenantMarker(tenant),
								"SyncEngine->SyncAccess(). compare date - minCheckPoint:{} strdate:{} host:{} tenant:{}",
								minCheckpoint, compareDate, entry.getKey(), tenant);
					}


				} catch (final Throwable t) {
					Log.BLOGGER.warn(Log.getTenantMarker(tenant),
							"Could not get checkpoint on host:{}; tenant:{}", entry.getKey(), tenant);
					// A failed host adds a null entry to the list given to CVInfo and leaves the
					// minimum as it was.
					currentCheckPointList.add(null);
					Log.OLOGGER.error(Log.getTenantMarker(tenant),
							"Check index server.  Error while synchronizing to index for access.", t);
				}
				papiCount++;
			}
		}
		String nextSerialCheckpoint = Long.toString(System.currentTimeMillis());
		CVInfo.setNextSerialCheckPoint(currentCheckpointName, Long.toString(System.currentTimeMillis()));
		// The query start follows the same rule as vault crawls: the thread-safe checkpoint of the
		// minimum, or the raw override, which is also flagged as overridden.
		if ((start_date_override == null) || start_date_override.isEmpty()) {
			CVInfo.setCheckPointQuery(currentCheckpointName, this.connector.computeThreadSafeCheckpoint(CVInfo.getMinCheckPoints(currentCheckpointName)));
		} else {
			CVInfo.setCheckPointQuery(currentCheckpointName, start_date_override);
			CVInfo.setOverrideStartDate(true);
		}

		// The max checkpoint is set only on this path and is computed with an empty vault name, as
		// in syncAccess().
		if (!this.configuredPapis.isEmpty() && crawlerConfig != null) {  // crawl access lists only if a PAPI is configured
			CVInfo.setMaxCheckPoint(currentCheckpointName, this.connector.computeMaxCheckpoint(""));
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant),
						"SyncEngine->SyncAccess(). Accesslists will be crawled using minCheckPoint:{}; nextSerialCheckpoint:{} on tenant:{}",
						minCheckpoint, nextSerialCheckpoint, tenant);
			}
			ConfiguredServerGroupMPAPI mpapis = new ConfiguredServerGroupMPAPI(this.configuredPapis,
					crawlerThreadPoolSize, tenant, crawlerConfig.getAllBuildGroupsBORelTypes());
			if (this.synchronizers.isEmpty()) {
				try {
					this.synchronizers.add(this.connector.createSynchronizerLocalThread(""));
				} catch (MatrixException e) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Sync access error for tenant:{}", tenant,e);
				}
			}
			// The ACL crawl always uses the processor built with true and the shared synchronizer
			// at index 0.
			SyncAclTask task = new SyncAclTask(tenant, mpapis, this.synchronizers.get(0),
					CVInfo,
					new LatticeTypeProcessor(true));
			try {
				task.call();
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while synchronizing accesslists on tenant:{}", tenant, e);
				throw new MatrixException(e);
			}
		} else {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to start accesslist indexation for tenant: {}", tenant);
			throw new MatrixException("Unable to start accesslist indexation for tenant: " + tenant);
		}
	}

	/**
	 * Like SyncVaultTask, but it calls synchronizeAccess with crawl info. Failures are logged and
	 * flagged on the synchronizer, not rethrown, so the catch in syncAccess(VaultWithStats) only
	 * sees errors escaping this method.
	 */
	final static class SyncAclTask implements Callable<Void> {
		private final PushAPI papi;
		private final Synchronizer synchronizer;
		private final SXICrawlVaultInfo sxiCrawlVaultInfo;
		private final LatticeTypeProcessor ltProcessor;
		private String tenant;

		public SyncAclTask(String tenant, PushAPI papi, Synchronizer synchronizer, SXICrawlVaultInfo CVInfo,
						   LatticeTypeProcessor ltProcessor) {
			this.tenant = tenant;
			this.papi = papi;
			this.synchronizer = synchronizer;
			this.sxiCrawlVaultInfo = CVInfo;
			this.ltProcessor = ltProcessor;
		}

		@Override
		public Void call() throws Exception {
			try {
				synchronizer.synchronizeAccess(papi, sxiCrawlVaultInfo, ltProcessor);
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant),
						"Check index server.  Error while synchronizing latticeType:{} to index on vault \"{}\""
						,ltProcessor.getLatticeType() ,this.sxiCrawlVaultInfo.getVault(),e);
				synchronizer.setErrorsFound();
			}
			return null;
		}

	}

}
