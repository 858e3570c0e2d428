/*
 * Holds the push, checkpoint and admin clients that link one tenant's crawler to its configured
 * search server groups, and runs the index-wide operations built on them. Private builders turn
 * the crawler config's connection lists into per-group lists of url-to-papi maps: one set for
 * consolidation ports and one for indexing ports. The public getters wrap these in a
 * ConfiguredServerGroupMPAPI that is built once under double-checked locking on this object and
 * cached in volatile fields. Checkpoint reads and writes, push sessions and deletes go through
 * getService; getIndexingServerStats instead uses the indexing-port client. resetDb and
 * confirmCVDocsCommit fan work out to several hosts and then wait for them with time limits.
 */
package com.calnera.search.index.impl;

import static com.calnera.search.Log.BLOGGER;
import static com.calnera.search.Log.OLOGGER;
import static com.calnera.search.Log.getTenantMarker;
import static com.calnera.search.index.config.Config.getTenant;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.mercury.mami.consolidation.service.ConsolidationManager;
import com.exalead.mercury.mami.consolidation.v10.Clear;
import com.exalead.mercury.mami.consolidation.v10.Freeze;
import com.exalead.mercury.mami.indexing.v10.ClearBuildGroup;
import com.exalead.papi.helper.CheckpointInfo;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.exalead.papi.helper.UnknownErrorException;
import com.exalead.papi.helper.pipe.buffered.BufferedPushAPI;
import com.exalead.searchapi.client.CloudViewV6R2012XRelevanceQueryBuilder;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.IndexTimeStamp;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * One instance serves one tenant name. Its lazily built clients are reused for the life of the
 * instance, because no method resets the cached fields to null.
 */
public class IndexingServiceXL {

  /**
   * Required: the constructor rejects null, so every method can dereference it directly.
   */
  private final CrawlerConfig cfg;

  /**
   * Tenant name given at construction, used for log markers and for creating clients. Several
   * methods instead read the tenant from the Context they are passed.
   */
  private String tenant;
  /**
   * Group-level papi returned by getService. It is either injected through the three-argument
   * constructor or built on first use from the consolidation services.
   */
  private volatile PushAPI cfgSrvrGrpMPAPI;
  /**
   * Group-level papi over the indexing-port clients, built once by getIndexingService.
   */
  private volatile PushAPI mIndexingServerPapi;
  /**
   * MAMI admin clients keyed by configured index url, built once by getAdminService.
   */
  private volatile Map<String, MAMIClient> mami;
  /**
   * Both caches map a server group key to one map per HA connection list, from url to papi. Each
   * is published only after a full successful build, so a failed build leaves it null and the next
   * call tries again.
   */
  private volatile Map<String, List<Map<String, PushAPI>>> mConsolidationPapi;
  private volatile Map<String, List<Map<String, PushAPI>>> mIndexingPapi;

  /**
   * 5 * 60 * 1000 = 300000 ms; this bounds the polling loop in confirmCVDocsCommit.
   */
  private static final int MAX_WAIT_TIME = 5 * 60 * 1000; //Waiting max 5 minutes

  /**
   * Leaves the group papi unset, so getService builds it from the configured consolidation
   * connections.
   */
  public IndexingServiceXL(final String tenantName, CrawlerConfig cfg) {
    this(tenantName, cfg, null);
  }

  /**
   * A non-null papi passed here is what getService returns, so getService never builds its own
   * consolidation wrapper. The methods that cast getService's result to ConfiguredServerGroupMPAPI
   * then require that type.
   */
  public IndexingServiceXL(final String tenantName, CrawlerConfig cfg, PushAPI cfgSrvrGrpMPAPI) {
    this.cfg = Objects.requireNonNull(cfg, "cfg");
    this.cfgSrvrGrpMPAPI = cfgSrvrGrpMPAPI;
    this.tenant = tenantName;
  }

  /**
   * For each configured server group connection configuration, returns a list of maps that contain mapped consolidation url(s) with papi(s).
   */
  public Map<String, List<Map<String, PushAPI>>> getAllPapiService() {
    // Returns null instead of throwing when the build fails, after logging the error.
    Map<String, List<Map<String, PushAPI>>> mServices = null;
    try {
      mServices = getConsolidationServices();
    } catch (MatrixException ex) {
      OLOGGER.error(getTenantMarker(tenant), ex.getMessage(), ex);
    }
    return mServices;
  }

  /**
   * Returns a map of mapped consolidation urls (unique across all configured server connections) with papis
   */
  public Map<String, PushAPI> getPapiService() {
    Map<String, PushAPI> mPapiSrvs = new HashMap<>();
    try {
      Map<String, List<Map<String, PushAPI>>> mSrvrGrpSrvs = getConsolidationServices();
      if (mSrvrGrpSrvs != null) {
        // Flattens the maps of every group into one. When two groups map the same consolidation
        // url, the merge function keeps the entry met first, so url u present in groups A and B
        // yields a single entry for u.
        mPapiSrvs = mSrvrGrpSrvs.values().stream()
            .flatMap(l -> l.stream().flatMap(mSrvrs -> mSrvrs.entrySet().stream()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (l1, l2) -> l1));
      }
    } catch (MatrixException ex) {
      // Discards any partial result, so a failure always yields an empty read-only map.
      mPapiSrvs = new HashMap<>();
      OLOGGER.error(getTenantMarker(tenant), ex.getMessage(), ex);
    }
    return Collections.unmodifiableMap(mPapiSrvs);
  }

  /**
   * Get a flattened list of map which has a mapping between each consolidation url of each configure server group and papi
   */
  public List<Map<String, PushAPI>> getHAMappedPapiService() {
    // Each element is one HA connection list's map, in group order; nothing is deduplicated across
    // groups.
    return Collections.unmodifiableList(this.getAllPapiService().values().stream().flatMap(Collection::stream)
        .collect(Collectors.toList()));
  }

