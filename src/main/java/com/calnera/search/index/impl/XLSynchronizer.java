/*
 * Synchronizes the search index for vault objects, relationships and access lists. Per-vault
 * status XML is kept in a ProgressMonitor and progress checkpoints in the PushAPI.
 * synchronizeVault picks the update, resume or start flow from the shared IndexingState. Start and
 * resume refuse to run while the stored status holds the running code, write a running status,
 * index, then store the new and serial checkpoints; on failure they revert the checkpoint and
 * write a Stopped status with retries. Dataset builders run on executor threads and queue a POISON
 * partition per vault and lattice type, while event-monitor changes reach Handler implementations
 * chunk by chunk through XLObjectEventMonitor.
 */
package com.calnera.search.index.impl;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.source.SourceDetector;
import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.CrawlDataSet.PartitionType;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.CheckpointInfo;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.calnera.search.Log;
import com.calnera.search.exception.IndexRunningException;
import com.calnera.search.index.IndexTimeStamp;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.IndexingProgressMonitor;
import com.calnera.search.index.helper.NullProgressMonitor;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.helper.ThreedQueueConfUtils;
import com.calnera.search.index.impl.IndexingContext.IndexType;
import com.calnera.search.index.iterator.PartitionPrioritizer;
import com.calnera.search.index.iterator.PartitionPrioritizer.PartitionPriorityBean;
import com.calnera.search.index.iterator.consumer.DataSetConsumerImpl;
import com.calnera.search.index.validate.ValidateIndexAclAddsDeletes;
import com.calnera.search.indexing.AvailableService;
import com.calnera.search.indexing.IndexingHelper;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.ObjectEvent;
import matrix.db.ObjectEventList;
import matrix.db.ObjectEventMonitor;
import matrix.db.ObjectEventTypes;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Synchronizes objects, relationships and access lists for the XL indexer.
 *
 */
public class XLSynchronizer implements Synchronizer {
  // Fields
  public static final String PATH_SEPARATOR = "/";
  /**
   * String form of Boolean.TRUE, stored as the acl meta so each access list document carries the
   * same flag value.
   */
  private static final String TRUE = Boolean.TRUE.toString();
  /**
   * Name of the frame context that both processObjectEvents variants open, so event-monitor work
   * starts, commits or aborts in its own frame rather than in the base context.
   */
  private static final String CONTEXT_EVENTMONITOR_ID = "EventMonitorID";
  /**
   * Environment variable read by DeletesProcessingTask.runQuery for how many seconds the previous
   * checkpoint query is moved back; unset or empty means 60.
   */
  public static final String MX_SXI_CRAWLER_T_MINUS_DELTA_TIME = "MX_SXI_CRAWLER_T_MINUS_DELTA_TIME";

  // Parameters
  private final Context ctx;
  /**
   * Shared mutable run state: its flags (fullIndex, updateSearchIndex, resumeSearchIndex,
   * start_date_override) choose the flows below, and setErrorsFound and setStartDateOverride write
   * back into it.
   */
  private final Config config;
  private final IndexerImplXL.IndexingState state;

  /**
   * Access list document URIs are this prefix, the list name and the tenant, then PATH_SEPARATOR
   * and the pass, as built in synchronizeAccess.
   */
  public static final String ACL_URI_PREFIX = "eno:acl:";

  /**
   * Name of the synthetic access list added on unfiltered runs; incremental runs delete it by
   * prefix and also under the oid prefix "1", and it keeps its oid as mxov.
   */
  public static final String DEFAULT_ACL_NAME = "<0x1>";

  /**
   * Joins the fields of the accessListStats monitoring lines.
   */
  private final String MONITORING_SEPARATOR = "; ";

  // Variables
  private final String tenant;

  /**
   * Resolves the tenant once from the context; several methods still call Config.getTenant(ctx)
   * again or declare a local of the same name that shadows this field.
   */
  public XLSynchronizer(Context context, Config config,
      IndexerImplXL.IndexingState indexingState) {
    this.ctx = context;
    this.config = config;
    this.state = indexingState;
    this.tenant = Config.getTenant(context);
  }

  /**
   * No resources are held by this synchronizer, so closing does nothing.
   */
  @Override
  public void close() {
  }

  /**
   * Reports whether this run is a search-index update, read straight from the shared state.
   */
  @Override
  public boolean update() {
    return state.updateSearchIndex;
  }

