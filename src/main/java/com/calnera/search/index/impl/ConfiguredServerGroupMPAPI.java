/*
 * Fans push API operations out to configured server groups, each holding MultiPushAPI instances
 * built from maps of named PushAPI slaves. Document adds and updates are routed per document by
 * getConfiguredServerGroups, which reads the type, taxonomy and project metas to choose groups and
 * tags the document's availability; deletes, checkpoints, sessions, syncs and indexing triggers
 * reach every group. Most operations submit one task per MultiPushAPI to the tenant's
 * SXIThreadPoolExecutor, skip a MultiPushAPI whose slave names were all covered already, and wait
 * on the futures under one shared deadline. In most operations a failing task removes its whole
 * group from the shared mPapis map, disabling it for later calls.
 */
package com.calnera.search.index.impl;

import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.CheckpointInfo;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.DocumentStatus;
import com.exalead.papi.helper.EnumerationMode;
import com.exalead.papi.helper.Meta;
import com.exalead.papi.helper.MetaContainer;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.exalead.papi.helper.PushAPISessionNotFoundException;
import com.exalead.papi.helper.SyncedEntry;
import com.calnera.search.Log;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;
import com.calnera.search.indexing.AvailableService;

import java.math.BigInteger;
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
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;

/**
 * Most log sites pick their target by LOGGER: when it is null they go to the static Log.BLOGGER
 * for trace, debug and warnings or to Log.OLOGGER for errors, each tagged with the tenant marker;
 * when it is set, the given logger is used without a marker. Besides building
 * MultiPushAPI.Synchronous instances, the Synchronous subclass changes only how document add tasks
 * are run; every other operation behaves the same in both classes.
 */
public class ConfiguredServerGroupMPAPI extends AbstractSXIMultiPushAPI {

    /**
     * Group name to that group's list of MultiPushAPI instances. It is a ConcurrentHashMap because
     * worker tasks remove a failed group while the caller thread and other tasks are iterating its
     * keys. Apart from the constructors' puts, remove is the only change this class makes to it,
     * and nothing here adds a removed group back, so a removal lasts for the life of the instance.
     */
    private final Map<String, List<MultiPushAPI>> mPapis;
    /**
     * Build group type names per lattice type. Routing reads only the BUSINESSOBJECT and
     * RELATIONSHIP lists; a document whose stripped taxonomy name appears in the matching list is
     * sent to every group instead of a single project group.
     */
    private final Map<LatticeType, List<String>> allBuildGroupsBORelTypes;
    /**
     * Optional logger for this instance. It is null when built through the short constructor or
     * the thread-count constructor; at each log site its nullness, not its level, decides whether
     * it or the static Log loggers receive the message.
     */
    private final Logger LOGGER;

    /**
     * Builds plain asynchronous MultiPushAPI instances and logs through the static Log loggers,
     * since it passes a null LOGGER and sync set to false to the full constructor.
     */
    public ConfiguredServerGroupMPAPI(
            Map<String, List<Map<String, PushAPI>>> configuredServerGroupPapis,
            String tenant, Map<LatticeType, List<String>> allBuildGroupsBORelTypes) {
        this(configuredServerGroupPapis, tenant, allBuildGroupsBORelTypes, null, false);
    }

    public ConfiguredServerGroupMPAPI(
            Map<String, List<Map<String, PushAPI>>> configuredServerGroupPapis,
            String tenant,
            Map<LatticeType, List<String>> allBuildGroupsBORelTypes,
            Logger LOGGER,
            boolean sync) {
        // The number of groups and a queue size of 50 are handed to the base class;
        // getConfiguredServerGroupPostExecutorInstance later passes the base class's
        // threadPoolSize and threadPoolQueueSize to getExecutor. Example: three groups give a size
        // argument of 3, whatever the number of MultiPushAPI instances inside them.
        super(tenant, configuredServerGroupPapis.size(), 50);
        this.LOGGER = LOGGER;
        mPapis = new ConcurrentHashMap<>();
        List<MultiPushAPI> mpapisList;
        // Each slave map in a group's list becomes its own MultiPushAPI, so a group given two maps
        // ends up with two entries and both receive that group's work. A group whose list is empty
        // maps to an empty list and therefore never receives any task.
        for (String configuredServerGroup : configuredServerGroupPapis.keySet()) {
            mpapisList = new ArrayList<>();
            for (Map<String, PushAPI> configuredServerGroupPapi : configuredServerGroupPapis.get(configuredServerGroup)) {
                // sync picks MultiPushAPI.Synchronous over the plain MultiPushAPI; the same tenant
                // and LOGGER go to every instance, so all of them log to the same place as this
                // object.
                mpapisList.add(sync ? new MultiPushAPI.Synchronous(configuredServerGroupPapi, tenant, LOGGER) : new MultiPushAPI(configuredServerGroupPapi, tenant, LOGGER));
            }
            mPapis.put(configuredServerGroup, mpapisList);
        }
        this.allBuildGroupsBORelTypes = allBuildGroupsBORelTypes;
    }

    /**
     * Use this constructor to force full cij on specified no of threads.
     * @param configuredServerGroupPapis push APIs per configured server group
     * @param cvPostThreads number of CV post threads
     * @param tenant tenant name
     * @param allBuildGroupsBORelTypes build group types per lattice type
     */
    public ConfiguredServerGroupMPAPI(
            Map<String, List<Map<String, PushAPI>>> configuredServerGroupPapis,
            int cvPostThreads,
            String tenant, Map<LatticeType, List<String>> allBuildGroupsBORelTypes) {
        // Sizes the base class like the other constructors but sets LOGGER to null, so an instance
        // built here always logs through the static Log loggers with the tenant marker.
        super(tenant, configuredServerGroupPapis.size(),
                50);
        this.LOGGER = null;
        mPapis = new ConcurrentHashMap<>();
        List<MultiPushAPI> mpapisList;
        for (String configuredServerGroup : configuredServerGroupPapis.keySet()) {
            mpapisList = new ArrayList<>();
            for (Map<String, PushAPI> configuredServerGroupPapi : configuredServerGroupPapis.get(configuredServerGroup)) {
                // Each MultiPushAPI receives the value returned by
                // CrawlerConfig.setNumOfCVPostThreads for this tenant in place of a logger; that
                // call is made once per slave map, and this constructor never builds the
                // Synchronous variant.
                mpapisList.add(new MultiPushAPI(configuredServerGroupPapi, CrawlerConfig.setNumOfCVPostThreads(cvPostThreads, tenant), tenant));
            }
            mPapis.put(configuredServerGroup, mpapisList);
        }
        this.allBuildGroupsBORelTypes = allBuildGroupsBORelTypes;
    }

    /**
     * Routes a single document through the same grouping and posting path as a list holding only
     * that document.
     */
    @Override
    public void addDocument(final Document document) throws PushAPIException {
        addDocumentList(new Document[]{document});
    }

    /**
     * Hook that runs one group's post task. This version submits it and drops the Future, so the
     * PushAPIException the Callable returns is never inspected here and addDocumentList returns
     * before the posts finish; configuredServerGroup is not used here and serves the Synchronous
     * override's logging.
     */
    protected void processCurrentServerGroup(ThreadPoolExecutor examplePoolExecutor, Callable<PushAPIException> canCall, final String configuredServerGroup) throws PushAPIException {
        examplePoolExecutor.submit(canCall);
    }