  /**
   * All indexing/data related operations at the configured server group level should leverage this
   * method
   */
  public PushAPI getIndexingService(Context context) throws MatrixException {
    // Double-checked locking: the volatile read skips the lock once the papi is built, and the
    // second check inside the block stops two racing threads from building two instances.
    if (this.mIndexingServerPapi == null) {
      synchronized (this) {
        if (this.mIndexingServerPapi == null) {
          // getIndexingServices throws on bad connections instead of returning an empty map, so
          // this check only fires when no server groups are configured.
          Map<String, List<Map<String, PushAPI>>> mSrvrGrpSrvs = Collections.unmodifiableMap(this.getIndexingServices());
          if (mSrvrGrpSrvs.isEmpty()) {
            throw new MatrixException("Check indexing server(s).  No servers running.");
          }
          // The group papi is tagged with the tenant from the first caller's context and is then
          // reused for later contexts.
          String tenantName = getTenant(context);
          if (!Objects.isNull(cfg)) {
            // The post thread pool size and the build groups' type lists both come from the
            // crawler config.
            this.mIndexingServerPapi = new ConfiguredServerGroupMPAPI(mSrvrGrpSrvs, cfg.getPostThreadPoolSize(),
                tenantName, cfg.getAllBuildGroupsBORelTypes());
          } else {
            this.mIndexingServerPapi = new ConfiguredServerGroupMPAPI(mSrvrGrpSrvs, tenantName,
                cfg.getAllBuildGroupsBORelTypes());
          }
        }
      }
    }
    return this.mIndexingServerPapi;
  }

  /**
   * All other operations at the configured server group level (like delete doc, doc stats etc.,)
   * should leverage this method
   */
  public PushAPI getService(Context context) throws MatrixException {
    // Same lazy build as getIndexingService, but over the consolidation-port clients, and skipped
    // entirely when a papi was injected.
    if (this.cfgSrvrGrpMPAPI == null) {
      synchronized (this) {
        if (this.cfgSrvrGrpMPAPI == null) {
          Map<String, List<Map<String, PushAPI>>> mSrvrGrpSrvs = Collections.unmodifiableMap(this.getConsolidationServices());
          // The map is empty only when no server groups are configured. A connection list with no
          // reachable papi makes getConsolidationServices throw instead.
          if ((mSrvrGrpSrvs == null) || (mSrvrGrpSrvs.isEmpty())) {
            throw new MatrixException("Check consolidation server(s).  No servers running.");
          }
          String tenantName = getTenant(context);
          if (!Objects.isNull(cfg)) {
            this.cfgSrvrGrpMPAPI = new ConfiguredServerGroupMPAPI(mSrvrGrpSrvs, cfg.getPostThreadPoolSize(),
                tenantName, cfg.getAllBuildGroupsBORelTypes());
          } else {
            this.cfgSrvrGrpMPAPI = new ConfiguredServerGroupMPAPI(mSrvrGrpSrvs, tenantName,
                cfg.getAllBuildGroupsBORelTypes());
          }
        }
      }
    }
    return this.cfgSrvrGrpMPAPI;
  }

  /**
   * Get the MAMI services based on the configured indexing urls
   */
  public Map<String, MAMIClient> getAdminService() throws Exception {
    // Builds one MAMI client per HA connection list, using only the list's first connection, keyed
    // by that connection's index url. Lists sharing a first index url collapse to the last one
    // put.
    if (this.mami == null) {
      synchronized (this) {
        if (this.mami == null) {
          Map<String, MAMIClient> mamiClients = new HashMap<>();
          for (List<Connection> connections : cfg.getHAMappedConnections()) {
            Connection connection = connections.get(0);
            mamiClients.put(connection.getCfgIndexUrl(), CVClientsCreator.newInstance(tenant).makeMAMIClient(connection.getHost(),
                connection.getCfgPort(), connection.isHttps()));
          }
          this.mami = mamiClients;
        }
      }
    }
    return mami;
  }

  public void deleteDoc(Context context, String[] ids) throws Exception {
    // Uses the consolidation-level papi and hands it the whole id array in one call.
    getService(context).deleteDocumentList(ids);
  }

