/*
 * Holds the crawler's settings, copied once from a CrawlerConfigSetting, and keeps the octree
 * settings in step with a crawler page read through CrawlerPageManager. The constructor first
 * ensures, when not running in cloud, that such a page exists, seeding it from the builder's
 * octree values. It then reads depth, precision and activation back from the page into the shared
 * fcsSideConfig and derObjConfig objects and records the page's last-modified stamp.
 * isUpToDateWithCrawlerPageManager compares that stamp to tell callers whether a reload is due.
 * The remaining helpers flatten the grouped connection map and turn requested thread counts into
 * bounded pool sizes.
 */
package com.calnera.search.index.config;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.lanvebex.derived_object.FCSParams;
import com.calnera.search.Log;
import com.calnera.search.index.config.management.CrawlerConfigSetting;
import com.calnera.search.util.pagemanager.crawler.CrawlerPageManager;
import com.calnera.search.util.pagemanager.crawler.CrawlerProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Store {@link CrawlerConfig} values to be used in the crawler.
 * 
 * The values are taken from a {@link CrawlerConfigSetting}; the octree settings
 * are refreshed from the {@link CrawlerPageManager} page when it exists.
 */
public class CrawlerConfig {

	/**
	 * Zero means no explicit size: getNumberOfSelectThreads then derives the count from the
	 * processor count instead of using this value.
	 */
	private final int threadpoolSize;
	private int postThreadPoolSize;
	private final int mibThreadPoolSize;
	private final long maxFileSize;
	private final int maxFileChunk;
	private final int indexDurationWarning;
	private final int cvChunkSize;
	private final int emChunkSize;

	private final int idsQueueSize;
	private final int resultsQueueSize;

	private final String dataSetRootPath;
	private final String boTypePriority;
	private final String relTypePriority;

	private final int concurrentCrawlers;
	private final int initialPartitionLimit;
	private final int incrementPartitionLimit;

	// Activated Tenants are used for MIBs.
	private final String mibActiveTenants;

	public final boolean includeRevokeAccess;

	/**
	 * Returned by its getter as the same map reference, not wrapped or copied, so callers can
	 * change it.
	 */
	private Map<LatticeType, List<String>> allBuildGroupsBORelTypes;

	private final boolean indexRelationships;

	/**
	 * Received from the builder and changed in place: loadFromCrawlerPageManager overwrites its
	 * doOctrees flag, so any other holder of this object sees the page's value.
	 */
	public final SXIDerivedObjectsConfig derObjConfig;
	/**
	 * Also changed in place by loadFromCrawlerPageManager, which overwrites octreeDepth,
	 * octreePrecision and isAutoPrecision; nBuilders supplies the FCS thread pool size.
	 */
	public final FCSParams.GlobalConfigForFCSSide fcsSideConfig;

	private final boolean doXCV;
	private final boolean doPost;
	private final boolean doFileIndexing;

	private final String extFilter;

	public final boolean evaluateConfigExcludes;
	public final boolean useIPClassificationSecurity;
	public final boolean blockSingleCharQueries;
	public final int fillPages;

	public final String jsonPath;
	public final boolean prettyPrinting;

	public final boolean autoCVTuning;

	public final boolean excludeHiddenType;
	public final short pageSize;
	public final boolean eventMonitor;
	public final boolean implicitWildcardSupport;
	public final boolean nameWeightedSearch;
	public final boolean checkReadAccess;
	public final boolean checkAccess;
	public final boolean useIndexedSecurity;
	public final boolean useLegacySecurity;

	public final String rcsIncludedVaults;

	public final boolean computeIPLMIcons;

	/**
	 * Stays null until loadFromCrawlerPageManager finds a page, so a config built without a page
	 * never counts as up to date.
	 */
	private String pageManagerLastModified;

	/**
	 * Handed out directly by getMissingPrograms, so callers share and can change this same list.
	 */
	public StringList missingPrograms = new StringList();

	/**
	 * Static, so both credentials are shared by every CrawlerConfig instance in the process rather
	 * than held per configuration.
	 */
	public static String login;
	public static String password;

