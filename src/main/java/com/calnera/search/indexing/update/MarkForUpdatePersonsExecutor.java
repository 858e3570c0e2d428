/*
 * Finds the objects tied to a set of persons and queues each one for update by writing a custom
 * history event on it with an MQL log command. There are two search routes. markUsingSelectables
 * builds a database where clause from the person-dependent selectables and walks the matching
 * records with a RecordIterator. markUsingSearchables counts the matching hits in the search
 * index, splits them into segments of 10000 hits, and marks each segment on a thread pool through
 * runSegmentQueryAndMarkForUpdate. Both routes only visit vaults of the context that are in the
 * requested set and that createVaultIndexingContext resolves. Both commit in batches of
 * transactionSize inside a frame context, and both add the per-vault counts together.
 */
package com.calnera.search.indexing.update;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorEscaped;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.calnera.search.HASearchClient;
import com.calnera.search.Log;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.PersonHelper;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingContextXL;
import com.calnera.search.index.impl.IndexingContextXLFactory;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.SimpleDataLoaderFactory;
import com.calnera.search.index.iterator.RecordIterator;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Vault;
import matrix.util.MatrixException;

public class MarkForUpdatePersonsExecutor {
    /**
     * Passed as the $3 event argument of every log command, so both routes write the same event.
     */
    private static final String EVENT_TYPE = "custom";
    /**
     * Passed as the $2 eventmonitor argument of every log command.
     */
    private static final String EVENT_MONITOR = "AdvancedSearch";
    
    protected final Config config;
    protected final Context context;    
    /**
     * Resolved once from the context and used only as the log marker for every message.
     */
    private final String tenant;
    
    /**
     * Keeps the shared context and config for every marking run. requireNonNull rejects a null
     * config with a message naming it.
     */
    public MarkForUpdatePersonsExecutor(Context context, Config config) throws MatrixException {
        super();
        
        this.tenant = Config.getTenant(context);
        this.context = Objects.requireNonNull(context, "context");
        this.config = Objects.requireNonNull(config, "config");
    }
    