  /**
   * Update takes precedence over resume, and start is the default. Start and resume return an
   * empty string; update returns the previous checkpoint query, which may be null. A
   * MatrixException in the start flow writes a Stopped status from the vault's minimum checkpoint
   * before being rethrown as PushAPIException; update and resume failures are rethrown without
   * that status write. An IndexRunningException is only logged, so the caller then gets the empty
   * string.
   */
  @Override
  public String synchronizeVault(PushAPI papi, SXICrawlVaultInfo vinfo, LatticeTypeProcessor latticeTypeProcessor, EnumSet<CrawlDataSet.PartitionType> types)
      throws PushAPIException {
    String last_indexed = "";
    String startDate = "";
    try {
      // Taken before indexing so the Stopped status can record when this attempt began.
      startDate = IndexingUtils.now(ctx);
      if (state.updateSearchIndex) {
        last_indexed = updateSearchIndexSynchronize(papi, vinfo, latticeTypeProcessor, types);
      } else if (state.resumeSearchIndex) {
        last_indexed = resumeSearchIndexSynchronize(papi, vinfo, latticeTypeProcessor, types);
      } else {
        last_indexed = startSearchIndexSynchronize(papi, vinfo, latticeTypeProcessor, types);
      }
    } catch (MatrixException e) {
      if (!state.updateSearchIndex && !state.resumeSearchIndex) {
        String tenant = Config.getTenant(ctx);
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while synchronizing vault \"{}\"; latticetype:{}; tenant:{}; Changing crawler/index status to {}",
            vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString(), tenant, "Stopped",
            e);

        // Rebuilds the same vault checkpoint name the start flow uses, so the Stopped status
        // reports the last successful index time stored under it.
        String last_successful_index = vinfo.getMinCheckPoints(vinfo.getCheckPointPrefix() + SynchronizationEngine
            .getCheckPointPrefix(tenant, latticeTypeProcessor.getLatticeType()) + vinfo.getVault());
        if (!setCriticalStopCheckPoint(ctx, state.fullIndex, latticeTypeProcessor, vinfo.getVault(), last_successful_index, startDate)) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while synchronizing vault \"{}\"; latticetype:{}; tenant:{}; Failed to change crawler/index status to {}",
              vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString(), tenant, "Stopped",
              e);
        }
      }
      throw new PushAPIException(e);
    } catch (IndexRunningException e) {
      Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "An indexing operation is already running on tenant: {}; vault: '{}'; latticeType: {}"
      		+ "cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.", Config.getTenant(ctx), vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString(), e);
    }
    return last_indexed;
  }

  /**
   * Indexes the tenant's access lists, one document per access list and pass. Order: start the
   * push session, refuse if the acl status holds the running code, write running and wait until
   * that post is done, list names, delete old documents (incremental only), build and post
   * documents in chunks, wait for posts and confirm the commit, write Complete, then set
   * accesschk_ (only with no CV host down) and serial. Any failure ends in a Stopped status;
   * serial is then set only if that write worked.
   */
  @Override
  public void synchronizeAccess(PushAPI papi, String startTime, String nextAccessCheckPoint, String newCheckpoint,
      String serialCheckPoint, String checkPointPrefix) {
    /* are we doing a full index? */
    int mode = state.fullIndex ? 2 : 1;
    // Captured before any posting; it is the time passed to confirmCVDocsCommit once all access
    // list posts are confirmed.
    String currentIndexingTime = IndexTimeStamp.getCurrentIndexingTime();
    String accessListUri;
    // Stays at startTime unless the commit is confirmed, so a run whose posts cannot be confirmed
    // writes the previous value back as accesschk_.
    String lastIndexed = startTime;
    String start_date = "";
    int index = 0;
    int autoDocCount = 0;
    CheckpointInfo pc = null;
    String pcValue = null;
    String tenant = "";
    int nbSlices = 1;
    IndexingServiceXL indexingService= null;
    // Starts as true: if the host check never runs, the accesschk_ checkpoint is not advanced at
    // the end.
    boolean isAtleastOneCVHostDown = true;
    ProgressMonitor pm = null;

    try {
      try {
        start_date = IndexingUtils.now(ctx);
        tenant = Config.getTenant(ctx);
        indexingService = IndexingServiceXL.makeIndexingService(tenant, config, papi);
        // Checked once up front; a down host does not stop the run but blocks the accesschk_
        // checkpoint update at the end.
        isAtleastOneCVHostDown = indexingService.isAtleastOneCVHostDown(ctx);

        if(isAtleastOneCVHostDown) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "At least one CV Host is down! CheckPoint:{} will not be updated for tenant: {}!", "accesschk_", tenant);
        }
        pm = new IndexingProgressMonitor(ctx, new LatticeTypeProcessor(true), indexingService);
        indexingService.startPushSession(ctx);
        String indexStatus = pm.getIndexingStats("acl", false);

        //is it already running?
        if (null != indexStatus && !indexStatus.isEmpty()) {
          // Only the crawler status is consulted; a stored status with the same code
          // ModifyVaultStatsRunning passes to printStatus means another run is active, so this one
          // flags errors and returns without touching anything.
          IndexStats stats = IndexStats.parseIndexStats(ctx, indexStatus, "");
          if (stats.crawlerStatus == 6) {
            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "An indexing operation is already running for accesslists on tenant:{}, so "
            		+ " cannot start another one. Please wait for that other operation to finish.", tenant);
            setErrorsFound();
            return;
          }
        }

        // set indexing status
        this.ModifyVaultStatsRunning(pm, "acl", mode, startTime,
            IndexingUtils.mxNormalToGMT(ctx, start_date));
        // The running status must reach the index before any access list is touched; if that
        // cannot be confirmed, the status is removed again and nothing is processed.
        if (!indexingService.waitForAllPostsToBeDone(ctx)) {
          String msg =
              "Could not confirm that 'Running' checkpoint has been posted for accesslist"
                  + " processing on tenant: " + Config.getTenant(ctx) + "; Will not process"
                  + " accesslists for now! Please refer to crawler logs for specific details!";
          Log.OLOGGER.error(Log.getTenantMarker(tenant), msg);
          RemoveVaultStatus(pm, "acl");
          setErrorsFound();
          return;
        }
      } catch (MatrixException me) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during crawling of accesslists on tenant:{}", tenant, me);
        throw me;
      } catch (PushAPIException pe) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while starting Push Session during indexation of accesslists on tenant:{}", tenant, pe);
        throw pe;
      }

      List<String> accessListNames = new ArrayList<String>();
      List<Document> accessDocs = new ArrayList<Document>();
      long startTotal = System.currentTimeMillis();
      long postTime = 0;

      // Incremental runs list only access lists modified after the previous accesschk_ value minus
      // 10 seconds, so the last 10 seconds before that checkpoint are covered again; full runs
      // leave the filter empty and list every access list.
      String modifiedSince = "";
      if(!state.fullIndex)
        modifiedSince = IndexingUtils.diffTimeFromTime(ctx, nextAccessCheckPoint, Calendar.SECOND, 10);

      // Names come back through the list argument; a failed query is only logged, leaving the list
      // empty or partial.
      fetchAccessListNames(modifiedSince, accessListNames);

      if (Log.BLOGGER.isDebugEnabled()) {
        Log.BLOGGER.debug(Log.getTenantMarker(tenant),
          "Fetching accesslists for tenant:{} with modified time(previous accesschk_ checkpoint - 10s): {}; Processing accesslists: {}", tenant,
            modifiedSince, accessListNames.size());
      }

      if (Log.BLOGGER.isDebugEnabled()) {
        Log.BLOGGER.debug(Log.getTenantMarker(tenant),
          "Fetching accesslists for tenant:{} with modified time(previous accesschk_ checkpoint - 10s): {}; Processing accesslists: {}", tenant,
            modifiedSince, accessListNames.stream().collect(Collectors.joining(",")));
      }

      // Nothing to do: the running status is cleared and the push session closed, and no
      // checkpoint is written, so the next run filters from the same accesschk_ value.
      if (accessListNames.isEmpty()) {
        try {
          if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant),
              "No accesslists to process on tenant:{}. Removing status checkpoints for accesslist!", tenant);
          }
          RemoveVaultStatus(pm, "acl");
          if(null != indexingService) {
            indexingService.stopPushSession(ctx);
          }
        } catch (MatrixException e) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to remove checkpoint for accesslist on tenant:{}", tenant, e);
          setErrorsFound();
          throw e;
        }
        return;
      }

      ArrayList<String> sliceNumbers = new ArrayList<>(config.getCrawlerConfig().getConnections().keySet());
      Collections.sort(sliceNumbers);

      // Now we need to know how chunky we wish to be (i.e. how many datasource
      // slices) we have
      Collection<Connection> connections = config.getCrawlerConfig().getAllConsoUrlConnectionMapping().values();
      // The slice count is read from the first connection in the mapping and used only in the
      // accessListStats line; an empty mapping throws here and lands in the outer catch.
      Connection demo = connections.toArray(new Connection[0])[0];
      nbSlices = demo.getNBSlices();

      int steps = 0;
      List<String> tempAccessNames = new ArrayList<>();

      // remove any existing access lists (but only if incremental)
      if(!state.fullIndex) {
        // Incremental runs delete each listed access list before re-adding it, under the name plus
        // tenant, under the full eno:acl URI, and for the default list also under the oid prefix
        // "1". A delete failure is logged per list and the loop continues.
        Log.BLOGGER.info(Log.getTenantMarker(tenant), "For tenant: {}, deleting accesslists: {}", tenant, accessListNames.stream().collect(Collectors.joining(",")));
        for(String accessListName : accessListNames) {
          accessListUri = XLSynchronizer.ACL_URI_PREFIX + accessListName + tenant;
          try {
            // the default access list may also be indexed under its oid "1"
            if (accessListName.equals(DEFAULT_ACL_NAME)) {
              papi.deleteDocumentsWithPrefix("1", true);
            }
            papi.deleteDocumentsWithPrefix(accessListName+ tenant, true);
            papi.deleteDocumentsWithPrefix(accessListUri, true);
          } catch (Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "PAPI delete document root path exception on uri {}; tenant: {}", accessListUri, tenant, e);
          }
        }

        // Deletes are committed before new documents are posted; a failed post aborts the whole
        // run through the outer catch, while an unconfirmed wait skips the sync and goes on.
        if(!accessListNames.isEmpty() && indexingService.waitForAllPostsToBeDone(ctx)) {
          if(indexingService.isPostFailed(ctx)) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Deletion of accesslists has failed for tenant: {}", tenant);
            throw new Exception("Deletion of accesslist has failed for tenant: " + tenant);
          }
          papi.sync();
          if(Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Completed deletion of accesslists for tenant: {}", tenant);
          }
        }
      }
      // Fetches the contents of a batch of access list names into AccessList objects.
      ValidateIndexAclAddsDeletes dataProcessor = new ValidateIndexAclAddsDeletes();

      for (String accessListName : accessListNames) {
        // Names are gathered until their count reaches a multiple of the CV chunk size or the last
        // name, then fetched together: with chunk size 100 and 250 names the fetches happen after
        // names 100, 200 and 250.
        tempAccessNames.add(accessListName);
        steps++;
        // Process in chunks of the CV chunk size
        if ( (steps % this.config.getCrawlerConfig().getCvChunkSize() != 0) && (steps != accessListNames.size())) {
          continue;
        }

        // Let's fetch a chunk of accesslists together
        List<AccessList> accessLists = new ArrayList<>();
        // One fetch per batch of names; the result list is fresh for each batch.
        dataProcessor.fetchAccessList(ctx, tenant, tempAccessNames, accessLists);
        // on the last chunk of an unfiltered fetch, add the default accesslist "<0x1>" with following defaults
        if (steps == accessListNames.size() && modifiedSince.isEmpty()) {
          // The synthetic default list gets one show entry and one read entry, both under pass
          // maybeYes with the all-wildcard entry, which addMetasForAccess turns into
          // any|any|any|any|any|any|any. It is added only on the last batch of an unfiltered
          // listing, so incremental runs with a modified filter do not re-add it.
          AccessList al = new AccessList();
          al.name = DEFAULT_ACL_NAME;
          al.oid = "1";
          al.modified = "01/01/1971 00:00:00 AM";
          al.originated = "01/01/1971 00:00:00 AM";
          AccessInfo inf = new AccessInfo("maybeYes", "*|*|*|???|*");
          al.showAccessList.add(inf);
          al.readAccessList.add(inf);
          accessLists.add(al);
        }

        // Let's process each accesslist individually
        for (AccessList accessList : accessLists) {
          int accessCount = 0;
          // URI base for this list; the pass is appended per document below.
          accessListUri = XLSynchronizer.ACL_URI_PREFIX + accessList.name + tenant;
          // Groups show and read entries by pass so each pass yields one document holding both
          // kinds; read entries carry the mxreadentry prefix in the shared list, and the prefix is
          // stripped again when metas are written.
          Map<String, List<String>> accessMap = new HashMap<String, List<String>>();
          List<String> accessRights;
          /* loop through the "Show" access list */
          for (AccessInfo info : accessList.showAccessList) {
            /* append pass and entry to old list */
            accessRights = accessMap.get(info.pass);
            if (accessRights == null) {
              accessRights = new ArrayList<String>();
            }
            accessRights.add(info.entry);
            accessMap.put(info.pass, accessRights);
          }
          /* loop through the "Read" access list */
          for (AccessInfo info : accessList.readAccessList) {
            /* flag the entry as read and append pass and entry to old list */
            accessRights = accessMap.get(info.pass);
            if (accessRights == null) {
              accessRights = new ArrayList<>();
            }
            accessRights.add("mxreadentry" + info.entry);
            accessMap.put(info.pass, accessRights);
          }
          // One document per pass: with list A, tenant T and pass P the URI is eno:acl:AT/P.
          for (String pass : accessMap.keySet()) {
            accessCount++;
            autoDocCount++;

            StringBuilder builder = new StringBuilder(accessListUri).append(PATH_SEPARATOR).append(pass);
            Document autoDoc = new Document(builder.toString(), null);
            // Each document gets a fresh stamp when it is built.
            autoDoc.setStamp(StampHelper.generateDocumentStamp());

            for (final String accessEntry : accessMap.get(pass)) {
              boolean readEntry = false;
              String entry = accessEntry;
              // An entry counts as read when it contains the marker; the marker's length is cut
              // off the front to recover the raw entry.
              if (entry.indexOf("mxreadentry") != -1) {
                readEntry = true;
                entry = entry.substring("mxreadentry".length());
              }
              addMetasForAccess(autoDoc, entry, readEntry);
            }

            // With the new indexed security the owner value mxov is the list name, except for the
            // default list, which keeps its oid "1"; otherwise the oid is used for every list.
            if (Config.useNewIndexedSecurity() && !accessList.name.equals(DEFAULT_ACL_NAME)) {
              autoDoc.addMeta("mxov", accessList.name);
            } else {
              autoDoc.addMeta("mxov", accessList.oid);
            }
            // Dates are reformatted from the context's normal date pattern to the CV date format
            // before being stored.
            autoDoc.addMeta("originated",
                IndexingUtils.convertDate(RuleProcessorUtil.DATE_TIME_FORMATTER_CV,
                    DateTimeFormatter.ofPattern(IndexingUtils.initMxNormalDateFormat(ctx).toPattern()),
                    accessList.getOriginated(), RuleProcessorUtil.escapeFieldName("originated"), false));
            autoDoc.addMeta("modified",
                IndexingUtils.convertDate(RuleProcessorUtil.DATE_TIME_FORMATTER_CV,
                    DateTimeFormatter.ofPattern(IndexingUtils.initMxNormalDateFormat(ctx).toPattern()),
                    accessList.getModified(), RuleProcessorUtil.escapeFieldName("modified"), false));
            // Access list documents themselves are visible to everybody and are tagged with the
            // tenant and acl=true.
            IndexingHelper.addEverybodySecurityToDocument(autoDoc);
            autoDoc.addMeta("tenant", tenant);
            autoDoc.addMeta("acl", TRUE);

            // check if the access is on FTS or not
            try {
              // Every access document is offered to the ALL_ACL service. A pass without "Local"
              // also goes to ACL_FTS with the pass as mxpass. For a pass containing Local, mxpass
              // keeps only the text before it, so PLocal becomes P, and the document is not
              // offered to ACL_FTS.
              AvailableService.makeDocumentAvailable(AvailableService.Service.ALL_ACL, autoDoc);
              if (pass.indexOf("Local") == -1) {
                autoDoc.addMeta("mxpass", pass);
                AvailableService.makeDocumentAvailable(AvailableService.Service.ACL_FTS, autoDoc);
              } else {
                autoDoc.addMeta("mxpass", pass.substring(0, pass.indexOf("Local")));
              }
            } catch (Exception e) {
              // A failure while setting availability is only logged; the document is still typed
              // and queued below.
              Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to build acl uri (" + builder + ") ; pass (" + pass + ")");
            }

            PushAPITransformationHelpers.setType(autoDoc, StructureGraph.DocumentType.ACCESSLIST.toString());
            accessDocs.add(autoDoc);
            index++;

            // Posts whenever the running document count reaches a multiple of the CV chunk size;
            // postAccessDocs empties the list, so each post sends only the documents built since
            // the previous one.
            if (index % this.config.getCrawlerConfig().getCvChunkSize() == 0) {
              long timeSpentForBulkPost = System.currentTimeMillis();
              postAccessDocs(tenant, papi, accessDocs);
              postTime += (System.currentTimeMillis() - timeSpentForBulkPost);
            }
          } // loop for pass
        } // loop for acces list

        // Cleared so the next batch starts a fresh name group.
        tempAccessNames.clear();
      }
      accessListNames.clear();

      long timeSpentForBulkPost = System.currentTimeMillis();
      // Posts the remainder left below the chunk size.
      if (!accessDocs.isEmpty()) {
        postAccessDocs(tenant, papi, accessDocs);
      }
      postTime += (System.currentTimeMillis() - timeSpentForBulkPost);
      long timeSpentForcrawling = System.currentTimeMillis() - startTotal;
      if(Log.OLOGGER.isDebugEnabled())
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"IndexStats :::: accessListStats: {}; {}; {}; {}", nbSlices, autoDocCount, timeSpentForcrawling, postTime);
      // Monitoring line fields in order: slice count, documents built, total milliseconds,
      // milliseconds spent posting.
      FTSUsageMonitor.addMonitoringStats("IndexStats :::: accessListStats: "+nbSlices+MONITORING_SEPARATOR+autoDocCount+MONITORING_SEPARATOR+timeSpentForcrawling+MONITORING_SEPARATOR+postTime);

      try {
        // Only when all posts finished is the commit confirmed under accesschk_ with the time
        // captured at the start, and only then does lastIndexed move to newCheckpoint; a failed
        // post throws into the outer catch, and an unconfirmed wait keeps the old value.
        if (null != indexingService && indexingService.waitForAllPostsToBeDone(ctx)) {
          if(indexingService.isPostFailed(ctx)) {
            String msg = "At least one CV post has failed while processing accesslists of tenant: "
                + tenant + "; Please refer to crawler logs for specific details!";
            Log.OLOGGER.error(Log.getTenantMarker(tenant), msg);
            throw new Exception(msg);
          }
          indexingService.confirmCVDocsCommit(ctx,
              IndexingUtils.computeCheckpointPrefix(ctx), "accesschk_", "acl", currentIndexingTime);
          lastIndexed = newCheckpoint;
        }

        // Index Complete
        this.ModifyVaultStatus(pm, autoDocCount, "acl", IndexStats.printMode(state.fullIndex),
            IndexingUtils.mxNormalToGMT(ctx, start_date), IndexingUtils.mxNormalToGMT(ctx, start_date),
            IndexingUtils.mxNormalToGMT(ctx, IndexingUtils.now(ctx)), IndexStats.printStatus(3),
            IndexStats.printStatus(3), true);
        // The session stops after the Complete status; a failure in either only flags errors and
        // falls through to the checkpoint writes.
        if(null != indexingService) {
          indexingService.stopPushSession(ctx);
        }
      } catch (MatrixException e) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "For tenant: {}, unable to push internalDate document for accesslist!", tenant, e);
        setErrorsFound();
      } catch (PushAPIException e) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "For tenant: {}, unable to stop CV session and push internalDate document for accesslist!",
            tenant, e);
        setErrorsFound();
      }
      //update the checkpoint if no CV Host is down/inactive
      if(!isAtleastOneCVHostDown){
        // With no down host, accesschk_ takes lastIndexed, which is newCheckpoint after a
        // confirmed commit and startTime otherwise.
        papi.setCheckpoint(lastIndexed, checkPointPrefix + "accesschk_", false);
      } else {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "CV Host Mismatch Found! CheckPoint:{} will not be updated for tenant: {}!", "accesschk_", tenant);
      }
      // The serial checkpoint is written on success whatever the host state.
      papi.setCheckpoint(serialCheckPoint, "serial", false);
    } catch (final Exception eall) {
      setErrorsFound();
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error in processing accesslist on tenant: {}", tenant, eall);

      // Writes a Stopped status under the acl key, with startTime kept as last successful index;
      // if all retries fail, the serial checkpoint is left unset.
      if (!setCriticalStopCheckPoint(ctx, state.fullIndex, new LatticeTypeProcessor(true), "acl", startTime, start_date)) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while setting status for accesslists on tenant: {}. Failed to change crawler/index status to {}",
            tenant, "Stopped",
            eall);
        return;
      } else {
        try {
          if(Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Critical stop checkpoint was set correctly for acls on tenant:{}. Setting serial checkpoint now!", tenant);
          }
          papi.setCheckpoint(serialCheckPoint, "serial", false);
        } catch (PushAPIException e) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to set serial checkpoint with value:{} on tenant:{}", serialCheckPoint, tenant, e);
        }
      }
    }
  }

  /**
   * Re-runs indexing for a vault from its datasets. SXI_RESUME_SEARCHINDEX_TYPE selects the
   * source: UPDATE hands off to updateSearchIndexSynchronize after committing any open
   * transaction, while FULL or PARTIAL consume each requested partition type through a
   * DataSetConsumerImpl and merge the results. The vault checkpoint is set only when
   * createNewCheckPoint returns a non-empty value. The method returns an empty string in both
   * branches.
   */
  public String resumeSearchIndexSynchronize(PushAPI papi, SXICrawlVaultInfo vinfo, LatticeTypeProcessor latticeTypeProcessor, EnumSet<CrawlDataSet.PartitionType> types)
      throws MatrixException, IndexRunningException {
    String newCheckPoint;
    final String tenant = vinfo.getTenant();
    final String org_vault = vinfo.getVault();
    final String vault = org_vault;
    final String checkpointPrefix = vinfo.getCheckPointPrefix() + SynchronizationEngine
        .getCheckPointPrefix(tenant, latticeTypeProcessor.getLatticeType());
    final String checkPointName = checkpointPrefix + org_vault;
    // Minimum and maximum of the vault's checkpoints as gathered in vinfo: the minimum is restored
    // on failure and written as last index in the running status, the maximum as its start.
    String last_successful_index = vinfo.getMinCheckPoints(checkPointName);
    final String serialCheckPoints = vinfo.getNextSerialCheckPoints(checkPointName);
    String last_indexed = vinfo.getMaxCheckPoints(checkPointName);
    IndexingResult result = null;
    final String dataSetRootPath = config.getCrawlerConfig().getDataSetRootPath();

    ProgressMonitor pm = new IndexingProgressMonitor(ctx, latticeTypeProcessor);
    String indexStatus;
    try {
      indexStatus = pm.getIndexingStats(org_vault, false);
    } catch(final Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while getting indexing stats on vault \"{}\"", org_vault, e);
      throw new MatrixException(e);
    }
    String startDate = IndexingUtils.now(ctx);

    //is it already running?
    if (null != indexStatus && !indexStatus.isEmpty()) {
      // A stored status carrying the running code makes this call throw IndexRunningException
      // before any status or checkpoint is written.
      IndexStats stats = IndexStats.parseIndexStats(ctx, indexStatus, last_successful_index);
      if (null != stats && stats.crawlerStatus == 6) {
        throw new IndexRunningException("An indexing operation is already running on vault '" + org_vault + "',"
            + " cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
      }
    }

    // what kind of type should we be? (which defines how the underlying data is going to be pulled out)
    // the value is trimmed and uppercased before lookup
    final String resumeType = System.getenv("SXI_RESUME_SEARCHINDEX_TYPE");
    // Unset or empty means FULL; for any other value, a null lookup result falls back to FULL
    // below after both error lines are logged.
    IndexType indexType = (resumeType != null && !resumeType.isEmpty()) ?
        IndexType.getIndexType(resumeType.trim().toUpperCase()) : IndexType.FULL;

    if (null == indexType) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Resume searchindex value not supported! Defaulting to resume searchindex for FULL Index DataSets! Found resume searchindex type for environment variable:'{}'; value:'{}'!",
          "SXI_RESUME_SEARCHINDEX_TYPE", resumeType);
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Possible resume searchindex value for environment variable:'{}' is one of [{},{},{}]!",
          "SXI_RESUME_SEARCHINDEX_TYPE", IndexType.FULL.toString(), IndexType.PARTIAL.toString(), IndexType.UPDATE.toString());
      indexType = IndexType.FULL;
    }

    DataSetConsumerImpl dsc = null;
    //if update operation, just process as an automatic update.
    if (IndexType.UPDATE.equals(indexType)) {
      // An open transaction is committed first because the update flow starts its own transaction
      // with ctx.start.
      if (ctx.isTransactionActive()) {
        ctx.commit();
      }
      newCheckPoint = updateSearchIndexSynchronize(papi, vinfo, latticeTypeProcessor, types);
    } else {
      // Mode code 2 for FULL and 1 otherwise, the same codes the start flow writes for full and
      // incremental runs.
      int indexMode = IndexType.FULL.equals(indexType) ? 2 : 1;
      try {
        // The context is built for the vault with FULL deciding its full flag and the configured
        // number of concurrent crawlers; try-with-resources closes it on every exit.
        try (final IndexingContextXL c = IndexingContextXLFactory
            .make(ctx, config, org_vault, latticeTypeProcessor.getLatticeType(), IndexType.FULL.equals(indexType),
                false, true, config.getCrawlerConfig().getConcurrentCrawlersCount(), true)) {

          //update stats
          this.ModifyVaultStatsRunning(pm, org_vault, indexMode, last_successful_index, last_indexed);

          boolean firstDataSetType = true;
          result = new IndexingResult(null, 0, false);
          for (PartitionType datasetType : types) {
            if(Log.BLOGGER.isDebugEnabled()) {
              Log.BLOGGER.debug(Log.getTenantMarker(tenant), 
                  "Started resume indexation for tenant:{}; vault: {}; latticeType: {}; partition type: {}; dataset:{}", tenant, vault, latticeTypeProcessor.getLatticeType().toString(), datasetType.toString(), dataSetRootPath);
            }
            // Thread-level checkpoints left by the previous partition type are cleared before each
            // later type; the first type starts from whatever is stored.
            if (!firstDataSetType) {
              if(Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Cleaning up thread level vault checkpoints for partition type: {}; vault: {}; latticeType: {}", datasetType, org_vault, latticeTypeProcessor.getLatticeType());
              }
              cleanupThreadLevelVaultCheckPoint(c);
            }
            dsc = new DataSetConsumerImpl(papi, c, datasetType);
            IndexingResult ir = dsc.startUpConsumer();

            if(Log.BLOGGER.isDebugEnabled()) {
              Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Indexing Result for partition type: {}; vault: {}; latticeType: {} is {}", datasetType, org_vault, latticeTypeProcessor.getLatticeType(), ir);
            }

            firstDataSetType = false;

            // The result of a partition type with no objects is dropped entirely, including its
            // error flag; otherwise errors are ORed, counts added and the later of the two
            // last-indexed dates kept.
            if (ir.getNumberOfObjects() > 0) {
              result.setErrorsFound(result.isErrorsFound() || ir.isErrorsFound());
              result.setNumberOfObjects(result.getNumberOfObjects() + ir.getNumberOfObjects());
              result.setLastIndexed(IndexingUtils.latestGMTDate(ctx, result.getLastIndexed(), ir.getLastIndexed()));

              //ONLY report errors from processing one of these
              if (ir != null && ir.isErrorsFound()) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during resume searchindex of tenant:{}; vault:{}; latticeType:{}; partitionType:{}", c.getTenant(),
                  c.getVault(), c.getLatticeType(), datasetType);
              }
            }
            if(Log.BLOGGER.isDebugEnabled()) {
              Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Completed resume indexation for tenant:{}; vault: {}; latticeType: {}; partition type: {}; dataset: {}; overall IndexingResult: {}", tenant, vault, latticeTypeProcessor.getLatticeType().toString(), datasetType.toString(), dataSetRootPath, result);
            }
          }
          //update checkpoint at the end
          newCheckPoint = createNewCheckPoint(pm, result, vinfo, latticeTypeProcessor);
          // createNewCheckPoint also writes the final status and throws when the merged result has
          // errors, which sends the flow to the catch below.
          if (newCheckPoint != null && !newCheckPoint.isEmpty()) {
            papi.setCheckpoint(newCheckPoint, checkPointName, false);
          }
          papi.setCheckpoint(serialCheckPoints, "serial", false);
        } catch (final Exception e) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during resume indexation for vault: {}; LatticeType: {}; tenant:{}; partition types: [{}]; dataset:{}; Changing crawler/index status to {}",
              vault, latticeTypeProcessor.getLatticeType().toString(), tenant, types.stream().map(Object::toString).collect(Collectors.joining(",")), dataSetRootPath, IndexStats.printStatus(4), e);
          // On failure the vault checkpoint is put back to its minimum value and a Stopped status
          // is written; the serial checkpoint is advanced only if that status write succeeded.
          setErrorsFound();

          // Reset Checkpoint
          try {
            // revert the checkpoint to last_successful_index.
            papi.setCheckpoint(last_successful_index, checkPointName, false);
          } catch (final PushAPIException e2) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while reverting vault checkpoint: {} to {}. Please validate this vault's index using \"validate searchindex\" command.", checkPointName, last_successful_index, e);
          }

          if (!setCriticalStopCheckPoint(ctx, state.fullIndex, latticeTypeProcessor, vault, last_successful_index, startDate)) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during resume indexation while changing indexation status for vault: {}; LatticeType: {}; tenant:{}; partition types: [{}]; dataset:{}; Failed to change crawler/index status to {}",
                vault, latticeTypeProcessor.getLatticeType().toString(), tenant, types.stream().map(Object::toString).collect(Collectors.joining(",")), dataSetRootPath, "Stopped",
                e);
          } else {
            try {
              if(Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Critical stop checkpoint was set correctly for latticeType:{}; vault:{} on tenant:{}. Setting serial checkpoint now!", latticeTypeProcessor.getLatticeType(), vinfo.getVault(), tenant);
              }
              papi.setCheckpoint(serialCheckPoints, "serial", false);
            } catch (PushAPIException e2) {
              Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to set serial checkpoint with value:{} for latticeType:{}; vault:{} on tenant:{}", serialCheckPoints, latticeTypeProcessor.getLatticeType(), vinfo.getVault(), tenant, e2);
            }
          }
        }
      } catch (final Throwable mainError) {
        // Any throwable, including one raised inside the catch block above, closes the consumer
        // before propagating; the normal path closes it after this try.
        if (null != dsc) {
          try {
            dsc.close();
          } catch (Exception closeError) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while closing dataset consumer during resume searchindex operation!", closeError);
          }
        }
        throw mainError;
      }
      if (null != dsc) {
        try {
          dsc.close();
        } catch (Exception closeError) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while closing dataset consumer during resume searchindex operation!", closeError);
        }
      }
    }
    return "";
  }
  
  /**
   * Builds content datasets for the MIB_ALL_VAULTS entry on one executor thread and returns
   * without waiting. For each checkpoint prefix (vaultchk_ selects business objects, any other
   * prefix relationships), it sets event-monitor flags and builds only in full or plain
   * incremental runs. Creation is recorded as successful unless a MatrixException occurs, and a
   * POISON partition tagged with the prefix's position is queued. A MatrixException while creating
   * the priority queue is logged and nothing is submitted.
   */
  @Override
  public void synchronizeMIBDataSets(final SXIThreadPoolExecutor executor,
                                     final PushAPI papi,
                                     final List<SXICrawlVaultInfo> allSXICrawlVaultInfo,
                                     final List<String> checkPointPrefixes) throws MatrixException {

    try {
      PartitionPrioritizer partitionPQ = new PartitionPrioritizer(ctx, true);
      partitionPQ.makePartitionPriorityQueue(config.getCrawlerConfig());

      // Create the frame context for this worker thread.
      final Context frameContext = ctx.getFrameContext("MIBDataSetBuilder");
      // The frame context belongs to the worker and is closed in its finally block once all
      // prefixes are done.
      executor.submit(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          long startTime = System.currentTimeMillis();

          try {
            final IndexingActionXL indexingActionXL = new IndexingActionXL(frameContext, config, papi);

            for (final SXICrawlVaultInfo vinfo : allSXICrawlVaultInfo) {
              if(!"MIB_ALL_VAULTS".equals(vinfo.getVault())) {
                continue;
              }
              
              // Position of the current prefix, passed to the builder and the POISON bean; an
              // AtomicInteger is used because the lambda cannot reassign a local variable.
              AtomicInteger latticeTypeIndex = new AtomicInteger(0);

              checkPointPrefixes.forEach(prefix -> {
                LatticeTypeProcessor latticeTypeProcessor = prefix.equals("vaultchk_") ? new LatticeTypeProcessor(true) : new LatticeTypeProcessor(false);
                try {
                  checkForEventMonitorAddsDeletes(frameContext, vinfo, latticeTypeProcessor.getLatticeType());

                  // content datasets are built in full mode and in plain incremental mode
                  if (state.fullIndex
                      || (!state.fullIndex && !state.resumeSearchIndex && !state.updateSearchIndex)) {
                    // Resume and update runs skip the build but still mark creation successful and
                    // still queue POISON.
                    indexingActionXL.buildMIBDataSets(true,
                        state.updateSearchIndex,
                        state.resumeSearchIndex,
                        vinfo.getVault(),
                        latticeTypeIndex.get(),
                        latticeTypeProcessor);
                  }
                  vinfo.setDataSetCreationStatus(latticeTypeProcessor.getLatticeType(), true);
                } catch (MatrixException ex) {
                  Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while creating content dataset for vault:{}; latticeType:{}. Skipping it!", vinfo.getVault(),latticeTypeProcessor.getLatticeType().toString(), ex);
                  vinfo.setDataSetCreationStatus(latticeTypeProcessor.getLatticeType(), false);
                } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                } finally {
                  try {
                  // The POISON bean is queued whether the build succeeded, failed or was
                  // interrupted, so every processed prefix ends with one unless queuing it fails,
                  // which is only logged.
                  partitionPQ.addPartitionToPartitionPriorityQueue(config.getCrawlerConfig(),
                      new PartitionPriorityBean("POISON", CrawlDataSet.PartitionType.INIT.getId(),
                      "low", vinfo.getVault(), latticeTypeProcessor.getLatticeType(),
                          latticeTypeIndex.get(), Integer.MAX_VALUE));
                  } catch (MatrixException e) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while adding poison to the content partition priority queue", e);
                  }
                }

                latticeTypeIndex.getAndIncrement();
              });
            }
          } catch (final Exception ex) {
            throw ex;
          } finally {
            if (Log.OLOGGER.isDebugEnabled()) {
              Log.BLOGGER.info(Log.getTenantMarker(tenant), "Crawler_Stats:::::Total content dataset creation time(in ms): {}", System.currentTimeMillis() - startTime);
            }
            if (null != frameContext) {
              frameContext.close();
            }
          }
          return null;
        }
      });
    } catch (final MatrixException ex) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during synchronization of datasets", ex);
    }
  }
  
  /**
   * Builds datasets for every vault except MIB_ALL_VAULTS on one executor thread and returns
   * without waiting. Event-monitor flags are computed on the calling thread first. The worker then
   * builds for each vault and prefix when the run is full, an update, or an incremental run whose
   * vault does not use the event monitor for adds and mods. It then records creation status and
   * queues a POISON partition carrying the vault id.
   */
  @Override
  public void synchronizeDataSets(final SXIThreadPoolExecutor executor,
                                  final PushAPI papi,
                                  final List<SXICrawlVaultInfo> allSXICrawlVaultInfo,
                                  final List<String> checkPointPrefixes) throws MatrixException {
    try {
      PartitionPrioritizer partitionPQ = new PartitionPrioritizer(ctx, false);
      partitionPQ.makePartitionPriorityQueue(config.getCrawlerConfig());

      // the vaults' synchronization reads the event monitor choice as soon as the build is handed on: make it first
      for (final SXICrawlVaultInfo vinfo : allSXICrawlVaultInfo) {
        for (String prefix : checkPointPrefixes) {
          if (!"MIB_ALL_VAULTS".equals(vinfo.getVault())) {
            // Prefix vaultchk_ selects business objects and any other prefix relationships, the
            // same rule the worker applies.
            checkForEventMonitorAddsDeletes(ctx, vinfo, new LatticeTypeProcessor(prefix.equals("vaultchk_")).getLatticeType());
          }
        }
      }

      // Create the frame context for this worker thread.
      final Context frameContext = ctx.getFrameContext("DataSetBuilder");
      executor.submit(new Runnable() {
        @Override
        public void run() {
          long startTime = System.currentTimeMillis();

          try {
            for (final SXICrawlVaultInfo vinfo : allSXICrawlVaultInfo) {
              if("MIB_ALL_VAULTS".equals(vinfo.getVault())) {
                continue;
              }
              
              for (String prefix : checkPointPrefixes) {
                LatticeTypeProcessor latticeTypeProcessor = prefix.equals("vaultchk_")
                        ?new LatticeTypeProcessor(true):new LatticeTypeProcessor(false);
                // Checkpoint name: vinfo's prefix, the lattice prefix, then the vault; its stored
                // query bounds incremental builds.
                String checkPointName = vinfo.getCheckPointPrefix() + prefix + vinfo.getVault();

                try {
                  final IndexingActionXL indexingActionXL = new IndexingActionXL(frameContext, config, papi);
                  // always build in full or update mode; incremental only when the event monitor is not used for adds/mods
                  if (state.fullIndex || state.updateSearchIndex
                      || (!state.fullIndex && !state.resumeSearchIndex
                          && !vinfo.useEventMonitorAddsMods(latticeTypeProcessor.getLatticeType().toString()))) {
                    String org_vault = vinfo.getVault();
                    int vaultId = vinfo.getVaultId();
                    // Update runs ignore the stored checkpoint query and pass an empty one.
                    String previous_checkpoint_query = state.updateSearchIndex ? "" : vinfo.getCheckPointQuery(checkPointName);
                    indexingActionXL.buildDataSets(state.fullIndex,
                            state.updateSearchIndex,
                            state.resumeSearchIndex,
                            org_vault,
                            vaultId,
                            state.types,
                            state.whereClause,
                            previous_checkpoint_query,
                            latticeTypeProcessor);
                  }

                  vinfo.setDataSetCreationStatus(latticeTypeProcessor.getLatticeType(), true);

                } catch (final MatrixException ex) {
                  Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while creating dataset for vault:{}; latticeType:{}. Skipping it!", vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString(), ex);
                  vinfo.setDataSetCreationStatus(latticeTypeProcessor.getLatticeType(), false);
                } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                } finally {
                  try {
                      partitionPQ.addPartitionToPartitionPriorityQueue(config.getCrawlerConfig(),
                              new PartitionPriorityBean("POISON",
                                      CrawlDataSet.PartitionType.INIT.getId(), "low",
                                      vinfo.getVault(), latticeTypeProcessor.getLatticeType(), vinfo.getVaultId(),
                                      Integer.MAX_VALUE));
                  } catch (MatrixException e) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while adding poison to the partition priority queue", e);
                  }
                }
              }
            }
          } catch (final Exception ex) {
            throw ex;
          } finally {
            if (Log.OLOGGER.isDebugEnabled()) {
              Log.BLOGGER.info(Log.getTenantMarker(tenant), "Crawler_Stats:::::Total dataset creation time(in ms) for all datasets: {}", System.currentTimeMillis() - startTime);
            }
            if (null != frameContext) {
              frameContext.close();
            }
          }
        }
      });
    } catch (final MatrixException ex) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during synchronization of datasets", ex);
    }
  }

  private void checkForEventMonitorAddsDeletes(Context ctx, SXICrawlVaultInfo vinfo, LatticeType latticeType) throws MatrixException {
    checkForEventMonitorAddsDeletes(ctx, vinfo, latticeType.toString());
  }
  
  /**
   * Decides, per vault and lattice type, whether incremental runs use the event monitor for
   * deletes and for adds/mods, and stores both flags in vinfo. Deletes need any output from the
   * check eventmonitor command; adds/mods also need the word modify in that output and the crawler
   * config enabling the event monitor. A set start date or a disabled event monitor turns both
   * off, and so does an unavailable PAPI service outside full and update runs.
   */
  private void checkForEventMonitorAddsDeletes(Context ctx, SXICrawlVaultInfo vinfo, String latticeType) throws MatrixException {
    // Check for DataSet creation event monitor info
    boolean list_adds_and_mods = false;
    boolean list_deletes = false;
    final String vault = vinfo.getVault();
    String status = "";
    // A Config obtained from the given context is used here, shadowing the field of the same name.
    Config config = Config.getInstance(ctx);
    CrawlerConfig cc = config.getCrawlerConfig();

    status = IndexingUtils.runCommand(ctx, "check $1", new String[] {"eventmonitor"});
    if (status.length() > 0) {
      list_deletes = Boolean.TRUE;
      if (status.indexOf("modify") >= 0 && cc.useEventMonitor()) {
        list_adds_and_mods = Boolean.TRUE;
      }
    }
    //disable event monitor if a start date is set or the event monitor is not used
    if((null != vinfo.getStartDate() && !vinfo.getStartDate().isEmpty()) || !cc.useEventMonitor()) {
      list_adds_and_mods = Boolean.FALSE;
      list_deletes = Boolean.FALSE;
    }

    if (!state.fullIndex && !state.updateSearchIndex) {
      try {
        // Only runs that are neither full nor update probe the services; full and update runs keep
        // the flags computed above.
        new IndexingServiceXL(this.tenant, config.getCrawlerConfig()).checkServices();
      } catch (MatrixException e) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while checking PAPI client services! Ignoring event monitor during incremental indexation for vault: {}", vault, e);
        list_adds_and_mods = Boolean.FALSE;
        list_deletes = Boolean.FALSE;
      }
    }

    vinfo.setEventMonitorDeletes(latticeType, list_deletes);
    vinfo.setEventMonitorAddsMods(latticeType, list_adds_and_mods);
      if(Log.BLOGGER.isDebugEnabled()) {
        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Indexation type full:{}, update:{}; Using event monitor for add/mods: {}; deletes: {} on vault: {}", state.fullIndex, state.updateSearchIndex, Boolean.toString(list_adds_and_mods), Boolean.toString(list_deletes), vault);
      }
  }

  /**
   * Indexes one dataset partition. The previous count and last successful index come from the
   * stored checkpoint status, then a Running status is written, IndexingActionXL.run does the
   * work, and a Complete status follows. Outside update runs a positive result count is added to
   * the previous one: 120 stored and 30 new gives 150. Update runs pass a NullProgressMonitor
   * instead. Any exception writes a Stopped status with up to 16 attempts and is rethrown as
   * MatrixException.
   */
  @Override
  public IndexingResult synchronizePartition(PushAPI papi, String vault, String previousCheckPointValue, String dataSetId, String partitionId, PartitionType type, String checkPointPrefix, LatticeTypeProcessor latticeTypeProcessor) throws MatrixException {
    IndexingResult result = null;
    String lastSuccessfulIndex = "";
    int previous_number_of_objects = 0;
    String startDate = IndexingUtils.now(ctx);

    ProgressMonitor pm = state.updateSearchIndex ? new NullProgressMonitor() : new IndexingProgressMonitor(ctx, latticeTypeProcessor);
    final String checkPointName = checkPointPrefix + latticeTypeProcessor.getVaultCheckPointName(vault);

    try {
      if(Log.BLOGGER.isDebugEnabled()) {
        Log.BLOGGER.debug(Log.getTenantMarker(this.tenant), "Indexation will be started for dataSetId: {}; partitionId: {}; partitionType: {}; parentProcessName: {}; update: {};",
          dataSetId, partitionId, type.toString(), checkPointPrefix, state.updateSearchIndex);
      }

      final IndexingActionXL indexingActionXL = new IndexingActionXL(ctx, config, papi);
      CheckpointInfo cpi = papi.getCheckpoint(IndexingUtils.computeCheckpointPrefix(ctx) +latticeTypeProcessor.getVaultCheckPointName(checkPointName), false);
      String pcValue = null != cpi ? cpi.getValue() : null;
      if(null != pcValue && !pcValue.isEmpty()) {
        IndexStats stats = IndexStats.parseIndexStats(ctx, pcValue, "");
        lastSuccessfulIndex = stats.lastSuccessfulIndex;
        // Objects or relationships are counted according to the lattice type.
        previous_number_of_objects = latticeTypeProcessor.isBO() ? stats.number_of_objects : stats.number_of_rels;
      }
      result = new IndexingResult(null, 0, false);
      this.ModifyVaultStatus(pm, previous_number_of_objects, checkPointName,
              IndexStats.printMode(3), lastSuccessfulIndex,
              IndexingUtils.mxNormalToGMT(ctx, startDate), "",
              "Running", "Running",
              latticeTypeProcessor.isBO());
      
      result = indexingActionXL.run(pm, dataSetId, partitionId, type, checkPointPrefix, latticeTypeProcessor, vault, checkPointName, previousCheckPointValue);
      
      if (!state.updateSearchIndex && result.getNumberOfObjects() > 0) {
        result.setNumberOfObjects(previous_number_of_objects + result.getNumberOfObjects());
      }
      this.ModifyVaultStatus(pm, result.getNumberOfObjects(), checkPointName,
              IndexStats.printMode(3), result.getLastIndexed(),
              IndexingUtils.mxNormalToGMT(ctx, startDate), "",
              "Complete", "Complete",
              latticeTypeProcessor.isBO());
    } catch (Exception e) {
      if (!setCriticalStopCheckPoint(ctx, IndexStats.printMode(3), latticeTypeProcessor,
                  checkPointName, lastSuccessfulIndex, startDate, 15)) {
            Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Error while changing indexation status for checkpoint: {}; LatticeType: {}; Failed to change crawler/index status to {}",
                checkPointName, latticeTypeProcessor.getLatticeType().toString(), "Stopped",
                e);
          }
      throw new MatrixException(e);
    }

    return result;

}

  /**
   * Overload taking the mode from the full flag and allowing 15 retries.
   */
  private boolean setCriticalStopCheckPoint(
          Context ctx, boolean fullIndex, LatticeTypeProcessor latticeTypeProcessor, String checkpointName,
          String last_successful_index, String startDate) {
    return setCriticalStopCheckPoint(ctx, IndexStats.printMode(fullIndex), latticeTypeProcessor, checkpointName,
            last_successful_index, startDate, 15);
  }

  /**
   * Writes a Stopped status, or removes the status when there is no last successful index, trying
   * up to maxRetry+1 times with a one-second pause after each failure; with 15 that is 16
   * attempts. A new ProgressMonitor is made after every failure. Returns true once a write
   * succeeds and false when every attempt failed.
   */
  private boolean setCriticalStopCheckPoint(
          Context ctx, String currentIndexMode, LatticeTypeProcessor latticeTypeProcessor, String checkpointName,
          String last_successful_index, String startDate, int maxRetry) {
    int count = 0;
    ProgressMonitor pm = null;
    boolean abort = true;
    String tenant = "";
    while (count <= maxRetry && abort) {
      try {
        count++;
        if (null == pm) {
          pm = new IndexingProgressMonitor(ctx, latticeTypeProcessor);
        }
        if (null == last_successful_index) {
          RemoveVaultStatus(pm, checkpointName);
        } else {
          ModifyVaultStatus(pm, 0, checkpointName,
                  currentIndexMode, last_successful_index,
                  IndexingUtils.mxNormalToGMT(ctx, startDate),
                  IndexingUtils.mxNormalToGMT(ctx, IndexingUtils.now(ctx)), "Stopped",
                  "Stopped",
                  latticeTypeProcessor.isBO());
        }
        abort = false;
      } catch(final Exception err) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while updating the checkpoint for vault:{}; latticetype:{}; Will Retry!", checkpointName, Boolean.toString(latticeTypeProcessor.isBO()), err);
        pm = null;
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    return !abort;
  }

  @Override
  public void setStartDateOverride() {
    state.start_date_override = true;
  }

  /**
   * Writes to the shared state, so the flag outlives this synchronizer.
   */
  @Override
  public void setErrorsFound() {
    state.errors_found = true;
  }
  
  /**
   * add metadata entry for the access
   */
  public void addMetasForAccess(Document doc, String theEntry, boolean readEntry) {
    // node-level ACEs are separated with |
    StringTokenizer st = new StringTokenizer(theEntry, "|");
    // Rebuilds the entry field by field: fields 1 to 3 and any after 5 keep a trailing bar, field
    // 4 is split into its three characters only when it is exactly 3 long and is dropped
    // otherwise, and field 5 gets no trailing bar. Example: a|b|c|rwx|d becomes a|b|c|r|w|x|d.
    int index = 0;
    StringBuilder entry = new StringBuilder();
    while (st.hasMoreElements()) {
      index++;
      switch(index) {
        case 4:
          String right = (String)st.nextElement();
          if (right.length() == 3) {
            entry.append(right.charAt(0));
            entry.append("|");
            entry.append(right.charAt(1));
            entry.append("|");
            entry.append(right.charAt(2));
            entry.append("|");
          }
          break;
        case 5:
          // last token, no trailing separator
          entry.append(st.nextElement());
          break;
        default:
          entry.append(st.nextElement());
          entry.append("|");
      }
    }
    // Wildcards are replaced on the joined string, so each * or ? in any field becomes any, and
    // everything is lower-cased.
    final String token = entry.toString().replaceAll("(\\*|\\?)", "any").toLowerCase();
    // Show entries go to mxentry and read entries to mxreadentry on the same document.
    doc.addMeta((!readEntry) ? "mxentry" : "mxreadentry", token);
  }

  /**
   * Sends the collected documents in one addDocumentList call when posting is enabled, then
   * empties the list either way so callers can keep appending. A failure is rethrown as
   * RuntimeException, which synchronizeAccess's outer catch turns into a Stopped status.
   */
  private void postAccessDocs(final String tenant, final PushAPI api, final List<Document> accessDocs) {
    try {
      if (this.config.getCrawlerConfig().doPost()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),
          "For tenant:{}, accessDocs count:{}; posting access list docs: {}", tenant, accessDocs.size(), accessDocs.stream().map(Document::getUri).
                  collect(Collectors.joining(",")));
        api.addDocumentList(accessDocs.toArray(new Document[0]));
      }
      accessDocs.clear();
    } catch (final Exception e1) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"PAPI add document list exception!", e1);
      throw new RuntimeException(e1);
    }
  }
  
  /**
   * Does work only when vinfo has a checkpoint query for the vault; otherwise nothing runs and
   * null is returned. It starts a transaction and lets IndexingActionXL.update run the partition
   * types. The first result with errors becomes an exception. The transaction is committed in
   * every case, even after a failure, and all exceptions leave as MatrixException.
   */
  private String updateSearchIndexSynchronize(PushAPI papi, SXICrawlVaultInfo vinfo, LatticeTypeProcessor latticeTypeProcessor, EnumSet<PartitionType> types) throws MatrixException {
    final String checkPointName = vinfo.getCheckPointPrefix() + SynchronizationEngine
        .getCheckPointPrefix(tenant, latticeTypeProcessor.getLatticeType()) + vinfo.getVault();
    String previousCheckPointQuery = vinfo.getCheckPointQuery(checkPointName);
    try {
      if (null != previousCheckPointQuery) {
        try {
          ctx.start(false);
          final IndexingActionXL indexingActionXL = new IndexingActionXL(ctx, config, papi);
          for (IndexingResult ir : indexingActionXL
              .update(vinfo.getVault(), state.types, state.latticeTypes, latticeTypeProcessor, types)) {
            if (null != ir && ir.isErrorsFound()) {
              throw new MatrixException("errors found during data loading step!");
            }
          }
        } catch (Exception e) {
          throw e;
        } finally {
          if (ctx.isTransactionActive()) {
            ctx.commit();
          }
        }
      }
    } catch (Exception e) {
      throw new MatrixException(e);
    }
    return previousCheckPointQuery;
  }
  
  /**
   * Picks the vault's next checkpoint from the result and writes the final status, with min and
   * max the stored checkpoint extremes. No result: remove status, keep min. Zero objects: max if
   * min is set, else remove status. Objects with an empty last-indexed date outside
   * MIB_ALL_VAULTS: remove status. Otherwise min when last indexed equals max, else the earlier of
   * the two, so max T2 and last indexed T1 before T2 gives T1.
   */
  private String createNewCheckPoint(ProgressMonitor monitor, IndexingResult result, SXICrawlVaultInfo vinfo, LatticeTypeProcessor latticeTypeProcessor) throws MatrixException {
    String checkPointName = vinfo.getCheckPointPrefix() + SynchronizationEngine
        .getCheckPointPrefix(tenant, latticeTypeProcessor.getLatticeType()) + vinfo.getVault();
    String minCheckPoints = vinfo.getMinCheckPoints(checkPointName);
    String vault = vinfo.getVault();
    String startTime = vinfo.getMaxCheckPoints(checkPointName);
    String start_date = "";
    try {
      // The status lastindex is the maximum checkpoint converted to local time and back to GMT; if
      // the first conversion fails, the minimum checkpoint is used instead.
      start_date = IndexingUtils.gmtToLocal(ctx, vinfo.getMaxCheckPoints(checkPointName));
    } catch (Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to convert checkPoint:{} from GMT to Local.", vinfo.getMaxCheckPoints(checkPointName), e);
      start_date = minCheckPoints;
    }
    String newCheckPoint = minCheckPoints;
    boolean errors_found = false;
    
    int index = 0;
    try {
      if (result == null) {
        RemoveVaultStatus(monitor, vault);  //no errors and no datasets.
      } else {
        int numberOfObjects = result.getNumberOfObjects();
        errors_found = result.isErrorsFound();
        boolean removeStatuses = false;
        String end_date = IndexingUtils.now(ctx);
        if (numberOfObjects == 0) {
          //when there is no object found, use the end/maximum date of DS creation as checkpoint
          if(minCheckPoints != null && !"".equals(minCheckPoints)) {
            newCheckPoint = startTime;
            index = 0;
          } else {
            RemoveVaultStatus(monitor, vault);
            removeStatuses = true;
          }
        }
        else
         if (numberOfObjects > 0) {
           if (!"MIB_ALL_VAULTS".equals(vinfo.getVault()) && (result.getLastIndexed() == null || result.getLastIndexed().isEmpty())) {
            RemoveVaultStatus(monitor, vault);
            removeStatuses = true;
          } else {
            if(result.getLastIndexed().equals(startTime)) {
              newCheckPoint = minCheckPoints;
              if(Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "***result.last_indexed=start_index=" + startTime + " set checkpoint=start_index=" + newCheckPoint);
              }
            } else {
              if(Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "XLSynchronizer->createNewCheckPoint for vault: "+
                    latticeTypeProcessor.getVaultCheckPointName(vault) + " dates to compare: result.last_indexed=" + result.getLastIndexed() + " start_index=" + startTime);
              }
              newCheckPoint = IndexingUtils.earliestDate(ctx, result.getLastIndexed(), startTime);
              if(Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "XLSynchronizer->createNewCheckPoint for vault: "+ latticeTypeProcessor.getVaultCheckPointName(vault) +
                    " newCheckpoint=" + newCheckPoint);
              }
            }
            // The status count is the number of objects found in this run, not a running total.
            index = result.getNumberOfObjects();
          }
        }
        if (!removeStatuses) {
          if(Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Vault property has been updated for vault: {}. Setting crawler/index status to {}; Lattice Type: {}", vault, IndexStats.printStatus(3),
              latticeTypeProcessor.getLatticeType().toString());
          }
          String status = IndexStats.printStatus(3);
          String indexStatus = IndexStats.printStatus(3);
          String lastIndexed = IndexingUtils.mxNormalToGMT(ctx, start_date);
          // Resume runs record mode code 3, other runs the full or incremental mode; status and
          // index status both get code 3, the code the Complete paths use.
          this.ModifyVaultStatus(monitor, index, vault,
                  (state.resumeSearchIndex) ? IndexStats.printMode(3)
                          : IndexStats.printMode(state.fullIndex),
                  lastIndexed, startTime, IndexingUtils.mxNormalToGMT(ctx, end_date), status, indexStatus, latticeTypeProcessor.isBO());
        }
      }
    } catch (MatrixException e) {
      String err = "Error while setting checkpoint on vault: " + vault + "; tenant: " + Config.getTenant(ctx);
      Log.OLOGGER.error(Log.getTenantMarker(tenant), err, e);
      e.addMessage("Error while setting checkpoint!");
      throw e;
    }

    // Errors are raised only after the status is written, so the caller's catch then reverts the
    // checkpoint and overwrites the status with Stopped.
    if (errors_found) {
      String err = "Errors found during crawling of lattice type: " + latticeTypeProcessor.getDocumentType().toString() + "; vault: " + vault + "; tenant: "
          + Config.getTenant(ctx);
      Log.OLOGGER.error(Log.getTenantMarker(tenant), err);
      throw new MatrixException(err);
    }
    
    return newCheckPoint;
  }