    @Override
    public void addDocumentList(Document[] documents) throws PushAPIException {
        // First pass buckets documents by target group, preserving input order inside each bucket.
        // A document may land in several buckets; one routed to no group is left out here after
        // routing has logged it. Example: d1 routed to {A, B} and d2 routed to {B} give A=[d1] and
        // B=[d1, d2].
        Map<String, List<Document>> cfgSrvrGrpDocuments = new HashMap<>();
        Set<String> collabspaceSets;
        List<Document> cfSrvrGrpDocuments;
        // Setting a list of collabspaces for each documents in the document array
        for (Document document : documents) {
            // Identify type for this document
            collabspaceSets = getConfiguredServerGroups(document);

            // For each collabspace add this document
            for (String configuredServerGroup : collabspaceSets) {
                cfSrvrGrpDocuments = cfgSrvrGrpDocuments.get(configuredServerGroup);
                if (cfSrvrGrpDocuments == null) {
                    cfSrvrGrpDocuments = new ArrayList<>();
                    cfgSrvrGrpDocuments.put(configuredServerGroup, cfSrvrGrpDocuments);
                }
                cfSrvrGrpDocuments.add(document);
            }
        }

        // The executor is fetched once and reused for every task submitted by this call.
        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();
        for (final String configuredServerGroup : cfgSrvrGrpDocuments.keySet()) {
            // Trace output: the static logger path checks the level first, while a set LOGGER
            // receives the message string with every document's toString already concatenated,
            // whatever its level.
            if (Objects.isNull(LOGGER)) {
                if (Log.BLOGGER.isTraceEnabled()) {
                    Log.BLOGGER.trace(Log.getTenantMarker(tenant), "collabspace: " + configuredServerGroup + ", documents: "
                            + cfgSrvrGrpDocuments.get(configuredServerGroup).toString());
                }
            } else {
                LOGGER.trace("collabspace: " + configuredServerGroup + ", documents: "
                        + cfgSrvrGrpDocuments.get(configuredServerGroup).toString());
            }
            // Every MultiPushAPI in the group receives the group's whole bucket. Adds use no
            // slave-name dedup, so a slave shared by two groups receives a document routed to both
            // of them once per group.
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                processCurrentServerGroup(configuredServerGroupPostExecutorInstance, new Callable<PushAPIException>() {
                    @Override
                    public PushAPIException call() {
                        try {
                            // The bucket map is complete before the first submit and is not
                            // written afterwards; handing the task to an executor makes those
                            // earlier writes visible to the worker thread that reads the bucket
                            // here.
                            mPapi.addDocumentList(
                                    cfgSrvrGrpDocuments.get(configuredServerGroup).toArray(
                                            new Document[0]));
                        } catch (PushAPIException ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while adding document list to configured server group:{} using MultiPushapi: {}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while adding document list to configured server group:{} using MultiPushapi: {}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            return ex;
                        }
                        return null;
                    }
                }, configuredServerGroup);
            }
        }
    }

    /**
     * Wraps the single field array as the only row of a two-dimensional array so the list variant
     * can be reused.
     */
    @Override
    public void updateDocument(Document document, String[] fields) throws PushAPIException {
        updateDocumentList(new Document[]{document}, new String[][]{fields});
    }

    @Override
    public void updateDocumentList(Document[] documents, final String[][] fieldsList) throws PushAPIException {
        // Buckets documents by target group exactly as addDocumentList does, including dropping
        // documents that route to no group.
        Map<String, List<Document>> cfgSrvrGrpDocuments = new HashMap<>();
        Set<String> collabspaceSets;
        List<Document> cfSrvrGrpDocuments;
        // Setting a list of collabspace for each documents in the document array
        for (Document document : documents) {
            // Identify type for this document
            collabspaceSets = getConfiguredServerGroups(document);

            // For each collabspace add this document
            for (String configuredServerGroup : collabspaceSets) {
                cfSrvrGrpDocuments = cfgSrvrGrpDocuments.get(configuredServerGroup);
                if (cfSrvrGrpDocuments == null) {
                    cfSrvrGrpDocuments = new ArrayList<>();
                    cfgSrvrGrpDocuments.put(configuredServerGroup, cfSrvrGrpDocuments);
                }
                cfSrvrGrpDocuments.add(document);
            }
        }

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();
        // Slave-name dedup for updates is scoped to one group: the set is cleared for each group,
        // so only a MultiPushAPI whose slaves are all covered by earlier instances of the same
        // group is skipped. Example: group A holding {s1, s2} then {s2} posts once, while groups
        // A={s1} and B={s1} both post their buckets.
        Set<String> seenCfgSrvrGrps = new HashSet<>();
        for (final String configuredServerGroup : cfgSrvrGrpDocuments.keySet()) {
            seenCfgSrvrGrps.clear();
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);
                // Fire and forget: no Future is kept, so this method returns before any update has
                // run and a failing update is only logged from the worker thread; the caller never
                // sees it.
                configuredServerGroupPostExecutorInstance.submit((Runnable) new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mPapi.updateDocumentList(
                                    cfgSrvrGrpDocuments.get(configuredServerGroup).toArray(
                                            new Document[0]), fieldsList);
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while updating document list to configured server group:{} using MultiPushapi: {}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while updating document list to configured server group:{} using MultiPushapi: {}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Deletes a single URI through the list variant.
     */
    public void deleteDocument(String uri) throws PushAPIException {
        deleteDocumentList(new String[]{uri});
    }

    /**
     * URIs carry no type to route by, so the delete goes to every group; which MultiPushAPI
     * instances actually run it is decided only by the slave-name dedup below. Failures remove the
     * group, and the caller waits up to five minutes in total.
     */
    @Override
    public void deleteDocumentList(final String[] uris) throws PushAPIException {
        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();
        // This seen set spans all groups: a MultiPushAPI is skipped only when every one of its
        // slave names was already covered. Example: A={s1, s2} runs, then B={s2} is skipped, but
        // C={s2, s3} still runs, so s2 receives the delete twice. Which instance is skipped
        // depends on the map's iteration order.
        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<Boolean>> deletionFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);
                // Each task's Boolean is TRUE after a successful delete and FALSE when the group
                // was already gone or the delete failed; the wait loop below never reads the
                // value, only timeouts and exceptions.
                deletionFutures.add(configuredServerGroupPostExecutorInstance.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        Boolean gotError = Boolean.TRUE;
                        // Checked when the task runs, not when it was queued: a group removed in
                        // between, for example by an earlier failing task of this same call, is
                        // skipped with a warning instead of being contacted.
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Configured Server Group Multi Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Configured Server Group Multi Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return Boolean.FALSE;
                        }
                        try {
                            mPapi.deleteDocumentList(uris);
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting document list '{}', using configured server group: '{}'; multipushapi:'{}'",
                                        Arrays.toString(uris), configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while deleting document list '{}', using configured server group: '{}'; multipushapi:'{}'",
                                        Arrays.toString(uris), configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            // Removing the group disables all of its MultiPushAPI instances for
                            // later calls and for routing in getConfiguredServerGroups; its other
                            // tasks still queued in this call see the removal and discard
                            // themselves.
                            mPapis.remove(configuredServerGroup);
                            gotError = Boolean.FALSE;
                        }
                        return gotError;
                    }
                }));
            }
        }

        /*
         * Will wait for all results. Only warning messages are produced when
         * waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while deleting document list: {}", 5, TimeUnit.MINUTES.toString(), Arrays.toString(uris));
            }
        } else {
            LOGGER.debug("Waiting {} {} while deleting document list: {}", 5, TimeUnit.MINUTES.toString(), Arrays.toString(uris));
        }
        // One five-minute deadline is shared by all futures, and each get waits only for what
        // remains. Example: if the first future takes four minutes, the second gets at most about
        // one minute; once the budget is spent the loop stops waiting.
        long maxMilliSec = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<Boolean> f : deletionFutures) {
            long nowMilliSec = System.currentTimeMillis();
            // Stops before calling get once no time is left; futures not waited for keep running
            // in the executor and are not cancelled.
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                // A timeout ends the whole wait, not just this future, and the method still
                // returns normally; the warning reports the time that was still left when this get
                // started, not the full five minutes.
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while deleting document list: {}",
                            maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), Arrays.toString(uris));
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while deleting document list: {}",
                            maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), Arrays.toString(uris));
                }
                break;
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller and moves on to the next future
                // instead of returning.
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                // Tasks catch Exception themselves, so this branch sees only throwables that
                // escape them; it logs and carries on with the next future.
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while deleting document list: {}", Arrays.toString(uris), ex);
                } else {
                    LOGGER.error("An error happened while deleting document list: {}", Arrays.toString(uris), ex);
                }
            }
        }
    }

    /**
     * Same fan-out as the URI delete, but the did and slice arrays are passed unchanged to every
     * chosen MultiPushAPI; a null didList is logged as an empty string instead of being streamed.
     */
    @Override
    public void deleteDocumentList(final int[] didList, final int[] sliceList) throws PushAPIException {
        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();
        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<Boolean>> deletionFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);
                deletionFutures.add(configuredServerGroupPostExecutorInstance.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // Same Boolean convention as the URI delete: TRUE only after a successful
                        // delete, and the value is not read by the wait loop.
                        Boolean gotError = Boolean.TRUE;
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Configured Server Group Multi Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Configured Server Group Multi Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return Boolean.FALSE;
                        }
                        try {
                            mPapi.deleteDocumentList(didList, sliceList);
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting document list using did/slices:'{}', "
                                        + "using configured server group: '{}'; multipushapi:'{}'",
                                        didList == null ? "" : IntStream.of(didList).mapToObj(Integer::toString)
                                                .collect(Collectors.joining(",")), configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while deleting document list using did/slices:'{}', using configured server group: '{}'; multipushapi:'{}'",
                                        didList == null ? "" : IntStream.of(didList).mapToObj(Integer::toString)
                                                .collect(Collectors.joining(",")), configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            // A failure removes the group from mPapis, disabling it for later
                            // deletes, adds and every other operation of this instance.
                            mPapis.remove(configuredServerGroup);
                            gotError = Boolean.FALSE;
                        }
                        return gotError;
                    }
                }));
            }
        }

        /*
         * Will wait for all results. Only warning messages are produced when
         * waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while deleting document list using did/slices: {}",
                        5, TimeUnit.MINUTES.toString(), didList == null ? "" : IntStream.of(didList).mapToObj(Integer::toString)
                                .collect(Collectors.joining(",")));
            }
        } else {
            LOGGER.debug("Waiting {} {} while deleting document list using did/slices: {}",
                    5, TimeUnit.MINUTES.toString(), didList == null ? "" : IntStream.of(didList).mapToObj(Integer::toString)
                            .collect(Collectors.joining(",")));
        }
        // Same shared five-minute deadline; the did list is rebuilt as a comma-joined string for
        // each log call that needs it, which costs a pass over the array each time.
        long maxMilliSec = System.currentTimeMillis()
                + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<Boolean> f : deletionFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while deleting document list using did/slices: {}",
                            maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), didList == null ? "" : IntStream.of(didList).mapToObj(Integer::toString)
                                    .collect(Collectors.joining(",")));
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while deleting document list using did/slices: {}",
                            maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), didList == null ? "" : IntStream.of(didList).mapToObj(Integer::toString)
                                    .collect(Collectors.joining(",")));
                }
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while deleting document list using did/slices: {}",
                            didList == null ? "" : IntStream.of(didList).mapToObj(Integer::toString)
                                    .collect(Collectors.joining(",")), ex);
                } else {
                    LOGGER.error("An error happened while deleting document list using did/slices: {}",
                            didList == null ? "" : IntStream.of(didList).mapToObj(Integer::toString)
                                    .collect(Collectors.joining(",")), ex);
                }
            }
        }
    }

    /**
     * Convenience overload that always clears the cache.
     */
    public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
        deleteDocumentRootPath(rootPath, recursive, true);
    }

    /**
     * Deletes a root path on every group, with the same slave-name dedup, group removal on failure
     * and shared five-minute wait as the URI delete; a timeout or task failure is logged and the
     * call still returns normally.
     */
    @Override
    public void deleteDocumentRootPath(final String rootPath, final boolean recursive, final boolean clearCache)
            throws PushAPIException {
        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();
        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<Boolean>> deletionFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);
                deletionFutures.add(configuredServerGroupPostExecutorInstance.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        Boolean gotError = Boolean.TRUE;
                        // Skips the task when the group was removed after it was queued; recursive
                        // and clearCache are passed to the MultiPushAPI unchanged.
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Configured Configured Server Group Multi Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Configured Configured Server Group Multi Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return Boolean.FALSE;
                        }
                        try {
                            mPapi.deleteDocumentRootPath(rootPath, recursive, clearCache);
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting document root path'{}' [recursive='{}', clearCache='{}'], "
                                        + "using configured server group: '{}'; multipushapi:'{}'",
                                        rootPath, recursive, clearCache, configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while deleting document root path'{}' [recursive='{}', clearCache='{}'], using configured server group: '{}'; multipushapi:'{}'",
                                        rootPath, recursive, clearCache, configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            // After this removal later operations no longer see the group, and
                            // routing stops sending documents to it.
                            mPapis.remove(configuredServerGroup);
                            gotError = Boolean.FALSE;
                        }
                        return gotError;
                    }
                }));
            }
        }

        /*
         * Will wait for all results. Only warning messages are produced when
         * waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while deleting document root path'{}' [recursive='{}', clearCache='{}']",
                        5, TimeUnit.MINUTES.toString(), rootPath, recursive, clearCache);
            }
        } else {
            LOGGER.debug("Waiting {} {} while deleting document root path'{}' [recursive='{}', clearCache='{}']",
                    5, TimeUnit.MINUTES.toString(), rootPath, recursive, clearCache);
        }
        // The time left is recomputed before each get from this single deadline, so slow early
        // futures shorten the wait for later ones.
        long maxMilliSec = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<Boolean> f : deletionFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while deleting document root path'{}' [recursive='{}', clearCache='{}']",
                            maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), rootPath, recursive, clearCache);
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while deleting document root path'{}' [recursive='{}', clearCache='{}']",
                            maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), rootPath, recursive, clearCache);
                }
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while deleting document root path'{}' [recursive='{}', clearCache='{}']", rootPath, recursive, clearCache, ex);
                } else {
                    LOGGER.error("An error happened while deleting document root path'{}' [recursive='{}', clearCache='{}']", rootPath, recursive, clearCache, ex);
                }
            }
        }

    }

    /**
     * Convenience overload that always clears the cache.
     */
    public void deleteDocumentsWithPrefix(String prefix) throws PushAPIException {
        deleteDocumentsWithPrefix(prefix, true);
    }

    /**
     * Sends the prefix delete to every group under the same slave-name dedup, run-time group check
     * and removal on failure as the other deletes.
     */
    @Override
    public void deleteDocumentsWithPrefix(final String prefix, final boolean clearCache)
            throws PushAPIException {
        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();
        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<Boolean>> deletionFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);
                deletionFutures.add(configuredServerGroupPostExecutorInstance.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        Boolean gotError = Boolean.TRUE;
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Configured Server Group Multi Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Configured Server Group Multi Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return Boolean.FALSE;
                        }
                        try {
                            mPapi.deleteDocumentsWithPrefix(prefix, clearCache);
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting documents with prefix '{}' [clearCache='{}'], using configured server group: '{}';"
                                        + " multipushapi:'{}'",
                                        prefix, clearCache, configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while deleting documents with prefix '{}' [clearCache='{}'], using configured server group: '{}'; multipushapi:'{}'",
                                        prefix, clearCache, configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            mPapis.remove(configuredServerGroup);
                            gotError = Boolean.FALSE;
                        }
                        return gotError;
                    }
                }));
            }
        }

        /*
         * Will wait for all results. Only warning messages are produced when
         * waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while deleting documents with prefix '{}' [clearCache='{}']",
                        5, TimeUnit.MINUTES.toString(), prefix, clearCache);
            }
        } else {
            LOGGER.debug("Waiting {} {} while deleting documents with prefix '{}' [clearCache='{}']",
                    5, TimeUnit.MINUTES.toString(), prefix, clearCache);
        }
        // Deadline shared across futures as in the other deletes; a timeout stops the wait but
        // does not fail the call.
        long maxMilliSec = System.currentTimeMillis()
                + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<Boolean> f : deletionFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while deleting documents with prefix '{}' [clearCache='{}']",
                        maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), prefix, clearCache);
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while deleting documents with prefix '{}' [clearCache='{}']", prefix, clearCache, ex);
            }
        }
    }

    public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    @Override
    public boolean areDocumentsSearchable(BigInteger serial, boolean onAllReplicas, boolean ignoreDetachedReplicas) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    /**
     * Needs the serial map produced by synchronizeAllTargets, whose keys join the group name, the
     * fixed separator and a slave name; call that first and pass its result here. Returns true
     * only when every future read before the deadline answered true.
     */
    public boolean areDocumentsSearchable(final Map<String, BigInteger> serialChkPoints, final boolean onAllReplicas, final boolean ignoreDetachedReplicas) throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();

        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<Boolean>> serialSyncFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {

                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();

                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }

                seenCfgSrvrGrps.addAll(slaveSet);

                // Rekeys the serials for this MultiPushAPI by bare slave name. Example: for group
                // A and slave s1, the serial stored under A, the separator and s1 is put under s1
                // for the MultiPushAPI call.
                final Map<String, BigInteger> newSerials = new HashMap<>();
                for (String s : mPapi.getAllSlaves().keySet()) {
                    BigInteger serial = serialChkPoints.get(configuredServerGroup + "__~~%%$$##@@!!__" + s);
                    // A missing serial throws a RuntimeException on the caller thread; tasks
                    // already submitted for earlier MultiPushAPI instances keep running, and their
                    // results are never collected.
                    if (serial == null) {
                        String error = "Missing serial for configured server group '" + configuredServerGroup
                                + "'; slave '" + s + "'";
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Missing serial for configured server group '{}', slave: '{}'",
                                configuredServerGroup, s);
                        throw new RuntimeException(error);
                    }
                    newSerials.put(s, serial);
                }

                serialSyncFutures.add(configuredServerGroupPostExecutorInstance.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // FALSE when the MultiPushAPI reports the documents unsearchable or
                        // throws; a throw also removes the group. This task has no run-time check
                        // for a removed group, and it never returns null, so the unboxing in the
                        // wait loop does not meet a null.
                        Boolean searchable = Boolean.TRUE;
                        try {
                            Boolean syncStatus = mPapi.areDocumentsSearchable(newSerials,
                                    onAllReplicas, ignoreDetachedReplicas);
                            if (!syncStatus) {
                                searchable = Boolean.FALSE;
                            }
                        } catch (Exception ex) {
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while running areDocumentsSearchable"
                                    + " [serial='{}', onAllReplicas='{}', ignoreDetachedReplicas='{}'],"
                                    + " disabling configured server group: '{}', multipushapi: '{}'",
                                    newSerials, onAllReplicas, ignoreDetachedReplicas,
                                    configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            mPapis.remove(configuredServerGroup);
                            searchable = Boolean.FALSE;
                        }
                        return searchable;
                    }
                }));
            }
        }

        boolean serialSync;
        // verdict is the AND of the results read so far and starts true, so no groups at all yield
        // true. Example: results TRUE, FALSE, TRUE give false. Results left unread because of the
        // deadline, an interrupt or an escaped throwable do not lower it.
        boolean verdict = true;
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while running areDocumentsSearchable"
                    + " [onAllReplicas='{}', ignoreDetachedReplicas='{}']", 5, TimeUnit.MINUTES.toString(),
                    onAllReplicas, ignoreDetachedReplicas);
        }
        long maxMilliSec = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<Boolean> f : serialSyncFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                serialSync = f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
                verdict = verdict && serialSync;
            } catch (TimeoutException ex) {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while running areDocumentsSearchable"
                        + " [onAllReplicas='{}', ignoreDetachedReplicas='{}']", maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(),
                        onAllReplicas, ignoreDetachedReplicas);
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while running areDocumentsSearchable"
                            + " [onAllReplicas='{}', ignoreDetachedReplicas='{}']", onAllReplicas, ignoreDetachedReplicas, ex);
                } else {
                    LOGGER.error("An error happened while running areDocumentsSearchable"
                            + " [onAllReplicas='{}', ignoreDetachedReplicas='{}']", onAllReplicas, ignoreDetachedReplicas, ex);
                }
            }
        }
        return verdict;
    }

    /**
     * Clears checkpoints on every deduped MultiPushAPI. The Runnable futures carry no value, so
     * the wait loop only detects timeouts and escaped throwables; a failure is reported through
     * group removal and logs, not to the caller.
     */
    @Override
    public void clearAllCheckpoints() throws PushAPIException {
        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();

        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<?>> cleanupCheckpointFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {

                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);
                cleanupCheckpointFutures.add(configuredServerGroupPostExecutorInstance.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Discards the task when its group was removed after queueing, for example
                        // by an earlier failure in this call.
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API clearAllCheckpoints task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Push API clearAllCheckpoints task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return;
                        }
                        try {
                            mPapi.clearAllCheckpoints();
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while clearing all checkpoints,"
                                        + " disabling configured Push API configured server group '{}'; multipushapi:'{}'",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while clearing all checkpoints,"
                                        + " disabling configured Push API configured server group '{}'; multipushapi:'{}'",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            // A failure removes the group, so later operations and routing skip
                            // all of its MultiPushAPI instances.
                            mPapis.remove(configuredServerGroup);
                        }
                    }
                }));
            }
        }
        /*
         * Will wait for all results. Only warning messages are produced when
         * waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while clearing all checkpoints",
                        5, TimeUnit.MINUTES.toString());
            }
        } else {
            LOGGER.debug("Waiting {} {} while clearing all checkpoints",
                    5, TimeUnit.MINUTES.toString());
        }
        // Same shared five-minute wait; a timeout ends waiting without failing the call.
        long maxMilliSec = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<?> f : cleanupCheckpointFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while clearing all checkpoints", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while clearing all checkpoints", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                }
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while clearing all checkpoints", ex);
                } else {
                    LOGGER.error("An error happened while clearing all checkpoints", ex);
                }
            }
        }
    }

    /**
     * Returns the count from the first future, in submission order, that yields a non-null value,
     * not from the fastest one. Example: results null, 42, 7 return 42 and the third is never
     * read. Tasks that were discarded or failed yield null and are passed over.
     */
    @Override
    public long countSyncedEntries(final String rootPath, final EnumerationMode mode) throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();

        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<Long>> entriesSyncFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);

                entriesSyncFutures.add(configuredServerGroupPostExecutorInstance.submit(new Callable<Long>() {
                    @Override
                    public Long call() throws Exception {
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API countSyncedEntries task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Push API countSyncedEntries task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return null;
                        }
                        try {
                            return mPapi.countSyncedEntries(rootPath, mode);
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while counting synced entries"
                                        + " [rootPath='{}', mode='{}'], disabling Push API in configured server group: '{}',"
                                        + " multipushapi:'{}'",
                                        rootPath, mode, configuredServerGroup, mPapi.getAllSlaves().keySet(), ex);
                            } else {
                                LOGGER.error("Error while counting synced entries"
                                        + " [rootPath='{}', mode='{}'], disabling Push API in configured server group: '{}',"
                                        + " multipushapi:'{}'",
                                        rootPath, mode, configuredServerGroup, mPapi.getAllSlaves().keySet(), ex);
                            }
                            mPapis.remove(configuredServerGroup);
                            return null;
                        }
                    }
                }));
            }
        }

        /*
         * Will wait for first valid result. Only warning messages are produced
         * when waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while counting synced entries"
                        + " [rootPath='{}', mode='{}']", 5, TimeUnit.MINUTES.toString(), rootPath, mode);
            }
        } else {
            LOGGER.debug("Waiting {} {} while counting synced entries"
                    + " [rootPath='{}', mode='{}']", 5, TimeUnit.MINUTES.toString(), rootPath, mode);
        }
        long maxMilliSec = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        long ret;
        for (Future<Long> f : entriesSyncFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                Long status = f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
                // null marks a discarded or failed task; move on to the next MultiPushAPI's
                // answer.
                if (status == null) {
                    continue;
                }
                ret = status;
                return ret;
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while counting synced entries"
                            + " [rootPath='{}', mode='{}']", maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(),
                            rootPath, mode);
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while counting synced entries"
                            + " [rootPath='{}', mode='{}']", maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), rootPath, mode);
                }
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while counting synced entries"
                            + " [rootPath='{}', mode='{}']", rootPath, mode, ex);
                } else {
                    LOGGER.error("An error happened while counting synced entries"
                            + " [rootPath='{}', mode='{}']", rootPath, mode, ex);
                }
            }
        }
        // Reached when every future gave null or failed, the deadline passed, or there were no
        // groups at all; this is an unchecked RuntimeException, not a PushAPIException.
        throw new RuntimeException("All count failed, all slaves are now disabled");
    }

    /**
     * Defaults sync to true.
     */
    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        return enumerateCheckpointInfo(true);
    }

    /**
     * Returns the checkpoint Iterable of the first MultiPushAPI, in submission order, that answers
     * with a non-null value; answers from the others are dropped, not merged.
     */
    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo(final boolean sync) throws PushAPIException {
        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();
        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<Iterable<CheckpointInfo>>> enumerateCheckpointInfoFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);

                enumerateCheckpointInfoFutures.add(configuredServerGroupPostExecutorInstance.submit(new Callable<Iterable<CheckpointInfo>>() {
                    @Override
                    public Iterable<CheckpointInfo> call() throws Exception {
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API enumerateCheckpointInfo task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Push API enumerateCheckpointInfo task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            // null tells the wait loop to try the next future.
                            return null;
                        }
                        try {
                            return mPapi.enumerateCheckpointInfo(sync);
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while enumerating checkpoint info "
                                        + " [sync='{}'], disabling Push API configured server group '{}'; multipushapi:'{}'",
                                        sync, configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while enumerating checkpoint info "
                                        + " [sync='{}'], disabling Push API configured server group '{}'; multipushapi:'{}'",
                                        sync, configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            // Failure removes the group and returns null so that another
                            // MultiPushAPI's answer can be used instead.
                            mPapis.remove(configuredServerGroup);
                            return null;
                        }
                    }
                }));
            }
        }
        /*
         * Will wait for first valid result. Only warning messages are produced
         * when waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while "
                        + " enumerating checkpoint info "
                        + " [sync='{}']", 5, TimeUnit.MINUTES.toString(), sync);
            }
        } else {
            LOGGER.debug("Waiting {} {} while "
                    + " enumerating checkpoint info "
                    + " [sync='{}']", 5, TimeUnit.MINUTES.toString(), sync);
        }
        long maxMilliSec = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        Iterable<CheckpointInfo> checkpointInfos;
        for (Future<Iterable<CheckpointInfo>> f : enumerateCheckpointInfoFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                checkpointInfos = f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
                if (checkpointInfos == null) {
                    continue;
                }
                return checkpointInfos;
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while "
                            + " enumerating checkpoint info "
                            + " [sync='{}']!", maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), sync);
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while "
                            + " enumerating checkpoint info "
                            + " [sync='{}']!", maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS.toString(), sync);
                }
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while "
                            + " enumerating checkpoint info "
                            + " [sync='{}']!", sync, ex);
                } else {
                    LOGGER.error("An error happened while "
                            + " enumerating checkpoint info "
                            + " [sync='{}']!", sync, ex);
                }
            }
        }
        // Same unchecked exception as countSyncedEntries when no MultiPushAPI answered in time.
        throw new RuntimeException("All enumerating checkpoint info failed, all slaves are now disabled");
    }

    /**
     * Same first-non-null pattern as countSyncedEntries: the result is one MultiPushAPI's synced
     * entries for the root path and mode, not a merge across groups.
     */
    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(final String rootPath, final EnumerationMode mode)
            throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();

        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<Iterable<SyncedEntry>>> syncedEntriesFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);

                syncedEntriesFutures.add(configuredServerGroupPostExecutorInstance.submit(new Callable<Iterable<SyncedEntry>>() {
                    @Override
                    public Iterable<SyncedEntry> call() throws Exception {
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API enumerateSyncedEntries task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Push API enumerateSyncedEntries task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return null;
                        }
                        try {
                            return mPapi.enumerateSyncedEntries(rootPath, mode);
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while enumerating synced entries"
                                        + " [rootPath='{}', mode='{}'], disabling Push API configured server group '{}';"
                                        + " multipushapi:'{}'",
                                        rootPath, mode, configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while enumerating synced entries"
                                        + " [rootPath='{}', mode='{}'], disabling Push API configured server group '{}';"
                                        + " multipushapi:'{}'",
                                        rootPath, mode, configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            // Removes the group and yields null so the wait loop moves on to the
                            // next answer.
                            mPapis.remove(configuredServerGroup);
                            return null;
                        }
                    }
                }));

            }
        }
        /*
         * Will wait for first valid result. Only warning messages are produced
         * when waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while"
                        + " enumerating synced entries [rootPath='{}', mode='{}']", 5, TimeUnit.MINUTES.toString(), rootPath, mode);
            }
        } else {
            LOGGER.debug("Waiting {} {} while"
                    + " enumerating synced entries [rootPath='{}', mode='{}']", 5, TimeUnit.MINUTES.toString(), rootPath, mode);
        }
        long maxMilliSec = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        Iterable<SyncedEntry> syncedEntries;
        for (Future<Iterable<SyncedEntry>> f : syncedEntriesFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                syncedEntries = f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
                if (syncedEntries == null) {
                    continue;
                }
                return syncedEntries;
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while "
                            + "enumerating synced entries"
                            + " [rootPath='{}', mode='{}']!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString(), rootPath, mode);
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while "
                            + "enumerating synced entries"
                            + " [rootPath='{}', mode='{}']!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString(), rootPath, mode);
                }
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while"
                            + " enumerating synced entries [rootPath='{}', mode='{}']!", rootPath, mode, ex);
                } else {
                    LOGGER.error("An error happened while"
                            + " enumerating synced entries [rootPath='{}', mode='{}']!", rootPath, mode, ex);
                }
            }
        }

        // Thrown when every future gave null, failed or was cut off by the deadline, or when no
        // task was submitted.
        throw new RuntimeException("All enumerating synced entries failed, all slaves are now disabled");
    }

    /**
     * Runs on the caller thread with no executor. Collects the per-slave PushAPIs of each deduped
     * MultiPushAPI into a TreeMap ordered by SerialChkPointComparator, then asks them in that
     * order and returns the first checkpoint value read.
     */
    @Override
    public String getCheckpoint(String checkpointName) throws PushAPIException {

        // Keys that the comparator treats as equal collapse to one entry, with the last putAll
        // winning.
        Map<String, PushAPI> serialChkPointPapi = new TreeMap<>(new SerialChkPointComparator());
        String checkPointValue = "";
        PushAPIException exception = null;
        Set<String> allPapiSet = new HashSet<>();
        for (String csg : mPapis.keySet()) {
            for (MultiPushAPI mPapi : mPapis.get(csg)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (allPapiSet.containsAll(slaveSet)) {
                    continue;
                }
                allPapiSet.addAll(slaveSet);
                SerialCheckpointResponse serialCheckpoints = mPapi.getSerialCheckpoints();

                serialChkPointPapi.putAll(serialCheckpoints.getSerialChkPointPapi());

                PushAPIException newException = serialCheckpoints.getPapiException();
                // Only the first exception reported while collecting is kept; it is thrown later
                // only if no PushAPI returns a value.
                if (exception == null && newException != null) {
                    exception = newException;
                }
            }
        }

        // Each failing PushAPI replaces the stored exception, so when all fail the last failure is
        // thrown. With no PushAPI and no stored exception, checkPointValue is returned unchanged
        // from its initial value.
        for (String key : serialChkPointPapi.keySet()) {
            PushAPI papi = serialChkPointPapi.get(key);
            try {
                checkPointValue = papi.getCheckpoint(checkpointName);
                return checkPointValue;
            } catch (PushAPIException pex) {
                exception = pex;
            }
        }
        if (exception != null) {
            throw exception;
        }
        return checkPointValue;
    }

    /**
     * Same collection and ordering as the string overload, but asks each PushAPI for a
     * CheckpointInfo with removePrefix; returns null when there is no PushAPI and no stored
     * exception.
     */
    @Override
    public CheckpointInfo getCheckpoint(String name, boolean removePrefix) throws PushAPIException {
        CheckpointInfo checkpointInfo = null;
        Map<String, PushAPI> serialChkPointPapi = new TreeMap<>(new SerialChkPointComparator());
        PushAPIException exception = null;
        Set<String> allPapiSet = new HashSet<>();
        for (String csg : mPapis.keySet()) {
            for (MultiPushAPI mPapi : mPapis.get(csg)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (allPapiSet.containsAll(slaveSet)) {
                    continue;
                }
                allPapiSet.addAll(slaveSet);
                SerialCheckpointResponse serialCheckpoints = mPapi.getSerialCheckpoints();

                serialChkPointPapi.putAll(serialCheckpoints.getSerialChkPointPapi());

                PushAPIException tmp = serialCheckpoints.getPapiException();
                if (exception == null && tmp != null) {
                    exception = tmp;
                }
            }
        }

        Iterator<String> iter = serialChkPointPapi.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            PushAPI papi = serialChkPointPapi.get(key);
            try {
                checkpointInfo = papi.getCheckpoint(name, removePrefix);
                return checkpointInfo;
            } catch (PushAPIException pex) {
                exception = pex;
            }
        }
        if (exception != null) {
            throw exception;
        }
        return checkpointInfo;
    }

    public String getConnectorName() {
        return "Not implemented";
    }

    public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    public DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    /**
     * Pings every MultiPushAPI in every group with no slave-name dedup, so a slave shared by
     * groups is pinged once per MultiPushAPI holding it. A failing ping removes its group; the
     * caller only waits and never sees the failure.
     */
    @Override
    public void ping() throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();

        List<Future<?>> pingFutures = new ArrayList<>();
        for (final String csg : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(csg)) {
                pingFutures.add(configuredServerGroupPostExecutorInstance.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Checked at run time so pings still queued for a group that an earlier
                        // failing ping removed are discarded.
                        if (!mPapis.containsKey(csg)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API ping task, configured server group '{}' disabled",
                                        csg);
                            } else {
                                LOGGER.warn("Discard Push API ping task, configured server group '{}' disabled",
                                        csg);
                            }
                            return;
                        }
                        try {
                            mPapi.ping();
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while pinging, "
                                        + "disabling Push API configured server group '{}'; multipushapi:'{}'",
                                        csg, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while pinging, "
                                        + "disabling Push API configured server group '{}'; multipushapi:'{}'",
                                        csg, mPapi.getAllSlaves().keys(), ex);
                            }
                            mPapis.remove(csg);
                        }
                    }
                }));
            }
        }

        /*
         * Will wait for first valid result. Only warning messages are produced
         * when waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while pinging!", 5,
                        TimeUnit.MINUTES.toString());
            }
        } else {
            LOGGER.debug("Waiting {} {} while pinging!", 5,
                    TimeUnit.MINUTES.toString());
        }
        // Shared five-minute deadline; a timeout ends the wait without failing the call.
        long maxMilliSec = System.currentTimeMillis()
                + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<?> f : pingFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while pinging!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while pinging!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                }
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while pinging!", ex);
                } else {
                    LOGGER.error("An error happened while pinging!", ex);
                }
            }
        }
    }

    /**
     * Defaults sync to true.
     */
    @Override
    public BigInteger setCheckpoint(String value, String chkptname) throws PushAPIException {
        return setCheckpoint(value, chkptname, true);
    }

    /**
     * Sets the checkpoint on every deduped MultiPushAPI. Unlike most operations a failing task
     * does not remove its group; instead the failure surfaces as a PushAPIException from the wait
     * loop.
     */
    @Override
    public BigInteger setCheckpoint(final String value, final String name, final boolean sync) throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();

        Set<String> allPapiSet = new HashSet<>();
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Setting checkpoint name: {}; value: {}; sync: {};", name, value, sync);
            }
        } else {
            // With LOGGER set this message is logged at info level; the static fallback logs it at
            // debug, behind a level check.
            LOGGER.info("Setting checkpoint name: {}; value: {}; sync: {};", name, value, sync);
        }
        List<Future<BigInteger>> setChkPointFutures = new ArrayList<>();
        for (final String csg : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(csg)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (allPapiSet.containsAll(slaveSet)) {
                    continue;
                }
                allPapiSet.addAll(slaveSet);
                setChkPointFutures
                        .add(configuredServerGroupPostExecutorInstance.submit(new Callable<BigInteger>() {
                            @Override
                            public BigInteger call() throws Exception {
                                // Logs and rethrows so the failure reaches the wait loop as an
                                // ExecutionException.
                                try {
                                    return mPapi.setCheckpoint(value, name, sync);
                                } catch (Exception e) {
                                    if (Objects.isNull(LOGGER)) {
                                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while setting checkpoint name: {}; value: {}; sync: {} on configured server group: {}; multipushapi:{}", name, value, sync, csg, mPapi.getAllSlaves().keys());
                                    } else {
                                        LOGGER.error("Error while setting checkpoint name: {}; value: {}; sync: {} on configured server group: {}; multipushapi:{}", name, value, sync, csg, mPapi.getAllSlaves().keys());
                                    }
                                    throw e;
                                }
                            }
                        }));
            }
        }

        /*
         * Will wait for first valid result. Only warning messages are produced
         * when waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while setting checkpoint name: {}; value: {}; sync: {};",
                        6,
                        TimeUnit.MINUTES.toString(), name, value, sync);
            }
        } else {
            LOGGER.debug("Waiting {} {} while setting checkpoint name: {}; value: {}; sync: {};",
                    6,
                    TimeUnit.MINUTES.toString(), name, value, sync);
        }
        // This wait uses six minutes instead of the five used elsewhere.
        long maxMilliSec = System.currentTimeMillis()
                + TimeUnit.MILLISECONDS.convert(6L, TimeUnit.MINUTES);
        for (Future<?> f : setChkPointFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                // A timeout is logged but does not break the loop; the next iteration normally
                // finds the budget spent and stops there.
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout while setting checkpoint name: {}; value: {}; sync: {}; exception: {} ::::: disabling",
                            maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString(), name, value, sync, ex.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout while setting checkpoint name: {}; value: {}; sync: {}; exception: {} ::::: disabling",
                            maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString(), name, value, sync, ex.toString());
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                // The first task failure aborts the wait with a PushAPIException wrapping it;
                // futures not yet read keep running.
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while setting checkpoint name: {}; value: {}; sync: {}; output: {} ::::: disabling",
                            name, value, sync, ex);
                } else {
                    LOGGER.error("An error happened while setting checkpoint name: {}; value: {}; sync: {}; output: {} ::::: disabling",
                            name, value, sync, ex);
                }
                throw new PushAPIException(ex);
            }
        }

        return null;
    }

    /**
     * Starts a push session on every MultiPushAPI of every group, without slave-name dedup, and
     * fails the call on the first bad result: a FALSE answer, a timeout or a task failure each
     * throw PushAPIException.
     */
    @Override
    public void startPushSession() throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();

        List<Future<Boolean>> startSessionFutures = new ArrayList<>();
        for (final String csg : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(csg)) {
                startSessionFutures
                        .add(configuredServerGroupPostExecutorInstance.submit(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                // gotError holds TRUE for success: a task for a group removed
                                // after queueing returns TRUE, as does a missing session, which
                                // only logs a warning. Any other exception removes the group and
                                // returns FALSE.
                                Boolean gotError = Boolean.TRUE;

                                if (!mPapis.containsKey(csg)) {
                                    if (Objects.isNull(LOGGER)) {
                                        Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API startPushSession task, configured server group '{}' disabled",
                                                csg);
                                    } else {
                                        LOGGER.warn("Discard Push API startPushSession task, configured server group '{}' disabled",
                                                csg);
                                    }
                                    return gotError;
                                }
                                try {
                                    if (Objects.isNull(LOGGER)) {
                                        if (Log.BLOGGER.isDebugEnabled()) {
                                            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Starting PUSH Session in configured server group:{}; multipushapi:{}",
                                                    csg,
                                                    mPapi.getAllSlaves().keySet().stream().collect(Collectors.joining(",")));
                                        }
                                    } else {
                                        LOGGER.info("Starting PUSH Session in configured server group:{}; multipushapi:{}",
                                                csg,
                                                mPapi.getAllSlaves().keySet().stream().collect(Collectors.joining(",")));
                                    }

                                    mPapi.startPushSession();

                                    if (Objects.isNull(LOGGER)) {
                                        if (Log.BLOGGER.isDebugEnabled()) {
                                            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Started PUSH Session in configured server group:{}; multipushapi:{}",
                                                    csg,
                                                    mPapi.getAllSlaves().keySet().stream().collect(Collectors.joining(",")));
                                        }
                                    } else {
                                        LOGGER.info("Started PUSH Session in configured server group:{}; multipushapi:{}",
                                                csg,
                                                mPapi.getAllSlaves().keySet().stream().collect(Collectors.joining(",")));
                                    }

                                } catch (PushAPISessionNotFoundException ex) {
                                    if (Objects.isNull(LOGGER)) {
                                        Log.BLOGGER.warn(Log.getTenantMarker(tenant), "PAPI session does not exist! configured server group: {}", csg, ex);
                                    } else {
                                        LOGGER.warn("PAPI session does not exist! configured server group: {}", csg, ex);
                                    }
                                } catch (Exception ex) {
                                    if (Objects.isNull(LOGGER)) {
                                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while starting push session! configured server group: {}", csg, ex);
                                    } else {
                                        LOGGER.error("Exception while starting push session! configured server group: {}", csg, ex);
                                    }
                                    mPapis.remove(csg);
                                    gotError = Boolean.FALSE;
                                }

                                return gotError;
                            }
                        }));
            }
        }

        // Unlike the deletes, a timeout here throws rather than ending the wait quietly. Example:
        // results TRUE, FALSE, TRUE throw at the second and never read the third, which keeps
        // running.
        boolean verdict = true;
        /*
         * Will wait for first valid result. Only warning messages are produced
         * when waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while starting push session!", 5, TimeUnit.MINUTES.toString());
            }
        } else {
            LOGGER.debug("Waiting {} {} while starting push session!", 5, TimeUnit.MINUTES.toString());
        }
        long maxMilliSec = System.currentTimeMillis()
                + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<Boolean> f : startSessionFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                verdict = f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
                if (!verdict) {
                    if (Objects.isNull(LOGGER)) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while starting push session!");
                    } else {
                        LOGGER.error("An error happened while starting push session!");
                    }
                    throw new PushAPIException("An error happened while starting push session! Please check logs for specific details.");
                }
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while starting push session!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while starting push session!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                }
                throw new PushAPIException(ex);
            } catch (InterruptedException ex) {
                // An interrupt restores the flag and moves on; it does not fail the call.
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while starting push session!", ex);
                } else {
                    LOGGER.error("An error happened while starting push session!", ex);
                }
                throw new PushAPIException(ex);
            }
        }
    }

    /**
     * Mirrors startPushSession, passing closeconnection to each MultiPushAPI's stopPushSession,
     * with the same strict verdict: a FALSE result, a timeout or a task failure throws
     * PushAPIException.
     */
    @Override
    public void stopPushSession(final boolean closeconnection) throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance
                = getConfiguredServerGroupPostExecutorInstance();

        List<Future<Boolean>> stopSessionFutures = new ArrayList<>();
        for (final String csg : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(csg)) {
                stopSessionFutures
                        .add(configuredServerGroupPostExecutorInstance.submit(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                // TRUE for success or for a group already removed; a missing
                                // session is also reported as TRUE.
                                Boolean gotError = Boolean.TRUE;
                                if (!mPapis.containsKey(csg)) {
                                    if (Objects.isNull(LOGGER)) {
                                        Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API stopPushSession task, configured server group '{}' disabled",
                                                csg);
                                    } else {
                                        LOGGER.warn("Discard Push API stopPushSession task, configured server group '{}' disabled",
                                                csg);
                                    }
                                    return gotError;
                                }
                                try {
                                    if (Objects.isNull(LOGGER)) {
                                        if (Log.BLOGGER.isDebugEnabled()) {
                                            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Stopping PUSH Session in configured server group:{}; multipushapi:{}",
                                                    csg, mPapi.getAllSlaves().keys());
                                        }
                                    } else {
                                        LOGGER.info("Stopping PUSH Session in configured server group:{}; multipushapi:{}",
                                                csg, mPapi.getAllSlaves().keys());
                                    }

                                    mPapi.stopPushSession(closeconnection);

                                    if (Objects.isNull(LOGGER)) {
                                        if (Log.BLOGGER.isDebugEnabled()) {
                                            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Stopped PUSH Session in configured server group:{}; multipushapi:{}",
                                                    csg, mPapi.getAllSlaves().keys());
                                        }
                                    } else {
                                        LOGGER.info("Stopped PUSH Session in configured server group:{}; multipushapi:{}",
                                                csg, mPapi.getAllSlaves().keys());
                                    }
                                } catch (PushAPISessionNotFoundException ex) {
                                    if (Objects.isNull(LOGGER)) {
                                        Log.BLOGGER.warn(Log.getTenantMarker(tenant), "PAPI session does not exist! configured server group: {}", csg,
                                                ex);
                                    } else {
                                        LOGGER.warn("PAPI session does not exist! configured server group: {}", csg,
                                                ex);
                                    }
                                    // A missing session is not treated as a failure
                                } catch (Exception ex) {
                                    if (Objects.isNull(LOGGER)) {
                                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while stopping push session! configured server group: {}",
                                                csg, ex);
                                    } else {
                                        LOGGER.error("Exception while stopping push session! configured server group: {}",
                                                csg, ex);
                                    }
                                    // Removes the group so it is excluded from later calls, then
                                    // reports FALSE so the wait loop throws.
                                    mPapis.remove(csg);
                                    gotError = Boolean.FALSE;
                                }
                                return gotError;
                            }
                        }));
            }
        }

        boolean verdict = true;
        /*
         * Will wait for first valid result. Only warning messages are produced
         * when waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while stopping push session!", 5, TimeUnit.MINUTES.toString());
            }
        } else {
            LOGGER.debug("Waiting {} {} while stopping push session!", 5, TimeUnit.MINUTES.toString());
        }
        long maxMilliSec = System.currentTimeMillis()
                + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<Boolean> f : stopSessionFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                verdict = f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
                if (!verdict) {
                    if (Objects.isNull(LOGGER)) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while stopping push session!");
                    } else {
                        LOGGER.error("An error happened while stopping push session!");
                    }
                    throw new PushAPIException("An error happened while stopping push session! Please check logs for specific details.");
                }
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while stopping push session!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while stopping push session!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                }
                throw new PushAPIException(ex);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while stopping push session!", ex);
                } else {
                    LOGGER.error("An error happened while stopping push session!", ex);
                }
                throw new PushAPIException(ex);
            }
        }
    }

    /**
     * Syncs every deduped MultiPushAPI. A failing task removes its group and rethrows, which the
     * wait loop only logs, so this method returns normally even when some groups failed.
     */
    @Override
    public void sync() throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance = getConfiguredServerGroupPostExecutorInstance();

        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<Void>> syncFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();
                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);

                syncFutures.add(configuredServerGroupPostExecutorInstance.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Push API task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return null;
                        }
                        try {
                            mPapi.sync();
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while syncing, "
                                        + "disabling Push API configured server group '{}'; multipushapi:{}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys());
                            } else {
                                LOGGER.error("Error while syncing, "
                                        + "disabling Push API configured server group '{}'; multipushapi:{}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys());
                            }
                            mPapis.remove(configuredServerGroup);
                            throw ex;
                        }
                        return null;
                    }
                }));

            }
        }

        /*
         * Will wait for all results. Only warning messages are produced when
         * waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while syncing", 5,
                        TimeUnit.MINUTES.toString());
            }
        } else {
            LOGGER.debug("Waiting {} {} while syncing", 5,
                    TimeUnit.MINUTES.toString());
        }
        // Shared five-minute deadline as in the deletes; a timeout stops the wait quietly.
        long maxMilliSec = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<?> f : syncFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while syncing!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while syncing!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                }
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while syncing!", ex);
                } else {
                    LOGGER.error("An error happened while syncing!", ex);
                }
            }
        }
    }

    @Override
    public BigInteger synchronize() throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    /**
     * Runs sequentially on the caller thread, with no executor and no time limit, and returns each
     * slave's serial keyed by group name, the fixed separator and slave name. Pass the result to
     * areDocumentsSearchable(Map), which expects exactly these keys.
     */
    public Map<String, BigInteger> synchronizeAllTargets() throws PushAPIException {
        Map<String, BigInteger> serialsMap = new ConcurrentHashMap<>();

        // Dedup across all groups as in the deletes: a MultiPushAPI whose slave names are all
        // covered already contributes no serials.
        Set<String> seenCfgSrvrGrps = new HashSet<>();
        for (String configuredServerGroup : mPapis.keySet()) {
            for (MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();

                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);

                // Catches a group removed by an earlier failure in this same loop, or by a worker
                // task of another call.
                if (!mPapis.containsKey(configuredServerGroup)) {
                    if (Objects.isNull(LOGGER)) {
                        Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API triggerIndexingJob task, configured server group '{}' disabled",
                                configuredServerGroup);
                    } else {
                        LOGGER.warn("Discard Push API triggerIndexingJob task, configured server group '{}' disabled",
                                configuredServerGroup);
                    }
                    continue;
                }
                try {
                    // Example: group A and slave s1 produce a key made of A, the separator and s1,
                    // holding that slave's serial.
                    mPapi.synchronizeAllTargets()
                            .forEach((slaveName, sn) -> {
                                serialsMap.put(configuredServerGroup
                                        + "__~~%%$$##@@!!__" + slaveName, sn);
                            });
                } catch (Exception ex) {
                    if (Objects.isNull(LOGGER)) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while while triggering indexing job, "
                                + "disabling Push API configured server group '{}'; multipushapi:{}",
                                configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                    } else {
                        LOGGER.error("Error while while triggering indexing job, "
                                + "disabling Push API configured server group '{}'; multipushapi:{}",
                                configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                    }
                    // Serials already added from this group's earlier MultiPushAPI instances stay
                    // in the returned map.
                    mPapis.remove(configuredServerGroup);
                }
            }
        }
        // Read-only view of the collected serials.
        return Collections.unmodifiableMap(serialsMap);
    }

    /**
     * Submits an indexing task for every deduped MultiPushAPI and waits for each with an untimed
     * get, so it blocks until all tasks finish rather than giving up after a deadline; failures
     * remove groups and are only logged.
     */
    @Override
    public void triggerIndexingJob() throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance
                = getConfiguredServerGroupPostExecutorInstance();

        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<?>> indexingFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();

                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);

                indexingFutures.add(configuredServerGroupPostExecutorInstance.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API triggerIndexingJob task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Push API triggerIndexingJob task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return;
                        }
                        try {
                            mPapi.triggerIndexingJobWhenIdle();
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while while triggering indexing job, "
                                        + "disabling configured server group '{}'; multipushapi:{}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while while triggering indexing job, "
                                        + "disabling configured server group '{}'; multipushapi:{}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            mPapis.remove(configuredServerGroup);
                        }
                    }
                }));
            }
        }
        // No deadline here: each get blocks until its task ends.
        for (Future<?> f : indexingFutures) {
            try {
                f.get();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while triggering index job!", ex);
                } else {
                    LOGGER.error("An error happened while triggering index job!", ex);
                }
            }
        }
    }

    /**
     * Same task setup as triggerIndexingJob, but waits under the shared five-minute deadline and
     * stops waiting on the first timeout.
     */
    @Override
    public void triggerIndexingJobWhenIdle() throws PushAPIException {

        final SXIThreadPoolExecutor configuredServerGroupPostExecutorInstance
                = getConfiguredServerGroupPostExecutorInstance();

        Set<String> seenCfgSrvrGrps = new HashSet<>();
        List<Future<?>> indexingFutures = new ArrayList<>();
        for (final String configuredServerGroup : mPapis.keySet()) {
            for (final MultiPushAPI mPapi : mPapis.get(configuredServerGroup)) {
                ConcurrentHashMap.KeySetView<String, PushAPI> slaveSet = mPapi.getAllSlaves().keySet();

                if (seenCfgSrvrGrps.containsAll(slaveSet)) {
                    continue;
                }
                seenCfgSrvrGrps.addAll(slaveSet);

                indexingFutures.add(configuredServerGroupPostExecutorInstance.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (!mPapis.containsKey(configuredServerGroup)) {
                            if (Objects.isNull(LOGGER)) {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API triggerIndexingJobWhenIdle task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            } else {
                                LOGGER.warn("Discard Push API triggerIndexingJobWhenIdle task, configured server group '{}' disabled",
                                        configuredServerGroup);
                            }
                            return;
                        }
                        try {
                            mPapi.triggerIndexingJobWhenIdle();
                        } catch (Exception ex) {
                            if (Objects.isNull(LOGGER)) {
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while while triggering indexing job when idle, "
                                        + "disabling Push API configured server group '{}'; multipushapi:{}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            } else {
                                LOGGER.error("Error while while triggering indexing job when idle, "
                                        + "disabling Push API configured server group '{}'; multipushapi:{}",
                                        configuredServerGroup, mPapi.getAllSlaves().keys(), ex);
                            }
                            mPapis.remove(configuredServerGroup);
                        }
                    }
                }));
            }
        }

        /*
         * Will wait for all results. Only warning messages are produced when
         * waiting time exceeds
         */
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while triggering indexing job when idle", 5, TimeUnit.MINUTES.toString());
            }
        } else {
            LOGGER.debug("Waiting {} {} while triggering indexing job when idle", 5, TimeUnit.MINUTES.toString());
        }
        long maxMilliSec = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
        for (Future<?> f : indexingFutures) {
            long nowMilliSec = System.currentTimeMillis();
            if (maxMilliSec - nowMilliSec <= 0) {
                break;
            }
            try {
                f.get(maxMilliSec - nowMilliSec, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while triggering indexing job when idle!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while triggering indexing job when idle!", maxMilliSec - nowMilliSec,
                            TimeUnit.MILLISECONDS.toString());
                }
                break;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while triggering indexing job when idle", ex);
                } else {
                    LOGGER.error("An error happened while triggering indexing job when idle", ex);
                }
            }
        }
    }

    @Deprecated
    public void updateDocumentMetas(String uri, String action, MetaContainer mc) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    @Deprecated
    public void updateDocumentMetasList(String[] uris, String[] actions,
            MetaContainer[] mcs) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    /**
     * True only when every distinct MultiPushAPI reports success; no groups give true. After the
     * first false, the && skips the remaining isPostSuccessful calls.
     */
    public boolean isPostSuccessful() {
        Set<MultiPushAPI> allMultiPAPIs = getAllMultiPushAPI();
        boolean postSuccessful = true;
        for (MultiPushAPI slaveMultiPapi : allMultiPAPIs) {
            postSuccessful = postSuccessful && slaveMultiPapi.isPostSuccessful();
        }
        return postSuccessful;
    }

    /**
     * Gathers every MultiPushAPI's validator futures into one raw list so their element types fit
     * together; order follows the set's iteration.
     */
    private List<Future<?>> getPostSuccessValidatorFutures() {
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Getting post success validator futures");
            }
        } else {
            LOGGER.debug("Getting post success validator futures");
        }

        Set<MultiPushAPI> allMultiPAPIs = getAllMultiPushAPI();
        List futuresList = new ArrayList<>();
        for (MultiPushAPI slaveMultiPapi : allMultiPAPIs) {
            futuresList.addAll(slaveMultiPapi.getPostSuccessValidatorFutures());
        }

        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Done Getting post success validator futures");
            }
        } else {
            LOGGER.debug("Done Getting post success validator futures");
        }
        return futuresList;
    }

    /**
     * Returns false if waiting ended in a timeout, interrupt or failure; with no futures the loop
     * body never runs and it returns true.
     */
    public boolean waitForAllPostsToBeDone() {
        List<Future<?>> futuresList = getPostSuccessValidatorFutures();
        boolean postSuccessful = true;
        for (Future<?> f : futuresList) {
            try {
                // This get has a five-minute limit of its own instead of a deadline shared across
                // futures.
                f.get(5L, TimeUnit.MINUTES);
                continue;
            } catch (TimeoutException ex) {
                postSuccessful = false;
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Timeout Exception while waiting for all post validations to be done! "
                        + "Waited 5 minutes on tenant:{}!", tenant);
            } catch (InterruptedException ex) {
                postSuccessful = false;
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Interrupted Exception while waiting for all post validations to be done", ex);
                } else {
                    LOGGER.warn("Interrupted Exception while waiting for all post validations to be done", ex);
                }
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                postSuccessful = false;
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Execution Exception while waiting for all post validations to be done on tenant:{}!", tenant, ex);
                } else {
                    LOGGER.error("Execution Exception while waiting for all post validations to be done on tenant:{}!", tenant, ex);
                }
            }
            break;
        }
        return postSuccessful;
    }

    /**
     * Hands the same listener to every distinct MultiPushAPI, one after another on the caller
     * thread.
     */
    public void buildSuccessErrorPartition(PartitionListenerTask listener) {
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Building success error partition");
            }
        } else {
            LOGGER.debug("Building success error partition");
        }
        Set<MultiPushAPI> allMultiPAPIs = getAllMultiPushAPI();
        for (MultiPushAPI slaveMultiPapi : allMultiPAPIs) {
            slaveMultiPapi.buildSuccessErrorPartition(listener);
        }
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Done building success error partition");
            }
        } else {
            LOGGER.debug("Done building success error partition");
        }
    }

    /**
     * True only if every distinct MultiPushAPI reports its partition built; the && stops calling
     * after the first false, and no groups give true.
     */
    public boolean isBuildSuccessErrorPartition() {
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Is build success error partition");
            }
        } else {
            LOGGER.debug("Is build success error partition");
        }

        Set<MultiPushAPI> allMultiPAPIs = getAllMultiPushAPI();
        boolean status = true;
        for (MultiPushAPI slaveMultiPapi : allMultiPAPIs) {
            status = status && slaveMultiPapi.isBuildSuccessErrorPartition();
        }
        if (Objects.isNull(LOGGER)) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Is build success error partition, done:{}", status);
            }
        } else {
            LOGGER.debug("Is build success error partition, done:{}", status);
        }
        return status;
    }

    /**
     * Looks up the executor by tenant, the base class's pool and queue sizes and the
     * CFGSRVRGRP_CVPOST_LAUNCHER type; every fan-out operation calls this once at its start.
     */
    public SXIThreadPoolExecutor getConfiguredServerGroupPostExecutorInstance() {
        return SXIThreadPoolExecutor.getExecutor(tenant, threadPoolSize, threadPoolQueueSize, SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVPOST_LAUNCHER);
    }

    /**
     * Chooses target groups for one document and records its availability through setAvailability.
     * Documents without a usable type go to defaultcollabspacegroup if present, else nowhere.
     * Business object and relationship kinds go to all groups on a build-type taxonomy match, else
     * to their project's group, else to the default or all groups. BOCID, RELCID, ACCESSLIST,
     * INTERNAL and MIBSECURITYSHADOW go to all groups.
     */
    private Set<String> getConfiguredServerGroups(Document doc) {
        Set<String> configuredServerGroup = new HashSet<>();

        // The type comes from PushAPITransformationHelpers.getType; a null or empty result is
        // handled first.
        String type = PushAPITransformationHelpers.getType(doc);

        if (type == null || type.isEmpty()) { // document may not contain SDC type
            if (mPapis.containsKey("defaultcollabspacegroup")) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Document uri:{} does not contain a valid SDC Type. "
                            + "Pushing this document to default configured server group.", doc.getUri());
                } else {
                    LOGGER.warn("Document uri:{} does not contain a valid SDC Type. "
                            + "Pushing this document to default configured server group.", doc.getUri());
                }
                configuredServerGroup.add("defaultcollabspacegroup");
            } else {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Document uri:{} does not contain a valid SDC Type. "
                            + "Ignoring this document for all server groups as there is no default server group.", doc.getUri());
                } else {
                    LOGGER.error("Document uri:{} does not contain a valid SDC Type. "
                            + "Ignoring this document for all server groups as there is no default server group.", doc.getUri());
                }
            }
            // Untyped documents are marked MULTIBG_STANDARD_DISTINCT whether or not the default
            // group took them, and routing ends here.
            setAvailability(AvailableService.Service.MULTIBG_STANDARD_DISTINCT, doc);
            return configuredServerGroup;
        }
        // Prefixed business object and relationship types are reduced to their base type
        if (type.startsWith(StructureGraph.DocumentType.BO.toString() + ":")) {
            type = StructureGraph.DocumentType.BO.toString();
        } else if (type.startsWith(StructureGraph.DocumentType.REL.toString() + ":")) {
            type = StructureGraph.DocumentType.REL.toString();
        }
        // Types the enum cannot map yield null and are handled like a missing type.
        StructureGraph.DocumentType docType = StructureGraph.DocumentType.getDocumentType(type);
        if (docType == null) {
            if (mPapis.containsKey("defaultcollabspacegroup")) {
                if (Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Document uri:{} does not contain a valid SDC Type. "
                            + "Pushing this document to default configured server group.", doc.getUri());
                } else {
                    LOGGER.warn("Document uri:{} does not contain a valid SDC Type. "
                            + "Pushing this document to default configured server group.", doc.getUri());
                }
                configuredServerGroup.add("defaultcollabspacegroup");
            } else {
                if (Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Document uri:{} does not contain a valid SDC Type. "
                            + "Ignoring this document for all server groups as there is no default server group.", doc.getUri());
                } else {
                    LOGGER.error("Document uri:{} does not contain a valid SDC Type. "
                            + "Ignoring this document for all server groups as there is no default server group.", doc.getUri());
                }
            }
            setAvailability(AvailableService.Service.MULTIBG_STANDARD_DISTINCT, doc);

        } else {
            // The outer switch splits kinds into routed ones, which read taxonomies and project,
            // and shared ones sent to every group.
            switch (docType) {
                case BO:
                case MIBBO:
                case OCTREE:
                case DERIVEDOBJ:
                case FILE:
                case REL:
                case MIBCO:
                    // project stays empty unless there is no build match; documentHasBuilds
                    // decides between all groups and a single project group.
                    String project = "";
                    boolean documentHasBuilds = false;
                    {
                        List<String> currSmchList;

                        switch (docType) {
                            case BO:
                            case MIBBO:
                            case OCTREE:
                            case DERIVEDOBJ:
                            case FILE:
                                // Build group names for business-object kinds come from the
                                // BUSINESSOBJECT list.
                                currSmchList = allBuildGroupsBORelTypes.get(LatticeType.BUSINESSOBJECT);
                                String[] taxonomies = getDocumentMetaValues(doc, "flattenedtaxonomies");
                                if (taxonomies != null && taxonomies.length > 0) {
                                    // Taxonomies are scanned from last to first and the first
                                    // match wins. Example: with two values whose stripped names
                                    // are x then y, and y in the list, y matches and x is never
                                    // checked.
                                    for (int taxoCount = taxonomies.length - 1; taxoCount >= 0; taxoCount--) {
                                        String taxoName = taxonomies[taxoCount];
                                        // Removes the escaped, lower-cased TYPES name followed by
                                        // a slash wherever it occurs in the value, leaving a bare
                                        // type name to compare against the list.
                                        taxoName = taxoName.replace(IndexingUtils.escapeFieldName("TYPES").toLowerCase() + "/", "");
                                        if (currSmchList.contains(taxoName)) {
                                            documentHasBuilds = true;
                                            break;
                                        }
                                    }
                                } else {
                                    // Only consulted when there are no taxonomy values; a taxonomy
                                    // list that matches nothing leaves documentHasBuilds false and
                                    // falls through to the project lookup below.
                                    String additionalFieldValue = getDocumentMetaValue(doc, "project");
                                    if (additionalFieldValue != null && !additionalFieldValue.isEmpty()) {
                                        //Document does not has taxonomy but has Project so it should go directly into BUSINESS GROUP.
                                    } else {
                                        //Document does not has taxonomy and Project so it should be pushed to all BUSINESS GROUP.
                                        documentHasBuilds = true;
                                    }
                                }
                                // Read here because the earlier read happens only when taxonomies
                                // are absent.
                                if (!documentHasBuilds) {
                                    project = getDocumentMetaValue(doc, "project");
                                }
                                break;
                            case REL:
                            case MIBCO:
                                // Relationship kinds use the RELATIONSHIP list and strip the
                                // escaped RELTYPES prefix instead; otherwise the logic matches the
                                // business-object branch.
                                currSmchList = allBuildGroupsBORelTypes.get(LatticeType.RELATIONSHIP);
                                taxonomies = getDocumentMetaValues(doc, "flattenedtaxonomies");
                                if (taxonomies != null && taxonomies.length > 0) {
                                    for (int taxoCount = taxonomies.length - 1; taxoCount >= 0; taxoCount--) {
                                        String taxoName = taxonomies[taxoCount];
                                        taxoName = taxoName.replace(IndexingUtils.escapeFieldName("RELTYPES").toLowerCase() + "/", "");
                                        if (currSmchList.contains(taxoName)) {
                                            documentHasBuilds = true;
                                            break;
                                        }
                                    }
                                } else {
                                    String additionalFieldValue = getDocumentMetaValue(doc, "project");
                                    if (additionalFieldValue != null && !additionalFieldValue.isEmpty()) {
                                        //Document does not has taxonomy but has Project so it should go directly into BUSINESS GROUP.
                                    } else {
                                        //Document does not has taxonomy and Project so it should be pushed to all BUSINESS GROUP.
                                        documentHasBuilds = true;
                                    }
                                }
                                if (!documentHasBuilds) {
                                    project = getDocumentMetaValue(doc, "project");
                                }
                                break;
                            default:
                                if (mPapis.containsKey("defaultcollabspacegroup")) {
                                    if (Objects.isNull(LOGGER)) {
                                        Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Document uri:{} contain document type:{}. "
                                                + "Pushing this document to default configured server group.", doc.getUri(), docType.toString());
                                    } else {
                                        LOGGER.warn("Document uri:{} contain document type:{}. "
                                                + "Pushing this document to default configured server group.", doc.getUri(), docType.toString());
                                    }
                                    configuredServerGroup.add("defaultcollabspacegroup");
                                } else {
                                    if (Objects.isNull(LOGGER)) {
                                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Document uri:{} contain document type:{}. "
                                                + "Ignoring this document for all server groups as there is no default server group.", doc.getUri(), docType.toString());
                                    } else {
                                        LOGGER.error("Document uri:{} contain document type:{}. "
                                                + "Ignoring this document for all server groups as there is no default server group.", doc.getUri(), docType.toString());
                                    }

                                }
                                setAvailability(AvailableService.Service.MULTIBG_STANDARD_DISTINCT, doc);
                                return configuredServerGroup;
                        }
                    }
                    // Example: a BO document whose taxonomy matches a build type goes to every
                    // group and is marked MULTIBG_SHARED_DUPED.
                    if (documentHasBuilds) {
                        configuredServerGroup.addAll(mPapis.keySet());
                        setAvailability(AvailableService.Service.MULTIBG_SHARED_DUPED, doc);
                    } else {
                        // A project value naming an existing group routes the document there
                        // alone, marked MULTIBG_STANDARD_DISTINCT.
                        if (mPapis.containsKey(project)) {
                            configuredServerGroup.add(project);
                            setAvailability(AvailableService.Service.MULTIBG_STANDARD_DISTINCT, doc);
                        } else {
                            // Project unknown or empty: the default group when present, otherwise
                            // every group.
                            if (mPapis.containsKey("defaultcollabspacegroup")) {
                                configuredServerGroup.add("defaultcollabspacegroup");
                            } else {
                                configuredServerGroup.addAll(mPapis.keySet());
                            }
                            // Counts MultiPushAPI instances across the chosen groups to set
                            // availability. Example: no default group, A with one instance and B
                            // with two give 3, so MULTIBG_SHARED_DUPED; a default group with one
                            // instance gives 1, so MULTIBG_STANDARD_DISTINCT.
                            int mpapiCount = 0;
                            for (String cs : configuredServerGroup) {
                                List<MultiPushAPI> mpapis = mPapis.get(cs);
                                if (mpapis != null && !mpapis.isEmpty()) {
                                    mpapiCount += mpapis.size();
                                }
                            }
                            if (mpapiCount > 1) {
                                setAvailability(AvailableService.Service.MULTIBG_SHARED_DUPED, doc);
                            } else {
                                setAvailability(AvailableService.Service.MULTIBG_STANDARD_DISTINCT, doc);
                            }
                        }
                    }
                    break;
                // These kinds are copied to every group and marked MULTIBG_SHARED_DUPED.
                case BOCID:
                case RELCID:
                case ACCESSLIST:
                case INTERNAL:
                case MIBSECURITYSHADOW:
                    configuredServerGroup.addAll(mPapis.keySet());
                    setAvailability(AvailableService.Service.MULTIBG_SHARED_DUPED, doc);
                    break;
                // Any other known type goes to the default group when present, else nowhere, and
                // is marked MULTIBG_STANDARD_DISTINCT.
                default:
                    if (mPapis.containsKey("defaultcollabspacegroup")) {
                        if (Objects.isNull(LOGGER)) {
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Document uri:{} contain document type:{}. "
                                    + "Pushing this document to default configured server group.", doc.getUri(), docType.toString());
                            configuredServerGroup.add("defaultcollabspacegroup");
                        } else {
                            LOGGER.warn("Document uri:{} contain document type:{}. "
                                    + "Pushing this document to default configured server group.", doc.getUri(), docType.toString());
                        }
                        configuredServerGroup.add("defaultcollabspacegroup");
                    } else {
                        if (Objects.isNull(LOGGER)) {
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Document uri:{} contain document type:{}. "
                                    + "Ignoring this document for all server groups as there is no default server group.", doc.getUri(), docType.toString());
                        } else {
                            LOGGER.error("Document uri:{} contain document type:{}. "
                                    + "Ignoring this document for all server groups as there is no default server group.", doc.getUri(), docType.toString());
                        }
                    }
                    setAvailability(AvailableService.Service.MULTIBG_STANDARD_DISTINCT, doc);

            }
        }
        // An empty set means the caller's bucketing leaves the document out.
        return configuredServerGroup;

    }

    /**
     * Returns the live internal map, not a copy: removals by failing tasks show through, and
     * changes made by a caller alter routing and every operation here.
     */
    public Map<String, List<MultiPushAPI>> getAllPapis() {
        return mPapis;
    }

    /**
     * Snapshot of all MultiPushAPI instances, with duplicates merged by equality and wrapped
     * read-only; later group removals do not change it.
     */
    public Set<MultiPushAPI> getAllMultiPushAPI() {
        Set<MultiPushAPI> allMultiPAPIs = mPapis.values().stream()
                .flatMap(List::stream)
                .collect(Collectors.toSet());
        return Collections.unmodifiableSet(allMultiPAPIs);
    }

    /**
     * True as soon as any distinct MultiPushAPI has an active slave; false when there are none at
     * all.
     */
    @Override
    public boolean hasAtleastOneActiveSlave() {
        boolean status = false;
        Set<MultiPushAPI> allMultiPAPIs = getAllMultiPushAPI();
        for (MultiPushAPI slaveMultiPapi : allMultiPAPIs) {
            if (slaveMultiPapi.hasAtleastOneActiveSlave()) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * Looks up the escaped meta name and returns its value, or an empty string when the container
     * or meta is absent or the value is empty, so callers test isEmpty rather than null.
     */
    public String getDocumentMetaValue(Document doc, String metaKey) {
        String metaValue = "";
        MetaContainer mCont = doc.getMetaContainer();
        if (mCont != null) {
            Meta meta = mCont.getMeta(IndexingUtils.escapeFieldName(metaKey));
            if (meta != null && !meta.getValue().isEmpty()) {
                metaValue = meta.getValue();
            }
        }
        return metaValue;
    }

    /**
     * Collects every value of the escaped meta name; returns an empty array, never null, when
     * there are none.
     */
    public String[] getDocumentMetaValues(Document doc, String metaKey) {
        List<String> metaButValues = new ArrayList<>();
        MetaContainer mCont = doc.getMetaContainer();
        if (mCont != null) {
            Collection<Meta> months
                    = mCont.getMetaValues(IndexingUtils.escapeFieldName(metaKey));
            if (months != null && !months.isEmpty()) {
                metaButValues.addAll(months.stream()
                        .map((meta) -> meta.getValue())
                        .collect(Collectors.toList()));
            }
        }
        String metaValues[] = (String[]) metaButValues.toArray(new String[0]);
        return metaValues;

    }

    /**
     * Exceptions from AvailableService.makeMultiBGDocument are logged and swallowed, so routing
     * still returns its groups.
     */
    private void setAvailability(AvailableService.Service service, Document doc) {
        try {
            AvailableService.makeMultiBGDocument(service, doc);
        } catch (Exception ex) {
            if (Objects.isNull(LOGGER)) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant),
                        "Error while setting multibg/multivault service availability value:{}",
                        ex.getMessage(), ex);
            } else {
                LOGGER.error("Error while setting multibg/multivault service availability value:{}",
                        ex.getMessage(), ex);
            }
        }
    }

    /**
     * Variant that builds MultiPushAPI.Synchronous instances and runs each document add task on
     * the caller thread, so addDocumentList returns only after posting and reports a failure to
     * its caller.
     */
    public static class Synchronous extends ConfiguredServerGroupMPAPI {

        public Synchronous(Map<String, List<Map<String, PushAPI>>> configuredServerGroupPapis,
                String tenant,
                Map<LatticeType, List<String>> allBuildGroupsBORelTypes, Logger LOGGER) {
            super(configuredServerGroupPapis, tenant, allBuildGroupsBORelTypes, LOGGER, true);
        }

        /**
         * Ignores the executor and calls the task directly. Example: if the second of three
         * MultiPushAPI instances fails, addDocumentList stops there and the third never posts.
         */
        @Override
        protected void processCurrentServerGroup(ThreadPoolExecutor examplePoolExecutor, Callable<PushAPIException> canCall, String configuredServerGroup) throws PushAPIException {
            try {
                if (Objects.isNull(super.LOGGER)) {
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Handling server group sg {} start ~~", configuredServerGroup);
                    }
                } else {
                    super.LOGGER.debug("Handling server group sg {} start ~~", configuredServerGroup);
                }
                PushAPIException processedDocException = canCall.call();
                if (processedDocException != null) {
                    // The returned PushAPIException is thrown here, then caught by the catch below
                    // and rethrown wrapped in a new PushAPIException, as any other failure is.
                    throw processedDocException;
                }
                if (Objects.isNull(super.LOGGER)) {
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Handling server group sg {} end successfully !", configuredServerGroup);
                    }
                } else {
                    super.LOGGER.debug("Handling server group sg {} end successfully !", configuredServerGroup);
                }
            } catch (Exception ex) {
                throw new PushAPIException(ex);
            }
        }
    }
}
