/*
 * Keeps one process-wide set of push API clients for each configured server group, plus one
 * combined multi-group client built over them, and rebuilds these when the server set changes or
 * the combined client has no active slave left. The constructor stores the configuration in static
 * fields and calls init. init flattens all connections into a set and compares it, under the write
 * lock, with the last set that was built successfully. It clears the caches on a change and calls
 * createPapi when a rebuild is needed. createPapi builds clients only for groups not yet cached,
 * then replaces the combined client. getPapi re-runs init with the stored configuration whenever
 * the combined client is missing or has no active slave.
 */
package com.calnera.search.index.file;

import com.exalead.papi.helper.PushAPI;
import com.calnera.search.Log;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.parser.CrawlerConfigParser;
import com.calnera.search.index.impl.ConfiguredServerGroupMPAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticPapiAccessor {
	private static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger(StaticPapiAccessor.class);

	/**
	 * Guards allConnections and the cache rebuild; init and createPapi both take the write lock,
	 * and because the lock is reentrant the nested acquisition in createPapi succeeds on the same
	 * thread.
	 */
	private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	/**
	 * Connections behind the cached clients; it is filled only after a full successful build, so
	 * an empty set means nothing usable has been built yet.
	 */
	private static final Set<Connection> allConnections = new HashSet<>();

	/**
	 * Per-group client lists, keyed by group name; each inner map is one list of connections,
	 * keyed by consolidation URL.
	 */
	private static final ConcurrentHashMap<String, List<Map<String, PushAPI>>> CFG_SRVR_GROUP_PUSH_APIS = new ConcurrentHashMap<>();
	private static volatile ConfiguredServerGroupMPAPI cfgSrvrGrpMPapi = null;
	/**
	 * Configuration replayed by getPapi; only the constructor assigns these, and init does not
	 * store what it is passed.
	 */
	private static Map<String, List<List<Connection>>> allCfgSrvrGrpConnections = new HashMap<>();
	private static Map<LatticeType, List<String>> allBuildGroupsBORelTypes = new HashMap<>();

	private static Logger logger;

	private static boolean createPapiSynchronously;

	public StaticPapiAccessor(Map<String, List<List<Connection>>> cfgSrvrGrpConnections,
			Map<LatticeType, List<String>> buildGroupsBORelTypes) throws MatrixException {
		this(cfgSrvrGrpConnections, buildGroupsBORelTypes, DEFAULT_LOGGER, false);
	}

	public StaticPapiAccessor(Map<String, List<List<Connection>>> cfgSrvrGrpConnections,
			Map<LatticeType, List<String>> buildGroupsBORelTypes, Logger myLogger,
			boolean createPapiSynchronously) throws MatrixException {
		allCfgSrvrGrpConnections = cfgSrvrGrpConnections;
		allBuildGroupsBORelTypes = buildGroupsBORelTypes;
		logger = myLogger;
		StaticPapiAccessor.createPapiSynchronously = createPapiSynchronously;

		init(allCfgSrvrGrpConnections, allBuildGroupsBORelTypes, logger, createPapiSynchronously);
	}

	public static void init(
			Map<String, List<List<Connection>>> cfgSrvrGrpConnections,
			Map<LatticeType, List<String>> buildGroupsBORelTypes, Logger myLogger,
			boolean createPapiSynchronously) throws MatrixException {
		if (cfgSrvrGrpConnections != null) {
			// Flattens every group's list of connection lists into one set, so shared connections
			// collapse, e.g. A:[[c1,c2],[c3]] and B:[[c1]] give {c1,c2,c3}; equality follows
			// Connection's equals and hashCode.
			final Set<Connection> newConnections = cfgSrvrGrpConnections.values().stream()
					.flatMap(x -> x.stream().flatMap(Collection::stream))
					.collect(Collectors.toSet());

			if (newConnections != null) {
				// Protects iterating allConnections while another thread writes the
				// connections onto it in this method.
				readWriteLock.writeLock().lock();
				try {
					// For detecting changes on index server environment and reset the PAPI cache
					// when changed.
					if (!allConnections.equals(newConnections)) {
						// A different connection set empties both caches, so createPapi rebuilds
						// every group instead of reusing clients for servers that may be gone.
						allConnections.clear();
						CFG_SRVR_GROUP_PUSH_APIS.clear();
					}

				// For the case when PAPI cache is not empty but all active slaves of
				// cfgSrvrGrpMPapi are lost.
				if (allConnections.isEmpty() || cfgSrvrGrpMPapi == null
						|| cfgSrvrGrpMPapi != null && !cfgSrvrGrpMPapi.hasAtleastOneActiveSlave()) {
					try {
						// record the changes in the beginning of building PAPIs.
						allConnections.clear();
						// allConnections was emptied just before this call, so if createPapi
						// throws it stays empty and the next init or getPapi retries the build; it
						// is refilled only after success.
						createPapi(cfgSrvrGrpConnections, buildGroupsBORelTypes, myLogger, createPapiSynchronously);
					} catch (MatrixException e) {
						Log.OLOGGER.error(Log.getTenantMarker(), "Failed to create Configured Server Group MultiPushAPI! ",
								e);
						myLogger.error("Failed to create Configured Server Group MultiPushAPI! ", e);

						// rethrow the exception
						throw e;
					}

					// for reseting allConnections only when all papis are created successfully.
					allConnections.addAll(newConnections);
				}
				} finally {
					// Released in finally so a rethrown MatrixException does not leave the lock
					// held.
					readWriteLock.writeLock().unlock();
				}
			}
		}
	}

	/**
	 * The check runs without the lock, so several threads may enter init together; they queue on
	 * the write lock, and a later one finds an equal, non-empty connection set and a live combined
	 * client and skips the rebuild.
	 */
	public static ConfiguredServerGroupMPAPI getPapi() {
		if (cfgSrvrGrpMPapi == null
				|| cfgSrvrGrpMPapi != null && !cfgSrvrGrpMPapi.hasAtleastOneActiveSlave()) {
			try {
				init(allCfgSrvrGrpConnections, allBuildGroupsBORelTypes, logger, createPapiSynchronously);
			} catch (MatrixException e) {
				// MatrixException is checked, so it is wrapped to keep getPapi's signature free of
				// it.
				throw new RuntimeException(e);
			}
		}

		return cfgSrvrGrpMPapi;
	}

	/**
	 * Builds one map per inner connection list, skipping slaves whose client creation throws or
	 * returns null after logging them. A list that ends up with no client fails the whole group:
	 * for [[s1,s2],[s3]] with s3 failing, the exception is thrown even though s1 and s2 worked.
	 * Two slaves with the same consolidation URL leave only the later client in the map.
	 */
	private static List<Map<String, PushAPI>> createConfiguredServerGroupPapi(String cfgSrvrGrpName,
			List<List<Connection>> cfgSrvrGrpConnections,
			Logger myLogger)
			throws Exception {
		final List<Map<String, PushAPI>> papiList = new ArrayList<>();

		for (final List<Connection> cfg : cfgSrvrGrpConnections) {
			final Map<String, PushAPI> pushApiMap = new HashMap<>();

			for (final Connection slave : cfg) {
				try {
					final PushAPI pushApi = CVClientsCreator.newInstance("").makePAPIClient(
							slave.getHost(),
							Integer.valueOf(slave.getConsolidationServerPort()),
							"default",
							slave.isHttps(), slave.getTimeout());
					if (pushApi != null) {
						pushApiMap.put(slave.getConsolidationUrl(), pushApi);
					}
				} catch (Exception e) {
					myLogger.error(
							"Unable to create a pushAPI to connect to consolidation server at {} for configured server group connection:{}",
							slave.getConsolidationUrl(), cfgSrvrGrpName, e);
				}
			}

			if (pushApiMap.isEmpty()) {
				// No usable consolidation server in this group: stop here.
				Log.OLOGGER.error(Log.getTenantMarker(), "Need to specify a valid consolidation server port to " +
						"support both meta data and file indexing. " +
						"Configured server group connection: {}; Current config : {}",
						cfgSrvrGrpName, cfg.stream().map(Connection::getConsolidationUrl)
								.collect(Collectors.joining(",")));
				throw new MatrixException("Need to specify a valid consolidation server port to " +
						"support both meta data and file indexing. " +
						"Configured server group connection: " + cfgSrvrGrpName + "; Current config : " +
						cfg.stream().map(Connection::getConsolidationUrl)
								.collect(Collectors.joining(",")));
			}

			papiList.add(pushApiMap);
		}
		return papiList;
	}

	private static PushAPI createPapi(
			Map<String, List<List<Connection>>> cfgSrvrGrpConnections,
			Map<LatticeType, List<String>> buildGroupsBORelTypes,
			Logger myLogger, boolean createPapiSynchronously) throws MatrixException {
		readWriteLock.writeLock().lock();
		try {
			// create papis
			for (final Map.Entry<String, List<List<Connection>>> entry : cfgSrvrGrpConnections.entrySet()) {
				// Groups already cached are reused, so a rebuild caused only by lost slaves, with
				// an unchanged connection set, keeps the existing clients and replaces just the
				// combined client.
				if (!CFG_SRVR_GROUP_PUSH_APIS.containsKey(entry.getKey())) {
					try {
						Log.BLOGGER.info(Log.getTenantMarker(), "Creating file indexing PushAPI: {}",
								entry.getKey());
						myLogger.info("Creating file indexing PushAPI: {}", entry.getKey());

						CFG_SRVR_GROUP_PUSH_APIS.put(entry.getKey(),
								createConfiguredServerGroupPapi(entry.getKey(),
										entry.getValue(), myLogger));
					} catch (Exception ex) {
						Log.OLOGGER.error(Log.getTenantMarker(), "Failed to create PushAPI: " + entry.getKey(), ex);
						myLogger.error("Failed to create PushAPI: " + entry.getKey(), ex);
						// Stops at the first failing group; groups built before it remain in the
						// cache.
						throw new MatrixException(ex);
					}
				}
			}

			// create the comprehensive multi papi
			if (buildGroupsBORelTypes == null) {
				buildGroupsBORelTypes = new HashMap<>();
			}

			// An empty map is filled in place with default business-object and relationship types,
			// so the caller's map keeps them; when called through the constructor this is the
			// static allBuildGroupsBORelTypes. A null map is replaced by a local one that is not
			// stored.
			if (buildGroupsBORelTypes.isEmpty()) {
				buildGroupsBORelTypes.put(LatticeType.BUSINESSOBJECT, new ArrayList<>(CrawlerConfigParser
						.convertBORelTypesStrToList("Person,Organization,RDFResource,RDFLiteral")));
				buildGroupsBORelTypes.put(LatticeType.RELATIONSHIP, new ArrayList<>(CrawlerConfigParser
						.convertBORelTypesStrToList("RDFPredicate")));
			}

			// Both variants are built over the live shared cache map, not a copy of it, under the
			// same fixed name.
			cfgSrvrGrpMPapi = createPapiSynchronously
					? new ConfiguredServerGroupMPAPI.Synchronous(CFG_SRVR_GROUP_PUSH_APIS,
							"__global__", buildGroupsBORelTypes, myLogger)
					: new ConfiguredServerGroupMPAPI(CFG_SRVR_GROUP_PUSH_APIS,
							"__global__", buildGroupsBORelTypes, myLogger, false);
		} catch (Exception e) {
			// Every failure, including the MatrixException from a group, is wrapped in a new
			// MatrixException before the lock is released.
			throw new MatrixException(e);
		} finally {
			readWriteLock.writeLock().unlock();
		}

		return cfgSrvrGrpMPapi;
	}
}