/**
 * XLObjectEventMonitor calls doIt for each chunk of events and merges the result it returns; purge
 * is passed through as purgeAll.
 */
interface Handler {
  /**
   * Processes one chunk of object events.
   */
  IndexingResult doIt(IndexingContextXL context, IndexingActionXL action, LatticeTypeProcessor processor,
      ObjectEventList page);

  /**
   * @return whether the processed events may be purged from the event monitor
   */
  boolean purge();
}

/**
 * Deletion handler defines processing logic to perform on objects being in the deletion chunk
 */
final class DeleteHandler implements Handler {
  
  /**
   * Queues derived-object delete tasks, one per physical id, in messages of at most 1000: 2500 ids
   * produce messages of 1000, 1000 and 500. It does nothing when deletes are disabled in the
   * crawler config or the environment is not space based, and any failure is only logged, so event
   * deletes go on without it.
   */
  public void sendDeleteViaMessaging(Context ctx, String tenant, Set<String> ids) {
    try {
      CrawlerConfig crawlerConfig = ((CrawlerConfig)Config.getInstance(ctx, Config.ConfigType.CrawlerConfig));
      if(!crawlerConfig.derObjConfig.doDelete)
        return;
  
      //send derived object deletes only when running space based
      if(! SourceDetector.areWeOnSpaceBasedOnMxEnvSh()) {
        return;
      }
  
      final ISender.ForDeletes sender = ISender.Factory.cachedDeleteTaskListSender(ThreedQueueConfUtils.ForTasklist.getTaskListURL(ctx));
      final List<IDerivedObjectTask.Rep> payload = new ArrayList<>();
  
      final ProcessingSpec prcsSpec = new ProcessingSpec(new StreamInfos.Implicit(ProcessingSpec.ConversionInputFormat.DELETE),
          ProcessingSpec.ConversionInputFormat.DELETE.allowedActions);
      for (final String id : ids) {
        payload.add(new IDerivedObjectTask.Rep(id, prcsSpec));
  
        if (payload.size() == 1000) {
          sender.sendMessageToDeleteQueue(new MessageWrapper.ForReps(payload, tenant));
          payload.clear();
        }
      }
  
      if (!payload.isEmpty()) {
        sender.sendMessageToDeleteQueue(new MessageWrapper.ForReps(payload, tenant));
      }
    } catch (MatrixException | IOException | MessageWrapper.TooManyThingsInMessageException.TooManyCGRsInMessageException | MessageWrapper.DuplicateJobInMessageException | ISender.SenderException e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "sendDeleteViaMessaging error", e);
    }
  }
  
  /**
   * Collects the physical ids of delete events and sends them to the derived-object queue. For
   * business objects it then adds the ids referenced by the RDFUri of RDFResource objects among
   * them, so messaging gets only the event ids. All ids are deleted from the index and their count
   * becomes the result count. They are registered on the context so AddsModsHandler skips them in
   * later chunks.
   */
  @Override
  public IndexingResult doIt(IndexingContextXL context, IndexingActionXL action,
      LatticeTypeProcessor processor, ObjectEventList page) {
    Set<String> phids = getPhysicalIDsFromEvents(processor, page);
    String theTenant = context.getTenant();
    sendDeleteViaMessaging(context.context, theTenant, phids);
    
    Log.BLOGGER.info(Log.getTenantMarker(theTenant), "Found delete events on tenant:{} for physicalids: {}", theTenant, phids.stream().collect(Collectors.joining(",")));
    if (processor.isBO()) {
      // check SIXW updates related to BOs you just removed
      phids.addAll(getSIXWupdates(phids));
    }
    Log.BLOGGER.info(Log.getTenantMarker(theTenant), "Starting event based delete on tenant:{} for physicalids: {}", theTenant, phids.stream().collect(Collectors.joining(",")));
    
    IndexingResult ir = action.processDeletesWithPhids(processor, phids.toArray(new String[0]));
    ir.setNumberOfObjects(phids.size());
    Log.BLOGGER.info(Log.getTenantMarker(theTenant), "Completed event based delete on tenant:{} with errors: {};  objects impacted:{} ", theTenant, ir.isErrorsFound(), ir.getNumberOfObjects());
    context.registerDeletedIds(phids);
    return ir;
  }
  
  /**
   * Delete events may be purged once the monitor's done step has accepted the run.
   */
  @Override
  public boolean purge() {
    return true;
  }
}

