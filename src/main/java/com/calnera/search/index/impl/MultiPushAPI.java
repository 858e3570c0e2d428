/*
 * Fans each PushAPI operation out to every target in a shared concurrent map keyed by target name.
 * It submits one task per target to a per-tenant executor from SXIThreadPoolExecutor, and usually
 * waits on the futures in submission order against one deadline. A target whose call fails in a
 * way that is not tolerated is removed from the map. Queued tasks check membership before they
 * run, so a removal disables that target for all later work. Futures of document adds and updates
 * go to a PostSuccessValidator and are not awaited. Read operations return the first non-null
 * answer, and checkpoint reads pick a target by its serial checkpoint.
 */
package com.calnera.search.index.impl;

import com.exalead.papi.helper.CheckpointInfo;
import com.exalead.papi.helper.DocumentStatus;
import com.exalead.papi.helper.EnumerationMode;
import com.exalead.papi.helper.MetaContainer;
import com.exalead.papi.helper.Part;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.exalead.papi.helper.PushAPISessionExistsException;
import com.exalead.papi.helper.PushAPISessionNotFoundException;
import com.exalead.papi.helper.SyncedEntry;
import com.exalead.papi.helper.UnknownErrorException;
import com.exalead.papi.helper.http.V3.HttpPushAPI;
import com.calnera.search.Log;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.postvalidator.PostSuccessValidator;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * Class that offers same facilities as the PushAPI class while
 * pushing concurrently to multiple slave servers at the same time.
 */
public class MultiPushAPI extends AbstractSXIMultiPushAPI {

    /**
     * Logger that the three-argument constructor passes on. A null logger, here or in the
     * four-argument constructor, makes every log call below use the tenant-marked Log.BLOGGER
     * (warnings and debug) or Log.OLOGGER (errors) instead.
     */
    private static Logger DEFAULT_LOGGER = null;

    /**
     * Per-instance logger, possibly null, checked at every log call. When set, it gets messages
     * without a tenant marker. In setCheckpoint, startPushSession and stopPushSession it also gets
     * info lines that the fallback writes only at debug level. In setCheckpoint's waiting loop,
     * whether it is set also decides if a task failure is rethrown.
     */
    private final Logger LOGGER;

    /**
     * Live set of push targets by name, copied from the constructor's map so removals here leave
     * the caller's map alone. Worker tasks remove entries while callers iterate entrySet; the
     * weakly consistent iterators of ConcurrentHashMap allow this without
     * ConcurrentModificationException. Removal is how a target is disabled, and no method in this
     * class adds an entry back.
     */
    private final ConcurrentHashMap<String, PushAPI> slaves;

    /**
     * Receives the futures of document posts, deletes and critical checkpoint writes.
     * isPostSuccessful, getPostSuccessValidatorFutures and the partition methods delegate to it. A
     * new one is created per instance for the tenant.
     */
    protected PostSuccessValidator postSuccessValidator;

    /**
     * Delegates with threadsNum 0, so the thread count is whatever
     * CrawlerConfig.setNumOfCVPostThreads derives from 0 and the tenant in the main constructor.
     */
    public MultiPushAPI(Map<String, PushAPI> slaves, String tenant, Logger logger) {
        this(slaves, 0, tenant, logger);
    }

    /**
     * Creates a new MultiPushAPI with a thread pool of the given size
     * @param slaves     map of slaves with their name as key
     * @param threadsNum the number of threads to use for this multipush
     * @param tenant     the name of the tenant
     */
    public MultiPushAPI(Map<String, PushAPI> slaves, int threadsNum, String tenant) {
        // Passes DEFAULT_LOGGER on, so the fallback Log loggers apply whenever that static holds
        // null.
        this(slaves, threadsNum, tenant, DEFAULT_LOGGER);
    }

    /**
     * Creates a new MultiPushAPI with a thread pool of the given size
     *
     * @param slaves the list of slaves and their name
     * @param threadsNum the number of threads to use for this multi-push executor service
     * @param tenant the name of the tenant for which this class is to run
     */
    public MultiPushAPI(Map<String, PushAPI> slaves, int threadsNum, String tenant, Logger logger) {
        // The thread count goes through CrawlerConfig.setNumOfCVPostThreads and then
        // SXIThreadPoolExecutor.setNumberOfThreads for the CVPOST executor type, and the queue
        // size of 50 goes through setThreadPoolQueueSize; their results go to the parent
        // constructor. These calls run before any field of this class is set, because the super
        // call must come first.
        super(
                tenant,
                SXIThreadPoolExecutor.setNumberOfThreads(SXIThreadPoolExecutor.ExecutorType.CVPOST, CrawlerConfig.setNumOfCVPostThreads(threadsNum, tenant), tenant),
                SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.CVPOST, 50, tenant)
               );
        this.LOGGER = logger;
        // Copies the caller's map into a ConcurrentHashMap. ConcurrentHashMap rejects null keys
        // and values, so a source map holding a null name or a null target makes this constructor
        // throw NullPointerException.
        this.slaves = new ConcurrentHashMap<>(slaves);
        postSuccessValidator = new PostSuccessValidator(tenant);