	/**
	 * Copies every builder value first, because the page steps below read fcsSideConfig and
	 * derObjConfig and must find them set.
	 */
	public CrawlerConfig(Context context, CrawlerConfigSetting builder) {
		this.threadpoolSize = builder.threadpoolSize;
		this.postThreadPoolSize = builder.postThreadPoolSize;
		this.mibThreadPoolSize = builder.mibThreadPoolSize;
		this.maxFileSize = builder.maxFileSize;
		this.maxFileChunk = builder.maxFileChunk;
		this.indexDurationWarning = builder.indexDurationWarning;
		this.cvChunkSize = builder.cvChunkSize;
		this.emChunkSize = builder.emChunkSize;
		this.indexRelationships = builder.indexRelationships;
		this.doXCV = builder.doXCV;
		this.extFilter = builder.extFilter;
		this.doPost = builder.doPost;
		this.doFileIndexing = builder.doFileIndexing;
		this.fcsSideConfig = builder.fcsSideConfig;
		this.derObjConfig = builder.derObjConfig;
		this.idsQueueSize = builder.idsQueueSize;
		this.resultsQueueSize = builder.resultsQueueSize;
		this.dataSetRootPath = builder.dataSetRootPath;
		this.boTypePriority = builder.boTypePriority;
		this.relTypePriority = builder.relTypePriority;
		this.concurrentCrawlers = builder.concurrentCrawlers;
		this.initialPartitionLimit = builder.initialPartitionLimit;
		this.incrementPartitionLimit = builder.incrementPartitionLimit;
		this.allBuildGroupsBORelTypes = builder.getAllBuildGroupsBORelTypes();
		this.connections = builder.connections;
		this.excludeHiddenType = builder.excludeHiddenType;
		this.eventMonitor = builder.eventMonitor;
		this.pageSize = builder.pageSize;
		this.checkReadAccess = builder.checkReadAccess;
		this.checkAccess = builder.checkAccess;
		this.useIndexedSecurity = builder.useIndexedSecurity;
		this.useLegacySecurity = builder.useLegacySecurity;
		this.includeRevokeAccess = builder.includeRevokeAccess;
		this.evaluateConfigExcludes = builder.evaluateConfigExcludes;
		this.computeIPLMIcons = builder.computeIPLMIcons;
		this.fillPages = builder.fillPages;
		this.blockSingleCharQueries = builder.blockSingleCharQueries;
		this.rcsIncludedVaults = builder.rcsIncludedVaults;
		this.jsonPath = builder.jsonPath;
		this.prettyPrinting = builder.prettyPrinting;
		this.useIPClassificationSecurity = builder.useIPClassificationSecurity;
		this.autoCVTuning = builder.autoCVTuning;
		this.implicitWildcardSupport = builder.implicitWildcardSupport;
		this.nameWeightedSearch = builder.nameWeightedSearch;
		this.mibActiveTenants = builder.mibActiveTenants;
		// Must run before loading: a newly created page is seeded with the builder's octree
		// values, so the load that follows reads those same values back and records the page's
		// timestamp.
		initPageOnPremiseIfNotExists(context);
		loadFromCrawlerPageManager(context);
	}

	public void appendMissingPrograms(String appID) {
		this.missingPrograms.add(appID);
	}

	public void removeMissingPrograms(String appID) {
		this.missingPrograms.remove(appID);
	}

	public StringList getMissingPrograms() {
		return missingPrograms;
	}

	public boolean isNameWeightedSearch() {
		return nameWeightedSearch;
	}

	public Map<String, List<List<Connection>>> getConnections() {
		return connections;
	}

	public short getPageSize() {
		return pageSize;
	}

	public boolean useEventMonitor() {
		return eventMonitor;
	}

	public int getThreadpoolSize() {
		return threadpoolSize;
	}

	public int getMIBThreadPoolSize() {
		return mibThreadPoolSize;
	}

