/*
 * Builds a CrawlerConfig from raw indexer configuration text: parse hands the text to
 * ConfigParserUtil.parseIndexerConfig and passes the resulting INDEXER bean to
 * parseCrawlerConfigSetting. That method first loads the server connections and the
 * all-build-group type lists, then reads each optional element in turn. An absent element yields
 * the literal default in its ternary, a present one has its attribute parsed, and selected values
 * are range-checked with testValidity before all of them are passed positionally to the
 * CrawlerConfigSetting constructor. Connection loading also writes the static Config.https,
 * Config.login and Config.password fields as a side effect. The remaining static helpers turn
 * FORMAT, STORE and EXTENSION beans into arrays or lists.
 */
package com.calnera.search.index.config.parser;

import static com.calnera.search.index.config.parser.ConfigParserUtil.parseBoolean;
import static com.calnera.search.index.config.parser.ConfigParserUtil.parseDouble;
import static com.calnera.search.index.config.parser.ConfigParserUtil.parseInteger;
import static com.calnera.search.index.config.parser.ConfigParserUtil.parseLong;
import static com.calnera.search.index.config.parser.ConfigParserUtil.parseShort;
import static com.calnera.search.index.config.parser.ConfigParserUtil.testValidity;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.lanvebex.derived_object.FCSParams;
import com.calnera.fcs.common.Resources;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.FileFormatType;
import com.calnera.search.index.config.FileStore;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.management.CrawlerConfigSetting;
import com.calnera.search.index.config.parser.bean.ACCESS;
import com.calnera.search.index.config.parser.bean.ALLBUILDGROUPS;
import com.calnera.search.index.config.parser.bean.CONSOLIDATIONSERVER;
import com.calnera.search.index.config.parser.bean.CVCHUNK;
import com.calnera.search.index.config.parser.bean.DATASETS;
import com.calnera.search.index.config.parser.bean.EVENTMONITORCHUNK;
import com.calnera.search.index.config.parser.bean.EXTENSION;
import com.calnera.search.index.config.parser.bean.FILECHUNK;
import com.calnera.search.index.config.parser.bean.FILEINDEXING;
import com.calnera.search.index.config.parser.bean.FORMAT;
import com.calnera.search.index.config.parser.bean.INDEXEDVAULTS;
import com.calnera.search.index.config.parser.bean.INDEXER;
import com.calnera.search.index.config.parser.bean.LOGGING;
import com.calnera.search.index.config.parser.bean.MAXFILE;
import com.calnera.search.index.config.parser.bean.MAXPARVALUES;
import com.calnera.search.index.config.parser.bean.MODE;
import com.calnera.search.index.config.parser.bean.OCTREE;
import com.calnera.search.index.config.parser.bean.PAGE;
import com.calnera.search.index.config.parser.bean.PERF;
import com.calnera.search.index.config.parser.bean.PROVIDER;
import com.calnera.search.index.config.parser.bean.RECENTCONTENT;
import com.calnera.search.index.config.parser.bean.RELATIONSHIP;
import com.calnera.search.index.config.parser.bean.RelevancyDefinition;
import com.calnera.search.index.config.parser.bean.SEARCH;
import com.calnera.search.index.config.parser.bean.SERVER;
import com.calnera.search.index.config.parser.bean.SIMPLIFIEDCGR;
import com.calnera.search.index.config.parser.bean.STORE;
import com.calnera.search.index.config.parser.bean.THREADPOOL;
import com.calnera.search.index.config.parser.bean.THUMBNAIL;
import com.calnera.search.index.config.parser.bean.XCV;
import com.calnera.search.index.fts.relevancy.RelevancyParser;
import com.calnera.search.index.helper.ThreedQueueConfUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Parser for crawler configuration.
 */
public class CrawlerConfigParser {

	/**
	 * Read only for the tenant log marker of the opening debug message in parse; the other log
	 * calls build their marker from the Context instead.
	 */
	private String tenant;

	/**
	 * Default recent content included vaults.
	 */
	private static final String DEFAULT_RECENT_CONTENT_VAULTS = "eService Production,vplm,SIXW";

	/**
	 * Default business object types (used by ALLBUILDGROUPS)
	 */
	public static final String DEFAULT_ALLBUILDGROUPS_BOTYPES            = "Person,Organization,RDFResource,RDFLiteral";

	/**
	 * Default relationship types (used by ALLBUILDGROUPS)
	 */
	public static final String DEFAULT_ALLBUILDGROUPS_RELATIONSHIPTYPES  = "RDFPredicate";