/**
 * Handles add/modify events by re-indexing the impacted objects
 */
final class AddsModsHandler implements Handler {

  /**
   * Turns a chunk of add/mod events into physical ids and drops those already deleted or indexed
   * in this context. The rest are registered before indexing so later chunks skip them, and chunk
   * stats are logged. The vault logged is the first event's vault; an empty page gives zero events
   * and a null vault.
   */
  @Override
  public IndexingResult doIt(IndexingContextXL context, IndexingActionXL action, LatticeTypeProcessor processor,
      ObjectEventList page) {
    int eventCount = 0;
    String vault = null;
    if (page != null && !page.isEmpty()) {
      eventCount = page.size();
      ObjectEvent event = (ObjectEvent) page.firstElement();
      vault = event.getVault();
    }
    String theTenant = context.getTenant();
    long startTime = System.currentTimeMillis();
    final Set<String> ids = new HashSet<>();
    ids.addAll(retrievePhysIdsFromObjectEvents(page));

    Log.BLOGGER.info(Log.getTenantMarker(theTenant), "Found {} add/mod events on tenant:{} for physicalids: {};", eventCount, theTenant, ids.stream().collect(Collectors.joining(",")));
    // skip Ids that have already been deleted
    ids.removeAll(context.getRegisteredDeletedIds());
    //we have already indexed Ids
    ids.removeAll(context.getRegisteredIndexedIds());
    Log.BLOGGER.info(Log.getTenantMarker(theTenant), "Processing {} add/mod physicalids on physicalids: {};", ids.size(), theTenant, ids.stream().collect(Collectors.joining(",")));

    // Registered before processUpdates, so even a failing chunk marks these ids as indexed for
    // later chunks and for done's decision to wait for posts.
    context.registerIndexedIds(ids);
    IndexingResult ir = action.processUpdates(context, ids.toArray(new String[0]), processor.isBO());
    long TimeSpentForChunkProcessing = System.currentTimeMillis() - startTime;
    Log.BLOGGER.info(Log.getTenantMarker(theTenant), "IndexStats :::: chunkStats: {}; {}; {}; {}; {}", eventCount, vault, theTenant, ids.size(),
        TimeSpentForChunkProcessing);

    return ir;
  }