        // Logged only when no instance logger was given, and then only at debug level through the
        // tenant-marked fallback.
        if(Objects.isNull(LOGGER) && Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Creating New MultiPushAPI for tenant");
        }
    }

    @Override
    public void addDocument(final com.exalead.papi.helper.Document document) throws PushAPIException {
        // Wraps the document in a one-element array so single adds share addDocumentList,
        // including its one-document branch, where a parsing error is only logged.
        addDocumentList(new com.exalead.papi.helper.Document[]{document});
    }

    /**
     * Submits the per-target task and hands its future to the validator without waiting, so
     * addDocumentList can return while posts are still running. slaveName and count feed the log
     * line of the Synchronous override.
     */
    protected void processCurrentSlave(ThreadPoolExecutor cvPost,
                                       final Callable<Boolean> process,
                                       String slaveName,
                                       int count) throws PushAPIException {
        final Future<Boolean> future = cvPost.submit(process);
        postSuccessValidator.examineCVDocPostSuccess(future);
    }

    /**
     * Builds one Callable per target that posts the whole batch and returns whether the target
     * took it, then hands it to processCurrentSlave, which queues it (or, in Synchronous, runs it
     * at once). Failures fall into three kinds. A metadata parsing error in a batch of two or more
     * triggers a one-by-one retry. An invalid-session error marks the task failed but keeps the
     * target. Any other error removes the target from slaves.
     */
    @Override
    public void addDocumentList(final com.exalead.papi.helper.Document[] documents) throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        // assertOneSlaveIsUp throws IllegalStateException before any task is built if every target
        // has been removed. The set it returns is the live entry view, so a target removed while
        // this loop runs may still get a task, which then discards itself.
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(this.slaves.entrySet())){
            processCurrentSlave(cvPost,
                    new Callable<Boolean>(){
                        @Override
                        public Boolean call() {
                            boolean success = true;
                            // Checked when the task runs, not when it is queued, because another
                            // task may have removed this target in between. This return comes
                            // before the try, so the finally block that closes part streams does
                            // not run for a discarded task.
                            if(!slaves.containsKey(slavesEntry.getKey())) {
                                if(Objects.isNull(LOGGER))
                                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API addDocumentList task, slave '{}' disabled", slavesEntry.getKey());
                                else
                                    LOGGER.warn("Discard Push API addDocumentList task, slave '{}' disabled", slavesEntry.getKey());
                                return false;
                            }
                            try {
                                slavesEntry.getValue().addDocumentList(documents);
                            } catch(Exception e) {
                                // A parsing error is a PushAPIException whose message starts with
                                // invalid meta-data name. When the batch has more than one
                                // document, each is resent alone so one bad document does not
                                // block the rest. For a batch of three where only the second has a
                                // bad meta name, the first and third are posted, the second is
                                // logged, and success stays true.
                                if(isPushAPIParsingException(e)) {
                                    if(documents.length > 1) {
                                        if(Objects.isNull(LOGGER))
                                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "PushAPI parsing error while adding document list, will retry one document at a time: {}", e.getMessage(),e);
                                        else
                                            LOGGER.error("PushAPI parsing error while adding document list, will retry one document at a time: {}", e.getMessage(),e);

                                        for(final com.exalead.papi.helper.Document document : documents) {
                                            try {
                                                slavesEntry.getValue().addDocument(document);
                                            } catch(Exception ee) {
                                                if(isPushAPIParsingException(ee)) {
                                                    if(Objects.isNull(LOGGER)) {
                                                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "PushAPI parsing error while adding document '{}': {}", document.getUri(), ee.getMessage(),ee);
                                                    } else {
                                                        LOGGER.error("PushAPI parsing error while adding document '{}': {}", document.getUri(), ee.getMessage(), ee);
                                                    }
                                                } else {
                                                    // An invalid-session error on one document marks the
                                                    // task failed but keeps the target in slaves, and
                                                    // the loop goes on to the next document.
                                                    if (isUnknownErrorException(ee)) {
                                                        if(Objects.isNull(LOGGER))
                                                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid session exception while adding document '{}'", document.getUri(), ee);
                                                        else
                                                            LOGGER.error("Invalid session exception while adding document '{}'", document.getUri(),ee);

                                                        success = false;
                                                    } else {
                                                        if(Objects.isNull(LOGGER))
                                                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while adding document '{}', disabling Push API slave '{}'", document.getUri(), slavesEntry.getKey(), ee);
                                                        else
                                                            LOGGER.error("Error while adding document '{}', disabling Push API slave '{}'", document.getUri(), slavesEntry.getKey(), ee);

                                                        // Any other per-document error removes the target
                                                        // from slaves and marks the task failed.
                                                        slaves.remove(slavesEntry.getKey());
                                                        success = false;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // A one-document batch has nothing smaller to retry, so a
                                        // parsing error is only logged and success stays true.
                                        if(Objects.isNull(LOGGER))
                                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "PushAPI parsing error while adding document '{}': {}", documents[0].getUri(), e.getMessage(), e);
                                        else
                                            LOGGER.error("PushAPI parsing error while adding document '{}': {}", documents[0].getUri(), e.getMessage(), e);
                                    }
                                } else{
                                    // A batch-level invalid-session error also fails the task
                                    // without removing the target, so the next call still posts to
                                    // it.
                                    if (isUnknownErrorException(e)) {
                                        if(Objects.isNull(LOGGER))
                                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid session exception while adding document list '{}'", slavesEntry.getKey(), e);
                                        else
                                            LOGGER.error("Invalid session exception while adding document list '{}'", slavesEntry.getKey(), e);
                                        success = false;
                                    } else {
                                        if(Objects.isNull(LOGGER))
                                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while adding document list, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                                        else
                                            LOGGER.error("Error while adding document list, disabling Push API slave '{}'", slavesEntry.getKey(), e);

                                        // A batch-level error of any other kind removes the
                                        // target. Later tasks for it, in this call or later ones,
                                        // find the key missing and discard themselves.
                                        slaves.remove(slavesEntry.getKey());
                                        success = false;
                                    }
                                }
                            }
                            finally {
                                // Closes every part's content stream once this target has been
                                // tried, whether the post succeeded, failed or removed the target.
                                // A failure to close is logged for that part and leaves success
                                // unchanged.
                                for (com.exalead.papi.helper.Document document: documents) {
                                    List<Part> parts = document.getPartContainer().getList();
                                    if (parts != null && !parts.isEmpty()) {
                                        for (Part part : parts) {
                                            try {
                                                InputStream stream = part.getContentStreamSafe().getStream();
                                                if (stream != null) {
                                                    stream.close();
                                                }
                                            } catch (Exception e) {
                                                if(Objects.isNull(LOGGER))
                                                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error closing Part stream for document uri:'{}'; filename:'{}'; name:'{}'", document.getUri(), part.getFileName(), part.getName(), e);
                                                else
                                                    LOGGER.error("Error closing Part stream for document uri:'{}'; filename:'{}'; name:'{}'", document.getUri(), part.getFileName(), part.getName(), e);
                                            }
                                        }
                                    }
                                }
                            }
                            // False only when the target was discarded or an invalid-session or
                            // disabling error occurred; parsing errors alone leave it true.
                            return success;
                        }
                    }, slavesEntry.getKey(), documents.length
                    );
        }
    }

    @Override
    public void updateDocument(com.exalead.papi.helper.Document document, String[] metas) throws PushAPIException {
        // Wraps the document and its metas as one-row arrays so metasList[0] pairs with
        // documents[0] in updateDocumentList.
        updateDocumentList(new com.exalead.papi.helper.Document[]{document},new String[][]{metas});
    }

    /**
     * Uses the same three-way error handling as addDocumentList, with metasList[i] as the metadata
     * for documents[i]. It submits straight to the executor rather than through
     * processCurrentSlave, so the Synchronous subclass still runs updates asynchronously. It
     * closes no part streams.
     */
    @Override
    public void updateDocumentList(final com.exalead.papi.helper.Document[] documents, final String[][] metasList) throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            final Future<Boolean> future = cvPost.submit(new Callable<Boolean>() {
                public Boolean call() {
                    boolean success = true;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API updateDocumentList task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API updateDocumentList task, slave '{}' disabled", slavesEntry.getKey());
                        return false;
                    }
                    try {
                        slavesEntry.getValue().updateDocumentList(documents, metasList);
                    } catch (Exception e) {
                        if(isPushAPIParsingException(e)) {
                            if(documents.length > 1) {
                                if(Objects.isNull(LOGGER))
                                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "PushAPI parsing error while updating document list, will retry one document at a time: {}", e.getMessage(),e);
                                else
                                    LOGGER.error("PushAPI parsing error while updating document list, will retry one document at a time: {}", e.getMessage(),e);

                                // The one-by-one retry indexes metasList by document position, so
                                // metasList needs at least as many rows as documents. A shorter
                                // array throws ArrayIndexOutOfBoundsException out of the task, and
                                // the future holds it.
                                for(int i=0; i < documents.length; i++) {
                                    com.exalead.papi.helper.Document d = documents[i];
                                    String[] metas = metasList[i];

                                    try {
                                        slavesEntry.getValue().updateDocument(d,metas);
                                    } catch(Exception ee) {
                                        if(isPushAPIParsingException(ee)) {
                                            if(Objects.isNull(LOGGER)) {
                                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "PushAPI parsing error while updating document '{}': {}", d.getUri(), ee.getMessage(), ee);
                                            } else {
                                                LOGGER.error("PushAPI parsing error while updating document '{}': {}", d.getUri(), ee.getMessage(), ee);
                                            }
                                        } else {
                                            if (isUnknownErrorException(ee)) {
                                                if(Objects.isNull(LOGGER))
                                                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid session exception while adding document '{}'", d.getUri(), ee);
                                                else
                                                    LOGGER.error("Invalid session exception while adding document '{}'", d.getUri(),ee);

                                                success = false;
                                            } else {
                                                if(Objects.isNull(LOGGER))
                                                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while updating document '{}', disabling Push API slave '{}'", d.getUri(), slavesEntry.getKey(), ee);
                                                else
                                                    LOGGER.error("Error while updating document '{}', disabling Push API slave '{}'", d.getUri(), slavesEntry.getKey(), ee);

                                                slaves.remove(slavesEntry.getKey());
                                                success = false;
                                            }
                                        }
                                    }
                                }
                            } else {
                                if(Objects.isNull(LOGGER))
                                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "PushAPI parsing error while updating document '{}': {}", documents[0].getUri(), e.getMessage(), e);
                                else
                                    LOGGER.error("PushAPI parsing error while updating document '{}': {}", documents[0].getUri(), e.getMessage(), e);
                            }
                        }
                        else if (isUnknownErrorException(e)) {
                            if(Objects.isNull(LOGGER))
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Invalid session exception while adding document list '{}'", slavesEntry.getKey(), e);
                            else
                                LOGGER.error("Invalid session exception while adding document list '{}'", slavesEntry.getKey(), e);
                            success = false;
                        } else {
                            if(Objects.isNull(LOGGER))
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while updating document list, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                            else
                                LOGGER.error("Error while updating document list, disabling Push API slave '{}'", slavesEntry.getKey(), e);

                            slaves.remove(slavesEntry.getKey());
                            success = false;
                        }
                    }
                    return success;
                }
            });
            // keep track of futures for CV Post State Validation
            postSuccessValidator.examineCVDocPostSuccess(future);
        }
    }

    /**
     * Single-URI form of deleteDocumentList.
     */
    public void deleteDocument(String doc) throws PushAPIException {
        deleteDocumentList(new java.lang.String[]{doc});
    }

    /**
     * Any failure on a target removes it; there is no special case for parsing or session errors.
     * Unlike adds and updates, the caller waits for the results. The wait loop takes futures in
     * submission order under one deadline, set after every task is queued, and gives each get only
     * the time still left.
     */
    @Override
    public void deleteDocumentList(final String[] docs) throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Boolean>> futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Callable<Boolean>() {
                public Boolean call() {
                    boolean success = true;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        return false;
                    }
                    try {
                        slavesEntry.getValue().deleteDocumentList(docs);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting document list '{}', disabling Push API slave '{}'", Arrays.toString(docs), slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while deleting document list '{}', disabling Push API slave '{}'", Arrays.toString(docs), slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                        success = false;
                    }
                    return success;
                }
            }));
        }
        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while deleting document list: {}", 5, TimeUnit.MINUTES.toString(), Arrays.toString(docs));
        } else {
            LOGGER.debug("Waiting {} {} while deleting document list: {}", 5, TimeUnit.MINUTES.toString(), Arrays.toString(docs));
        }
        // The deadline is five minutes, 300000 ms, from now. If the first future takes 240000 ms,
        // the second get is given about 60000 ms. If that runs out, the TimeoutException ends the
        // loop and the remaining tasks keep running unobserved.
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<Boolean> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            // Once the deadline has passed, the loop stops before calling get on the remaining
            // futures. This break comes before the try, so those futures do not reach the
            // validator through the finally below.
            if(timeLeft <= 0) {
                break;
            }
            // Each future that is waited on goes to the validator in the finally, whether get
            // returned, timed out or failed.
            try {
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while deleting document list: {}", timeLeft, TimeUnit.MILLISECONDS.toString(), Arrays.toString(docs));
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while deleting document list: {}", timeLeft, TimeUnit.MILLISECONDS.toString(), Arrays.toString(docs));
                }
                break;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up the stack can see it; the loop
                // then moves on to the next future.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while deleting document list: {}", Arrays.toString(docs), e);
                } else {
                    LOGGER.error("An error happened while deleting document list: {}", Arrays.toString(docs), e);
                }
            } finally {
                // keep track of future for CV Post State Validation
                postSuccessValidator.examineCVDocPostSuccess(future);
            }
        }    
    }

    /**
     * Uses the same fan-out, removal and wait pattern as the URI form, deleting by document ids
     * and slices. For logs, dids becomes a comma-joined string, so {4, 7, 9} reads 4,7,9; a null
     * array reads as an empty string.
     */
    @Override
    public void deleteDocumentList(int[] dids, int[] slices) throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Boolean>> futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    boolean success = true;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        return false;
                    }
                    try {
                        slavesEntry.getValue().deleteDocumentList(dids, slices);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting document list using did/slices: {}, disabling Push API slave '{}'", dids==null?"":IntStream.of(dids).mapToObj(Integer::toString).collect(Collectors.joining(",")), slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while deleting document list using did/slices: {}, disabling Push API slave '{}'", dids==null?"":IntStream.of(dids).mapToObj(Integer::toString).collect(Collectors.joining(",")), slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                        success = false;
                    }
                    return success;
                }
            }));
        }

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while deleting document list using did/slices: {}", 5, TimeUnit.MINUTES.toString(), dids==null?"":IntStream.of(dids).mapToObj(Integer::toString).collect(Collectors.joining(",")));
        } else {
            LOGGER.debug("Waiting {} {} while deleting document list using did/slices: {}", 5, TimeUnit.MINUTES.toString(), dids==null?"":IntStream.of(dids).mapToObj(Integer::toString).collect(Collectors.joining(",")));
        }
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<Boolean> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while deleting document list using did/slices: {}", timeLeft, TimeUnit.MILLISECONDS.toString(), dids==null?"":IntStream.of(dids).mapToObj(Integer::toString).collect(Collectors.joining(",")));
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while deleting document list using did/slices: {}", timeLeft, TimeUnit.MILLISECONDS.toString(), dids==null?"":IntStream.of(dids).mapToObj(Integer::toString).collect(Collectors.joining(",")));
                }
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while deleting document list using did/slices: {}", dids==null?"":IntStream.of(dids).mapToObj(Integer::toString).collect(Collectors.joining(",")), e);
                } else {
                    LOGGER.error("An error happened while deleting document list using did/slices: {}", dids==null?"":IntStream.of(dids).mapToObj(Integer::toString).collect(Collectors.joining(",")), e);
                }
            }finally {
                // keep track of future for CV Post State Validation
                postSuccessValidator.examineCVDocPostSuccess(future);
            }
        }
    }

    @Deprecated
    public void updateDocumentMetas(String uri, String metaset, com.exalead.papi.helper.MetaContainer context) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    @Deprecated
    public void updateDocumentMetasList(String[] strings, String[] strings1, MetaContainer[] metaContainers) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    /**
     * Defaults removeProcessInfo to true.
     */
    public void deleteDocumentRootPath(final String path, final boolean recurse) throws PushAPIException {
        deleteDocumentRootPath(path,recurse,true);
    }

    /**
     * Deletes under a root path on every target, passing path, recurse and removeProcessInfo
     * through unchanged; the logs label removeProcessInfo as clearCache. A failing target is
     * removed, waiting uses the five-minute deadline, and each awaited future goes to the
     * validator.
     */
    @Override
    public void deleteDocumentRootPath(final java.lang.String path, final boolean recurse, final boolean removeProcessInfo) throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Boolean>> futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            Future<Boolean> future = cvPost.submit(new Callable<Boolean>() {
                public Boolean call() {
                    boolean success = true;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        return false;
                    }
                    try {
                        slavesEntry.getValue().deleteDocumentRootPath(path, recurse,removeProcessInfo);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting document root path '{}' [recursive='{}', clearCache='{}'], disabling Push API slave '{}'", path, recurse,removeProcessInfo, slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while deleting document root path '{}' [recursive='{}', clearCache='{}'], disabling Push API slave '{}'", path, recurse,removeProcessInfo, slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                        success = false;
                    }
                    return success;
                }
            });
            // Futures are collected first and awaited only after every target has a task, so the
            // targets work in parallel rather than one after another.
            futures.add(future);
        }
        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while deleting document root path'{}' [recursive='{}', clearCache='{}']", 5, TimeUnit.MINUTES.toString(), path, recurse,removeProcessInfo);
        } else {
            LOGGER.debug("Waiting {} {} while deleting document root path'{}' [recursive='{}', clearCache='{}']", 5, TimeUnit.MINUTES.toString(), path, recurse,removeProcessInfo);
        }
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<Boolean> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while deleting document root path'{}' [recursive='{}', clearCache='{}']", timeLeft, TimeUnit.MILLISECONDS.toString(), path, recurse,removeProcessInfo);
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while deleting document root path'{}' [recursive='{}', clearCache='{}']", timeLeft, TimeUnit.MILLISECONDS.toString(), path, recurse,removeProcessInfo);
                }
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while deleting document root path'{}' [recursive='{}', clearCache='{}']", path, recurse,removeProcessInfo, e);
                } else {
                    LOGGER.error("An error happened while deleting document root path'{}' [recursive='{}', clearCache='{}']", path, recurse,removeProcessInfo, e);
                }
            } finally {
                // keep track of future for CV Post State Validation
                postSuccessValidator.examineCVDocPostSuccess(future);
            }
        }
    }

    /**
     * Defaults removeProcessInfo to true.
     */
    public void deleteDocumentsWithPrefix(final String prefix) throws PushAPIException {
        deleteDocumentsWithPrefix(prefix, true);
    }

    /**
     * Deletes by prefix on every target, with the same removal on failure, five-minute deadline
     * and validator handoff as deleteDocumentRootPath.
     */
    @Override
    public void deleteDocumentsWithPrefix(final java.lang.String prefix, final boolean removeProcessInfo) throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Boolean>> futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            Future<Boolean> future = cvPost.submit(new Callable<Boolean>() {
                public Boolean call() {
                    boolean success = true;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        return false;
                    }
                    try {
                        slavesEntry.getValue().deleteDocumentsWithPrefix(prefix,removeProcessInfo);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting documents with prefix '{}' [clearCache='{}'], disabling Push API slave '{}'", prefix, removeProcessInfo,slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while deleting documents with prefix '{}' [clearCache='{}'], disabling Push API slave '{}'", prefix, removeProcessInfo,slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                        success = false;
                    }
                    return success;
                }
            });
            futures.add(future);
        }
        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while deleting documents with prefix '{}' [clearCache='{}']", 5, TimeUnit.MINUTES.toString(), prefix, removeProcessInfo);
        } else {
            LOGGER.debug("Waiting {} {} while deleting documents with prefix '{}' [clearCache='{}']", 5, TimeUnit.MINUTES.toString(), prefix, removeProcessInfo);
        }
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<Boolean> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while deleting documents with prefix '{}' [clearCache='{}']", timeLeft, TimeUnit.MILLISECONDS.toString(), prefix, removeProcessInfo);
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while deleting documents with prefix '{}' [clearCache='{}']", timeLeft, TimeUnit.MILLISECONDS.toString(), prefix, removeProcessInfo);
                }
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while deleting documents with prefix '{}' [clearCache='{}']", prefix, removeProcessInfo, e);
                } else {
                    LOGGER.error("An error happened while deleting documents with prefix '{}' [clearCache='{}']", prefix, removeProcessInfo, e);
                }
            } finally {
                // keep track of future for CV Post State Validation
                postSuccessValidator.examineCVDocPostSuccess(future);
            }
        }
    }


    public boolean areDocumentsSearchable(java.math.BigInteger serial) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    @Override
    public boolean areDocumentsSearchable(final java.math.BigInteger serial,final boolean waitForAllReplicas, final boolean ignoreDetached) throws PushAPIException {
        throw new PushAPIException("Not implemented");
    }

    /**
     * Asks each target whether its own serial is searchable and returns the AND of the answers.
     * Serials are looked up by target name, the same keys that synchronizeAllTargets returns. Each
     * target's call is given waitForAllReplicas and ignoreDetached unchanged.
     */
    public boolean areDocumentsSearchable(final Map<String, BigInteger> serials, final boolean waitForAllReplicas, final boolean ignoreDetached) throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Boolean>> futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            Future<Boolean> future = cvPost.submit(new Callable<Boolean>() {
                public Boolean call() {
                    boolean res = true;
                    BigInteger serial = serials.get(slavesEntry.getKey());
                    if(serial == null) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Missing serial for slave '{}'", slavesEntry.getKey());
                        else
                            LOGGER.error("Missing serial for slave '{}'", slavesEntry.getKey());

                        // Throwing rather than returning false keeps the target in slaves while
                        // still failing the overall result, because the waiting loop turns the
                        // ExecutionException into false.
                        throw new RuntimeException("Missing serial for slave '" + slavesEntry.getKey() + "'");
                    }
                    try {
                        if(!slavesEntry.getValue().areDocumentsSearchable(serial,waitForAllReplicas,ignoreDetached)) {
                            res = false;
                        }
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while running areDocumentsSearchable [serial='{}', onAllReplicas='{}', ignoreDetachedReplicas='{}'], disabling Push API slave '{}'", serial,waitForAllReplicas,ignoreDetached,slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while running areDocumentsSearchable [serial='{}', onAllReplicas='{}', ignoreDetachedReplicas='{}'], disabling Push API slave '{}'", serial,waitForAllReplicas,ignoreDetached,slavesEntry.getKey(), e);

                        // A failed call removes the target and counts as not searchable.
                        slaves.remove(slavesEntry.getKey());
                        res = false;
                    }
                    return res;
                }
            });
            futures.add(future);
        }

        // Starts true and is ANDed with each answer, so true, false, true gives false. Execution
        // failures set it to false. A timeout ends the loop, so futures not yet read do not affect
        // the result.
        boolean res = true;

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while running areDocumentsSearchable [onAllReplicas='{}', ignoreDetachedReplicas='{}']", 5, TimeUnit.MINUTES.toString(), waitForAllReplicas,ignoreDetached);
        } else {
            LOGGER.debug("Waiting {} {} while running areDocumentsSearchable [onAllReplicas='{}', ignoreDetachedReplicas='{}']", 5, TimeUnit.MINUTES.toString(), waitForAllReplicas,ignoreDetached);
        }

        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<Boolean> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                Boolean r = future.get(timeLeft, TimeUnit.MILLISECONDS);
                res = res && r;
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER))
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while running areDocumentsSearchable [onAllReplicas='{}', ignoreDetachedReplicas='{}']", timeLeft, TimeUnit.MILLISECONDS.toString(), waitForAllReplicas,ignoreDetached);
                else
                    LOGGER.warn("Waited {} {}! Timeout Exception while running areDocumentsSearchable [onAllReplicas='{}', ignoreDetachedReplicas='{}']", timeLeft, TimeUnit.MILLISECONDS.toString(), waitForAllReplicas,ignoreDetached);

                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER))
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while running areDocumentsSearchable [onAllReplicas='{}', ignoreDetachedReplicas='{}']", waitForAllReplicas,ignoreDetached, e);
                else
                    LOGGER.error("An error happened while running areDocumentsSearchable [onAllReplicas='{}', ignoreDetachedReplicas='{}']", waitForAllReplicas,ignoreDetached, e);
                res = false;
            }
        }
        return res;
    }


    /**
     * Clears checkpoints on every target using the CVPOST_CHECKPOINT executor rather than the
     * document-post one. Tasks are Runnables, so a failing target is removed and the caller sees
     * only log lines. These futures do not go to the validator.
     */
    @Override
    public void clearAllCheckpoints() throws PushAPIException {
        SXIThreadPoolExecutor usePool = getCVPostCheckPointExecutorInstance();

        List<Future<?>> futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(usePool.submit(new Runnable() {
                @Override
                public void run() {
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API clearAllCheckpoints task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API clearAllCheckpoints task, slave '{}' disabled", slavesEntry.getKey());
                        return;
                    }
                    try {
                        slavesEntry.getValue().clearAllCheckpoints();
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while clearing all checkpoints, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while clearing all checkpoints, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                    }
                }
            }));
        }

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while clearing all checkpoints!", 5, TimeUnit.MINUTES.toString());
        } else {
            LOGGER.debug("Waiting {} {} while clearing all checkpoints!", 5, TimeUnit.MINUTES.toString());
        }

        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<?> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while clearing all checkpoints!", timeLeft, TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while clearing all checkpoints!", timeLeft, TimeUnit.MILLISECONDS.toString());
                }
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while clearing all checkpoints!", e);
                } else {
                    LOGGER.error("An error happened while clearing all checkpoints!", e);
                }
            }
        }
    }

    /**
     * Returns the count from the first target, in submission order, whose task yields non-null. A
     * task yields null when its target was already removed or its call failed, and a failed call
     * removes the target. If target A fails and B returns 42, the result is 42 without waiting for
     * any later target. If no count arrives before the loop ends or times out, a RuntimeException
     * is thrown.
     */
    @Override
    public long countSyncedEntries(final String root, final EnumerationMode mode) throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Long> > futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Callable<Long>() {
                public Long call() {
                    long res = 0;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API countSyncedEntries task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API countSyncedEntries task, slave '{}' disabled", slavesEntry.getKey());
                        // Null, not 0, marks a skipped target so it cannot be confused with a real
                        // count of zero.
                        return null;
                    }
                    try {
                        res = slavesEntry.getValue().countSyncedEntries(root, mode);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while counting synced entries [rootPath='{}', mode='{}'], disabling Push API slave '{}'", root,mode,slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while counting synced entries [rootPath='{}', mode='{}'], disabling Push API slave '{}'", root,mode,slavesEntry.getKey(), e);

                        slaves.remove(slavesEntry.getKey());
                        return null;
                    }
                    return res;
                }
            }));
        }

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while counting synced entries [rootPath='{}', mode='{}']", 5, TimeUnit.MINUTES.toString(), root,mode);
        } else {
            LOGGER.debug("Waiting {} {} while counting synced entries [rootPath='{}', mode='{}']", 5, TimeUnit.MINUTES.toString(), root,mode);
        }

        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<Long> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                Long l = future.get(timeLeft, TimeUnit.MILLISECONDS);
                if(l != null) {
                    // Returns as soon as one count is in; the remaining futures are left unread
                    // and their tasks keep running on the executor.
                    return l;
                }
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER))
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while counting synced entries [rootPath='{}', mode='{}']", timeLeft, TimeUnit.MILLISECONDS.toString(), root,mode);
                else
                    LOGGER.warn("Waited {} {}! Timeout Exception while counting synced entries [rootPath='{}', mode='{}']", timeLeft, TimeUnit.MILLISECONDS.toString(), root,mode);

                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER))
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while counting synced entries [rootPath='{}', mode='{}']", root,mode, e);
                else
                    LOGGER.error("An error happened while counting synced entries [rootPath='{}', mode='{}']", root,mode, e);
            }
        }
        throw new RuntimeException("All count failed, all slaves are now disabled");
    }

    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        return enumerateCheckpointInfo(true);
    }

    /**
     * Returns the first non-null checkpoint enumeration in submission order. It uses the same
     * null-means-failed rule and RuntimeException fallback as countSyncedEntries. Tasks whose
     * results are not needed still run to completion.
     */
    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo(final boolean removeProcessInfo) throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Iterable<CheckpointInfo> > > futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Callable<Iterable<CheckpointInfo>>() {
                public Iterable<CheckpointInfo> call() {
                    Iterable<CheckpointInfo> res = null;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API enumerateCheckpointInfo task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API enumerateCheckpointInfo task, slave '{}' disabled", slavesEntry.getKey());
                        return null;
                    }
                    try {
                        res = slavesEntry.getValue().enumerateCheckpointInfo(removeProcessInfo);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while enumerating checkpoint info  [sync='{}'], disabling Push API slave '{}'", removeProcessInfo,slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while enumerating checkpoint info  [sync='{}'], disabling Push API slave '{}'", removeProcessInfo,slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                        return null;
                    }
                    return res;
                }
            }));
        }

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while  enumerating checkpoint info  [sync='{}']", 5, TimeUnit.MINUTES.toString(), removeProcessInfo);
        } else {
            LOGGER.debug("Waiting {} {} while  enumerating checkpoint info  [sync='{}']", 5, TimeUnit.MINUTES.toString(), removeProcessInfo);
        }
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<Iterable<CheckpointInfo> > future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                Iterable<CheckpointInfo> l = future.get(timeLeft, TimeUnit.MILLISECONDS);
                if(l != null) {
                    return l;
                }
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER))
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while enumerating checkpoint info  [sync='{}']!", timeLeft, TimeUnit.MILLISECONDS.toString(), removeProcessInfo);
                else
                    LOGGER.warn("Waited {} {}! Timeout Exception while enumerating checkpoint info  [sync='{}']!", timeLeft, TimeUnit.MILLISECONDS.toString(), removeProcessInfo);
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER))
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while enumerating checkpoint info  [sync='{}']!", removeProcessInfo, e);
                else
                    LOGGER.error("An error happened while enumerating checkpoint info  [sync='{}']!", removeProcessInfo, e);
            }
        }
        throw new RuntimeException("All enumerating checkpoint info failed, all slaves are now disabled");
    }

    /**
     * Same first-non-null approach as enumerateCheckpointInfo, applied to synced entries under
     * root with the given mode; a failing target is removed.
     */
    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(final String root, final EnumerationMode mode) throws com.exalead.papi.helper.PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Iterable<SyncedEntry> > > futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Callable<Iterable<SyncedEntry>>() {
                public Iterable<SyncedEntry> call() {
                    Iterable<SyncedEntry> res = null;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API enumerateSyncedEntries task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API enumerateSyncedEntries task, slave '{}' disabled", slavesEntry.getKey());
                        return null;
                    }
                    try {
                        res = slavesEntry.getValue().enumerateSyncedEntries(root, mode);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER)) {
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while enumerating synced entries [rootPath='{}', mode='{}'], disabling Push API slave '{}'", root, mode,slavesEntry.getKey(), e);
                        } else {
                            LOGGER.error("Error while enumerating synced entries [rootPath='{}', mode='{}'], disabling Push API slave '{}'", root, mode,slavesEntry.getKey(), e);
                        }
                        slaves.remove(slavesEntry.getKey());
                        return null;
                    }
                    return res;
                }
            }));
        }

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while enumerating synced entries [rootPath='{}', mode='{}']", 5, TimeUnit.MINUTES.toString(), root, mode);
        } else {
            LOGGER.debug("Waiting {} {} while enumerating synced entries [rootPath='{}', mode='{}']", 5, TimeUnit.MINUTES.toString(), root, mode);
        }
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<Iterable<SyncedEntry> > future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                Iterable<SyncedEntry> l = future.get(timeLeft, TimeUnit.MILLISECONDS);
                if(l != null) {
                    return l;
                }
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER))
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while enumerating synced entries [rootPath='{}', mode='{}']!", timeLeft, TimeUnit.MILLISECONDS.toString(), root, mode);
                else
                    LOGGER.warn("Waited {} {}! Timeout Exception while enumerating synced entries [rootPath='{}', mode='{}']!", timeLeft, TimeUnit.MILLISECONDS.toString(), root, mode);
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER))
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while enumerating synced entries [rootPath='{}', mode='{}']!", root, mode, e);
                else
                    LOGGER.error("An error happened while enumerating synced entries [rootPath='{}', mode='{}']!", root, mode, e);
            }
        }
        throw new RuntimeException("All enumerating synced entries failed, all slaves are now disabled");
    }

    /**
     * Reads key from one target chosen through getSerialCheckpoints, which keeps one reachable
     * target per distinct serial, in SerialChkPointComparator order. Targets are tried in that
     * order, and the first answer wins; a PushAPIException moves on to the next. If none answers,
     * the last exception is thrown, or the one recorded during serial collection when no target
     * was reachable. With no targets and no exception, the result is the empty string.
     */
    @Override
    public String getCheckpoint(final String key) throws PushAPIException {
        String result = "";
        SerialCheckpointResponse response = getSerialCheckpoints();
        Map<String,PushAPI> serialChkPointPapi = response.getSerialChkPointPapi();
        // Starts with the exception recorded while collecting serials; a failure in the loop below
        // replaces it.
        PushAPIException papiException = response.getPapiException();
        for ( String serial : serialChkPointPapi.keySet() ) {
            PushAPI pushAPI = serialChkPointPapi.get(serial);
            try{
                result = pushAPI.getCheckpoint(key);
                return result;
            } catch (com.exalead.papi.helper.PushAPIException papiE) {
                papiException = papiE;
            }
        }
        if ( papiException !=null)
        {
            throw papiException;
        }
        return result;
    }

    /**
     * CheckpointInfo form of getCheckpoint, with the same target order and exception rules. It
     * returns null instead of an empty string when there is no target to ask and no exception to
     * throw.
     */
    @Override
    public CheckpointInfo getCheckpoint(String key, boolean isSync) throws com.exalead.papi.helper.PushAPIException {
        CheckpointInfo checkpointInfo = null;
        SerialCheckpointResponse response = getSerialCheckpoints();
        Map<String,PushAPI> serialChkPointPapi = response.getSerialChkPointPapi();

        PushAPIException papiException = response.getPapiException();
        for ( String serial : serialChkPointPapi.keySet() ) {
            PushAPI pushAPI = serialChkPointPapi.get(serial);
            try{
                checkpointInfo = pushAPI.getCheckpoint(key,isSync);
                return checkpointInfo;
            } catch (com.exalead.papi.helper.PushAPIException papiE) {
                papiException = papiE;
            }
        }
        if ( papiException !=null)
        {
            throw papiException;
        }
        return checkpointInfo;
    }

    public java.lang.String getConnectorName() {
        return "Not implemented";
    }

    public DocumentStatus getDocumentStatus(java.lang.String uri) throws com.exalead.papi.helper.PushAPIException {
        throw new com.exalead.papi.helper.PushAPIException("Not implemented");
    }

    public DocumentStatus[] getDocumentStatusList(java.lang.String[] uris) throws com.exalead.papi.helper.PushAPIException {
        throw new com.exalead.papi.helper.PushAPIException("Not implemented");
    }

    /**
     * Pings every target. A failing target is removed, but the caller gets no exception for it;
     * afterwards the surviving targets are the ones left in slaves.
     */
    @Override
    public void ping() throws com.exalead.papi.helper.PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<?> > futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Runnable() {
                @Override
                public void run() {
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API ping task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API ping task, slave '{}' disabled", slavesEntry.getKey());
                        return;
                    }
                    try {
                        slavesEntry.getValue().ping();
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while pinging, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while pinging, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                    }
                }
            }));
        }
        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while pinging!", 5, TimeUnit.MINUTES.toString());
        } else {
            LOGGER.debug("Waiting {} {} while pinging!", 5, TimeUnit.MINUTES.toString());
        }
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<?> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER))
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while pinging!", timeLeft, TimeUnit.MILLISECONDS.toString());
                else
                    LOGGER.warn("Waited {} {}! Timeout Exception while pinging!", timeLeft, TimeUnit.MILLISECONDS.toString());
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER))
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while pinging!", e);
                else
                    LOGGER.error("An error happened while pinging!", e);
            }
        }
    }

    /**
     * The two-argument form always asks for sync, which also makes the checkpoint critical in the
     * three-argument form.
     */
    @Override
    public BigInteger setCheckpoint(final java.lang.String value, final java.lang.String name) throws com.exalead.papi.helper.PushAPIException {
        return setCheckpoint(value, name, true);
    }

    @Override
    public BigInteger setCheckpoint(final java.lang.String value,final java.lang.String name, final boolean sync) throws com.exalead.papi.helper.PushAPIException {
        // isCritical is true whenever sync is; otherwise the inherited isCheckPointCritical
        // decides from name and value. The flag sent to each target is isCritical ? sync : false,
        // which equals sync in every case. Sync true gives critical and true; sync false gives
        // false either way. Criticality therefore changes only retrying and waiting, not what is
        // sent.
        List<Future<BigInteger> > futures = new ArrayList<>();

        //Check if checkpoint is critical
        final boolean isCritical = sync ? sync : isCheckPointCritical(name, value, sync);

        // Checkpoint writes use the CVPOST_CHECKPOINT executor, not the one that document posts
        // use.
        SXIThreadPoolExecutor usePool = getCVPostCheckPointExecutorInstance();

        //submit jobs to threads and capture 'futures' so we can validate it...
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {

            // Each target task retries on its own, so one slow target does not hold back attempts
            // on the others.
            futures.add(usePool.submit(true, new Callable<BigInteger>() {
                @Override
                public BigInteger call() throws Exception {
                    BigInteger res = null;

                    // i counts attempts. The loop bound is i <= MAX_RETRIES and the increment sits
                    // inside the try, so a target gets up to MAX_RETRIES + 1 attempts. If
                    // MAX_RETRIES were 2, i would become 1, 2 and 3 before the loop ended.
                    int i=0;
                    boolean success = false;

                    if(Objects.isNull(LOGGER)) {
                        if( Log.BLOGGER.isDebugEnabled() )
                            Log.BLOGGER.debug(Log.getTenantMarker(tenant),"setCheckPoint name: {}; value: {}; slaveName: {}; isCritical:{}", name, value, slavesEntry.getKey(), isCritical);
                    }
                    else {
                        // With an instance logger this is written at info level for every target
                        // task; the fallback writes it only at debug.
                        LOGGER.info("setCheckPoint name: {}; value: {}; slaveName: {}; isCritical:{}", name, value, slavesEntry.getKey(), isCritical);
                    }

                    while(i<=MAX_RETRIES){
                        // Rechecked on every attempt so that a target removed by another task
                        // stops retrying. The return then gives whatever res holds from earlier
                        // attempts, possibly null or zero, and this does not count as a failure.
                        if(!slaves.containsKey(slavesEntry.getKey())) {
                            if(Objects.isNull(LOGGER))
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API setCheckpoint task, slave '{}' disabled", slavesEntry.getKey());
                            else
                                LOGGER.warn("Discard Push API setCheckpoint task, slave '{}' disabled", slavesEntry.getKey());
                            return res;
                        }
                        try {
                            i++;
                            res = slavesEntry.getValue().setCheckpoint(value, name, isCritical ? sync : false);
                            // For a critical checkpoint, a null or zero serial is taken as not yet
                            // applied, so the task sleeps
                            // CRITICAL_CHECKPOINT_TIME_BETWEEN_ATTEMPTS and tries again. A
                            // non-critical write succeeds on any returned value, null included.
                            if( isCritical && (res == null || res.compareTo(BigInteger.ZERO) == 0) )
                            {
                                Thread.sleep(CRITICAL_CHECKPOINT_TIME_BETWEEN_ATTEMPTS);
                            }
                            else
                            {
                                success = true;
                                break;
                            }
                        } catch(Exception e) {
                            if(Objects.isNull(LOGGER))
                                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while setting checkpoint on '{}'; name: {}; value: {}; sync: {} ::::: Will retry!", slavesEntry.getKey(), name, value, sync,e);
                            else
                                LOGGER.error("Error while setting checkpoint on '{}'; name: {}; value: {}; sync: {} ::::: Will retry!", slavesEntry.getKey(), name, value, sync,e);
                            // Exceptions are retried after the same pause; only running out of
                            // attempts removes the target.
                            Thread.sleep(CRITICAL_CHECKPOINT_TIME_BETWEEN_ATTEMPTS);
                            continue;
                        }
                    }

                    // After the last attempt the target is removed and the task throws, which the
                    // waiting loop sees as an ExecutionException.
                    if ( !success )
                    {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while setting checkpoint on '{}'; name: {}; value: {}; sync: {} ::::: Retried {} times. Disabling host!", slavesEntry.getKey(), name, value, sync,i);
                        else
                            LOGGER.error("Error while setting checkpoint on '{}'; name: {}; value: {}; sync: {} ::::: Retried {} times. Disabling host!", slavesEntry.getKey(), name, value, sync,i);
                        slaves.remove(slavesEntry.getKey());
                        throw new Exception("Error while setting checkpoint on host: " + slavesEntry.getKey() + "; value: " + value + "; sync: " + sync);
                    }
                    return res;
                }
            }));
        }

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while setting checkpoint name: {}; value: {}; sync: {};", SET_CHKPOINT_TIMEOUT, TimeUnit.MINUTES.toString(), name, value, sync);
        } else {
            LOGGER.debug("Waiting {} {} while setting checkpoint name: {}; value: {}; sync: {};", SET_CHKPOINT_TIMEOUT, TimeUnit.MINUTES.toString(), name, value, sync);
        }

        // The deadline uses the inherited SET_CHKPOINT_TIMEOUT in minutes rather than the fixed
        // five minutes of the other operations.
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(SET_CHKPOINT_TIMEOUT, TimeUnit.MINUTES);

        for (Future<BigInteger> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();

            if(timeLeft <= 0) {
                break;
            }

            try {
                // Critical futures are not awaited. Each goes to the validator and the loop moves
                // on, so for a critical write this method can return while target retries are
                // still running. Non-critical futures are awaited with the time left.
                if ( isCritical ) {
                    if(Objects.isNull(LOGGER)) {
                        if( Log.BLOGGER.isDebugEnabled())
                            Log.BLOGGER.debug(Log.getTenantMarker(tenant),"Submitting future to examine checkpoint post success");
                    } else {
                        LOGGER.debug("Submitting future to examine checkpoint post success");
                    }

                    postSuccessValidator.examineCheckPointPostSuccess(future);

                    if(Objects.isNull(LOGGER)) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant),"Submitted future to examine checkpoint post success");
                    } else {
                        LOGGER.debug("Submitted future to examine checkpoint post success");
                    }
                    continue;
                }
                // Waits for a non-critical write; the serial it returns is discarded.
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout while setting checkpoint name: {}; value: {}; sync: {}; exception: {} ::::: disabling", timeLeft, TimeUnit.MILLISECONDS.toString(), name, value, sync, e.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout while setting checkpoint name: {}; value: {}; sync: {}; exception: {} ::::: disabling", timeLeft, TimeUnit.MILLISECONDS.toString(), name, value, sync, e.toString());
                }
                // A timeout on one target moves on to the next future instead of ending the loop,
                // as most other operations do. The next future gets whatever time remains, and
                // once that reaches zero the loop breaks.
                continue;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // Without an instance logger, an execution failure is logged and the loop
                // continues. With one, the failure is rethrown as PushAPIException and the
                // remaining futures are not waited on.
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while setting checkpoint name: {}; value: {}; sync: {}; output: {} ::::: disabling", name, value, sync, e);
                    continue;
                }
                LOGGER.error("An error happened while setting checkpoint name: {}; value: {}; sync: {}; output: {} ::::: disabling", name, value, sync, e);
                throw new PushAPIException(e);
            }
        }
        // Callers get null from every path that completes normally; per-target serials stay inside
        // the futures.
        return null;
    }

    /**
     * Start a PUSH session on all slaves
     * @throws com.exalead.papi.helper.PushAPIException
     */
    @Override
    public void startPushSession() throws com.exalead.papi.helper.PushAPIException {
        // Starts a session on each target and fails fast. The first false result, timeout or
        // execution failure throws PushAPIException without checking later futures. A target that
        // was already removed returns true and does not fail the call. A session that already
        // exists only produces a warning.
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Boolean> > futures = new ArrayList<>();

        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Callable<Boolean>() {
                public Boolean call() {
                    boolean success = true;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API startPushSession task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API startPushSession task, slave '{}' disabled", slavesEntry.getKey());
                        return success;
                    }
                    try {
                        // The log lines cast each target to HttpPushAPI to show its session id.
                        // With logging active, a target of another PushAPI type fails that cast
                        // inside the try, and the generic catch treats it as a failed start and
                        // removes the target.
                        if(Objects.isNull(LOGGER)) {
                            if( Log.BLOGGER.isDebugEnabled() )
                                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Starting PUSH Session: {}; PushAPI: {}; slave: {}", ((HttpPushAPI)slavesEntry.getValue()).getSessionId(), System.identityHashCode(slavesEntry.getValue()), slavesEntry.getKey());
                        } else
                            LOGGER.info("Starting PUSH Session: {}; PushAPI: {}; slave: {}", ((HttpPushAPI)slavesEntry.getValue()).getSessionId(), System.identityHashCode(slavesEntry.getValue()), slavesEntry.getKey());

                        slavesEntry.getValue().startPushSession();

                        if(Objects.isNull(LOGGER)) {
                            if( Log.BLOGGER.isDebugEnabled() )
                                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Started PUSH Session: {}; PushAPI: {}; slave: {}", ((HttpPushAPI)slavesEntry.getValue()).getSessionId(), System.identityHashCode(slavesEntry.getValue()), slavesEntry.getKey());
                        } else
                            LOGGER.info("Started PUSH Session: {}; PushAPI: {}; slave: {}", ((HttpPushAPI)slavesEntry.getValue()).getSessionId(), System.identityHashCode(slavesEntry.getValue()), slavesEntry.getKey());

                    } catch (PushAPISessionExistsException e) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "PAPI session already exists! Host: {}", slavesEntry.getKey(), e);
                        else
                            LOGGER.warn("PAPI session already exists! Host: {}", slavesEntry.getKey(), e);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while starting push session! Disabling host: {}", slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Exception while starting push session! Disabling host: {}", slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                        success = false;
                    }
                    return success;
                }
            }));
        }

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while starting push session!", 5, TimeUnit.MINUTES.toString());
        } else {
            LOGGER.debug("Waiting {} {} while starting push session!", 5, TimeUnit.MINUTES.toString());
        }

        // Unlike most operations, a timeout here is an error for the caller, not just a warning.
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

        for (Future<Boolean> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                boolean success = future.get(timeLeft, TimeUnit.MILLISECONDS);
                if(!success) {
                    if(Objects.isNull(LOGGER)) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while starting push session!");
                    } else {
                        LOGGER.error("An error happened while starting push session!");
                    }
                    throw new PushAPIException("An error happened while starting push session! Please check logs for specific details.");
                }
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while starting push session!", timeLeft, TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while starting push session!", timeLeft, TimeUnit.MILLISECONDS.toString());
                }
                throw new PushAPIException(e);
            } catch (InterruptedException e) {
                // An interrupt does not fail the call; the flag is restored and the next future is
                // examined.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while starting push session!", e);
                } else {
                    LOGGER.error("An error happened while starting push session!", e);
                }
                throw new PushAPIException(e);
            }
        }
    }

    /**
     * Mirror of startPushSession. A session that is not found counts as stopped, other errors
     * remove the target, and the first false result, timeout or execution failure throws
     * PushAPIException. clearProcessInfo goes to each target unchanged.
     */
    @Override
    public void stopPushSession(final boolean clearProcessInfo) throws com.exalead.papi.helper.PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<Boolean> > futures = new ArrayList<>();

        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Callable<Boolean>() {
                public Boolean call() {
                    boolean success = true;
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API stopPushSession task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API stopPushSession task, slave '{}' disabled", slavesEntry.getKey());
                        return success;
                    }
                    try {
                        if(Objects.isNull(LOGGER)) {
                            if( Log.BLOGGER.isDebugEnabled() )
                                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Stopping PUSH Session: {}; PushAPI: {}; slave: ", ((HttpPushAPI)slavesEntry.getValue()).getSessionId(), System.identityHashCode(slavesEntry.getValue()), slavesEntry.getKey());
                        } else
                            LOGGER.info("Stopping PUSH Session: {}; PushAPI: {}; slave: ", ((HttpPushAPI)slavesEntry.getValue()).getSessionId(), System.identityHashCode(slavesEntry.getValue()), slavesEntry.getKey());

                        slavesEntry.getValue().stopPushSession(clearProcessInfo);

                        if(Objects.isNull(LOGGER)) {
                            if( Log.BLOGGER.isDebugEnabled() )
                                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Stopped PUSH Session: {}; PushAPI: {}; slave: ", ((HttpPushAPI)slavesEntry.getValue()).getSessionId(), System.identityHashCode(slavesEntry.getValue()), slavesEntry.getKey());
                        } else
                            LOGGER.info("Stopped PUSH Session: {}; PushAPI: {}; slave: ", ((HttpPushAPI)slavesEntry.getValue()).getSessionId(), System.identityHashCode(slavesEntry.getValue()), slavesEntry.getKey());
                    } catch (PushAPISessionNotFoundException e) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "PAPI session does not exist! Host: {}", slavesEntry.getKey(), e);
                        else
                            LOGGER.warn("PAPI session does not exist! Host: {}", slavesEntry.getKey(), e);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while stopping push session! Disabling host: {}", slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Exception while stopping push session! Disabling host: {}", slavesEntry.getKey(), e);
                        success = false; 
                        slaves.remove(slavesEntry.getKey());
                    }
                    return success;
                }
            }));
        }

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while stopping push session!", 5, TimeUnit.MINUTES.toString());
        } else {
            LOGGER.debug("Waiting {} {} while stopping push session!", 5, TimeUnit.MINUTES.toString());
        }

        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

        for (Future<Boolean> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                boolean success = future.get(timeLeft, TimeUnit.MILLISECONDS);
                if(!success) {
                    if(Objects.isNull(LOGGER)) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while stopping push session!");
                    } else {
                        LOGGER.error("An error happened while stopping push session!");
                    }
                    throw new PushAPIException("An error happened while stopping push session! Please check logs for specific details.");
                }
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while stopping push session!", timeLeft, TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while stopping push session!", timeLeft, TimeUnit.MILLISECONDS.toString());
                }
                throw new PushAPIException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while stopping push session!", e);
                } else {
                    LOGGER.error("An error happened while stopping push session!", e);
                }
                throw new PushAPIException(e);
            }
        }
    }

    /**
     * Syncs every target. The task removes a failing target and then rethrows, so the waiting loop
     * sees an ExecutionException and logs it; the caller still returns normally.
     */
    @Override
    public void sync() throws com.exalead.papi.helper.PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<?> > futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API task, slave '{}' disabled", slavesEntry.getKey());
                        return null;
                    }
                    try {
                        slavesEntry.getValue().sync();
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while syncing, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while syncing, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                        throw e;
                    }
                    return null;
                }
            }));
        }
        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while syncing", 5, TimeUnit.MINUTES.toString());
        } else {
            LOGGER.debug("Waiting {} {} while syncing", 5, TimeUnit.MINUTES.toString());
        }
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<?> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while syncing!", timeLeft, TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while syncing!", timeLeft, TimeUnit.MILLISECONDS.toString());
                }
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while syncing!", e);
                } else {
                    LOGGER.error("An error happened while syncing!", e);
                }
            }
        }
    }

    @Override
    public java.math.BigInteger synchronize() throws com.exalead.papi.helper.PushAPIException {
        throw new com.exalead.papi.helper.PushAPIException("Not implemented");
    }

    /**
     * Runs synchronize on every target and collects each returned serial under that target's name;
     * targets that were removed or that fail are absent. The keys match the lookups made by
     * areDocumentsSearchable with a map of serials.
     */
    public Map<String, BigInteger> synchronizeAllTargets() throws PushAPIException {
        // Concurrent because tasks on pool threads write to it. ConcurrentHashMap rejects null
        // values, so a target returning a null serial makes put throw; the catch treats this as a
        // failure and removes the target.
        final Map<String, BigInteger> res = new ConcurrentHashMap<>();
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<?> > futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Runnable() {
                @Override
                public void run() {
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API synchronizeAllTargets task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API synchronizeAllTargets task, slave '{}' disabled", slavesEntry.getKey());
                        return;
                    }
                    try {
                        BigInteger r = slavesEntry.getValue().synchronize();
                        res.put(slavesEntry.getKey(), r);
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while synchronizing all targets, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while synchronizing all targets, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                    }
                }
            }));
        }

        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while synchronizing all targets!", 5, TimeUnit.MINUTES.toString());
        } else {
            LOGGER.debug("Waiting {} {} while synchronizing all targets!", 5, TimeUnit.MINUTES.toString());
        }

        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<?> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while synchronizing all targets!", timeLeft, TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while synchronizing all targets!", timeLeft, TimeUnit.MILLISECONDS.toString());
                }
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while synchronizing all targets!", e);
                } else {
                    LOGGER.error("An error happened while synchronizing all targets!", e);
                }
            }
        }
        // Returns a read-only view, not a copy, so tasks still running after a timeout can add
        // entries that then show up in the returned map.
        return Collections.unmodifiableMap(res);
    }

    /**
     * Triggers indexing on every target. Unlike the other operations, it waits on each future with
     * no deadline, so the caller stays blocked until every target's task has finished.
     */
    @Override
    public void triggerIndexingJob() throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<?> > futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Runnable() {
                @Override
                public void run() {
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API triggerIndexingJob task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API triggerIndexingJob task, slave '{}' disabled", slavesEntry.getKey());
                        return;
                    }
                    try {
                        slavesEntry.getValue().triggerIndexingJob();
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while triggering indexing job, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while triggering indexing job, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                    }
                }
            }));
        }
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while triggering index job!", e);
                } else {
                    LOGGER.error("An error happened while triggering index job!", e);
                }
            }
        }
    }

    /**
     * Same as triggerIndexingJob but calls triggerIndexingJobWhenIdle, and waits under the usual
     * five-minute deadline.
     */
    @Override
    public void triggerIndexingJobWhenIdle() throws PushAPIException {
        SXIThreadPoolExecutor cvPost = getCVPostExecutorInstance();
        List<Future<?> > futures = new ArrayList<>();
        for(final Map.Entry<String, PushAPI> slavesEntry : assertOneSlaveIsUp(slaves.entrySet())) {
            futures.add(cvPost.submit(new Runnable() {
                @Override
                public void run() {
                    if(!slaves.containsKey(slavesEntry.getKey())) {
                        if(Objects.isNull(LOGGER))
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Discard Push API triggerIndexingJobWhenIdle task, slave '{}' disabled", slavesEntry.getKey());
                        else
                            LOGGER.warn("Discard Push API triggerIndexingJobWhenIdle task, slave '{}' disabled", slavesEntry.getKey());
                        return;
                    }
                    try {
                        slavesEntry.getValue().triggerIndexingJobWhenIdle();
                    } catch(Exception e) {
                        if(Objects.isNull(LOGGER))
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while triggering indexing job when idle, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        else
                            LOGGER.error("Error while triggering indexing job when idle, disabling Push API slave '{}'", slavesEntry.getKey(), e);
                        slaves.remove(slavesEntry.getKey());
                    }
                }
            }));
        }
        if(Objects.isNull(LOGGER)) {
            if( Log.BLOGGER.isDebugEnabled() )
                Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Waiting {} {} while triggering indexing job when idle!", 5, TimeUnit.MINUTES.toString());
        } else {
            LOGGER.debug("Waiting {} {} while triggering indexing job when idle!", 5, TimeUnit.MINUTES.toString());
        }
        long timeout = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        for (Future<?> future : futures) {
            long timeLeft = timeout - System.currentTimeMillis();
            if(timeLeft <= 0) {
                break;
            }
            try {
                future.get(timeLeft, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Waited {} {}! Timeout Exception while triggering indexing job when idle!", timeLeft, TimeUnit.MILLISECONDS.toString());
                } else {
                    LOGGER.warn("Waited {} {}! Timeout Exception while triggering indexing job when idle!", timeLeft, TimeUnit.MILLISECONDS.toString());
                }
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if(Objects.isNull(LOGGER)) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while triggering indexing job when idle!", e);
                } else {
                    LOGGER.error("An error happened while triggering indexing job when idle!", e);
                }
            }
        }
    }

    /**
     * Fetched at the start of each operation from SXIThreadPoolExecutor.getExecutor, with the
     * tenant, the parent's pool and queue sizes and the CVPOST type.
     */
    public SXIThreadPoolExecutor getCVPostExecutorInstance() {
        return SXIThreadPoolExecutor.getExecutor(tenant, super.threadPoolSize, super.threadPoolQueueSize, SXIThreadPoolExecutor.ExecutorType.CVPOST);
    }

    /*
     Exposes the isPostSuccessful method of the PostSuccessValidator
     */
    public boolean isPostSuccessful() {
        // The result comes from the validator's record of the futures it was given.
        return postSuccessValidator.isPostSuccessful();
    }

    /**
     * Same lookup, using the parent's checkpoint pool and queue sizes and the CVPOST_CHECKPOINT
     * type; clearAllCheckpoints and setCheckpoint use it.
     */
    public SXIThreadPoolExecutor getCVPostCheckPointExecutorInstance() {
        return SXIThreadPoolExecutor.getExecutor(tenant, super.checkPointThreadPoolSize, super.checkPointThreadPoolQueueSize, SXIThreadPoolExecutor.ExecutorType.CVPOST_CHECKPOINT);
    }

    //     This method is to retrieve the futures being examined by the PostSuccessValidator
    public List<Future<?>> getPostSuccessValidatorFutures() {
        return postSuccessValidator.getPostSuccessValidatorFutures();
    }

    public void buildSuccessErrorPartition(PartitionListenerTask partitionListenerTask) {
        postSuccessValidator.buildSuccessErrorPartition(partitionListenerTask);
    }

    public boolean isBuildSuccessErrorPartition() {
        return postSuccessValidator.isBuildSuccessErrorPartition();
    }

    public ConcurrentHashMap<String, PushAPI> getAllSlaves() {
        // Returns the live map itself, not a copy. A caller's removal disables a target here, and
        // targets removed after failures also disappear from the caller's view.
        return slaves;
    }

    /**
     * Called at the start of every fan-out operation. Throws IllegalStateException on an empty
     * set; otherwise it returns the set it was given, the live entry view of slaves, so the caller
     * iterates current membership.
     */
    private static Set<Map.Entry<String, PushAPI>> assertOneSlaveIsUp(Set<Map.Entry<String, PushAPI>> slaves) {
        if(slaves.size() < 1) {
            IllegalStateException e = new IllegalStateException("All Push API slaves have been disabled, check logs for more details");
            throw e;
        }
        return slaves;
    }

    /**
     * Classifies by message prefix. A PushAPIException with the message invalid meta-data name:
     * title is a parsing error; a null message or any other exception type is not.
     */
    private static boolean isPushAPIParsingException(Throwable e) {
        if(e instanceof PushAPIException) {
            if(e.getMessage() != null && e.getMessage().startsWith("invalid meta-data name")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for an UnknownErrorException whose message contains InvalidSessionException;
     * callers keep the target in that case.
     */
    private static boolean isUnknownErrorException(Throwable e) {
        return (e instanceof UnknownErrorException && e.getMessage() != null && e.getMessage().contains("InvalidSessionException"));
    }

    /* This method checks if there is at least one active slave and returns a boolean false if not true if so */
    @Override
    public boolean hasAtleastOneActiveSlave() {
        boolean res = false;
        // assertOneSlaveIsUp throws on an empty map, so the catch is where false comes from. In
        // that case the warning is logged twice, once with the exception and once without.
        try {
            Set<Map.Entry<String, PushAPI>> activeSlaves = assertOneSlaveIsUp(this.slaves.entrySet());
            if(activeSlaves == null || activeSlaves.isEmpty()) {
                res = false;
            } else {
                res = true;
            }
        }catch (Exception e) {
            res = false;
            if(Objects.isNull(LOGGER))
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "No slaves are active in MultiPushAPI!", e);
            else
                LOGGER.warn("No slaves are active in MultiPushAPI!", e);
        }
        if(!res) {
            if(Objects.isNull(LOGGER))
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "No slaves are active in MultiPushAPI!");
            else
                LOGGER.warn("No slaves are active in MultiPushAPI!");
        }
        return res;
    }

    /**
     * Pings each target and reads its serial checkpoint, keeping the first target seen for each
     * distinct serial in a TreeMap ordered by SerialChkPointComparator. A target that fails either
     * call is skipped but not removed, and only the last such exception is returned with the map.
     * Iteration follows the ConcurrentHashMap's order, so which target is kept for a shared serial
     * is not fixed.
     */
    protected SerialCheckpointResponse getSerialCheckpoints() {
        Map<String, PushAPI> serialChkPointPapi = new TreeMap<String, PushAPI>(new SerialChkPointComparator());
        PushAPIException papiException = null;
        for (PushAPI pushAPI : this.slaves.values()) {
            if ( pushAPI == null ) {
                continue;
            }
            try{
                pushAPI.ping();
                String serialChkPoint = pushAPI.getCheckpoint("serial");
                if( ! serialChkPointPapi.containsKey(serialChkPoint)) {
                    serialChkPointPapi.put(serialChkPoint, pushAPI);
                }
            } catch ( PushAPIException e){
                papiException = e;
            }
        }
        return new SerialCheckpointResponse(serialChkPointPapi,papiException);
    }

    /**
     * Variant whose document adds run on the caller's thread, one target after another, through
     * the overridden processCurrentSlave. Updates, deletes and every other operation still use the
     * executor.
     */
    public static class Synchronous extends MultiPushAPI {
        public Synchronous(Map<String, PushAPI> slaves, String tenant, Logger logger) {
            super(slaves, tenant, logger);
        }

        /**
         * Calls the task directly and ignores cvPost. A null or false result becomes a
         * PushAPIException, and any exception, including that one, is wrapped in a new
         * PushAPIException. The first failing target therefore ends addDocumentList, and later
         * targets are not tried. No future reaches the validator on this path.
         */
        @Override
        protected void processCurrentSlave(ThreadPoolExecutor cvPost,
                                           final Callable<Boolean> process,
                                           String slaveName,
                                           int count) throws PushAPIException {
            try {
                if(Objects.isNull(super.LOGGER)) {
                    if( Log.BLOGGER.isDebugEnabled() )
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Pushing {} docs to slave {} ...", count, slaveName);
                } else {
                    super.LOGGER.debug("Pushing {} docs to slave {} ...", count, slaveName);
                }
                Boolean success = process.call();

                if (success == null || !success.booleanValue()) {
                    PushAPIException e = new PushAPIException("Failed to push to current slave, check logs...");
                    throw e;
                }
            } catch (Exception e) {
                PushAPIException re = new PushAPIException(e);
                throw re;
            }
        }
    }

}