	/**
	 * Parser for crawler configuration.
	 * 
	 * @param tenant
	 */
	public CrawlerConfigParser(final String tenant) {
		this.tenant = tenant;
	}

	/**
	 * Parses crawler configuration.
	 * 
	 * @param context
	 * @param rawConfigText
	 * @return
	 * @throws MatrixException
	 */
	public CrawlerConfig parse(final Context context, final String rawConfigText, boolean haveConnections) throws MatrixException {

		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Begin parsing and loading crawler config...");
		}
		// Wall-clock start of the parse; for example, 1234 ms elapsed becomes 1.234f seconds and
		// is logged as "1.23".
		final long startTime = System.currentTimeMillis();
		CrawlerConfigSetting setting;
		// Any MatrixException raised while loading connections, such as a missing SERVER element
		// or no default server, leaves parse before a CrawlerConfig is built.
		setting = parseCrawlerConfigSetting(ConfigParserUtil.parseIndexerConfig(rawConfigText), context);
		Log.BLOGGER.info("End parsing and loading crawler config.");

		final float time = (System.currentTimeMillis() - startTime) / 1000.0f;
		if (Log.OLOGGER.isTraceEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(context), "Time taken to parse crawler config in second : {}", String.format("%.2f", time));
		}
		
		return new CrawlerConfig(context, setting);
	}

	/**
	 *
	 * @param formatTypes
	 * @return FileFormatType[]
	 */
	public static FileFormatType[] parseFormatIndexedTypes(final List<FORMAT> formatTypes) {
		// A null list gives an empty array; otherwise each FORMAT becomes one FileFormatType in
		// list order, with its name and exclude list passed unchanged.
		final List<FileFormatType> fileFormatTypes = new ArrayList<>();
		if (formatTypes != null) {
			for (final FORMAT formatType : formatTypes) {
				final String typeName = formatType.getName();
				final String excludedFormatList = formatType.getExcludeformats();
				fileFormatTypes.add(new FileFormatType(typeName, excludedFormatList));
			}
		}
		return fileFormatTypes.toArray(new FileFormatType[0]);
	}

	/**
	 *
	 * @param xStoreTypes
	 * @return FileStore[]
	 */
	public static FileStore[] parseStoreIndexedTypes(final List<STORE> xStoreTypes) {
		// A null list gives an empty array; otherwise each STORE becomes one FileStore in list
		// order, carrying its name, excluded stores and preferred location as given.
		final List<FileStore> stores = new ArrayList<>();
		if (xStoreTypes != null) {
			for (final STORE xStore : xStoreTypes) {
				final String storeName = xStore.getName();
				final String excludedFx = xStore.getExcludestores();
				final String prefferedXstore = xStore.getPreferredlocation();
				stores.add(new FileStore(storeName, excludedFx, prefferedXstore));
			}
		}
		return stores.toArray(new FileStore[0]);
	}

	/**
	 *
	 * @param extension
	 * @return extension[]
	 */
	public static final String[] getExtensions(final EXTENSION extension) {
		// A null extension means "match everything" and yields the single entry "*". Otherwise
		// names are upper-cased and split on commas without trimming, so "pdf, doc" gives "PDF"
		// and " DOC", and an empty names string gives one empty entry.
		final ArrayList<String> list = new ArrayList<>();

		if (extension != null) {
			final String names = extension.getNames().toUpperCase();
			final String[] listOfExt = names.split(",");
			for (final String ext : listOfExt) {
				list.add(ext);
			}
		} else {
			list.add("*");
		}

		return list.toArray(new String[0]);
	}

	private static String getRoot() {
		// Workspace root with forward slashes and a trailing slash
		String root = Resources.getWorkspaceRoot().replace('\\', '/');
		// The slash is appended only when missing, so "C:\ws" becomes "C:/ws/" while "C:\ws\"
		// becomes "C:/ws/" without a doubled slash.
		if (!root.endsWith("/")) {
			root += "/";
		}
		return root;
	}

	/**
	 *
	 * @param context
	 * @param indexer
	 * @return Webservices Connection list
	 * @throws MatrixException
	 */
	public static final Map<String, List<List<Connection>>> loadConnectionsFromIndexerConfig(final Context context, final INDEXER indexer) throws MatrixException {
		// Nested as raw server-group string, then each single group name split from it, then build
		// group to Connection. For example, "g1,g2" holds inner keys "g1" and "g2".
		final Map<String, Map<String, Map<String, Connection>>> allCloudServerGroups = new HashMap<>();
		final List<SERVER> servers = indexer.getSERVER();
		// SERVER is mandatory; without it nothing else in the configuration is read, because
		// parseCrawlerConfigSetting loads connections first.
		if (servers == null) {
			throw new MatrixException("<SERVER/> element is not set in config.xml. This is a mandatory element.");
		}
		
		// Build groups already claimed in the default group, gathered across all SERVER elements
		// to detect duplicates there.
		final Map<String, Connection> defaultServers = new HashMap<>();
		for (SERVER server : servers) {
			final String url = server.getHost();
			if (url == null) {
				throw new MatrixException("Must set host value in the config.xml.");
			}
			
			// Short build group names are prefixed, so "bg0" becomes "sxibg0"; this matches the
			// "sxibg" + index keys looked up when the result lists are built.
			String buildGroupName = server.getBuildgroup();
			if (buildGroupName != null && buildGroupName.startsWith("bg")) {
				buildGroupName = "sxi" + buildGroupName;
			}
			
			String searchEngine = server.getSearchtarget();
			// Same prefixing for search targets: "st1" becomes "sxist1"; other values pass through
			// unchanged.
			if (searchEngine != null && searchEngine.startsWith("st")) {
				searchEngine = "sxi" + searchEngine;
			}
			
			// Trimmed once here, so the later emptiness checks on this value see the trimmed text.
			final String serversGroupCommaSeparated = server.getCollabspacegroup().trim();
			
			final int port = parseInteger("SERVER", "", "baseport", server.getBaseport());
			final int partition = parseInteger("SERVER", "", "nbslices", server.getNbSlices());
			final int timeout = parseInteger("SERVER", "", "timeout", server.getTimeout());
			
			final PROVIDER provider = indexer.getPROVIDER();
			// Static shared state: the value is recomputed on every SERVER iteration from the same
			// PROVIDER element, so every pass writes the same value, and code reading Config.https
			// afterwards sees it.
			Config.https = (provider == null) ? (false) : (parseBoolean("PROVIDER", "", "https", provider.getHttps()));
			
			// Login and password in the shared Config are cleared every time connections are
			// loaded.
			Config.login = null;
			Config.password = null;
			
			Connection connection = null;
			// A baseport of 0 creates no Connection, so that server joins no group and cannot
			// satisfy the default-server check. Non-zero ports must lie in 1024..65535, and the
			// ports are offsets from it: baseport 10000 gives 10010, 10003, 10011 and 10052.
			if (port != 0) { 
				testValidity("SERVER:baseport", port, 1024, 65535);
				connection = new Connection(url, buildGroupName, searchEngine, port + 10, port + 3, port + 11, port + 52, partition, Config.https, timeout, server.getDefault(), serversGroupCommaSeparated);
			}

			if (connection != null) {
				Set<String> serversGroup = new HashSet<>();
				// A non-blank default attribute decides default-group membership on its own:
				// "true" in any case joins it, and anything else does not. When the attribute is
				// blank, an empty collabspacegroup puts the server in the default group instead.
				if (connection.getDefaultServerGroup() != null && !connection.getDefaultServerGroup().trim().isEmpty()) {
					if (Boolean.parseBoolean(connection.getDefaultServerGroup().trim().toLowerCase())) {
						serversGroup.add("defaultcollabspacegroup");
					}
				} else if (serversGroupCommaSeparated != null && serversGroupCommaSeparated.trim().isEmpty()) {
					serversGroup.add("defaultcollabspacegroup");	
				}
				
				// A non-empty collabspacegroup is always added as well, so a server with
				// default="true" and group "g1" ends up in both "defaultcollabspacegroup" and
				// "g1".
				if (serversGroupCommaSeparated != null && !serversGroupCommaSeparated.trim().isEmpty()) {
					serversGroup.add(serversGroupCommaSeparated.trim());
				}
				
				// The set keeps each group string once per server, so the same connection is never
				// registered twice under one group string.
				for (String sGroup : serversGroup) {
					Map<String, Map<String, Connection>> currentMapServersGroup = allCloudServerGroups.get(sGroup);
					if (currentMapServersGroup == null) {
						currentMapServersGroup = new HashMap<>();
						allCloudServerGroups.put(sGroup, currentMapServersGroup);
					}
					
					// Splitting does not trim, so "g1, g2" yields inner names "g1" and " g2".
					for (String currentServerGroup : sGroup.split(",")) {
						Map<String, Connection> currentServer = currentMapServersGroup.get(currentServerGroup);
						if (currentServer == null) {
							currentServer = new HashMap<>();
							currentMapServersGroup.put(currentServerGroup, currentServer);
						}
						
						// for multi build group scenario
						currentServer.put(connection.getBuildGroup(), connection);
						
						if ("defaultcollabspacegroup".equalsIgnoreCase(currentServerGroup)) {
							// Two servers in the default group with the same build group abort
							// loading, since the default group must map each build group to
							// exactly one server.
							if (defaultServers.containsKey(connection.getBuildGroup())) {
								Log.OLOGGER.error("Multiple <SERVER host=\"\"/> in config.xml with buildgroup: '{}' in default server group!", connection.getBuildGroup());
								throw new MatrixException("Multiple <SERVER host=\"\"/> in config.xml with buildgroup: '" + connection.getBuildGroup() + "' in default server group!");							
							}
							defaultServers.put(connection.getBuildGroup(), connection);							
						}
					}
				}
			}
		}
		
		// At least one server with a non-zero baseport must belong to the default group, or no
		// connections are returned at all.
		if (defaultServers.isEmpty()) {
			Log.OLOGGER.error(Log.getTenantMarker(context),"No <SERVER host=\"\"/> in config.xml defined as default server for multivault/multibuildgroup configuration!");
			throw new MatrixException("No <SERVER host=\"\"/> in config.xml defined as default server for multivault/multibuildgroup configuration!");
		}
		
		// Keyed by the single group names split out above, not by the raw group strings. A name
		// reached from several raw strings collects several inner lists; for example, "g1" and
		// "g1,g2" both contribute a list under "g1".
		Map<String, List<List<Connection>>> allConnections = new HashMap<>();
		for (Map<String, Map<String, Connection>> serverGroup :  allCloudServerGroups.values()) {
			for (String buildgroup : serverGroup.keySet()) {
				List<List<Connection>> currenConnections = allConnections.get(buildgroup);
				if (currenConnections == null) {
					currenConnections = new ArrayList<>();
					allConnections.put(buildgroup, currenConnections);
				}
				Map<String, Connection> connectionToAdd = serverGroup.get(buildgroup);
				List<Connection> connections = new ArrayList<>();
				
				// Connections are ordered by build-group index by looking up "sxibg0", "sxibg1"
				// and so on up to the map size, so the build groups in a group are expected to be
				// named contiguously from index 0.
				for (int i = 0; i < connectionToAdd.size(); i++) {
					String key = "sxibg" + i;
					connections.add(connectionToAdd.get(key));
				}
				
				currenConnections.add(connections);
			}
		}
		
		return allConnections;
	}

	/**
	 * 
	 * @param indexer
	 * @return
	 */
	public static final Map<LatticeType, List<String>> loadAllBuildGroups(final INDEXER indexer) {
		// Both lattice types are always present in the result, each starting from its built-in
		// default list.
		final Map<LatticeType, List<String>> result = new HashMap<>();

		result.put(LatticeType.BUSINESSOBJECT, new ArrayList<>());
		result.put(LatticeType.RELATIONSHIP, new ArrayList<>());
		final ALLBUILDGROUPS allBuildGroups = indexer.getALLBUILDGROUPS();
		
		final List<String> botypes = result.get(LatticeType.BUSINESSOBJECT);
		final StringBuilder botypesstb = new StringBuilder(DEFAULT_ALLBUILDGROUPS_BOTYPES);
		
		final List<String> reltypes = result.get(LatticeType.RELATIONSHIP);
		final StringBuilder reltypesstb = new StringBuilder(DEFAULT_ALLBUILDGROUPS_RELATIONSHIPTYPES);
		
		if (allBuildGroups != null) {
			
			// Configured types are appended after the defaults rather than replacing them. For
			// example, botypes "Part,Person" gives
			// "Person,Organization,RDFResource,RDFLiteral,Part,Person", which deduplicates to five
			// entries.
			if ((allBuildGroups.getBotypes() != null) && (!allBuildGroups.getBotypes().isEmpty())) {
				botypesstb.append(",");
				botypesstb.append(allBuildGroups.getBotypes()); 
			}
			
			if ((allBuildGroups.getRelationshiptypes() != null) && (!allBuildGroups.getRelationshiptypes().isEmpty())) {
				reltypesstb.append(",");
				reltypesstb.append(allBuildGroups.getRelationshiptypes());
			}
		}
	    botypes.addAll(convertBORelTypesStrToList(botypesstb.toString()));
		reltypes.addAll(convertBORelTypesStrToList(reltypesstb.toString()));
		
		return result;
	}

	/**
	 * 
	 * @param boRelStr
	 * @return
	 */
	public static List<String> convertBORelTypesStrToList(String boRelStr) {
		
		// A HashSet removes duplicates but not surrounding spaces, and it drops the input order. A
		// null or empty string gives an empty list.
		Set<String> set = new HashSet<>();
		if (boRelStr != null && !boRelStr.isEmpty()) {

			String[] types = boRelStr.split(",");
			if (types != null && types.length > 0) {
				set.addAll(Arrays.asList(types));
			}
		}
		return new ArrayList<>(set);
	}
	

	/**
	 * 
	 * @param indexer
	 * @param context
	 * @return
	 * @throws MatrixException
	 */
	public static final CrawlerConfigSetting parseCrawlerConfigSetting(final INDEXER indexer, final Context context) throws MatrixException {
		// Connections are loaded before any other element is read, so server errors are reported
		// ahead of every other setting.
		final Map<String, List<List<Connection>>> connections = loadConnectionsFromIndexerConfig(context, indexer);
		final Map<LatticeType, List<String>> allBuildGroups = loadAllBuildGroups(indexer);

		final CONSOLIDATIONSERVER consolidation = indexer.getCONSOLIDATIONSERVER();
		String jsonPath = "";
		// jsonPath falls back to the workspace root when the element or its attribute is missing
		// or empty, and always ends with "/"; for example, "/data/json" becomes "/data/json/".
		if (consolidation != null) {
			jsonPath = consolidation.getJsonpath();
			if (jsonPath == null || jsonPath.isEmpty()) {
				jsonPath = getRoot();
				Log.OLOGGER.info(Log.getTenantMarker(context),"<CONSOLIDATIONSERVER jsonpath=\"\"/> was not set to a valid directory in the config!!! Defaulting jsonpath to {}",jsonPath);
			}
			if (!jsonPath.endsWith("/")) {
				jsonPath = jsonPath.concat("/");
			}
		} else {
			jsonPath = getRoot();
			Log.OLOGGER.info(Log.getTenantMarker(context),"<CONSOLIDATIONSERVER jsonpath=\"\"/> was not set to a valid directory in the config!!! Defaulting jsonpath to {}",jsonPath);
			if (!jsonPath.endsWith("/")) {
				jsonPath = jsonPath.concat("/");
			}
		}

		// Pattern used below for each optional element: when it is absent, the literal in the
		// ternary is the default; when it is present, the named attribute is parsed with the
		// element and attribute names passed along.
		final boolean pretty_printing = consolidation == null ? (false) : (parseBoolean("CONSOLIDATIONSERVER", "", "prettyprinting", consolidation.getPrettyprinting()));

		final ACCESS access = indexer.getACCESS();
		final boolean checkIpInfo = access == null ? (false) : (parseBoolean("ACCESS", "", "useipclassificationsecurity", access.getUseipclassificationsecurity()));

		final SEARCH search = indexer.getSEARCH();
		final int fillpages = search == null ? (5) : (parseInteger("SEARCH", "", "fillpages", search.getFillpages()));
		final boolean containsWildCard = search == null ? (false) : (parseBoolean("SEARCH", "", "implicitwildcardsupport",	search.getImplicitwildcardsupport()));
		final boolean blockSingleChars = search == null ? (true) : (parseBoolean("SEARCH", "", "blocksinglecharqueries", search.getBlocksinglecharqueries()));
		
		final MODE mode = indexer.getMODE();
		final boolean autocvtuning = mode == null ? (true) : (parseBoolean("MODE", "", "autocvtuning", mode.getAutocvtuning()));
		final boolean objectnameweightedsearch = mode == null ? (false) : (parseBoolean("MODE", "", "objectnameweightedsearch", mode.getObjectnameweightedsearch()));
		final boolean evaluateconfigexcludes = mode == null ? (false) : (parseBoolean("MODE", "", "evaluateconfigexcludes", mode.getEvaluateconfigexcludes()));
		final boolean computeIpmLicons = mode == null ? (true) : (parseBoolean("MODE", "", "computeipmlicons", mode.getComputeipmlicons()));
		
		final MAXPARVALUES maxparvalues = indexer.getMAXPARVALUES();
		int parsize = maxparvalues == null ? (100) : (parseInteger("MAXPARVALUES", "", "size", maxparvalues.getSize()));
		testValidity("MAXPARVALUES:size", parsize, 10, 100000);

		final PAGE page = indexer.getPAGE();
		// PAGE size defaults to 1000 and is checked against 1..Short.MAX_VALUE, which is 32767.
		short pageSize = page == null ? (short) (1000) : (parseShort("PAGE", "", "size", page.getSize()));
		testValidity("PAGE:size", pageSize, 1, Short.MAX_VALUE);

		List<RelevancyDefinition> relevancyHeuristics = new ArrayList<RelevancyDefinition>();
		// RELEVANCY definitions from every INDEXEDVAULTS entry are pooled, skipping entries with
		// none, and validated together in one call.
		for (INDEXEDVAULTS indexedvaults : indexer.getINDEXEDVAULTS()) {
			List<RelevancyDefinition> relevancies = indexedvaults.getRELEVANCY();
			if (relevancies == null || relevancies.isEmpty()) {
				continue;
			}

			relevancyHeuristics.addAll(relevancies);
		}
		RelevancyParser.validate(relevancyHeuristics);

		final boolean eventMonitor = consolidation == null ? (true) : (parseBoolean("CONSOLIDATIONSERVER", "", "eventmonitor", consolidation.getEventmonitor()));
		
		// access
		final boolean checkReadAccess = access == null ? (true) : (parseBoolean("ACCESS", "", "checkreadaccess", access.getCheckreadaccess()));
		final boolean check = access == null ? (true) : (parseBoolean("ACCESS", "", "check", access.getCheck()));
		final boolean useIndexedSecurity = access == null ? (true) : (parseBoolean("ACCESS", "", "useindexedsecurity", access.getUseindexedsecurity()));
		final boolean useLegacySecurity  = access == null ? (true) : (parseBoolean("ACCESS", "", "uselegacysecurity", access.getUselegacysecurity()));
		final boolean checkRevokeAccess  = access == null ? (true) : (parseBoolean("ACCESS", "", "includerevokeaccess", access.getIncluderevokeaccess()));

		// perf
		final PERF perf = indexer.getPERF();
		final boolean dopost = perf == null ? (true) : (parseBoolean("PERF", "", "dopost", perf.getDopost()));
		// A false dopost is only logged here; the flag itself goes into the setting unchanged.
		if (!dopost) {
			Log.BLOGGER.info(Log.getTenantMarker(context),"Posting of docs to Cloudview is disabled");
		}
		int idsQueueSize = (perf == null ? (1000) : (parseInteger("PERF", "", "idsqueuesize", perf.getIdsqueuesize())));
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(context),"IdsQueue Size: {}", idsQueueSize);
		}
		
		final int resultsQueueSize	= (perf == null ? (1000) : (parseInteger("PERF", "", "resultsqueuesize", perf.getResultsqueuesize())));
		Log.BLOGGER.info(Log.getTenantMarker(context),"ResultsQueue Size: {}", resultsQueueSize);

		// event monitor chunk
		final EVENTMONITORCHUNK eventMonitorChunk = indexer.getEVENTMONITORCHUNK();
		final int eventMonitorChunkSize 		 = eventMonitorChunk == null ? (1000) : (parseInteger("EVENTMONITORCHUNK", "", "size", eventMonitorChunk.getSize()));
		// EVENTMONITORCHUNK size defaults to 1000 and must lie in 2..32767.
		testValidity("EVENTMONITORCHUNK:size", eventMonitorChunkSize, 2, Short.MAX_VALUE);

		// posting chunk
		final CVCHUNK postingChunk  = indexer.getCVCHUNK();
		final int postingChunkSize = postingChunk == null ? (1000) : (parseInteger("CVCHUNK", "", "size", postingChunk.getSize()));
		// CVCHUNK size also serves as the upper bound for FILECHUNK below, so a CVCHUNK of 40 with
		// the default FILECHUNK of 50 falls outside that range.
		testValidity("CVCHUNK:size", postingChunkSize, 1, 100000);

		String datasetpath = System.getProperty("file.separator");

		final DATASETS dataSets = indexer.getDATASETS();
		String datasettemppath = (dataSets == null || dataSets.getPath() == null) ? System.getProperty("java.io.tmpdir") : dataSets.getPath();
		// The directory is built as base + file separator + "DataSets"; for example, with no
		// DATASETS path on a system using "/", a temp dir of "/tmp" gives "/tmp/DataSets".
		datasettemppath = datasettemppath + datasetpath + "DataSets";
		final String botypepriority = (dataSets == null || dataSets.getBotypepriority() == null) ? "" : dataSets.getBotypepriority();
		final String reltypepriority = (dataSets == null || dataSets.getReltypepriority() == null) ? "" : dataSets.getReltypepriority();
		// Dataset concurrency defaults to 1, the initial limit to 25000 and the increment limit to
		// 0, with no range checks.
		final int datasetthreadsinitiallimit = dataSets == null ? (1) : (parseInteger("DATASETS", "", "concurrency", dataSets.getConcurrency()));
		final int initiallimit = dataSets == null ? (25000) : (parseInteger("DATASETS", "", "initiallimit", dataSets.getInitiallimit()));
		final int incrementlimit = dataSets == null ? (0) : (parseInteger("DATASETS", "", "incrementlimit", dataSets.getIncrementlimit()));
		final String mibTenants = dataSets == null ? "" : dataSets.getMibtenants();
		
		final OCTREE octree = indexer.getOCTREE();
		final int depth 	= octree == null ? (6) : (parseInteger("OCTREE", "", "depth", octree.getDepth()));
		testValidity("OCTREE:depth", depth, 1, 10);
		// A precision of "auto" selects automatic display structure and keeps precision at 10. Any
		// other text is parsed as a double, and a missing OCTREE counts as auto.
		final boolean isAutoDisplayStructure = octree == null ? (true) : (octree.getPrecision().equals("auto"));
		
        double precision = 10;
        if (!isAutoDisplayStructure) {
            precision = parseDouble("OCTREE", "", "precision", octree.getPrecision());
        }
		
		final boolean octreeIsActive 	= octree == null ? (true) : (parseBoolean("OCTREE", "", "active", octree.getActive()));
		final boolean thereAreNewOctree = octree == null ? (true) : (parseBoolean("OCTREE", "", "useNewOctrees", octree.getUseNewOctrees()));
		
		final THUMBNAIL thumbnail = indexer.getTHUMBNAIL();
		final boolean computeThumbnail = thumbnail == null ? (true) : (parseBoolean("THUMBNAIL", "", "active", thumbnail.getActive()));
		
		final SIMPLIFIEDCGR simplifiedcgr = indexer.getSIMPLIFIEDCGR();
        final boolean computeSimplifiedCGR = simplifiedcgr == null ? (true) : (parseBoolean("SIMPLIFIEDCGR", "", "active", simplifiedcgr.getActive()));
		
		// Mutable copies so the three derived-object flags can be overridden together without
		// touching the parsed values.
		boolean thereAreNewOctrees = thereAreNewOctree;
		boolean computeThumbnails = computeThumbnail;
		boolean computeNavrep = computeSimplifiedCGR;
		
		// Outside the cloud environment flag, requesting new octrees without a task list turns off
		// new octrees, thumbnails and navrep alike. For example, useNewOctrees=true with THUMBNAIL
		// active yields all three false.
		if (thereAreNewOctrees && !ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled) {
			if (! ThreedQueueConfUtils.weAreUsingTaskList(context)) {
				thereAreNewOctrees  = false;
				computeThumbnails 	= false;
				computeNavrep 		= false;
				
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(context),"No tasklist found - disabling new octrees for on-premise environments ! useNewOctrees was overridden to false, as well as thb and navrep.");
				}
			}
		}
		
		final RELATIONSHIP relationship = indexer.getRELATIONSHIP();
		final boolean relationshipIsActive 	= relationship == null ? (true) : (parseBoolean("RELATIONSHIP", "", "active", relationship.getActive()));
		// An explicit RELATIONSHIP active="false" only survives when OCTREE is present with active
		// false; a missing OCTREE counts as active, so relationships stay on.
		boolean relationshipActive = relationshipIsActive;
		// an active octree forces relationships on
		if (octreeIsActive) {
			relationshipActive = true;
		}
		
		final XCV xcv = indexer.getXCV();
		final String  extFilter 	 	 = xcv == null ? ("") : (xcv.getExtfilter());
		final boolean xcvIsActive 	 	 = xcv == null ? (true) : (parseBoolean("XCV", "", "active", xcv.getActive()));

		final THREADPOOL threadpool = indexer.getTHREADPOOL();
		// Thread pool defaults are 0, 4, 0 and 1, with upper bounds of 50, 50, 20 and 50. The
		// fcssize value goes only into the FCS-side config, not into the setting.
		final int threadpoolsize	= threadpool == null ? (0) : (parseInteger("THREADPOOL", "", "size", threadpool.getSize()));
		testValidity("THREADPOOL:size", threadpoolsize, 0, 50);
		final int fcsThreadPoolSize = threadpool == null ? (4) : (parseInteger("THREADPOOL", "", "fcssize", threadpool.getFcssize()));
		testValidity("THREADPOOL:fcssize", fcsThreadPoolSize, 0, 50);
		final int threadpoolphase2size = threadpool == null ? (0) : (parseInteger("THREADPOOL", "", "cvpostsize", threadpool.getCvpostsize()));
		testValidity("THREADPOOL:cvpostsize", threadpoolphase2size, 0, 20);
		final int threadpoolmibsize  = threadpool == null ? (1) : (parseInteger("THREADPOOL", "", "mibsize", threadpool.getMibsize()));
		testValidity("THREADPOOL:mibsize", threadpoolmibsize, 0, 50);

		// Groups the octree depth, precision, fcs pool size and auto flag that are passed together
		// as one object.
		final FCSParams.GlobalConfigForFCSSide globalConfigForFCSSide =
		    new FCSParams.GlobalConfigForFCSSide(
		        depth,
		        precision,
		        fcsThreadPoolSize,
		        isAutoDisplayStructure);

		final FILECHUNK filechunk = indexer.getFILECHUNK();
		final int chunk = filechunk == null ? (50) : (parseInteger("FILECHUNK", "", "size", filechunk.getSize()));
		testValidity("FILECHUNK:size", chunk, 1, postingChunkSize);

		final MAXFILE maxfile = indexer.getMAXFILE();
		// MAXFILE size is read as a long with default 20000000 and no range check.
		final long maxfilesize = maxfile == null ? (20000000) : (parseLong("MAXFILE", "", "size", maxfile.getSize()));

		final FILEINDEXING fileindexing = indexer.getFILEINDEXING();
		final boolean indexingIsActive 	= fileindexing == null ? (true) : (parseBoolean("FILEINDEXING", "", "active", fileindexing.getActive()));

		final LOGGING logging = indexer.getLOGGING();
		final int indexdurationwarning = logging == null ? (60) : parseInteger("LOGGING", "", "indexdurationwarning", logging.getIndexdurationwarning());

		final RECENTCONTENT recentContent = indexer.getRECENTCONTENT();
		// A present RECENTCONTENT replaces the default vault list entirely, unlike ALLBUILDGROUPS,
		// where configured types are appended to the defaults.
		final String recentcontent = recentContent == null ? (DEFAULT_RECENT_CONTENT_VAULTS) : (recentContent.getIncludedvaults());
		
	    // The last two flags are true only when new octrees survived the override and the cloud
	    // environment flag is on; since the override applies only outside that environment, in the
	    // cloud they equal thereAreNewOctrees.
	    final CrawlerConfig.SXIDerivedObjectsConfig sxiDerivedObjectsConfig = new CrawlerConfig.SXIDerivedObjectsConfig(
                octreeIsActive, computeThumbnails, computeNavrep, thereAreNewOctrees,
                thereAreNewOctrees && ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled, 
                thereAreNewOctrees && ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled
                );
		
		// Arguments are positional and many neighbouring values share a type (int, boolean,
		// String), so reordering them still compiles but silently swaps settings; keep this order
		// aligned with the CrawlerConfigSetting constructor.
		CrawlerConfigSetting setting = new CrawlerConfigSetting(
				eventMonitorChunkSize, 

				threadpoolsize, threadpoolphase2size, threadpoolmibsize, maxfilesize, chunk, indexdurationwarning, postingChunkSize, 


				relationshipActive, 
				xcvIsActive, extFilter, 

				dopost, 
				indexingIsActive, 

				idsQueueSize,
				resultsQueueSize,

				datasettemppath, botypepriority, reltypepriority, 
				datasetthreadsinitiallimit, 
				initiallimit,
				incrementlimit,
				mibTenants,

				globalConfigForFCSSide, 
				sxiDerivedObjectsConfig,

				allBuildGroups, 

				connections,
				
				pageSize,

				recentcontent,
				false,
				
				checkReadAccess,
				check,
				useIndexedSecurity, 
				useLegacySecurity,
				checkRevokeAccess,
				eventMonitor,
				evaluateconfigexcludes,
				computeIpmLicons,
				
				fillpages,
				blockSingleChars,
				jsonPath, 
				pretty_printing,
				checkIpInfo,
				autocvtuning,
				containsWildCard,
				objectnameweightedsearch);

		return setting;
	}
}