  @Override
  public boolean purge() {
    return true;
  }
}

  /**
   * Deletes for the start flow. Full runs delete nothing here. MIB_ALL_VAULTS uses the MIB content
   * deletion and confirms the commit when something was deleted and posts succeeded; its failures
   * are only logged. Other vaults replay delete events with DeleteHandler only when their deletes
   * flag is set, and otherwise delete nothing here.
   */
  private IndexingResult processDeletes(IndexingActionXL indexingActionXL, String vault, String previousCheckPointQuery,
      boolean useEventMonitorDeletes, LatticeTypeProcessor latticeTypeProcessor) throws MatrixException {
    IndexingResult result = new IndexingResult(null, 0, false);
    if (!state.fullIndex) {
      if ("MIB_ALL_VAULTS".equals(vault)) {
        try {
          result = indexingActionXL.processDeletesForMIBContent(latticeTypeProcessor);
          if (result.getNumberOfObjects() > 0) {
            // Business-object and relationship commits are confirmed under different prefixes; the
            // same pair is used in startSearchIndexSynchronize and XLObjectEventMonitor.done.
            String postPrefix = latticeTypeProcessor.isBO() ? "vaultchk_" : "rel_vaultchk_";
            if (indexingActionXL.getIndexingService().waitForAllPostsToBeDone(ctx)
                && !indexingActionXL.getIndexingService().isPostFailed(ctx)) {
              indexingActionXL.getIndexingService().confirmCVDocsCommit(ctx,
                  IndexingUtils.computeCheckpointPrefix(ctx), postPrefix, vault, IndexTimeStamp.getCurrentIndexingTime());
            }
          }
        } catch (Exception e) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting latticeType:{} using previous checkpoint query(GMT): '{}''",
              latticeTypeProcessor.getLatticeType(), previousCheckPointQuery, e);
        }
      } else if (useEventMonitorDeletes) {
        int[] deleteEvents = latticeTypeProcessor.getRegisteredDeleteEvents();
        result = processObjectEvents(ctx, indexingActionXL, latticeTypeProcessor, vault, deleteEvents, new DeleteHandler(), true);
      }
    }
    return result;
  }

  /**
   * Chooses how adds and mods are found: MIB_ALL_VAULTS indexes in full mode, full runs index
   * fully, incremental runs with event-monitor adds/mods replay events, and the rest index
   * incrementally from the datasets. The event path handles obsolete-acl events first and only
   * logs their errors, then returns the index events' result. Open transactions are committed in
   * finally, also after a failure, which is rethrown as MatrixException.
   */
  private IndexingResult processAddsMods(IndexingActionXL indexingActionXL, ProgressMonitor pm, SXICrawlVaultInfo vinfo,
      boolean useEventMonitorAddsMods, LatticeTypeProcessor latticeTypeProcessor, PartitionType type) throws MatrixException {
    IndexingResult result;
    try {
      if ("MIB_ALL_VAULTS".equals(vinfo.getVault())) {
        ctx.start(false);
        result = indexingActionXL.runIndexing(true, vinfo.getVault(), latticeTypeProcessor, type);
      } else if (state.fullIndex) {
        ctx.start(false);
        result = indexingActionXL.runIndexing(state.fullIndex, vinfo.getVault(), latticeTypeProcessor, type);
      } else if (useEventMonitorAddsMods) {
        // first re-index the data impacted by obsolete acls, then the regular index events
        if (processObjectEvents(ctx, indexingActionXL, latticeTypeProcessor, vinfo.getVault(),
            latticeTypeProcessor.getRegisteredAclObsoleteEvents(), new AddsModsHandler(), true).isErrorsFound()) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during processing of Acl Obsoletes impacted data for vault: {}; LatticeType: {}; continuing with the next event type",
              vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString());
        } else if (Log.BLOGGER.isDebugEnabled()) {
          Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Processing of Acl Obsoletes impacted data for vault: {}; LatticeType: {} completed successfully",
              vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString());
        }
        result = processObjectEvents(ctx, indexingActionXL, latticeTypeProcessor, vinfo.getVault(),
            latticeTypeProcessor.getRegisteredIndexEvents(), new AddsModsHandler(), true);
      } else {
        ctx.start(false);
        result = indexingActionXL.runIndexing(state.fullIndex, vinfo.getVault(), latticeTypeProcessor, type);
        if (ctx.isTransactionActive()) {
          ctx.commit();
        }
      }
    } catch (Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during indexation for vault: {}; LatticeType: {}; Changing crawler/index status to {}",
          vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString(), IndexStats.printStatus(4), e);
      throw new MatrixException(e);
    } finally {
      if (ctx.isTransactionActive()) {
        ctx.commit();
      }
    }
    return result;
  }

  /**
   * Default flow for a vault. After the running check and a running status, deletes run on a
   * separate executor when vinfo overrides the start date and inline otherwise. Adds/mods are
   * indexed per partition type and merged, then the background deletes are awaited. With nothing
   * deleted inline or indexed, the commit is confirmed directly. The vault checkpoint is written
   * only if non-null and dataset creation succeeded, then the serial one, and the service is
   * synced in finally.
   */
  private String startSearchIndexSynchronize(PushAPI papi, SXICrawlVaultInfo vinfo, LatticeTypeProcessor latticeTypeProcessor,
      EnumSet<PartitionType> types) throws MatrixException, IndexRunningException {
    ProgressMonitor pm = new IndexingProgressMonitor(ctx, latticeTypeProcessor);
    String indexStatus;
    try {
      indexStatus = pm.getIndexingStats(vinfo.getVault(), false);
    } catch (final Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Error while getting indexing stats on vault \"{}\"", vinfo.getVault(), e);
      throw new MatrixException(e);
    }
    final String checkPointName = vinfo.getCheckPointPrefix() + SynchronizationEngine
        .getCheckPointPrefix(this.tenant, latticeTypeProcessor.getLatticeType()) + vinfo.getVault();
    String startDate = IndexingUtils.now(ctx);

    //is it already running?
    if (null != indexStatus && !indexStatus.isEmpty()) {
      IndexStats stats = IndexStats.parseIndexStats(ctx, indexStatus, vinfo.getMinCheckPoints(checkPointName));
      if (null != stats && stats.crawlerStatus == 6) {
        throw new IndexRunningException("An indexing operation is already running on vault '" + vinfo.getVault() + "',"
            + " cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
      }
    }
    int mode = state.fullIndex ? 2 : 1;
    try {
      //update stats
      this.ModifyVaultStatsRunning(pm, vinfo.getVault(), mode, vinfo.getMinCheckPoints(checkPointName),
          vinfo.getMaxCheckPoints(checkPointName));
      final IndexingActionXL indexingActionXL = new IndexingActionXL(ctx, config, papi);
      IndexingResult deleteResult = new IndexingResult(null, 0, false);
      // Background deletes run on a tenant executor of the deletion-launcher type and report
      // through Futures; their counts are never added to deleteResult.
      SXIThreadPoolExecutor deletionExecutor = SXIThreadPoolExecutor.getExecutor(Config.getTenant(ctx), 1, 10,
          SXIThreadPoolExecutor.ExecutorType.DELETION_PROCESS_LAUNCHER);
      List<Future<?>> deletionTasks = new ArrayList<>();
      if (vinfo.isOverrideStartDate()) {
        // deletes run in the background while adds/mods are processed
        deletionTasks.add(deletionExecutor.submit(new DeletesProcessingTask(ctx.getFrameContext("SXI_DELETION_PROCESS"),
            vinfo.getVault(), vinfo.getCheckPointQuery(checkPointName), latticeTypeProcessor.getLatticeType().toString())));
      } else {
        deleteResult = processDeletes(indexingActionXL, vinfo.getVault(), vinfo.getCheckPointQuery(checkPointName),
            vinfo.getEventMonitorDeletes(latticeTypeProcessor.getLatticeType().toString()), latticeTypeProcessor);
      }
      IndexingResult addsModsResult = new IndexingResult(null, 0, false);
      for (PartitionType type : types) {
        IndexingResult ir = processAddsMods(indexingActionXL, pm, vinfo,
            vinfo.useEventMonitorAddsMods(latticeTypeProcessor.getLatticeType().toString()), latticeTypeProcessor, type);
        addsModsResult.setErrorsFound(addsModsResult.isErrorsFound() || ir.isErrorsFound());
        if (ir.getNumberOfObjects() > 0) {
          addsModsResult.setLastIndexed(IndexingUtils.latestGMTDate(ctx, addsModsResult.getLastIndexed(), ir.getLastIndexed()));
        }
        addsModsResult.setNumberOfObjects(addsModsResult.getNumberOfObjects() + ir.getNumberOfObjects());
      }
      for (Future<?> deletionTask : deletionTasks) {
        // get rethrows a failure of the background deletes as ExecutionException, sending the flow
        // to the catch below after adds/mods have already run.
        deletionTask.get();
      }
      // With zero objects from inline deletes and adds/mods, the commit is confirmed here directly
      // with the current indexing time under the business-object or relationship prefix.
      if (deleteResult.getNumberOfObjects() + addsModsResult.getNumberOfObjects() == 0) {
        String postPrefix = latticeTypeProcessor.isBO() ? "vaultchk_" : "rel_vaultchk_";
        indexingActionXL.getIndexingService().confirmCVDocsCommit(ctx, IndexingUtils.computeCheckpointPrefix(ctx),
            postPrefix, vinfo.getVault(), IndexTimeStamp.getCurrentIndexingTime());
      }
      String newCheckPoint = createNewCheckPoint(pm, addsModsResult, vinfo, latticeTypeProcessor);
      if (newCheckPoint != null && vinfo.isDataSetCreationSuccessful(latticeTypeProcessor.getLatticeType())) {
        papi.setCheckpoint(newCheckPoint, checkPointName, false);
      }
      papi.setCheckpoint(vinfo.getNextSerialCheckPoints(checkPointName), "serial", false);
    } catch (final Exception e) {
      String tenant = Config.getTenant(ctx);
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during indexation for vault: {}; LatticeType: {}; tenant:{}; Changing crawler/index status to {}",
          vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString(), tenant, IndexStats.printStatus(4), e);
      setErrorsFound();

      // Reset Checkpoint
      try {
        papi.setCheckpoint(vinfo.getMinCheckPoints(checkPointName), checkPointName, false);
      } catch (final PushAPIException e2) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while reverting vault checkpoint: {} to {}. Please validate this vault's index using \"validate searchindex\" command.",
            checkPointName, vinfo.getMinCheckPoints(checkPointName), e);
      }

      if (!setCriticalStopCheckPoint(ctx, state.fullIndex, latticeTypeProcessor, vinfo.getVault(),
          vinfo.getMinCheckPoints(checkPointName), startDate)) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while changing indexation status for vault: {}; LatticeType: {}; tenant:{}; Failed to change crawler/index status to {}",
            vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString(), tenant, "Stopped", e);
      } else {
        try {
          if(Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Critical stop checkpoint was set correctly for latticeType:{}; vault:{} on tenant:{}. Setting serial checkpoint now!",
                latticeTypeProcessor.getLatticeType(), vinfo.getVault(), tenant);
          }
          papi.setCheckpoint(vinfo.getNextSerialCheckPoints(checkPointName), "serial", false);
        } catch (PushAPIException e2) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to set serial checkpoint with value:{} for latticeType:{}; vault:{} on tenant:{}",
              vinfo.getNextSerialCheckPoints(checkPointName), latticeTypeProcessor.getLatticeType(), vinfo.getVault(), tenant, e2);
        }
      }
    } finally {
      try {
        // The PAPI service is synced on every exit; a PushAPIException here leaves as
        // MatrixException.
        new IndexingServiceXL(this.tenant, config.getCrawlerConfig()).getService(ctx).sync();
      } catch (PushAPIException e) {
        throw new MatrixException(e);
      }
    }
    return "";
  }

  /**
   * Collects distinct physical ids from the page, keeping only events whose object type is one of
   * the four listed and whose event type getPhysicalIdFromEvent accepts; other object types are
   * logged and skipped. A null page gives an empty set and null events are passed over.
   */
  private Set<String> retrievePhysIdsFromObjectEvents(ObjectEventList page) {
    HashSet<String> theList = new HashSet<>();
    if (page != null) {
      for (int i = 0; i < page.size(); ++i) {
        ObjectEvent oev = (ObjectEvent) page.getElement(i);
        if (oev != null) {
          int eventType = oev.getEventType();
          switch (oev.getObjectType()) {
            case 30:
            case 31:
            case 105:
            case 107:
              String physicalId = getPhysicalIdFromEvent(oev, eventType);
              if (null != physicalId && !physicalId.isEmpty()) {
                theList.add(physicalId);
              }
              break;
            default:
              Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Object Type is invalid! Event type: {}; object type: {}; vault: {}; oid: {}; physicalid: {}",
                  oev.getEventType(), oev.getObjectType(), oev.getVault(), oev.getOid(), oev.getPhysicalId());
              break;
          }
        }
      }
    }
    return theList;
  }

  /**
   * Only the four listed event types yield the event's physical id; any other type logs a warning
   * and returns the empty string, which the caller drops.
   */
  private String getPhysicalIdFromEvent(ObjectEvent oev, int eventType) {
    String physicalId = "";
    switch (eventType) {
      case 1:
      case 3:
      case 4:
      case 5:
        physicalId = oev.getPhysicalId();
        break;
      default:
        Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Event Type is invalid! Event type: {}; object type: {}; vault: {}; oid: {}; physicalid: {}",
            oev.getEventType(), oev.getObjectType(), oev.getVault(), oev.getOid(), oev.getPhysicalId());
        break;
    }
    return physicalId;
  }

  /**
   * Returns the physical ids referenced by the RDFUri of the RDFResource objects among the given ids.
   */
  private Set<String> getSIXWupdates(Set<String> phids) {
    Set<String> sixwIds = new HashSet<>();
    // Empty input returns at once, so no select is run on an empty id array.
    if (phids.isEmpty()) {
      return sixwIds;
    }
    StringList selects = new StringList();
    selects.add("type");
    selects.add("attribute[RDFUri]");
    try {
      BusinessObjectWithSelectList bowsList = BusinessObject.getSelectBusinessObjectData(ctx,
          phids.toArray(new String[0]), selects);
      for (int i = 0; i < bowsList.size(); i++) {
        BusinessObjectWithSelect bows = (BusinessObjectWithSelect) bowsList.get(i);
        try {
          if (bows.getSelectData("type").equals("RDFResource")) {
            StringList uris = bows.getSelectDataList("attribute[RDFUri]");
            for (int j = 0; j < uris.size(); j++) {
              String uri = (String) uris.get(j);
              if (uri.startsWith("pid://")) {
                uri = uri.substring("pid://".length());
              }
              sixwIds.add(uri);
            }
          }
        } catch (Exception e) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while getting SIXW updates!", e);
        }
      }
    } catch (Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while getting business object data on {}", phids.toString(), e);
    }
    return sixwIds;
  }

  /**
   * Keeps only events whose basic type equals the first registered delete event; at least one
   * delete event must be registered, and a page with no match gives an empty set.
   */
  private static Set<String> getPhysicalIDsFromEvents(LatticeTypeProcessor processor, ObjectEventList page) {
    Set<String> phids = new HashSet<>();
    int deleteEvent = processor.getRegisteredDeleteEvents()[0];
    for (int i = 0; i < page.size(); i++) {
      ObjectEvent oev = (ObjectEvent) page.getElement(i);
      if (null != oev && oev.getBasicEventType() == deleteEvent) {
        phids.add(oev.getPhysicalId());
      }
    }
    return phids;
  }

  /**
   * Writes a running status XML, with status and index status both code 6 and no count or end
   * time. Start and last-index values are turned into UTF-8 bytes and read back as ISO-8859-1, so
   * ASCII is unchanged but é becomes Ã©.
   */
  private void ModifyVaultStatsRunning(ProgressMonitor pm, String vaultName, int mode, String lastIndexed, String start)
      throws MatrixException {
    try {
      String modeName = IndexStats.printMode(mode);
      String status = IndexStats.printStatus(6);
      String indexStatus = IndexStats.printStatus(6);
      pm.setIndexingStats(vaultName,
          "<STATISTICS><MODE type=\"" + modeName + "\" /><STATUS start=\""
              + new String(start.getBytes("UTF8"), "ISO-8859-1") + "\" lastindex=\""
              + new String(lastIndexed.getBytes("UTF8"), "ISO-8859-1") + "\">" + status + "</STATUS><INDEXSTATUS>" + indexStatus
              + "</INDEXSTATUS></STATISTICS>");
    } catch (UnsupportedEncodingException e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while modifying vault \"{}\"!", vaultName, e);
      throw new MatrixException(e);
    }
  }

  /**
   * Writes the full status XML; the count goes into NUMBER_OF_OBJECTS for business objects and
   * NUMBER_OF_RELATIONSHIPS otherwise. start, end and lastIndexed must be non-null since getBytes
   * is called on each; setCriticalStopCheckPoint removes the status rather than calling this when
   * its last index is null.
   */
  private void ModifyVaultStatus(ProgressMonitor pm, int count, String vaultName, String mode, String lastIndexed,
      String start, String end, String status, String indexStatus, boolean isBO) throws MatrixException {
    try {
      if (isBO) {
        pm.setIndexingStats(vaultName,
            "<STATISTICS><NUMBER_OF_OBJECTS number=\"" + Integer.valueOf(count).toString()
                + "\" /><MODE type=\"" + mode + "\" /><STATUS start=\""
                + new String(start.getBytes("UTF8"), "ISO-8859-1") + "\" end=\""
                + new String(end.getBytes("UTF8"), "ISO-8859-1") + "\" lastindex=\""
                + new String(lastIndexed.getBytes("UTF8"), "ISO-8859-1") + "\">" + status + "</STATUS><INDEXSTATUS>" + indexStatus
                + "</INDEXSTATUS></STATISTICS>");
      } else {
        pm.setIndexingStats(vaultName,
            "<STATISTICS><NUMBER_OF_RELATIONSHIPS number=\"" + Integer.valueOf(count).toString()
                + "\" /><MODE type=\"" + mode + "\" /><STATUS start=\""
                + new String(start.getBytes("UTF8"), "ISO-8859-1") + "\" end=\""
                + new String(end.getBytes("UTF8"), "ISO-8859-1") + "\" lastindex=\""
                + new String(lastIndexed.getBytes("UTF8"), "ISO-8859-1") + "\">" + status + "</STATUS><INDEXSTATUS>" + indexStatus
                + "</INDEXSTATUS></STATISTICS>");
      }
    } catch (UnsupportedEncodingException e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while modifying vault \"{}\"; isBO: {}!", vaultName, Boolean.toString(isBO), e);
      throw new MatrixException(e);
    }
  }

  /**
   * An empty statistics string is how a status is removed; the running checks in this class skip
   * an empty status.
   */
  private void RemoveVaultStatus(ProgressMonitor pm, String vaultName) throws MatrixException {
    if (Log.BLOGGER.isDebugEnabled()) {
      Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Removing vault status checkpoint for vaultName: {}", vaultName);
    }
    pm.setIndexingStats(vaultName, "");
  }

  /**
   * Clears the non-empty thread-level checkpoints of the context's vault and lattice type.
   */
  private void cleanupThreadLevelVaultCheckPoint(IndexingContextXL c) {
    IndexingServiceXL indexingService = c.getIndexingService();
    boolean isBO = LatticeType.BUSINESSOBJECT.equals(c.getLatticeType());
    // A checkpoint is touched only if its name contains the tenant, an underscore and the MQL
    // launcher executor name, ends with the vault (with REL_ before it for relationships) and is
    // not a vault-level vaultchk_ checkpoint; a PAPI error is logged and ends the cleanup.
    String threadCheckPointMarker = c.getTenant() + "_" + SXIThreadPoolExecutor.ExecutorType.SXI_MQL_LAUNCHER.toString();
    try {
      PushAPI service = indexingService.getService(c.getContext());
      for (CheckpointInfo checkpointInfo : (Iterable<CheckpointInfo>) (Iterable) service.enumerateCheckpointInfo(false)) {
        if (checkpointInfo.getName().contains(threadCheckPointMarker)) {
          String name = checkpointInfo.getName();
          if (name.endsWith((isBO ? "" : "REL_") + c.getVault()) && !name.contains("vaultchk_")
              && !name.contains("rel_vaultchk_")) {
            String value = checkpointInfo.getValue();
            if (value != null && !value.trim().isEmpty()) {
              service.setCheckpoint("", name);
            }
          }
        }
      }
    } catch (MatrixException e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to initialize PAPI for thread-level checkpoints cleanup! This may impact status information!", e);
    } catch (PushAPIException e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to retrieve/set thread-level checkpoints from CV during thread-level checkpoints cleanup! This may impact status information!", e);
    }
  }