  /**
   * Outside a tenant, clears build groups and consolidation state for every distinct connection
   * list; inside a tenant, deletes that tenant's documents. One task runs per list and the method
   * then waits for them. It returns an empty string, and throws when no task was submitted or none
   * finished cleanly.
   */
  public String resetDb(Context context, Map<String, List<List<Connection>>> serverGroupConnections) throws MatrixException {
    boolean success = false;
    List<Future<?>> cbResults = new ArrayList<>();

    String tenantName = getTenant(context);
    // Collecting into a Set drops a connection list that is listed, equal, under more than one
    // server group, so each list is reset only once.
    Set<List<Connection>> connections = serverGroupConnections.values().stream()
        .flatMap(List::stream).collect(Collectors.toSet());
    // Frame contexts opened for tenant tasks. They stay open until every task has been awaited and
    // are closed at the end.
    List<Context> partitionContexts = new ArrayList<>();
    int counter = 0;
    for (List<Connection> connectionList : connections) {
      try {
        try {
          //clean up cloudview configuration
          if (!context.isTenant()) {
            // Outside a tenant the reset goes through the MAMI admin API, on a pool sized by the
            // number of MAMI clients.
            SXIThreadPoolExecutor es = SXIThreadPoolExecutor.getExecutor(tenantName, this.getAdminService().size(), 50, SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVMAMI_LAUNCHER);
            // Looks up the admin client for this list by its first connection's index url,
            // matching how getAdminService keyed it.
            MAMIClient mamiClient = this.getAdminService().get(connectionList.get(0).getCfgIndexUrl());
            cbResults.add(es.submit(new Runnable() {
              @Override
              public void run() {
                for (Connection connection : connectionList) {
                  // The manager and config list are re-read for every connection in the list. Each
                  // connection therefore freezes the same sxiconsolidation-prefixed instances,
                  // clears its own build group and then clears those instances.
                  ConsolidationManager consolidationManager = mamiClient.getMAMIManagers().getConsolidationManager();
                  List<com.exalead.mercury.mami.consolidation.v10.ConsolidationConfig> consoConfigs = consolidationManager
                      .getConsolidationConfigList().getConsolidationConfig();
                  Set<String> targetVolumeNames = new HashSet<>();
                  Set<String> forwarderURIs = new HashSet<>();
                  for (com.exalead.mercury.mami.consolidation.v10.ConsolidationConfig configInfo : consoConfigs) {
                    if (configInfo.getName() != null && configInfo.getName().startsWith("sxiconsolidation")) {
                      targetVolumeNames.add(configInfo.getName());
                      String forwardURI = configInfo.getAggregationForwardProcessorConfigList().
                          getAggregationForwardProcessorConfig().get(0).getPushAPIServer();
                      if (forwardURI != null && forwardURI.startsWith("sxibg")) {
                        forwarderURIs.add(forwardURI);
                      }
                    }
                  }


                  //Stop consolidation if running
                  for (String volName : targetVolumeNames) {
                    if (BLOGGER.isDebugEnabled()) {
                      BLOGGER.debug(getTenantMarker(tenantName), "Freeze consolidation server '" + volName + "'");
                    }
                    consolidationManager.freeze(new Freeze().withInstanceName(volName));
                  }

                  //Clear build group
                  if (BLOGGER.isDebugEnabled()) {
                    BLOGGER.debug(getTenantMarker(tenantName), "Clear build group '" + connection.getBuildGroup() + "'");
                  }
                  mamiClient.getMAMIManagers().getIndexingManager().clearBuildGroup(new ClearBuildGroup()
                      .withBuildGroup(connection.getBuildGroup()));

                  //Clear consolidation config box
                  for (String volName : targetVolumeNames) {
                    if (BLOGGER.isDebugEnabled()) {
                      BLOGGER.debug(getTenantMarker(tenantName), "Clear consolidation server '" + volName + "'");
                    }
                    consolidationManager.clear(new Clear().withInstanceName(volName));
                  }
                }
              }
            }));
          } else {
            // Inside a tenant the pool is sized by the number of server groups, not by the number
            // of distinct lists.
            SXIThreadPoolExecutor es = SXIThreadPoolExecutor.getExecutor(tenantName, serverGroupConnections.size(), 50, SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVPOST_LAUNCHER);
            String launcherName = SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVPOST_LAUNCHER.name();
            // The counter gives each tenant task a distinct frame context name; for example,
            // tenant t and the third list give t_CFGSRVRGRP_CVPOST_LAUNCHER_3.
            counter += 1;
            Context partitionContext = context.getFrameContext(tenantName + "_" + launcherName + "_" + counter);
            partitionContexts.add(partitionContext);
            cbResults.add(es.submit(new Runnable() {
              @Override
              public void run() {
                for (Connection connection : connectionList) {
                  Object papi = null;
                  try {
                    // Creates a fresh papi on the consolidation port for each connection, separate
                    // from the cached clients.
                    papi = CVClientsCreator.newInstance(tenantName).makePAPIClient(connection.getHost(),
                        Integer.valueOf(connection.getConsolidationServerPort()),
                        "default", connection.isHttps(), connection.getTimeout());
                    if (papi != null) {
                      try {
                        ((PushAPI) papi).ping();
                        deleteByQuery(partitionContext, (PushAPI) papi);
                      } catch (PushAPIException ex) {
                        OLOGGER.error(getTenantMarker(tenantName), "Unable to scratch build group: {}", connection.getBuildGroup(), ex);
                        throw ex;
                      }
                    }
                  } catch (Exception ex) {
                    OLOGGER.error(getTenantMarker(tenantName), "Unable to create a pushAPI to connect to consolidation server at {} ",
                        connection.getConsolidationUrl(), ex);
                    throw new IllegalStateException(ex);
                  }
                }
              }
            }));
          }
        } catch (Exception ex) {
          OLOGGER.error(getTenantMarker(tenantName), "Unable to scratch index build group!", ex);
          throw new MatrixException(ex);
        }
        // success means at least one task was submitted. A submission failure for one list is
        // logged, and the loop moves on to the next list.
        success = true;
      } catch (MatrixException ex) {
        //Already logged; continue with the remaining connections
      }
    }

    boolean completed = false;
    if (!context.isTenant()) {
      // Global resets share one five-minute deadline across all futures, so each get waits only
      // for what is left. For example, if the first future takes 4 minutes, the second gets at
      // most 1.
      long maxWaitTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
      for (Future<?> cbResult : cbResults) {
        long timeout = maxWaitTime - System.currentTimeMillis();
        if (timeout <= 0) {
          break;
        }
        try {
          cbResult.get(timeout, TimeUnit.MILLISECONDS);
          // completed becomes true once any future finishes cleanly; later failures are logged and
          // do not reset it.
          completed = true;
        } catch (TimeoutException ex) {
          BLOGGER.warn(getTenantMarker(tenantName),
              "Waited {} {}! Timeout Exception while waiting for clear buildgroup/consobox!", timeout, TimeUnit.MILLISECONDS.toString());
          // A timeout stops waiting on the remaining futures; Future.get does not cancel them, so
          // their tasks keep running in the pool.
          break;
        } catch (InterruptedException ex) {
          // Restores the interrupt flag and moves on to the next future.
          Thread.currentThread().interrupt();
        } catch (ExecutionException ex1) {
          OLOGGER.error(getTenantMarker(tenantName), "An error happened while waiting for clear buildgroup/consobox in global tenant", ex1);
        }
      }
    } else {
      for (Future<?> cbResult : cbResults) {
        try {
          // Tenant resets wait on each future without a time limit.
          cbResult.get();
          completed = true;
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
          OLOGGER.error(getTenantMarker(tenantName), "An error happened while waiting for clear buildgroup/consobox in tenant:{}",
              getTenant(context), ex);
        }
      }
    }

    // Closed only after waiting, because the tenant tasks run deleteByQuery with these contexts.
    for (Context pContext : partitionContexts) {
      if (pContext != null) {
        pContext.close();
      }
    }

    // For example, three lists submitted with every future failing leaves completed false and
    // throws, while one list failing to submit and another completing returns normally.
    if (!success || !completed) {
      throw new MatrixException("Unable to reset index.  Please verify that index processes are running");
    }
    return "";
  }