    /**
     * Returns how many business objects were marked across the requested vaults, or 0 for a null
     * or empty person set without touching any vault. vaults must be non-null, and transactionSize
     * must be positive because it is used as a modulo divisor. A failure in any vault is logged
     * and rethrown as a MatrixException. The batches that earlier vaults already committed stay
     * written, but their counts are not returned.
     */
    public int markUsingSelectables(Set<String> vaults, Set<String> persons, int transactionSize) throws MatrixException {
        if(persons == null || persons.isEmpty()) {
            return 0;
        }
        
        int count = 0;
        
        // Only business objects are scanned. The same value picks the excluded-type list in the
        // switch below.
        LatticeType type = LatticeType.BUSINESSOBJECT;
        SDCGraphDescriptorEscaped descriptor = new SDCGraphDescriptorEscaped();
        try {
            Set<String> selectables = PersonHelper.getPersonDependantSelectables(context);
            String whereClause = PersonHelper.buildPersonsWhereClause(persons, selectables);
            
            // The iterator must load id and type, which the log command and the trace message
            // read, plus the person-dependent selectables.
            Set<String> fields = new HashSet<>(); 
            fields.add("id");
            fields.add("type");
            fields.addAll(selectables);
            
            for(Vault vault : context.getVaults()) {
                // Vaults are matched by exact name against the requested set.
                if(!vaults.contains(vault.getName())) {
                    continue;
                }
                
                VaultIndexingContext vaultctx = createVaultIndexingContext(context, config, vault.getName(), type, descriptor);
                // Null means the data-model config has no indexed vault with this name.
                if(vaultctx == null) {
                    Log.BLOGGER.info(Log.getTenantMarker(tenant), "Ignore vault '{}', which is excluded from indexing", vault.getName());
                    continue;
                }
                
                int vaultCount = 0;
                
                // A new indexing context is opened for each vault and closed when that vault is
                // done, even if marking fails.
                try (IndexingContext ictxt = IndexingContextXLFactory.make(context, config, vault.getName(), type, fields, false, true, false, 1, true)) {
                    Log.BLOGGER.info(Log.getTenantMarker(tenant), "Start marking for update for vault '{}' [personDependantSelectables='{}', persons='{}', whereClause='{}']",
                            vault.getName(),
                            selectables.stream().collect(Collectors.joining(",")),
                            persons.stream().collect(Collectors.joining(",")),
                            whereClause);
                    
                    Set<String> excludedTypes;
                    switch (type) {
                    case BUSINESSOBJECT:
                        excludedTypes = vaultctx.getExcludedBusinessObjectTypes();
                        break;
                    case RELATIONSHIP:
                        excludedTypes = vaultctx.getExcludedRelationshipTypes();
                        break;
                    default:
                        throw new UnsupportedOperationException("Unsupported lattice type '" + type + "'");
                    }
                    
                    // The iterator only returns records that match the person where clause and
                    // whose type is not excluded for this vault.
                    RecordIterator.Builder builder = new RecordIterator.Builder(config.getCrawlerConfig(), ictxt, new SimpleDataLoaderFactory(config.getCrawlerConfig().getIndexDurationWarning(), vaultctx.getMatrixDateFormatter()));
                    builder.withExcludedTypes(excludedTypes);
                    builder.withOwnershipVectorComputation(false);
                    builder.withWhereClause(whereClause);
                    
                    RecordIterator iterator;
                    try {
                        iterator = builder.build();
                    } catch(InterruptedException e) {
                        // Restores the interrupt flag before rethrowing. The catch below wraps the
                        // exception in a MatrixException.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    
                    // The marks run in a frame context derived from the shared one. start(true)
                    // opens an update transaction, and try-with-resources closes the frame after
                    // the finally block below.
                    try (Context ctx = this.context.getFrameContext(VaultIndexingContext.class.getSimpleName())) {
                        ctx.start(true);
                        
                        try {
                            while(iterator.hasNext()) {
                                com.calnera.search.index.impl.Record record = iterator.next();
                                
                                if(Log.BLOGGER.isTraceEnabled()) {
                                    Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Mark record for update on next incremental [id='{}', type='{}']",
                                            record.getObjectId(),
                                            record.getSelectData("type"));
                                }
                                
                                // The record id fills $1. A failed command ends this vault's loop,
                                // and the exception propagates.
                                IndexingUtils.runCommand(ctx, "log businessobject '$1' eventmonitor $2 event bus $3", record.getObjectId(), EVENT_MONITOR, EVENT_TYPE);
                                vaultCount = vaultCount + 1;
                                
                                // With a transactionSize of 1000 and 2500 records, commits happen
                                // after record 1000 and record 2000. The last 500 are committed in
                                // the finally block.
                                if(vaultCount % transactionSize == 0) {
                                    ctx.commit();
                                    
                                    // A new transaction is opened only if more records follow.
                                    // After the last record, the finally block finds no active
                                    // transaction and skips the commit.
                                    if(iterator.hasNext()) {
                                        ctx.start(true);
                                    }
                                }
                            }
                        } finally {
                            // Commits the batch in progress even when an exception ends the loop,
                            // so marks already logged are kept.
                            if(ctx.isTransactionActive()) {
                                ctx.commit();
                            }
                            if(iterator != null) {
                                iterator.close();
                            }
                        }
                    }
                    
                    Log.BLOGGER.info(Log.getTenantMarker(tenant), "Marked '{}' records for update for vault '{}'", vaultCount, vault.getName());
                } catch(Exception e) {
                    throw new MatrixException(e);
                }
                
                // A vault's count is added only after the whole vault has finished without an
                // exception.
                count = count + vaultCount;                
            }
            
            return count;
        } catch(Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), e.getMessage(), e);
            throw new MatrixException(e);
        }
    }
    
    /**
     * Same contract as markUsingSelectables, but candidates come from the search index.
     * queryPageSize and transactionSize must be positive, and concurrencyLevel at least 1 for the
     * fixed thread pool. If waiting on a segment task is interrupted, or a task fails, the method
     * returns Integer.MIN_VALUE instead of throwing. The counts of vaults already finished are
     * then dropped.
     */
    public int markUsingSearchables(Set<String> vaults, Set<String> persons, int queryPageSize, int transactionSize, int concurrencyLevel) throws MatrixException {
        if(persons == null || persons.isEmpty()) {
            return 0;
        }
        
        int count = 0;
        
        LatticeType type = LatticeType.BUSINESSOBJECT;
        SDCGraphDescriptorEscaped descriptor = new SDCGraphDescriptorEscaped();
        try {
            Set<Field> fields = PersonHelper.getPersonDependantSearchablesFields(this.context);
            
            for(Vault vault : context.getVaults()) {
                if(!vaults.contains(vault.getName())) {
                    continue;
                }
                
                // Built for each vault because the query is scoped by tenant and vault name.
                final String indexQuery = PersonHelper.buildPersonsIndexQuery(Config.getTenant(context), vault.getName(), persons, fields);
                
                VaultIndexingContext vaultctx = createVaultIndexingContext(context, config, vault.getName(), type, descriptor);
                if(vaultctx == null) {
                    Log.BLOGGER.info(Log.getTenantMarker(tenant), "Ignore vault '{}', which is excluded from indexing", vault.getName());
                    continue;
                }
                
                int vaultCount = 0;
                try {
                    Log.BLOGGER.info(Log.getTenantMarker(tenant), "Start marking for update for vault '{}' [personDependantSearchables='{}', persons='{}', indexQuery='{}']",
                            vault.getName(),
                            fields.stream().map(f -> f.getIndexedas()).collect(Collectors.joining(",")),
                            persons.stream().collect(Collectors.joining(",")),
                            indexQuery);
                    
                    // One search client per vault, shared by all of that vault's segment tasks.
                    final HASearchClient sClient = CVClientsCreator.newInstance(tenant).makeHASearchClient(this.context);

                    long numberOfRetrievableHits = 0;
                    {                        
                        // A hit count of 0 asks for no hit bodies, only the number of retrievable
                        // hits, which sets how many segments are created.
                        SearchQuery countQuery = new SearchQuery();
                        countQuery.setQuery(indexQuery);
                        countQuery.addParameter("synthesis", "disabled");
                        countQuery.addParameter("rt", "disabled");
                        countQuery.addParameter("use_logic_hit_metas", "false");
                        countQuery.addParameter("use_logic_facets", "false"); 
                        countQuery.setFullHits(0);
                        SearchAnswer answer = sClient.getResults(countQuery);
                        numberOfRetrievableHits = answer.getNumberOfRetrievableHits();
                    }


                    // A new pool is created for each vault. Tasks wait in its queue once
                    // concurrencyLevel segments are running.
                    final ExecutorService service = Executors.newFixedThreadPool(concurrencyLevel);                  
                    final List<Future<Integer>> futures = new ArrayList<>();
                    // Each task covers [hitFrom, taskEndIdx). For example, 25000 hits give
                    // [0,10000), [10000,20000) and [20000,25000), which makes three tasks. 0 hits
                    // submit no tasks, and the vault counts 0.
                    for(long hitFrom = 0; hitFrom < numberOfRetrievableHits; hitFrom = hitFrom + 10000) {
                        // Copied into final locals so the anonymous Callable can capture them.
                        final long taskStartIdx = hitFrom;
                        final long taskEndIdx = (hitFrom + 10000) > numberOfRetrievableHits ? numberOfRetrievableHits : hitFrom + 10000;

                        futures.add(service.submit(new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                return runSegmentQueryAndMarkForUpdate(sClient, indexQuery, taskStartIdx, taskEndIdx, queryPageSize, transactionSize);
                            }
                        }));
                    }

                    // Already-submitted tasks still run, but no new ones are accepted, and the
                    // pool threads end once the queue is empty.
                    service.shutdown();
                    
                    // Waits on the tasks in submission order. The first task that fails or is
                    // interrupted ends the wait with Integer.MIN_VALUE, and the remaining tasks
                    // keep running in the shut-down pool.
                    for (final Future<Integer> future : futures) {
                        try {
                            int marked = future.get();
                           
                            vaultCount = vaultCount + marked;                                
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Interrupted: " + e.getMessage(), e);
                            // Returning here skips the outer catch, so nothing is wrapped or
                            // rethrown for an interrupt.
                            return Integer.MIN_VALUE;
                        } catch (Exception e) {
                            Log.OLOGGER.error(Log.getTenantMarker(tenant), "A critical error happened while marking objects: '" + e.getMessage() + "'", e);
                            return Integer.MIN_VALUE;
                        }
                    }
                    
                    Log.BLOGGER.info(Log.getTenantMarker(tenant), "Marked '{}' records for update for vault '{}'", vaultCount, vault.getName());
                } catch(Exception e) {
                    throw new MatrixException(e);
                }
                
                 count = count + vaultCount;                
            }
            
            return count;
        } catch(Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), e.getMessage(), e);
            throw new MatrixException(e);
        }
    }

    /**
     * Pages through hits [start, end) of indexQuery, with at most pageSize hits per request. Each
     * hit with a non-empty mxphid is marked according to its mxobjecttype: business objects get a
     * bus event and relationships get a connection event. The method runs on a pool thread with
     * its own frame context. It returns the number of log commands that succeeded. A failed
     * command is logged and not counted.
     */
    private final int runSegmentQueryAndMarkForUpdate(SearchClient sClient, String indexQuery, long start, long end, int pageSize, int transactionSize) throws MatrixException, SearchClientException {
        final int resultsSetSize = pageSize;

        int marked = 0;

        int localHitsCount = 0;
        try(Context ctx = this.context.getFrameContext(VaultIndexingContext.class.getSimpleName())) {
            ctx.start(true);
            try {
                long nextStart = start;
                do {
                    SearchQuery query = new SearchQuery();
                    query.setQuery(indexQuery);
                    query.addParameter("synthesis", "disabled");
                    query.addParameter("rt", "disabled");
                    query.addParameter("use_logic_hit_metas", "false");
                    query.addParameter("use_logic_facets", "false");
                    // Asks the index to return the url, mxphid and object-type metas that the loop
                    // below reads from each hit.
                    query.addParameter("add_hit_meta", "url");
                    query.addParameter("add_hit_meta", "mxphid");
                    query.addParameter("add_hit_meta", "dynamic_field:sxiclass_nofacet_str_nofts_identifier,name:mxobjecttype,context_name:mxobjecttype");
                    // Tasks and pages are defined by result offsets, so they all depend on this
                    // one sort order over the same result list.
                    query.addParameter("sort", "desc(mxphid)");
                  
                    query.setResultsSetStart(nextStart);
                    // With end 10000, nextStart 9500 and pageSize 1000, this requests 500 hits, so
                    // the page never goes past the segment end.
                    if(end - nextStart >= resultsSetSize) {
                        query.setFullHits(resultsSetSize);   
                    } else {
                        query.setFullHits(Long.valueOf(end - nextStart).intValue());
                    }
                    
                    SearchAnswer answer = sClient.getResults(query);

                    int localHits = 0;
                    for (Hit hit : answer.getHits()) {
                        localHits = localHits + 1;
                        
                        // A hit without an mxphid cannot be addressed by the log command. It is
                        // only logged, and marked is unchanged.
                        Meta phidMeta = hit.getMeta("mxphid");
                        if(phidMeta != null && phidMeta.getStringValue() != null && !phidMeta.getStringValue().isEmpty()) {
                            final Meta mxTypeMeta = hit.getMeta("mxobjecttype");
                            if(mxTypeMeta != null) {
                                if("BUSINESSOBJECT".equalsIgnoreCase(mxTypeMeta.getStringValue())) {
                                    try {
                                        // The false argument is passed on to runCommand, and a
                                        // MatrixException from it is caught just below, so one bad
                                        // id does not stop the segment.
                                        IndexingUtils.runCommand(ctx, false, "log businessobject '$1' eventmonitor $2 event bus $3", phidMeta.getStringValue(), EVENT_MONITOR, EVENT_TYPE);
                                        marked = marked + 1;
                                    } catch(MatrixException e) {
                                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to run 'log businessobject' command for hit '" + hit.getUrl() + "', mxphid is '" + phidMeta.getStringValue() + "'");
                                    }
                                } else if("RELATIONSHIP".equalsIgnoreCase(mxTypeMeta.getStringValue())) {
                                    try {
                                        IndexingUtils.runCommand(ctx, false, "log connection '$1' eventmonitor $2 event relationship $3", phidMeta.getStringValue(), EVENT_MONITOR, EVENT_TYPE);
                                        marked = marked + 1;
                                    } catch(MatrixException e) {
                                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to run 'log connection' command for hit '" + hit.getUrl() + "', mxphid is '" + phidMeta.getStringValue() + "'");
                                    }
                                } else {
                                    Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Skip hit '" + hit.getUrl() + "', mxobjecttype not supported '" + mxTypeMeta.getStringValue() + "'");
                                }
                            } else {
                                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Skip hit '" + hit.getUrl() + "', mxobjecttype meta not found");
                            }  
                            
                            // Commits and reopens the transaction whenever marked is a multiple of
                            // transactionSize. With a size of 1000, that happens at 1000, 2000 and
                            // so on.
                            if(marked % transactionSize == 0) {
                                ctx.commit();
                                ctx.start(true);                                
                            }
                        } else {
                            Log.BLOGGER.warn(Log.getTenantMarker(tenant),"No mxphid meta available for hit '" + hit.getUrl() + "'");
                        }
                    }
                    
                    // the index returned fewer hits than counted, nothing left to page through
                    if(localHits == 0) {
                        break;
                    }
                    
                    // Advances by the number of hits actually returned, not by the page size
                    // requested.
                    nextStart = nextStart + localHits;

                    // Kept only for the summary log line of the segment.
                    localHitsCount = localHitsCount + localHits;
                } while(nextStart < end);

                Log.BLOGGER.info(Log.getTenantMarker(tenant), "Marked '" + marked + "' objects for segment [start='" + start + "', end='" + end + "', totalHitCount='" + localHitsCount + "']");
            } finally {
                // Commits whatever transaction is open, including the one reopened after the last
                // batch commit, on both normal and exceptional exit.
                ctx.commit();
            }
        }        

        return marked;
    }
    
    /**
     * Returns null when the data-model config has no indexed vault with this name. Otherwise it
     * builds an extended indexing context for the lattice type and wraps it, with the vault and
     * descriptor, into the vault context the callers read excluded types and date formatting from.
     */
    private static final VaultIndexingContext createVaultIndexingContext(Context context, Config config, String vaultName, LatticeType latticeType, ISDCGraphDescriptor descriptor) throws MatrixException {
        IndexedVault vault = IndexingUtils.findVault(context, config.getDataModelConfig(), vaultName);
        if(vault == null) {
            return null;
        }
        
        IndexingContextXL ictxt = IndexingContextXLFactory.make(context, config, vaultName, latticeType, false, true, false, 1, true);
        
        return new VaultIndexingContext(context, config.getCrawlerConfig(), latticeType, vault, descriptor, ictxt);
    }
}