/**
 * Background task that deletes objects reported missing since the vault's previous checkpoint
 * query, using its own frame context, which it commits whatever the outcome. It returns the number
 * of ids deleted. As an inner class it reads the synchronizer's context for time arithmetic and
 * its tenant for logging.
 */
public class DeletesProcessingTask implements Callable<Long> {
  /**
   * Frame context the task runs in.
   */
  private final Context context;
  private final String vault;
  private final String previousCheckpointQuery;
  private final String latticeType;

  DeletesProcessingTask(
      final Context context,
      final String vault,
      final String previousCheckpointQuery,
      final String latticeType) {
    this.context = context;
    this.vault = vault;
    this.previousCheckpointQuery = previousCheckpointQuery;
    this.latticeType = latticeType;
  }

  /**
   * An interrupt restores the thread's flag before rethrowing; other failures are logged and
   * rethrown, so the submitting Future reports them.
   */
  @Override
  public final Long call() throws Exception {
    final long startTime = System.currentTimeMillis();
    try {
      return this.runQuery(this.context);
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      Log.OLOGGER.error(Log.getTenantMarker(this.context), "Query task has been interrupted: " + e.getMessage(), e);
      throw e;
    } catch (final Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(this.context), e.getMessage(), e);
      throw e;
    } finally { // commit each task's context
      this.context.commitWithCheck();

      if (Log.OLOGGER.isDebugEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(this.context),
            "Crawler_Stats:::::Total time(in ms) to run bo/rel query iterator: {}",
            System.currentTimeMillis() - startTime);
      }
    }
  }

  /**
   * An empty checkpoint query means no deletes and a result of 0. Otherwise the query time is
   * moved back by the delta (60 seconds by default, or the parsed environment value), and the
   * processor lists deleted objects for the vault since then. They are deleted by physical id. A
   * non-numeric delta throws NumberFormatException, which is logged and rethrown like any other
   * failure.
   */
  protected long runQuery(final Context ctx) throws Exception {
    long deletedDataObjectSize = 0;
    final IndexingActionXL indexingActionXL = new IndexingActionXL(ctx, Config.getInstance(ctx));
    final LatticeTypeProcessor processor = new LatticeTypeProcessor(
        this.latticeType.equals(LatticeType.BUSINESSOBJECT.toString()));
    try {
      if (!this.previousCheckpointQuery.isEmpty()) {
        String delta =  System.getenv(MX_SXI_CRAWLER_T_MINUS_DELTA_TIME);
        int deltaInSeconds = (null == delta || delta.isEmpty()) ? 60 : Integer.parseInt(delta);
        if(Log.BLOGGER.isDebugEnabled()) {
          Log.BLOGGER.debug(Log.getTenantMarker(tenant),"About to compute (t-{}) seconds checkpoint query for vault:{}, latticeType:{} to delete objects with current checkpointquery: {}", Integer.toString(deltaInSeconds), this.vault, processor.getLatticeType().toString(), this.previousCheckpointQuery);
        }
        // The time shift uses the synchronizer's context, while the listing and deletes use this
        // task's own context.
        String updatedPreviousCheckpointQuery = IndexingUtils.diffTimeFromTime(XLSynchronizer.this.ctx, this.previousCheckpointQuery, Calendar.SECOND, deltaInSeconds);
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"Deleting objects for vault:{}, latticeType:{} with current checkpointquery: {} and new modified time query(t-{} seconds):{}", this.vault, processor.getLatticeType().toString(), this.previousCheckpointQuery, Integer.toString(deltaInSeconds), updatedPreviousCheckpointQuery);
        String[] lst = processor.getDeletedObjects(ctx, this.vault, updatedPreviousCheckpointQuery);
        indexingActionXL.processDeletesWithPhids(processor, lst);
        deletedDataObjectSize = lst.length;
      }
    } catch (Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(ctx), "Error while deleting latticeType:{} using previous checkpoint query(GMT): '{}''", processor.getLatticeType(), this.previousCheckpointQuery, e);
      throw e;
    }
    return deletedDataObjectSize;
  }
}
  /**
   * Acl indexing, skipped in update and resume runs: sets the acl event-monitor flags, then runs
   * startACLSynchronize. A MatrixException writes a Stopped acl status from the accesschk_ minimum
   * and is rethrown as PushAPIException; an IndexRunningException is only logged. The checkpoint
   * returned is only logged.
   */
  @Override
  public void synchronizeAccess(PushAPI papi, SXICrawlVaultInfo vinfo, LatticeTypeProcessor latticeTypeProcessor)
      throws PushAPIException {
    String startDate = "";
    String newCheckPoint = "";
    try {
      //do not index acl for search index update or resume
      if (!state.updateSearchIndex && !state.resumeSearchIndex) {
        checkForEventMonitorAddsDeletes(ctx, vinfo, "acl");
        startDate = IndexingUtils.now(ctx);
        newCheckPoint = startACLSynchronize(papi, vinfo, latticeTypeProcessor);
      }
    } catch (MatrixException e) {
      if (!state.updateSearchIndex && !state.resumeSearchIndex) {
        String tenant = Config.getTenant(ctx);
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while synchronizing LatticeType \"{}\"; tenant:{}; Changing crawler/index status to {}",
            "acl", tenant, "Stopped",
            e);

        String last_successful_index = vinfo.getMinCheckPoints(IndexingUtils.computeCheckpointPrefix(ctx) + "accesschk_");
        if (!setCriticalStopCheckPoint(ctx, state.fullIndex, new LatticeTypeProcessor(true), "acl", last_successful_index, startDate)) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while synchronizing LatticeType \"{}\"; tenant:{}; Failed to change crawler/index status to {}",
              "acl", tenant, "Stopped",
              e);
        }
      }
      throw new PushAPIException(e);
    } catch (IndexRunningException e) {
      Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "An indexing operation is already running on tenant: {}; LatticeType: '{}'; cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.",
          Config.getTenant(ctx), "acl", e);
    }
    if(Log.BLOGGER.isDebugEnabled()) {
      Log.BLOGGER.debug(Log.getTenantMarker(this.tenant), "Checkpoint received from startACLSynchronize for LatticeType {} on tenant {} is {}!", "acl", this.tenant, newCheckPoint);
    }
  }
  
  /**
   * Checks the running status, writes running, indexes acl changes through processAclAddsMods,
   * writes Complete under the acl key and the serial checkpoint, and returns the current
   * accesschk_ value read back from PAPI. Any error reverts accesschk_ to its minimum and writes
   * Stopped, then the serial checkpoint only if that worked. The value read back is returned in
   * both cases.
   */
  private String startACLSynchronize(PushAPI papi, SXICrawlVaultInfo vinfo, LatticeTypeProcessor latticeTypeProcessor)
      throws MatrixException, IndexRunningException, PushAPIException {
    //for time statistics
    long startTime = System.currentTimeMillis();
    
    String lastSuccessfulIndex = "";
    String startDate;

    ProgressMonitor pm = new IndexingProgressMonitor(ctx, latticeTypeProcessor);
    String indexStatus;
    try {
      indexStatus = pm.getIndexingStats(vinfo.getVault(), false);
    } catch (final Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while getting indexing stats on vault \"{}\"", vinfo.getVault(), e);
      throw new MatrixException(e);
    }

    String checkPointName = IndexingUtils.computeCheckpointPrefix(ctx) + "accesschk_";
    startDate = IndexingUtils.now(ctx);

    //is it already running?
    if (null != indexStatus && !indexStatus.isEmpty()) {
      IndexStats stats = IndexStats.parseIndexStats(ctx, indexStatus, vinfo.getMinCheckPoints(checkPointName));
      if (null != stats && stats.crawlerStatus == 6) {
        throw new IndexRunningException("An indexing operation is already running on vault '" + vinfo.getVault() + "',"
            + " cannot start another one. Please wait for that other operation to finish or abort it before attempting to start a new one.");
      }
    }
    //indexmode
    int mode = state.fullIndex ? 2 : 1;
    IndexTimeStamp.getCurrentIndexingTime();

    try {
      //update stats
      this.ModifyVaultStatsRunning(pm, vinfo.getVault(), mode, vinfo.getMinCheckPoints(checkPointName),
          vinfo.getMaxCheckPoints(checkPointName));

      final IndexingActionXL indexingActionXL = new IndexingActionXL(ctx, config, papi);

      IndexingResult result = processAclAddsMods(indexingActionXL, pm, vinfo, latticeTypeProcessor);

      // An errors flag in the result becomes an exception so the catch below reverts the
      // checkpoint and writes Stopped.
      if (result.isErrorsFound()) {
        throw new RuntimeException();
      }

      // status to COMPLETE
      this.ModifyVaultStatus(pm, result.getNumberOfObjects(), "acl", IndexStats.printMode(state.fullIndex),
          IndexingUtils.mxNormalToGMT(ctx, startDate),
          IndexingUtils.mxNormalToGMT(ctx, startDate),
          IndexingUtils.mxNormalToGMT(ctx, IndexingUtils.now(ctx)),
          IndexStats.printStatus(3),
          IndexStats.printStatus(3), true);

      // set serial checkpoint
      papi.setCheckpoint(vinfo.getNextSerialCheckPoints(checkPointName), "serial", false);
      final String newCheckpoint = papi.getCheckpoint(checkPointName);

      long timeSpentForcrawling = System.currentTimeMillis() - startTime;
      FTSUsageMonitor.addMonitoringStats("IndexStats :::: accessListStats: "+result.getNumberOfObjects()+MONITORING_SEPARATOR+timeSpentForcrawling);
      return newCheckpoint;
    } catch (final Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during indexation for LatticeType: {}; tenant:{}; Changing crawler/index status to {}",
          "acl", tenant, IndexStats.printStatus(4), e);
      setErrorsFound();

      // Reset Checkpoint
      try {
        // revert the checkpoint to last_successful_index.
        papi.setCheckpoint(vinfo.getMinCheckPoints(checkPointName), checkPointName, false);
      } catch (final PushAPIException e2) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while reverting acl checkpoint: {} to {}. Please validate acl index using \"validate searchindex\" command.", checkPointName, vinfo.getMinCheckPoints(checkPointName), e);
      }

      // status to STOPPED
      boolean stopped = setCriticalStopCheckPoint(ctx, state.fullIndex, latticeTypeProcessor, vinfo.getVault(),
          vinfo.getMinCheckPoints(checkPointName), startDate);
      final String newCheckPoint = papi.getCheckpoint(checkPointName);

      if (!stopped) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while changing indexation status for LatticeType: {}; tenant:{}; Failed to change crawler/index status to {}",
            vinfo.getVault(), tenant, "Stopped",
            e);
        return newCheckPoint;
      } else {
        try {
          if(Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Critical stop checkpoint was set correctly for latticeType:{} on tenant:{}. Setting serial checkpoint now!", vinfo.getVault(), tenant);
          }
          papi.setCheckpoint(vinfo.getNextSerialCheckPoints(checkPointName), "serial", false);
        } catch (PushAPIException e2) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to set serial checkpoint with value:{} for latticeType:{}; on tenant:{}", vinfo.getNextSerialCheckPoints(checkPointName), vinfo.getVault(), tenant, e2);
        }
      }
      return newCheckPoint;
    }
  }

  /**
   * Starts with the errors flag set, so a failure before any branch assigns a result is reported
   * as an error. Full runs index all acls. Incremental runs replay acl events with AclHandler when
   * the event monitor handles adds/mods, no start date override is set and no CV host is down, and
   * otherwise index acls by query. In finally the commit is confirmed under accesschk_ unless a
   * post failed, even after an exception; a failed post or confirm sets the errors flag.
   */
  private IndexingResult processAclAddsMods(IndexingActionXL indexingActionXL, ProgressMonitor pm, SXICrawlVaultInfo vinfo,
      LatticeTypeProcessor latticeTypeProcessor) {
    IndexingResult result = new IndexingResult(null, 0, true);
    String checkPointName = IndexingUtils.computeCheckpointPrefix(ctx) + "accesschk_";

    try {
      if (state.fullIndex) {
        ctx.start(false);
        result = indexingActionXL.runAclIndexing(vinfo, true, latticeTypeProcessor);
      } else if (vinfo.useEventMonitorAddsMods("acl") && !state.start_date_override && !indexingActionXL.getIndexingService().isAtleastOneCVHostDown(ctx)) {
        ctx.start(false);
        result = processObjectEvents(ctx, vinfo, indexingActionXL, latticeTypeProcessor, LatticeTypeProcessor.getRegisteredAclEvents(),
            new AclHandler(), true);
      } else {
        ctx.start(false);
        result = indexingActionXL.runAclIndexing(vinfo, false, latticeTypeProcessor);
      }
      if (ctx.isTransactionActive()) {
        ctx.commit();
      }
    } catch (Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during indexation for vault: {}; LatticeType: {}; Changing crawler/index status to {}",
          vinfo.getVault(), latticeTypeProcessor.getLatticeType().toString(), IndexStats.printStatus(4), e);
      result.setErrorsFound(true);
    } finally {
      try {
        if (!indexingActionXL.getIndexingService().isPostFailed(ctx)) {
          indexingActionXL.getIndexingService().confirmCVDocsCommit(ctx,
              IndexingUtils.computeCheckpointPrefix(ctx), "accesschk_", "acl", IndexTimeStamp.getCurrentIndexingTime());
        } else {
          String msg = "At least one CV post has failed while processing accesslists of tenant: " + tenant + "; "
              + "Please refer to crawler logs for specific details!";
          Log.OLOGGER.error(Log.getTenantMarker(tenant), msg);
          result.setErrorsFound(true);
        }
      } catch (PushAPIException| MatrixException e) {
        result.setErrorsFound(true);
      }
    }
    return result;
  }

  /**
   * Replays event-monitor events of the given types for acls across all vaults ('*') in a pushed
   * frame context with its own indexing context. XLObjectEventMonitor feeds each chunk to the
   * handler, and its merged result is returned. The chunk size is one more than vinfo's event
   * count when that is positive, so 500 gives 501; otherwise the configured EM chunk size applies.
   * Failures abort the frame and are rethrown as MatrixException, and the frame is closed on every
   * exit.
   */
  protected IndexingResult processObjectEvents(Context ctx, SXICrawlVaultInfo vinfo, IndexingActionXL indexingActionXL,
      LatticeTypeProcessor latticeTypeProcessor, final int[] etypes, final Handler handler, boolean isEventBased)
      throws MatrixException {
    Context mainCtx = ctx.getFrameContext(CONTEXT_EVENTMONITOR_ID);
    IndexingResult ir = new IndexingResult(null, 0, false);
    try {
      mainCtx.start(true); //push frame ctx
      final String[] objectOptions = {};
      final String[] relOptions = {};

      try (final IndexingContextXL c = IndexingContextXLFactory
          .make(mainCtx, config, "acl", latticeTypeProcessor.getLatticeType(), false, false, false, 1, true)) {

        final XLObjectEventMonitor objmon = new XLObjectEventMonitor(mainCtx, c, handler, indexingActionXL, latticeTypeProcessor, "*");

        ObjectEventTypes oevs = ObjectEventTypes.get(etypes);
        ObjectEventMonitor.processObjectEvents(
            mainCtx,
            Config.getEventMonitorName(ctx),
            "*",
            oevs.getObjects(), oevs.getEvents(), objectOptions, relOptions, true,
            false, isEventBased, vinfo.getEventCount()>0?vinfo.getEventCount() + 1 : this.config.getCrawlerConfig().getEMChunkSize(), objmon, true);
        // The monitor's merged result is read only after event processing returns.
        ir = objmon._result;
      }
      if (mainCtx.isTransactionActive()) {
        //commit down to base context
        mainCtx.commitWithCheck();
      }
    } catch (final Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception processing object events: {} for latticeType: {}, tenant: {}", etypes, "acl", Config.getTenant(ctx), e);
      ir.setErrorsFound(true);
      mainCtx.abort();
      throw new MatrixException(e);
    }
    //always close the frame ctx
    finally {
      mainCtx.close();
    }

    return ir;
  }

 /**
  * Callback handed to ObjectEventMonitor.processObjectEvents. processChunk runs the handler per
  * chunk and merges its result, done waits for posts, confirms the commit and stops the push
  * session, and purgeAll lets the handler decide whether events may be purged. The constructor
  * starts the push session, so the monitor must be built before events are processed.
  */
 class XLObjectEventMonitor implements ObjectEventMonitor.objectEventProcessor {

    final IndexingResult _result;
    final Handler _handler;
    final IndexingActionXL _action;
    final IndexingContextXL _c;
    LatticeTypeProcessor _ltProcessor;
    final String _indexingTime;
    final String _vault;
    Context _context;
    /**
     * True until the constructor checks the hosts; done fails the run when it remains true.
     */
    private boolean isAtleastOneCVDown = true;
    private IndexingServiceXL indexingService;
    private String tenant;

    XLObjectEventMonitor(final Context context, final IndexingContextXL c, final Handler handler,
        final IndexingActionXL action, final LatticeTypeProcessor ltProcessor, final String vault)
        throws Exception {
      this._context = context;
      this.tenant = Config.getTenant(context);
      this._c = c;
      this._handler = handler;
      this._action = action;
      this._ltProcessor = ltProcessor;
      // Indexing time fixed at construction and used when done confirms the commit.
      this._indexingTime = IndexTimeStamp.getCurrentIndexingTime();
      this._vault = vault;
      this._result = new IndexingResult(null, 0, false);
      try {
        this.indexingService = this._c.getIndexingService();
        this.indexingService.startPushSession(this._context);
        this.isAtleastOneCVDown = this.indexingService.isAtleastOneCVHostDown(_context);
        if(this.isAtleastOneCVDown) {
          Log.BLOGGER.info(Log.getTenantMarker(tenant), "During incremental indexing using eventmonitor, at least one CV Host is Down:{}; tenant:{}; vault:{}; latticeType:{}",
                  isAtleastOneCVDown, this._c.getTenant(), this._c.getVault(), this._ltProcessor.getLatticeType());
        }
      } catch (PushAPIException ape) {
        throw new Exception(ape);
      }
    }

    /**
     * Merges chunk results: errors are ORed, counts added, and the last-indexed date replaced by
     * any chunk with objects. Any error, from the handler's flag or an exception, makes it throw
     * rather than return false, so processing stops at that chunk.
     */
    @Override
    public boolean processChunk(final Context ctx, final ObjectEventList oevs) {
      boolean error = false;
      try {
        IndexingResult ir = this._handler.doIt(this._c, this._action, this._ltProcessor, oevs);
        if(null != ir) {
          this._result.setErrorsFound(ir.isErrorsFound() || this._result.isErrorsFound());
          if(ir.getNumberOfObjects()!= 0) {
            this._result.setLastIndexed(ir.getLastIndexed());
          }
          this._result.setNumberOfObjects(ir.getNumberOfObjects() + this._result.getNumberOfObjects());
          error = this._result.isErrorsFound();
        }
      } catch(final Exception e) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while processing chunk!", e);
        error = true;
      }
      
      if(error) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while processing a chunk on vault: {} of tenant: {}; Lattice Type: {}; errors:{}",
                this._vault, tenant, this._ltProcessor.getDocumentType().toString(), this._result.isErrorsFound());
        throw new RuntimeException("An error happened while processing a chunk on vault: "+ this._vault +" of tenant: "+ tenant +"; Lattice Type: "
                + this._ltProcessor.getDocumentType().toString() + "; errors: " + this._result.isErrorsFound());
      }
      return !error;
    }

    /**
     * Waits for posts only when the context registered deleted or indexed ids; a failed or
     * unconfirmed post throws. The push session is then stopped, and a host found down at
     * construction throws too, after the session has stopped. Every failure is rethrown as
     * RuntimeException.
     */
    @Override
    public void done(Context ctx) {
      String postPrefix = this._ltProcessor.isBO() ? "vaultchk_" : "rel_vaultchk_";
      Log.BLOGGER.info(Log.getTenantMarker(tenant), "Processing of all chunks is done for indexType: {} on vault: {} of tenant: {}", postPrefix, this._vault, tenant);
      try {
        boolean waitForActivPost = ! (this._c.getRegisteredDeletedIds().size() + this._c.getRegisteredIndexedIds().size() == 0);
        if(waitForActivPost) {
          if (indexingService.waitForAllPostsToBeDone(this._context)) {
            if (indexingService.isPostFailed(this._context)) {
              String msg = "At least one CV post has failed while processing indexType: " + postPrefix + " on vault:"
                      + " " + this._vault + " of tenant: " + tenant
                      + "; Please refer to crawler logs for specific details!";
              Log.OLOGGER.error(Log.getTenantMarker(tenant), msg);
              throw new MatrixException(msg);
            } else {
              indexingService.confirmCVDocsCommit(this._context,
                      IndexingUtils.computeCheckpointPrefix(this._context), postPrefix,
                      this._vault, this._indexingTime);
            }
          } else {
            String msg = "Could not confirm that all CV posts were completed for indexType: " + postPrefix +
                    " on vault: " + this._vault + " of tenant: " + tenant
                    + "; Please refer to crawler logs for specific details!";
            Log.OLOGGER.error(Log.getTenantMarker(tenant), msg);
            throw new MatrixException(msg);
          }
        }
        indexingService.stopPushSession(this._context);
        if(this.isAtleastOneCVDown) {
          Log.OLOGGER.error(Log.getTenantMarker(tenant), "During incremental indexing using eventmonitor, CV Hosts Mismatch:{}; tenant:{}; vault:{}; latticeType:{}",
                  isAtleastOneCVDown, this._c.getTenant(), this._c.getVault(), this._ltProcessor.getLatticeType());
          throw new Exception("CV Host Mismatch Found! Events should not be purged!");
        }
      } catch (Exception err) {
        Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while processing indexType: {} on vault: {} of tenant: {}",
                postPrefix, this._vault, tenant, err);
        throw new RuntimeException("An error happened while processing indexType: " + postPrefix +" on vault: "+ this._vault +" of tenant: "+ tenant);
      }
    }

    /**
     * Delegates to the handler; DeleteHandler, AddsModsHandler and AclHandler all return true.
     */
    @Override
    public boolean purgeAll() {
      return this._handler.purge();
    }
  }

  /**
   * Same as the acl variant above, but scoped to one vault, always using the configured EM chunk
   * size, and passing true instead of false for the flag before isEventBased.
   */
  protected IndexingResult processObjectEvents(final Context ctx, final IndexingActionXL indexingActionXL,
      LatticeTypeProcessor latticeTypeProcessor, String vault, final int[] etypes, final Handler handler,
      boolean isEventBased) throws MatrixException {
    Context mainCtx = ctx.getFrameContext(CONTEXT_EVENTMONITOR_ID);
    IndexingResult ir = new IndexingResult(null, 0, false);
    try {
      mainCtx.start(true); //push frame ctx
      final String[] objectOptions = {};
      final String[] relOptions = {};

      try (final IndexingContextXL c = IndexingContextXLFactory
          .make(mainCtx, config, vault, latticeTypeProcessor.getLatticeType(), false, false, false, 1, true)) {

        final XLObjectEventMonitor objmon = new XLObjectEventMonitor(mainCtx, c, handler, indexingActionXL, latticeTypeProcessor, vault);

        ObjectEventTypes oevs = ObjectEventTypes.get(etypes);
        ObjectEventMonitor.processObjectEvents(
            mainCtx,
            Config.getEventMonitorName(ctx),
            vault,
            oevs.getObjects(), oevs.getEvents(), objectOptions, relOptions, true,
            true, isEventBased, this.config.getCrawlerConfig().getEMChunkSize(), objmon, true);
        ir = objmon._result;
      }
      if (mainCtx.isTransactionActive()) {
        //commit down to base context
        mainCtx.commitWithCheck();
      }
    } catch (final Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception processing object events: {} for latticeType: {}, vault: {}, tenant: {}", etypes, latticeTypeProcessor.getLatticeType().toString(), vault, Config.getTenant(ctx), e);
      ir.setErrorsFound(true);
      mainCtx.abort();
      throw new MatrixException(e);
    }
    //always close the frame ctx
    finally {
      mainCtx.close();
    }

    return ir;
  }
  
  /**
   * Lists names modified after afterDate in runs that are not updates; with no date, or in an
   * update run, lists every access list.
   */
  public void fetchAccessListNames(String afterDate, List<String> outputNames) {
    if(afterDate != null && !afterDate.isEmpty() && !state.updateSearchIndex) {
      fetchAccessListNames("modified",afterDate,"",outputNames);
    } else {
      fetchAccessListNames("", "", "", outputNames);
    }
  }
  
  /**
   * Builds a list accesslist command whose dates are passed as $n arguments: modified with only an
   * after date gives list accesslist modified after '$1' with one argument. An unknown non-empty
   * dateType adds no keyword but can still add a date clause. Each output line is one name
   * appended to outputNames; any failure is logged and keeps whatever was read so far.
   */
  public void fetchAccessListNames(String dateType, String afterDate, String beforeDate, List<String> outputNames) {

    if (Log.BLOGGER.isDebugEnabled()) {
      Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Fetching accesslist names from date(Local): {}", afterDate);
    }
    
    try {
      int itr = 0;
      final List<Object> arguments = new ArrayList<>();
      final List<Object> number = new ArrayList<>();
      final StringBuilder accessQuery = new StringBuilder();
      accessQuery.append("list accesslist ");
      if(dateType.equalsIgnoreCase("modified")) {
        accessQuery.append("modified ");
      } else if(dateType.equalsIgnoreCase("originated")) {
        accessQuery.append("originated ");
      }
      if(!dateType.isEmpty()) {
        if(!beforeDate.isEmpty() && afterDate.isEmpty()) {
          accessQuery.append("before '");
          itr++;
          accessQuery.append("$").append(itr).append("' ");
          arguments.add(beforeDate);
        } else if(!afterDate.isEmpty() && beforeDate.isEmpty()) {
          accessQuery.append("after '");
          itr++;
          accessQuery.append("$").append(itr).append("' ");
          arguments.add(afterDate);
        } else if(!afterDate.isEmpty() && !beforeDate.isEmpty()) {
          accessQuery.append("between '");
          itr++;
          accessQuery.append("$").append(itr).append("' ");
          itr++;
          accessQuery.append("'$").append(itr).append("' ");
          arguments.add(afterDate);
          arguments.add(beforeDate);
        }  
      }
      
      final Reader accessNames = MQLCommand.runCommandStream(ctx, accessQuery.toString(), arguments);
      final BufferedReader br = new BufferedReader(accessNames);
      String line;
      while ((line = br.readLine()) != null) {
        outputNames.add(line);
      }
    } catch (final Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception in accesslist retrieval.", e);
    }
  }
  
  /**
   * Holder filled per access list by ValidateIndexAclAddsDeletes.fetchAccessList, and by
   * synchronizeAccess for the default list; show and read entries are kept apart until
   * synchronizeAccess groups them by pass.
   */
  public static final class AccessList {

    private String oid;
    private String name;
    private String originated;
    private String modified;

    /**
     * Final lists that callers fill directly; the getters return these same lists.
     */
    final List<AccessInfo> showAccessList = new ArrayList<>();
    final List<AccessInfo> readAccessList = new ArrayList<>();

    public String getOid() {
      return oid;
    }

    public void setOid(String oid) {
      this.oid = oid;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public List<AccessInfo> getShowAccessList() {
      return showAccessList;
    }

    public List<AccessInfo> getReadAccessList() {
      return readAccessList;
    }

    public String getOriginated() {
      return originated;
    }

    public void setOriginated(String originated) {
      this.originated = originated;
    }

    public String getModified() {
      return modified;
    }

    public void setModified(String modified) {
      this.modified = modified;
    }

    @Override
    public String toString() {
      return "AccessList [oid=" + oid + ", name=" + name + "]";
    }
  }

  /**
   * One entry of an access list: the pass decides which document it lands on, and the entry is the
   * bar-separated string that addMetasForAccess rewrites.
   */
  public static final class AccessInfo {
    private final String pass;
    private final String entry;

    public AccessInfo(String pass, String entry) {
      this.pass = pass;
      this.entry = entry;
    }

    public String getPass() {
      return pass;
    }

    public String getEntry() {
      return entry;
    }
  }

  /**
   * Pairs event type codes with their handler and resolves the ObjectEventTypes once at
   * construction; a resolution failure is rethrown unchanged.
   */
  public class ObjectEventTypeHandler {
    private Handler eventHandler;
    private int[] events;
    private ObjectEventTypes objectEventTypes;

    public ObjectEventTypeHandler(int[] events, Handler eventHandler) throws MatrixException {
      this.events = events;
      this.eventHandler = eventHandler;
      try {
        this.objectEventTypes = ObjectEventTypes.get(events);
      } catch (MatrixException e) {
        throw e;
      }
    }

    public int[] getEvents() {
      return events;
    }

    public Handler getEventHandler() {
      return eventHandler;
    }

    public ObjectEventTypes getObjectEventTypes() {
      return objectEventTypes;
    }
  }
  
  /**
   * Acl counterpart of AddsModsHandler: takes access list names from event details, drops those
   * already indexed in this context, registers the rest and reindexes them. The vault in the stats
   * line is fixed to acl.
   */
  final class AclHandler implements Handler {

    @Override
    public IndexingResult doIt(IndexingContextXL context, IndexingActionXL action, LatticeTypeProcessor processor,
        ObjectEventList page) {

      int eventCount = 0;
      if (page != null && !page.isEmpty()) {
        eventCount = page.size();
      }
      String vault = "acl";
      String theTenant = context.getTenant();
      long startTime = System.currentTimeMillis();
      final Set<String> ids = new HashSet<>();
      ids.addAll(retrieveAclNamesFromObjectEvents(page));

      Log.BLOGGER.info(Log.getTenantMarker(theTenant), "Found {} add/mod events on tenant:{} for OVs: {};", eventCount, theTenant, ids.stream().collect(Collectors.joining(",")));
      //we have already indexed Ids
      ids.removeAll(context.getRegisteredIndexedAcls());
      Log.BLOGGER.info(Log.getTenantMarker(theTenant), "Processing {} add/mod Acls on OVs: {};", ids.size(), theTenant, ids.stream().collect(Collectors.joining(",")));

      context.registerIndexedAcls(ids);
      IndexingResult ir = action.processUpdates(context, ids.toArray(new String[0]));
      long TimeSpentForChunkProcessing = System.currentTimeMillis() - startTime;
      Log.BLOGGER.info(Log.getTenantMarker(theTenant), "IndexStats :::: chunkStats: {}; {}; {}; {}; {}", eventCount, vault, theTenant, ids.size(),
          TimeSpentForChunkProcessing);

      return ir;
    }

    @Override
    public boolean purge() {
      return true;
    }
  }
  
  /**
   * Distinct access list names parsed from each event's details; events without a match are
   * skipped.
   */
  private Set<String> retrieveAclNamesFromObjectEvents(ObjectEventList page) {
    HashSet<String> theList = new HashSet<>();
    if (page != null) {
      for (int i = 0; i < page.size(); ++i) {
        ObjectEvent oev = (ObjectEvent) page.getElement(i);
        if(oev != null) {
          String acl = parseMonitorDetails(oev.getDetails());
          if(null != acl && !acl.isEmpty()) {
            theList.add(acl);
          }
        }
      }
    }
    return theList;
  }
  
  /**
   * Returns the first <0x...> token in the details with its angle brackets (group 0), the same
   * shape as DEFAULT_ACL_NAME, so details x <0x2a> y give <0x2a>; no match gives null, and a null
   * argument throws.
   */
  public static String parseMonitorDetails(String monitorDetails) {
    final Pattern AccessListPattern = Pattern.compile("<(0x[0-9a-fA-F]+)>");
    Matcher matcher;
    matcher = AccessListPattern.matcher(monitorDetails);
    if(matcher.find()) {
      return matcher.group(0);
    } else {
      return null;
    }
  }
}