  /**
   * Deletes every document of the context's tenant through the given papi.
   */
  private void deleteByQuery(Context context, PushAPI papi) throws Exception {
    // Deletes are issued through the buffered wrapper, which is closed after the last hit.
    BufferedPushAPI bufferedPapi = new BufferedPushAPI(papi);
    // Matches every document whose tenant field equals the context's tenant. The result set length
    // of 1000000 caps how many hits a single run can delete.
    SearchQuery query = new SearchQuery("tenant:\"" + context.getTenant() + "\"");
    query.addParameter("streaming", "true");
    query.addParameter("debug", "-ellql");
    query.setResultsSetLength(1000000);
    new CloudViewV6R2012XRelevanceQueryBuilder(query).addSortBy("text_relevance", false);
    Iterator hits = ((SearchClient) CVClientsCreator.newInstance(tenant).makeHASearchClient(context))
        .getResults(query).getHitsIterator();
    // Hits are streamed, and each hit's url serves as the document id to delete.
    while (hits.hasNext()) {
      bufferedPapi.deleteDocument(((Hit) hits.next()).getUrl());
    }
    bufferedPapi.close();
  }

  /**
   * Writes a checkpoint with the callback flag false; any failure is rethrown wrapped in
   * MatrixException.
   */
  public boolean setIndexingStats(Context context, String name, String indexingStats)
      throws MatrixException {
    try {
      return this.setIndexingStats(context, name, indexingStats, false);
    } catch (Exception ex) {
      throw new MatrixException(ex);
    }
  }

  /**
   * Same as setIndexingStats, but passes true as the callback flag to setCheckpoint.
   */
  public boolean setIndexingStatsAndCommit(Context context, String name, String indexingStats)
      throws MatrixException {
    try {
      return this.setIndexingStats(context, name, indexingStats, true);
    } catch (Exception ex) {
      throw new MatrixException(ex);
    }
  }

  private boolean setIndexingStats(Context context, String name, String indexingStats,
      boolean callback)
      throws Exception {
    boolean success = false;

    try {
      // Checkpoint names get the context's prefix; for example, prefix p_ and name stats give
      // p_stats. The method returns true whenever it returns, because every failure is rethrown
      // after logging.
      String prefix = IndexingUtils.computeCheckpointPrefix(context);
      if (BLOGGER.isDebugEnabled()) {
        BLOGGER.debug(getTenantMarker(tenant), "Set check point: {}, Stats: {}",
            prefix + name, indexingStats);
      }
      getService(context).setCheckpoint(indexingStats, prefix + name, callback);
      success = true;
      if (BLOGGER.isDebugEnabled()) {
        BLOGGER.debug(getTenantMarker(tenant), "Done setting check point: {}, Stats: {}",
            prefix + name, indexingStats);
      }
    } catch (Exception ex) {
      OLOGGER.error(getTenantMarker(tenant), "Set check point error: {}", ex.getMessage(), ex);
      throw ex;
    }
    return success;
  }

  public boolean hasIndexingStats(Context context, String name, String indexingStats)
      throws Exception {
    boolean doesExist = false;
    try {
      // Lists checkpoints with false as the enumerate flag and stops at the first one whose value
      // equals indexingStats and whose name ends with name. The context's prefix is not checked,
      // so a checkpoint under another prefix with the same suffix also matches.
      Iterable<CheckpointInfo> iterable = getService(context).enumerateCheckpointInfo(false);
      if (iterable != null) {
        Iterator<CheckpointInfo> iterator = iterable.iterator();
        while (iterator.hasNext()) {
          CheckpointInfo checkpointInfo = iterator.next();
          if (indexingStats.equals(checkpointInfo.getValue())
              && checkpointInfo.getName().endsWith(name)) {
            doesExist = true;
            break;
          }
        }
      }
    } catch (UnknownErrorException ye) {
      throw ye;
    }
    return doesExist;
  }

  public Map<String, String> enumerateIndexingStats(Context context, boolean allHosts)
      throws Exception {
    Map<String, String> checkPoints = new HashMap<>();
    String prefix = IndexingUtils.computeCheckpointPrefix(context);
    try {
      Iterable<CheckpointInfo> iterable = getService(context)
          .enumerateCheckpointInfo(allHosts);
      if (iterable != null) {
        Iterator<CheckpointInfo> iterator = iterable.iterator();
        if (iterator != null) {
          while (iterator.hasNext()) {
            CheckpointInfo checkpointInfo = iterator.next();
            String name = checkpointInfo.getName();
            // Unlike hasIndexingStats, keeps only names starting with the context's prefix and
            // returns them with the prefix still attached. Null names are skipped.
            if ((name != null) && (name.startsWith(prefix))) {
              checkPoints.put(name, checkpointInfo.getValue());
            }
          }
        }
      }
    } catch (UnknownErrorException ue) {
      throw ue;
    }
    return checkPoints;
  }

  public String getConsoBoxStats(Context context, String statsName, boolean latest)
      throws Exception {
    String indexStats = "";
    try {
      String prefix = IndexingUtils.computeCheckpointPrefix(context);
      // A missing checkpoint and a stored value of 0 both come back as an empty string.
      CheckpointInfo checkpointInfo = getService(context).getCheckpoint(prefix + statsName, latest);
      if (checkpointInfo != null) {
        indexStats = checkpointInfo.getValue();
        if ("0".equals(indexStats)) {
          indexStats = "";
        }
      }
    } catch (UnknownErrorException ue) {
      throw ue;
    }
    return indexStats;
  }

  public Map<String, String> listConsoBoxStats(Context context, String statsName, boolean latest)
      throws Exception {
    final HashMap<String, String> results = new HashMap<>();
    try {
      // latest is passed as the same enumerateCheckpointInfo flag that enumerateIndexingStats
      // calls allHosts. Names are matched by suffix only, with no prefix filter, and a later
      // duplicate name overwrites an earlier one.
      getService(context).enumerateCheckpointInfo(latest).forEach(info -> {
        if (info.getName().endsWith(statsName)) {
          results.put(info.getName(), info.getValue());
        }
      });
    } catch (PushAPIException ex) {
      throw ex;
    }
    return results;
  }