	/**
	 * Has no field of its own; the FCS pool size lives in the shared fcsSideConfig as nBuilders.
	 */
	public int getFcsThreadpoolSize() {
		return this.fcsSideConfig.nBuilders;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public int getMaxFileChunk() {
		return maxFileChunk;
	}

	public int getIndexDurationWarning() {
		return indexDurationWarning;
	}

	public int getCvChunkSize() {
		return cvChunkSize;
	}

	public int getEMChunkSize() {
		return emChunkSize;
	}

	/**
	 * Reflects the page's activation flag once a page has been loaded, not necessarily the
	 * builder's original value.
	 */
	public boolean isDoOctree() {
		return derObjConfig.doOctrees;
	}

	public boolean isIndexRelationships() {
		return indexRelationships;
	}

	public String getJsonPath() {
		return jsonPath;
	}

	public boolean isPrettyPrintingEnabled() {
		return prettyPrinting;
	}

	/**
	 * When no page exists nothing changes, and the builder values and any earlier timestamp remain
	 * in force.
	 */
	public void loadFromCrawlerPageManager(Context context) {
		CrawlerPageManager pageManager = new CrawlerPageManager(context);
		if (pageManager.pageExists()) {
			final String octreePrecision = pageManager.getProp(CrawlerProperty.OCTREES_PRECISION);
			// The literal "auto" switches to automatic precision and stores the property's default
			// value as the number; any other text must parse as a double, so "0.5" gives
			// isAutoPrecision false and precision 0.5, while non-numeric text throws
			// NumberFormatException.
			if (octreePrecision.equals("auto")) {
				fcsSideConfig.isAutoPrecision = true;
				fcsSideConfig.octreePrecision = Double.parseDouble(CrawlerProperty.OCTREES_PRECISION.getDefaultValue());
			} else {
				fcsSideConfig.isAutoPrecision = false;
				fcsSideConfig.octreePrecision = Double.parseDouble(octreePrecision);
			}
			boolean isOctreeActivated = Boolean.parseBoolean(pageManager.getProp(CrawlerProperty.OCTREES_ACTIVATION));
			// Integer.parseInt throws NumberFormatException on non-integer text; if it does, the
			// activation and depth assignments below do not run.
			Integer octreeDepth = Integer.parseInt(pageManager.getProp(CrawlerProperty.OCTREES_DEPTH));

			this.derObjConfig.doOctrees = isOctreeActivated;
			this.fcsSideConfig.octreeDepth = octreeDepth;

			// The stamp is recorded only after every property has parsed, so a failed parse leaves
			// the previous stamp in place.
			this.pageManagerLastModified = pageManager.getLastModified();
		}
	}

	/*
	 * create the crawler page manager if this is required (on premise only).
	 */
	private void initPageOnPremiseIfNotExists(Context context) {
		// Starting empty means that when the context is a tenant, or the lookup fails, the cloud
		// decision rests only on the two environment signals.
		String tenantList = "";

		try {
			// If we run in OnPremise, the tenant list should be empty
			if (!context.isTenant()) {
				// Tenants are listed only from a non-tenant context; a non-empty result is treated
				// as a sign of running in cloud.
				tenantList = MQLCommand.exec(context, "list tenant");
			}

		} catch (MatrixException matrixExc) {

			// The failure is logged and swallowed, leaving tenantList empty so the check below can
			// still conclude on premise.
			Log.OLOGGER.error(Log.getTenantMarker(context), "Failed to retrieve tenants", matrixExc);
		}

		String dsInCloud = System.getenv("DS_IN_CLOUD");

		// Any one of three signals means cloud: the environment flag, a non-empty tenant list, or
		// a non-empty DS_IN_CLOUD variable. With no tenants listed, DS_IN_CLOUD unset and the flag
		// off, the page is created below.
		final boolean isInCloud = ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled
				|| !tenantList.isEmpty() || (dsInCloud != null && !dsInCloud.isEmpty());

		// If the tool runs in cloud, it should not have an on premise page but global
		// or tenant Pages.
		if (isInCloud) {
			return;
		}

		final CrawlerPageManager pageManager = new CrawlerPageManager(context);
		// An existing page is left untouched, so its stored values take precedence over the
		// builder's.
		if (!pageManager.pageExists()) {
			pageManager.createPage();
			// Writes the builder's current octree values so the page starts out matching this
			// configuration.
			pageManager.setProp(CrawlerProperty.OCTREES_DEPTH, String.valueOf(fcsSideConfig.octreeDepth));
			pageManager.setProp(CrawlerProperty.OCTREES_PRECISION, String.valueOf(fcsSideConfig.octreePrecision));
			pageManager.setProp(CrawlerProperty.OCTREES_ACTIVATION, String.valueOf(derObjConfig.doOctrees));
		}
	}

	/**
	 * Check if the data in the properties of this configuration is up to date or
	 * not with the CrawlerPageManager. May be used to verify if a config reload
	 * is required or not.
	 * 
	 * @param context
	 * @return Return true if up to date, else false.
	 * 
	 */
	public boolean isUpToDateWithCrawlerPageManager(Context context) {
		// Opens a fresh page manager on each call, so it compares against whatever the page holds
		// now.
		CrawlerPageManager pageManager = new CrawlerPageManager(context);

		// No page exists therefore it is not up to date.
		if (!pageManager.pageExists()) {
			return false;
		}

		String currentPageLastModifiedDate = pageManager.getLastModified();

		// Because the stamp is compared with equals, a config whose load never found a page (stamp
		// null) always reports false.
		boolean isUpToDate = currentPageLastModifiedDate.equals(this.pageManagerLastModified);
		return isUpToDate;
	}

	/***** Octree details *****/

	public int getDepth() {
		// After a load these three getters return the page's values, which read through to the
		// shared fcsSideConfig.
		return this.fcsSideConfig.octreeDepth;
	}

	public double getPrecision() {
		return this.fcsSideConfig.octreePrecision;
	}

	public boolean getIsAutoPrecision() {
		return this.fcsSideConfig.isAutoPrecision;
	}

	public boolean isDoXCV() {
		return doXCV;
	}

	public String getExtFilter() {
		return extFilter;
	}

	public int getPostThreadPoolSize() {
		return postThreadPoolSize;
	}

	public String getRcsIncludedVaults() {
		return rcsIncludedVaults;
	}

	public boolean doPost() {
		return doPost;
	}

	public boolean doFileIndexing() {
		return doFileIndexing;
	}

	public int getIdsQueueSize() {
		return idsQueueSize;
	}

	public int getResultsQueueSize() {
		return resultsQueueSize;
	}

	public String getDataSetRootPath() {
		return dataSetRootPath;
	}

	public String getBOTypePriority() {
		return boTypePriority;
	}

	public String getRelTypePriority() {
		return relTypePriority;
	}

	public int getConcurrentCrawlersCount() {
		return concurrentCrawlers;
	}

	public int getInitialPartitionLimit() {
		return this.initialPartitionLimit;
	}

	public int getIncrementPartitionLimit() {
		return this.incrementPartitionLimit;
	}

	public String getMibActiveTenants() {
		return this.mibActiveTenants;
	}

	public boolean isImplicitWildcardSupport() {
		return this.implicitWildcardSupport;
	}

	public boolean isBlockSingleCharQueries() {
		return this.blockSingleCharQueries;
	}

	public boolean isIPClassificationSecurity() {
		return this.useIPClassificationSecurity;
	}

	/***** Security Details and configuration ****************/

	public boolean isEvaluateConfigExcludes() {
		return evaluateConfigExcludes;
	}

	public boolean isComputeIPLMIcons() {
		return computeIPLMIcons;
	}

	public int getFillPages() {
		return fillPages;
	}

	public boolean isCheckReadAccess() {
		return checkReadAccess;
	}

	public boolean isCheckAccess() {
		return checkAccess;
	}

	public boolean isUseIndexedSecurity() {
		return useIndexedSecurity;
	}

	public boolean isIncludeRevokeAccess() {
		return includeRevokeAccess;
	}

	public boolean isExcludeHiddenType() {
		return excludeHiddenType;
	}

	/***** Connection pool details *****/

	public Map<String, Connection> getAllConsoUrlConnectionMapping() {
		// Flattens group, then pool, then connection, and keys each connection by its
		// consolidation URL; when two connections share a URL the first one met is kept. The
		// result cannot be modified.
		return Collections.unmodifiableMap(getConnections().values().stream().flatMap(Collection::stream)
				.flatMap(Collection::stream).collect(Collectors.toMap(Connection::getConsolidationUrl, Function.identity(),
						(existingType, newType) -> existingType)));

	}

	public Set<Connection> getAllConnections() {
		// Set semantics drop connections that are equal to one another, even when they appear in
		// different groups or pools.
		return Collections.unmodifiableSet(getConnections().values().stream().flatMap(Collection::stream)
				.flatMap(Collection::stream).collect(Collectors.toSet()));
	}

	public Set<List<Connection>> getHAMappedConnections() {
		// Returns the pools themselves rather than their connections; two groups holding equal
		// pool lists yield one entry. isHA scans this set.
		return Collections.unmodifiableSet(getConnections().values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));

	}