  public String getIndexingServerStats(Context context, String indexingUrl, String statsName, boolean latest) throws Exception {
    String indexStats = "";
    try {
      String prefix = IndexingUtils.computeCheckpointPrefix(context);
      // Reads through the indexing-port papi. The name is the indexing url, an underscore, the
      // prefix and statsName: url u, prefix p_ and stats s give u_p_s. A missing checkpoint or a
      // value of 0 yields an empty string.
      CheckpointInfo checkpointInfo = getIndexingService(context).getCheckpoint(indexingUrl + "_" + prefix + statsName, latest);
      if (checkpointInfo != null) {
        indexStats = checkpointInfo.getValue();
        if ("0".equals(indexStats)) {
          indexStats = "";
        }
      }
    } catch (UnknownErrorException ue) {
      throw ue;
    }
    return indexStats;
  }

  /**
   * Best effort: failures to obtain or sync the papi are only logged.
   */
  public void sync(Context context) {
    PushAPI papi = null;
    try {
      papi = getService(context);
    } catch (MatrixException me) {
      BLOGGER.warn(getTenantMarker(tenant), "Failed to create papi", me);
      return;
    }
    try {
      papi.sync();
    } catch (PushAPIException pe) {
      BLOGGER.warn(getTenantMarker(tenant), "Failed to sync", pe);
    }
  }

  /**
   * Sets the final crawler checkpoint and waits until all CV hosts report it as committed.
   *
   * @param checkPointPrefix, prefix of the crawler checkpoint
   * @param connectorType, crawler name for which the checkpoint will be set
   * @param vaultName
   * @param lastPushDate, value of the crawler checkpoint
   * @throws PushAPIException
   */
  public void confirmCVDocsCommit(Context context, String checkPointPrefix, String connectorType,
      String vaultName, String lastPushDate) throws PushAPIException, MatrixException {
    confirmCVDocsCommit(context, checkPointPrefix, connectorType, vaultName, lastPushDate, false);
  }

  public void confirmCVDocsCommit(Context context, String checkPointPrefix, String connectorType,
      String vaultName, String lastPushDate, boolean doCallback)
      throws PushAPIException, MatrixException {
    // Does nothing when posting is disabled. Otherwise it writes the crawl checkpoint once, then
    // polls every consolidation url about once a second until all report it, for up to
    // MAX_WAIT_TIME; success returns, anything else throws MatrixException.
    if (!cfg.doPost()) {
      return;
    }

    // For example, prefix t_, connector bo and vault v give t_crawl_bov.
    String checkpoint = checkPointPrefix + "crawl_" + connectorType + vaultName;

    String tenantName = getTenant(context);

    if (BLOGGER.isDebugEnabled()) {
      BLOGGER.debug(getTenantMarker(tenantName),
          "On tenant: {}, about to set crawler checkpoint: {}; value:{}! Will wait for it to searchable before continuing!", tenantName,
          checkpoint, lastPushDate);
    }

    boolean checkPointSet = false;
    boolean commitVerified = false;

    ConfiguredServerGroupMPAPI papiMgr = null;
    if (papiMgr == null) {
      try {
        // The cast requires the group papi built by getService. Any failure to set the checkpoint
        // is logged and rethrown, so polling never starts without it.
        papiMgr = (ConfiguredServerGroupMPAPI) getService(context);
        papiMgr.setCheckpoint(lastPushDate, checkpoint, doCallback);
        checkPointSet = true;
      } catch (Exception e) {
        String msg = "On tenant: " + tenantName + ", could not set the final crawler checkpoint: " + checkpoint
            + ", which confirms that all CV docs are committed, "
            + "was set correctly for indexType: " + connectorType + " on vault: " + vaultName + " with checkPointPrefix/tenant: "
            + checkPointPrefix;
        OLOGGER.error(getTenantMarker(tenantName), msg, e);
        throw e;
      }
    }
    //Commit status per CV host
    Map<String, Boolean> commitStatus = papiMgr.getAllPapis().values().stream()
        .flatMap(l -> l.stream()
            .flatMap(map -> map.getAllSlaves().entrySet().stream().map(m -> m.getKey())))
        .collect(Collectors.toMap(Function.identity(), s -> false, (s1, s2) -> s1));

    //HA views for query
    Map<String, PushAPI> allCheckPointPapis = this.getHAMappedPapiService().stream()
        .reduce((a, b) -> {
          Map<String, PushAPI> merged = new HashMap<>(a);
          merged.putAll(b);
          return merged;
        }).orElse(null);

    long startTime = System.currentTimeMillis();
    long timeStamp = startTime;

    while (checkPointSet) {
      try {
        for (Map.Entry<String, PushAPI> entry : allCheckPointPapis.entrySet()) {
          try {
            CheckpointInfo info = entry.getValue().getCheckpoint(checkpoint, true);
            // A host counts as committed only when it returns the exact value just written; an
            // older value leaves it false.
            if (info != null && lastPushDate.equals(info.getValue())) {
              if (BLOGGER.isDebugEnabled()) {
                BLOGGER.debug(getTenantMarker(tenantName),
                    "For CV host: {}, found committed crawler checkpoint: {}; value:{} "
                        + "for indexType: {} on vault: {} with checkPointPrefix/tenant: {}",
                    entry.getKey(), checkpoint, lastPushDate, connectorType, vaultName, checkPointPrefix);
              }
              commitStatus.put(entry.getKey(), true);
            }
            //All hosts are committed once the status values collapse to a single TRUE
            if (commitStatus.get(entry.getKey())) {
              // For example, statuses true, true, false collapse to {true, false} and polling goes
              // on, while all true collapse to {true} and set commitVerified.
              Set<Boolean> uniqueStatus = new HashSet<>(commitStatus.values());
              if (uniqueStatus.size() == 1
                  && uniqueStatus.stream().findFirst().get().booleanValue()) {
                commitVerified = true;
                // Leaves the url loop early; the finally block then sees commitVerified and leaves
                // the while loop.
                break;
              }
            }
          } catch (PushAPIException ex) {
            // A push error for one url is logged, and the remaining urls are still checked in this
            // pass.
            BLOGGER.warn(getTenantMarker(tenantName),
                "On tenant:{}, could not verify the final crawler checkpoint: {}, which confirms that all CV docs are committed, "
                    + "was set correctly for indexType: {} on vault: {} with checkPointPrefix/tenant: {}. Will retry!",
                tenantName, checkpoint, connectorType, vaultName, checkPointPrefix, ex);
          }
        }
      } catch (Exception e) {
        BLOGGER.warn(getTenantMarker(tenantName),
            "On tenant:{}, final crawler checkpoint verification failed for checkpoint: {}, which confirms that all CV docs are committed, "
                + "was set correctly for indexType: {} on vault: {} with checkPointPrefix/tenant: {}. Will retry!",
            tenantName, checkpoint, connectorType, vaultName, checkPointPrefix, e);
      } finally {
        if (commitVerified) {
          if (BLOGGER.isDebugEnabled()) {
            BLOGGER.debug(getTenantMarker(tenantName),
                "For all CV hosts, found committed crawler checkpoint: {}; value:{} for indexType: {} on vault: {} with checkPointPrefix/tenant: {} ",
                checkpoint, lastPushDate, connectorType, vaultName, checkPointPrefix);
          }
          break;
        }
        long now = System.currentTimeMillis();
        // Sleeps one second between passes while under the limit. It then rechecks the elapsed
        // time, so crossing the limit leads to the warning and exit rather than another pass.
        if (((now - timeStamp) < MAX_WAIT_TIME)) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
        long now2 = System.currentTimeMillis();
        if ((now2 - timeStamp) >= MAX_WAIT_TIME) {
          BLOGGER.warn(getTenantMarker(tenantName),
              "On tenant: {}, waited {} ms, checkpoint: {}; value:{} may have been lost", tenantName,
              (now2 - timeStamp), checkpoint, lastPushDate);
          break;
        }
      }
    }
    // Reached on success or after the loop gives up; only a verified commit returns without
    // throwing.
    if (commitVerified) {
      return;
    }
    String msg = "Even after multiple attempts on tenant: "
        + tenantName
        + ", could not verify the final crawler checkpoint, which confirms that all CV docs are committed, "
        + "was set correctly for indexType: " + connectorType + " on vault: " + vaultName + " with checkPointPrefix/tenant: "
        + checkPointPrefix;
    OLOGGER.error(getTenantMarker(tenantName), msg);
    throw new MatrixException(msg);
  }

  public void checkServices() throws MatrixException {
    // Pings the consolidation url of every configured connection through the merged HA map and
    // throws on the first failure. A url with no papi in the map surfaces as a
    // NullPointerException and is reported as a missing PushAPI.
    Map<String, PushAPI> allCheckPointPapis = this.getHAMappedPapiService().stream()
        .reduce((a, b) -> {
          Map<String, PushAPI> merged = new HashMap<>(a);
          merged.putAll(b);
          return merged;
        }).orElse(null);

    for (List<Connection> connections : cfg.getHAMappedConnections()) {
      for (Connection connection : connections) {
        try {
          allCheckPointPapis.get(connection.getConsolidationUrl()).ping();
        } catch (PushAPIException e) {
          OLOGGER.error(getTenantMarker(tenant), "Failed to ping host:{}", connection.getConsolidationUrl(), e);
          throw new MatrixException(e);
        } catch (NullPointerException e) {
          OLOGGER.error(getTenantMarker(tenant), "PushAPI does not exist for host:{}", connection.getConsolidationUrl());
          throw new MatrixException("PushAPI does not exist for host:" + connection.getConsolidationUrl());
        } catch (Exception e) {
          OLOGGER.error(getTenantMarker(tenant), "Failed to ping host:{}", connection.getConsolidationUrl(), e);
          throw new MatrixException(e);
        }
      }
    }
  }

  public static IndexingServiceXL makeIndexingService(String tenantName, Config crwlrConfig) throws MatrixException {
    // Both factories take the crawler config out of the full Config; the three-argument form also
    // injects a ready group papi.
    return new IndexingServiceXL(tenantName, crwlrConfig.getCrawlerConfig());
  }

  public static IndexingServiceXL makeIndexingService(String tenantName, Config crwlrConfig, PushAPI papi) throws MatrixException {
    return new IndexingServiceXL(tenantName, crwlrConfig.getCrawlerConfig(), papi);
  }

  /**
   * Builds, for each configured server group connection, the list of maps of consolidation url to papi.
   */

  private Map<String, List<Map<String, PushAPI>>> getConsolidationServices() throws MatrixException {
    // A failed client creation is logged and skipped, so a list keeps whichever consolidation urls
    // worked, and only a list with none throws. With groups A and B where B's only host is down,
    // the whole build throws and the cache stays null.
    if (this.mConsolidationPapi == null) {
      synchronized (this) {
        if (this.mConsolidationPapi == null) {
          Map<String, List<Map<String, PushAPI>>> mgSrvrPapi = new HashMap<>();
          try {
            for (Map.Entry<String, List<List<Connection>>> bo : cfg.getConnections().entrySet()) {
              List<Map<String, PushAPI>> pApis = new ArrayList<>();
              for (List<Connection> consolidationServerConnections : bo.getValue()) {
                Map<String, PushAPI> papis = new HashMap<>();
                for (Connection connection : consolidationServerConnections) {
                  try {
                    Object papi = null;
                    // The port comes as a string and is parsed here, so a non-numeric port fails
                    // only this connection.
                    papi = CVClientsCreator.newInstance(tenant).makePAPIClient(connection.getHost(),
                        Integer.valueOf(connection.getConsolidationServerPort()), "default",
                        connection.isHttps(), connection.getTimeout());
                    if (papi != null) {
                      papis.put(connection.getConsolidationUrl(), (PushAPI) papi);
                    }
                  } catch (Exception ex) {
                    OLOGGER.error(getTenantMarker(tenant),
                        "Unable to create a pushAPI to connect to consolidation server at {} for configured server group connection:{}",
                        connection.getConsolidationUrl(), bo.getKey(), ex);
                  }
                }
                //Raise error and stop indexing or querying when no papi could be created
                if (papis.isEmpty()) {
                  OLOGGER
                      .error(
                          getTenantMarker(tenant),
                          "Need to specify a valid consolidation server port to support both meta data and file indexing. "
                              + "Configured server group connection: {}; Current config : {}",
                          bo.getKey(),
                          consolidationServerConnections.stream().map(Connection::getConsolidationUrl)
                              .collect(Collectors.joining(",")));
                  throw new MatrixException(
                      "Need to specify a valid consolidation server port to support both meta data and file indexing. "
                          + "Configured server group connection: " + bo.getKey() + "; Current config : " + consolidationServerConnections
                          .stream().map(Connection::getConsolidationUrl).collect(Collectors.joining(",")));
                }
                pApis.add(papis);
              }
              mgSrvrPapi.put(bo.getKey(), pApis);
            }
          } catch (Exception ex) {
            // Wraps every failure, including the empty-list error, so callers always see a
            // MatrixException.
            throw new MatrixException(ex);
          }

          this.mConsolidationPapi = Collections.unmodifiableMap(mgSrvrPapi);
        }
      }
    }
    return this.mConsolidationPapi;
  }