	/***** BO and Rel types details *****/

	public Map<LatticeType, List<String>> getAllBuildGroupsBORelTypes() {
		return allBuildGroupsBORelTypes;
	}

	/***** Concurrent threads details *****/

	public final int getNumberOfSelectThreads(final CrawlerConfig config) throws MatrixException {
		// Reads the passed config, not this one. Processor clamping to 4..16 applies only when the
		// size is 0; an explicit size is used as given up to a cap of 50. With 0 and 2 processors
		// the result is 4, with 0 and 32 processors it is 16, and a size of 80 gives 50.
		final int maxAllowedThreads = 16;
		final int minAllowedThreads = 4;

		final int nbOfAvailableThreads = Runtime.getRuntime().availableProcessors();
		int numOfThreads = (config.getThreadpoolSize() == 0) ? nbOfAvailableThreads : config.getThreadpoolSize();

		if (numOfThreads < minAllowedThreads) {
			numOfThreads = minAllowedThreads;
		} else if (numOfThreads > maxAllowedThreads) {
			numOfThreads = maxAllowedThreads;
		}

		return (config.getThreadpoolSize() == 0) ? numOfThreads
				: (config.getThreadpoolSize() <= 50) ? config.getThreadpoolSize() : 50;
	}

	/**
	 * Same rule as getNumberOfSelectThreads applied to the MIB pool size: 0 means the processor
	 * count clamped to 4..16, otherwise the requested count capped at 50.
	 */
	public final int getNumberOfMIBSelectThreads(final CrawlerConfig config) throws MatrixException {
		final int maxAllowedThreads = 16;
		final int minAllowedThreads = 4;

		final int nbOfAvailableThreads = Runtime.getRuntime().availableProcessors();
		int numOfThreads = (config.getMIBThreadPoolSize() == 0) ? nbOfAvailableThreads : config.getMIBThreadPoolSize();

		if (numOfThreads < minAllowedThreads) {
			numOfThreads = minAllowedThreads;
		} else if (numOfThreads > maxAllowedThreads) {
			numOfThreads = maxAllowedThreads;
		}

		return (config.getMIBThreadPoolSize() == 0) ? numOfThreads
				: (config.getMIBThreadPoolSize() <= 50) ? config.getMIBThreadPoolSize() : 50;
	}