  /**
   * Builds, for each configured server group connection, the list of maps of base indexing url to papi.
   */

  private Map<String, List<Map<String, PushAPI>>> getIndexingServices() throws MatrixException {
    // Builds in two passes. The first creates one indexing client per connection in
    // getAllConnections, keyed by base index url; the second picks, for each group and HA list,
    // the clients of its connections. Unlike the consolidation build, a single bad connection
    // fails the whole build.
    if (this.mIndexingPapi == null) {
      synchronized (this) {
        if (this.mIndexingPapi == null) {
          Map<String, List<Map<String, PushAPI>>> mgSrvrPapi = new HashMap<>();
          try {
            Set<Connection> connections = cfg.getAllConnections();
            Map<String, PushAPI> indexingPapis = new HashMap<>();
            for (Connection connection : connections) {
              try {
                // The build group must split around sxibg into exactly two parts, and the part
                // after it picks the consolidation source; for example, build group sxibg2 gives
                // source consolidation-sxiconsolidation2.
                String bgVersion[] = connection.getBuildGroup().split("sxibg");
                if (bgVersion != null && bgVersion.length == 2) {
                  Object papi = null;
                  papi = CVClientsCreator.newInstance(tenant).makePAPIClient(connection.getHost(),
                      connection.getIdxPort(), "consolidation-sxiconsolidation" + bgVersion[1],
                      connection.isHttps(), connection.getTimeout());
                  if (papi != null) {
                    indexingPapis.put(connection.getBaseIndexUrl(), (PushAPI) papi);
                  }
                } else {
                  OLOGGER.error(getTenantMarker(tenant),
                      "Unable to retrieve build group index from buildgroup:{} for indexing url:{}",
                      connection.getBuildGroup(), connection.getBaseIndexUrl());
                  // Thrown inside the try, so the catch below logs again and replaces it with a
                  // generic creation error for this url.
                  throw new MatrixException("Unable to retrieve build group index from buildgroup:"
                      + connection.getBuildGroup() + " for indexing url:" + connection.getBaseIndexUrl());
                }
              } catch (Exception ex) {
                OLOGGER.error(getTenantMarker(tenant),
                    "Unable to create a pushAPI to connect to indexing server for indexing url:{}",
                    connection.getBaseIndexUrl(), ex);
                throw new MatrixException(
                    "Unable to create a pushAPI to connect to indexing server at " + connection.getBaseIndexUrl());
              }
            }

            for (Map.Entry<String, List<List<Connection>>> bo : cfg.getConnections().entrySet()) {
              List<Map<String, PushAPI>> pApis = new ArrayList<>();
              for (List<Connection> consolidationServerConnections : bo.getValue()) {
                Map<String, PushAPI> papis = new HashMap<>();
                for (Connection connection : consolidationServerConnections) {
                  // Connections whose url got no client in the first pass are left out of the
                  // list's map, and a list left empty throws.
                  if (indexingPapis.get(connection.getBaseIndexUrl()) != null) {
                    papis.put(connection.getBaseIndexUrl(), indexingPapis.get(connection.getBaseIndexUrl()));
                  }
                }
                //Raise error and stop indexing or querying when no papi could be found
                if (papis.isEmpty()) {
                  OLOGGER
                      .error(
                          getTenantMarker(tenant),
                          "Need to specify a valid indexing server port to support both meta data and file indexing. "
                              + "Configured server group connection: {}; Current config : {}",
                          bo.getKey(),
                          consolidationServerConnections.stream().map(Connection::getBaseIndexUrl)
                              .collect(Collectors.joining(",")));
                  throw new MatrixException(
                      "Need to specify a valid indexing server port to support both meta data and file indexing. "
                          + "Configured server group connection: " + bo.getKey() + "; Current config : " + consolidationServerConnections
                          .stream().map(Connection::getBaseIndexUrl).collect(Collectors.joining(",")));
                }
                pApis.add(papis);
              }
              mgSrvrPapi.put(bo.getKey(), pApis);
            }
          } catch (Exception ex) {
            throw new MatrixException(ex);
          }

          this.mIndexingPapi = Collections.unmodifiableMap(mgSrvrPapi);
        }
      }
    }
    return this.mIndexingPapi;
  }