	// A local tenant gets a fixed count; the global tenant uses the requested
	// count (capped at 20) or the clamped processor count when none is requested.
	public static int setNumOfCVPostThreads(int nbPostThreads, String zcTenant) {
		final int maxAllowedPostThreads = 8;
		final int minAllowedPostThreads = 4;

		final int nbOfAvailableThreads = Runtime.getRuntime().availableProcessors();
		int numOfPostThreads = nbOfAvailableThreads;
		final int returnValue;

		// A null tenant and "__global__" in any letter case both count as global.
		if (zcTenant == null || ("__global__").equalsIgnoreCase(zcTenant)) {

			if (numOfPostThreads < minAllowedPostThreads) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(zcTenant),
							"Number of available processors: {} is less than the minimum of {} post threads. Number of post threads for tenant:{} is forcefully set to {} post threads.",
							new Object[] {numOfPostThreads, minAllowedPostThreads, zcTenant, minAllowedPostThreads});
				}
				numOfPostThreads = minAllowedPostThreads;
			} else if (numOfPostThreads > maxAllowedPostThreads) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(zcTenant),
							"Number of available processors: {} is greater than the maximum of {} post threads. Number of post threads for tenant:{} is forcefully set to {} post threads.",
							new Object[] {numOfPostThreads, maxAllowedPostThreads, zcTenant, maxAllowedPostThreads});
				}
				numOfPostThreads = maxAllowedPostThreads;
			}

			// The processor clamp matters only when no count is requested. With 12 processors and
			// a request of 0 the result is 8, a request of 6 gives 6, and a request of 30 gives
			// 20.
			returnValue = (nbPostThreads == 0) ? numOfPostThreads
					: (nbPostThreads <= 20) ? nbPostThreads : 20;
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(zcTenant), "Setting number of CV post threads to {} for tenant: {}",
						returnValue, zcTenant);
			}

		} else {
			// Any non-global tenant gets 4 / 2 = 2 threads, regardless of nbPostThreads or the
			// processor count.
			returnValue = minAllowedPostThreads / 2;
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(zcTenant),
						"Overriding number of post threads to {} as this is local tenant(and not global tenant): {}",
						returnValue, zcTenant);
			}
		}
		return returnValue;
	}

	/**
	 * Only doOctrees is non-final, because loadFromCrawlerPageManager overwrites it from the page;
	 * the other flags keep their constructor values.
	 */
	public static class SXIDerivedObjectsConfig {

		public static final boolean DEFAULT_DO_OCTREE = true;
		public static final boolean DEFAULT_USE_NEW_OCTREES = true;
		public static final boolean DEFAULT_DO_THB = true;
		public static final boolean DEFAULT_DO_NAVREP = true;

		public boolean doOctrees;
		public final boolean doThumbnails;
		public final boolean doNavreps;
		public final boolean useNewOctrees;
		public final boolean doDelete;
		public final boolean doSendToVisu;

		public SXIDerivedObjectsConfig(boolean doOctrees, boolean doThumbnails, boolean doNavrep, boolean useNewOctrees,
				boolean doDelete, boolean doSendToVisu) {

			this.doOctrees = doOctrees;
			this.doThumbnails = doThumbnails;
			this.doNavreps = doNavrep;
			this.useNewOctrees = useNewOctrees;
			this.doDelete = doDelete;
			this.doSendToVisu = doSendToVisu;
		}
	}
	
	public List<Connection> getDefaultConnections(){
		// Requires the connection map to hold the "defaultcollabspacegroup" key with at least one
		// pool; the first pool is taken.
		return this.connections.get("defaultcollabspacegroup").get(0);
	}

	public String getAcihost() {
		// This getter and the four below all read the first connection of the first pool in
		// "defaultcollabspacegroup", so that pool must not be empty.
		return this.connections.get("defaultcollabspacegroup").get(0).get(0).getHost();
	}

	public int getAciport() {
		return this.connections.get("defaultcollabspacegroup").get(0).get(0).getSearchPort();
	}

	public int getIdxport() {
		return this.connections.get("defaultcollabspacegroup").get(0).get(0).getIdxPort();
	}

	public int getCfgport() {
		return this.connections.get("defaultcollabspacegroup").get(0).get(0).getCfgPort();
	}

	public int getNBSlices() {
		return this.connections.get("defaultcollabspacegroup").get(0).get(0).getNBSlices();
	}
	
	/**
	 * True as soon as any pool holds more than one connection. A single pool of two connections
	 * gives true; pools of one connection each give false.
	 */
	public boolean isHA() {
		boolean isHA = false;
		for (List<Connection> pooledConnection : this.getHAMappedConnections()) {
			if (pooledConnection != null && pooledConnection.size() > 1) {
				isHA = true;
				break;
			}
		}
		return isHA;
	}

	/**
	 * Static and mutable, so one value is shared by all instances.
	 */
	public static boolean https = false;

	/**
	 * Maps a group name to a list of pools, each pool being a list of connections; the flattening
	 * getters and isHA walk this nesting.
	 */
	public final Map<String,List<List<Connection>>> connections;

}