  /**
   * Pushes the indexing date documents of the given vaults.
   *
   * @param context
   * @param vaultNames
   * @param indexingDate
   */
  public void updateIndexingDateDocument(Context context, String[] vaultNames, String indexingDate, StructureGraph.DocumentType type) {
    // With posting disabled or no config, the method only logs a warning that joins the vault
    // names with <.
    if (cfg == null || !cfg.doPost()) {
      BLOGGER.warn(getTenantMarker(tenant),
          "Indexing date document could not be submitted for vaults: {}; latticeType: {}; indexingDate: {}",
          Arrays.stream(vaultNames).collect(Collectors.joining("<")), type.toString(), indexingDate);
      return;
    }

    if (vaultNames == null || vaultNames.length == 0) {
      return;
    }

    String tenantName = "";
    try {
      tenantName = getTenant(context);
    } catch (Exception e) {
      BLOGGER.warn(getTenantMarker(tenantName), "Failed to get tenant", e);
      // If the tenant cannot be read from the context, the documents are built for __global__.
      tenantName = "__global__";
    }

    ArrayList<Document> docs = new ArrayList<>();
    for (String vaultName : vaultNames) {
      Document idxDoc = null;
      try {
        // Builds one document per vault. A vault whose document throws or comes back null is
        // skipped, and the rest are still pushed.
        idxDoc = IndexTimeStamp.buildIndexingDateDocument(tenantName, vaultName, indexingDate, type);
      } catch (Exception e) {
        BLOGGER.warn(getTenantMarker(tenantName),
            "Exception in buildIndexingDateDocument " + tenantName + " - " + vaultName + " - " + indexingDate + " - " + type);
        e.printStackTrace();
        continue;
      }
      if (idxDoc == null) {
        BLOGGER.warn(getTenantMarker(tenantName),
            "Failed to buildIndexingDateDocument " + tenantName + " - " + vaultName + " - " + indexingDate + " - " + type);
      } else {
        docs.add(idxDoc);
      }
    }

    // Nothing is pushed when every vault failed.
    if (docs.isEmpty()) {
      return;
    }

    PushAPI papi = null;
    try {
      papi = getService(context);
    } catch (MatrixException me) {
      BLOGGER.warn(getTenantMarker(tenantName), "Failed to create papi " + tenantName + " - " + indexingDate + " - " + type, me);
      return;
    }

    try {
      // All documents go out in a single addDocumentList call; failures are logged, not thrown.
      papi.addDocumentList(docs.toArray(new Document[docs.size()]));
    } catch (PushAPIException pe) {
      BLOGGER.warn(getTenantMarker(tenantName), "Failed push document " + tenantName + " - " + indexingDate + " - " + type, pe);
      return;
    }
  }

  public void startPushSession(Context context) throws PushAPIException, MatrixException {
    // Push sessions are started and stopped only when posting is enabled.
    if (cfg.doPost()) {
      this.getService(context).startPushSession();
    }
  }

  public void stopPushSession(Context context) throws PushAPIException, MatrixException {
    if (cfg.doPost()) {
      this.getService(context).stopPushSession(true);
    }
  }

  public boolean isPostFailed(Context context) throws MatrixException {
    // With posting disabled nothing has failed, so the result is false; otherwise it is the
    // negation of the group papi's post-success flag.
    if (cfg.doPost()) {
      return !((ConfiguredServerGroupMPAPI) this.getService(context)).isPostSuccessful();
    }
    return false;
  }

  /**
   * Both partition methods call getService whether or not posting is enabled, and both require the
   * group papi type.
   */
  public void buildSuccessErrorPartition(Context context, PartitionListenerTask partitionlistenertask) throws MatrixException {
    ((ConfiguredServerGroupMPAPI) this.getService(context)).buildSuccessErrorPartition(partitionlistenertask);
  }

  public boolean isBuildSuccessErrorPartition(Context context) throws MatrixException {
    return ((ConfiguredServerGroupMPAPI) this.getService(context)).isBuildSuccessErrorPartition();
  }

  public boolean waitForAllPostsToBeDone(Context context) throws MatrixException {
    boolean isPostFailed = true;
    // With posting disabled this returns true without waiting; otherwise it returns the group
    // papi's own result.
    if (cfg.doPost()) {
      isPostFailed = ((ConfiguredServerGroupMPAPI) this.getService(context)).waitForAllPostsToBeDone();
    }
    return isPostFailed;
  }

  public void cleanupThreadLevelCheckPoints(Context context) throws MatrixException {
    String tenant = getTenant(context);
    // The local tenant read from the context shadows the field. Checkpoints are targeted when
    // their name contains the tenant, an underscore and the SXI_MQL_LAUNCHER type's string form.
    String threadLevelCheckPointPrefix = tenant + "_" + SXIThreadPoolExecutor.ExecutorType.SXI_MQL_LAUNCHER.toString();
    try {
      PushAPI api = getService(context);
      Iterable<CheckpointInfo> allCheckPoints = api.enumerateCheckpointInfo(false);
      for (CheckpointInfo checkPointToRemove : allCheckPoints) {
        if (checkPointToRemove.getName().contains(threadLevelCheckPointPrefix)) {
          try {
            // Clears a checkpoint by writing an empty value under the same name. A failure on one
            // checkpoint is logged, and the rest are still processed.
            api.setCheckpoint("", checkPointToRemove.getName());
          } catch (Exception e) {
            OLOGGER.error(getTenantMarker(tenant),
                "Unable to delete checkpoint:{} during cleanup of threadLevelCheckPointPrefix: {}. Ignoring and continuing.",
                checkPointToRemove.getName(), threadLevelCheckPointPrefix, e);
          }
        }
      }
    } catch (Exception e) {
      // Enumeration failures are only logged, so only getTenant, which runs before the try, can
      // make this method throw.
      OLOGGER.error(getTenantMarker(tenant),
          "Unable to enumerate all checkpoints during cleanup of threadLevelCheckPointPrefix: {}.",
          threadLevelCheckPointPrefix, e);
    }
  }

  public boolean isAtleastOneCVHostDown(Context context) throws MatrixException {
    boolean isAtleastOneCVHostDown = false;

    String tenant = getTenant(context);
    // Compares the live slave count with the configured connection count. For example, groups
    // holding lists [a, b], [c] and [d] expect 4, so 3 slaves gives true; any mismatch, larger or
    // smaller, returns true.
    Set<MultiPushAPI> allCVHosts = ((ConfiguredServerGroupMPAPI) this.getService(context)).getAllMultiPushAPI();

    int CVHostsUpCount = 0;
    for (MultiPushAPI cvHost : allCVHosts) {
      CVHostsUpCount += cvHost.getAllSlaves().size();
    }

    // Counts every connection in every list, duplicates included.
    int actualCVHostsCount = cfg.getConnections().values().stream()
        .flatMap(List::stream)
        .flatMap(List::stream).collect(Collectors.toList()).size();

    isAtleastOneCVHostDown = (CVHostsUpCount != actualCVHostsCount);

    if (BLOGGER.isDebugEnabled()) {
      BLOGGER.debug(getTenantMarker(tenant), "During indexing, isAtleastOneCVHostDown:{}; actualCVHostsCount:{}; CVHostsUpCount:{}; tenant:{}",
          isAtleastOneCVHostDown, actualCVHostsCount, CVHostsUpCount, tenant);
    }
    return isAtleastOneCVHostDown;
  }
}
