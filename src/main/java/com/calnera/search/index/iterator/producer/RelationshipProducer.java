/*
 * Builds a paged relationship query for one vault, runs it on a background executor, and feeds the
 * matching connections into two record-promise queues. The constructor handles the included and
 * excluded type sets in one of two ways. Below 250 types combined, they become a query type
 * pattern and a where expression. At 250 or more, they become a RelTypeFilter applied to each row.
 * startUpProducer launches the task, and shutDownProducer waits on its Future before closing the
 * query and ownership-vector frame contexts. IdQueryResultHandler turns each result page into
 * LatticeObjects, optionally computes ownership vectors, and queues promises; onEnd poisons both
 * queues.
 */
package com.calnera.search.index.iterator.producer;

import static com.calnera.search.Log.BLOGGER;
import static com.calnera.search.Log.OLOGGER;
import static com.calnera.search.index.helper.QueryHelper.generateIncludedTypesPattern;
import static com.calnera.search.index.helper.QueryHelper.generateTypeExclusionWhereExpression;
import static java.util.Objects.requireNonNull;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.index.impl.SXIThreadPoolExecutor.ExecutorType;
import com.calnera.search.index.iterator.IRecordsPromise;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.RecordsPromiseHelper;
import com.calnera.search.index.iterator.RecordsPromiseQueue;
import com.calnera.search.index.iterator.filter.ITypeFilter;
import com.calnera.search.index.iterator.filter.RelTypeFilter;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.index.query.IResultHandler;
import com.calnera.search.index.query.RelationshipQueryTask.Builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;

import org.slf4j.MDC;

public class RelationshipProducer implements IProducer {
	
	/**
	 * Selects fetched for every relationship row; the handler reads id, type and physicalid from
	 * them.
	 */
	private static final List<String> ID_SELECT_STMTS;
    private static final String QUERY_CONTEXT_NAME;
    private static final String OV_CONTEXT_NAME;
    /**
     * Static, so chunk numbering is shared by every producer instance and keeps counting across
     * them instead of restarting at zero.
     */
    private static final AtomicInteger CHUNK_ID_GENERATOR;
    
    /**
     * Frame context opened under QUERY_CONTEXT_NAME for running the query; shutDownProducer closes
     * it.
     */
    private final Context queryContext;
    /**
     * Null when ownership vectors are not computed, which makes the handler skip that calculation.
     */
    private final Context ownershipVectorsComputationContext;
    private final AsyncQueryTaskExecutor taskExecutor;
	private String tenant;
	/**
	 * Set only by startUpProducer; while null, shutDownProducer closes the contexts without
	 * waiting.
	 */
	private Future<Long> future;
    
	static {
		final List<String> idSelectStmts = new ArrayList<String>();
		idSelectStmts.add("id");
		idSelectStmts.add("type");
		idSelectStmts.add("physicalid");
		idSelectStmts.add("policy");
        idSelectStmts.add("current");
        ID_SELECT_STMTS = Collections.unmodifiableList((List<? extends String>) idSelectStmts);
        // Context names come from the simple class name, e.g. "RelationshipProducer_query".
        QUERY_CONTEXT_NAME = RelationshipProducer.class.getSimpleName() + "_query";
        OV_CONTEXT_NAME = RelationshipProducer.class.getSimpleName() + "_ownershipVectorsComputation";
        CHUNK_ID_GENERATOR = new AtomicInteger(0);
	}
	
	public RelationshipProducer(final CrawlerConfig crawlerCfg, final IndexingContext indexingCtx, final RecordsPromiseQueue promisesQueue,
			final RecordsPromiseQueue loadingQueue, final String whereClause, final Set<String> includedTypes,
			final Set<String> excludedTypes, final List<String> orderByExpressions, final boolean computeOwnershipVectors) throws MatrixException {
		this.tenant = indexingCtx.getTenant();
		requireNonNull(crawlerCfg, "crawlerCfg");
		requireNonNull(indexingCtx, "indexingCtx");
		requireNonNull(promisesQueue, "promisesQueue");
		requireNonNull(loadingQueue, "loadingQueue");
		requireNonNull(includedTypes, "includedTypes");
		requireNonNull(excludedTypes, "excludedTypes");
		
		// MDC is thread-local, so this tags log output of the constructing thread only.
		MDC.put("sxiUID", indexingCtx.getTenant());

		final RelationshipQuery relationshipQuery = new RelationshipQuery();
		relationshipQuery.setVaultPattern(indexingCtx.getVault());
		
		ITypeFilter typeFilter = null;
		String relationshipQueryWhereClause = whereClause;
		// Three strategies: no type filtering; fewer than 250 combined types pushed into the query
		// itself; otherwise rows filtered one by one in the handler. Example: 200 included plus 60
		// excluded is 260, so a RelTypeFilter is used and the query carries no type pattern.
		if (includedTypes.isEmpty() && excludedTypes.isEmpty()) {
			//Do not filter any types
		} else if (((includedTypes.size() + excludedTypes.size()) < 250)) {
			final HashSet<String> validTypes = new HashSet<String>();
			// Keeps only types for which RelationshipLineage returns a lineage; a null lineage or
			// any exception drops that type with a warning instead of aborting construction.
			includedTypes.forEach(type -> {
					try {
					final String containedLineage = RelationshipLineage.getLineage(indexingCtx.getContext(), type);
					if (containedLineage != null) {
						validTypes.add(type);
					} else {
						BLOGGER.warn(Log.getTenantMarker(tenant), "Relationshiptype: \"{}\" is not a valid relationship type in the system and will be ignored for vault:{} on tenant:{}", new Object[] { type, indexingCtx.getVault(), indexingCtx.getTenant() });
					}
				} catch (Exception e) {
					BLOGGER.warn(Log.getTenantMarker(tenant), "Relationshiptype: \"{}\" is not a valid relationship type in the system and will be ignored for vault:{} on tenant:{}", new Object[] { type, indexingCtx.getVault(), indexingCtx.getTenant(), e });
				}
				
			});

			final String includedTypesText = generateIncludedTypesPattern(validTypes,excludedTypes);
			// With only exclusions given, the pattern may be empty and no type is set, so
			// exclusion rests on the where expression built below. With included types that were
			// all rejected, the empty pattern is still set and a warning is logged.
			if (!includedTypesText.isEmpty()) {
				relationshipQuery.setRelationshipType(includedTypesText);
			}  else if (!includedTypes.isEmpty() && includedTypesText.isEmpty()) {
				//All input types are invalid
				relationshipQuery.setRelationshipType(includedTypesText);
				BLOGGER.warn(Log.getTenantMarker(tenant), "None of the input relationship types are valid. Crawling will be ignored for all relationship types for vault:{} on tenant:{} ", indexingCtx.getVault(), indexingCtx.getTenant());
			}
			// Excluded types are merged with the caller's whereClause here; the other two branches
			// pass whereClause on unchanged, possibly null.
			relationshipQueryWhereClause = generateTypeExclusionWhereExpression(whereClause, excludedTypes);
		} else {
			typeFilter = new RelTypeFilter(indexingCtx.getContext(), includedTypes, excludedTypes);
		}
		relationshipQuery.setWhereExpression(relationshipQueryWhereClause);
		
		// A config read failure is logged and treated as MIB inactive rather than failing
		// construction.
		boolean isMibActive = false;
		try {
			if (Config.getInstance(indexingCtx.getContext()).isMIBActive(indexingCtx.getContext())) {
				isMibActive = true;
			}
		} catch (MatrixException e) {
			OLOGGER.error(Log.getTenantMarker(tenant), "Unable to load the CONFIG object to check if mib is active. Setting mibactive to false and continuing!", e);
		}
		// The query runs on its own frame context; the MIB scope flag is set on it only when MIB
		// is active.
		queryContext = indexingCtx.getContext().getFrameContext(QUERY_CONTEXT_NAME);
		if (isMibActive) {
			queryContext.setCustomData("MX_MIB_SCOPE_ALL", "true");
		}

		final Builder builder = new Builder(queryContext, relationshipQuery);
		builder.withSelectStmts(ID_SELECT_STMTS);
		builder.withPageSize(crawlerCfg.getPageSize());
		
		// Order-bys are optional; null or empty leaves the builder without them.
		if (orderByExpressions != null && !orderByExpressions.isEmpty()) {
			builder.withOrderBys(orderByExpressions);
		}
		
		if (computeOwnershipVectors) {
			ownershipVectorsComputationContext = indexingCtx.getContext().getFrameContext(OV_CONTEXT_NAME);
			if (isMibActive) {
				ownershipVectorsComputationContext.setCustomData("MX_MIB_SCOPE_ALL", "true");
			}
		} else {
			ownershipVectorsComputationContext = null;
		}
		// typeFilter is null unless 250 or more types were given, and the ownership-vector context
		// is null when disabled.
		builder.withResultHandler(new IdQueryResultHandler(crawlerCfg, indexingCtx, promisesQueue, loadingQueue, typeFilter, ownershipVectorsComputationContext));
		builder.withMIBData(isMibActive);
	
		// The task is only built here; nothing runs until startUpProducer.
		taskExecutor = new AsyncQueryTaskExecutor(builder.build(), indexingCtx.getTenant(), ExecutorType.SXI_ID_THREAD);
		
	}
	
	@Override
	public void startUpProducer() throws MatrixException {
		// Each call replaces future, so shutDownProducer waits only on the most recent run.
		future = taskExecutor.execute();
	}

	@Override
	public void shutDownProducer() throws MatrixException {
		try {
			if (future != null) {
				// Blocks until the query task's Future completes, before the contexts are closed.
				future.get();
			}
		} catch (InterruptedException interruptedException) {
			// Restores the interrupt flag and goes on to close the contexts without further
			// waiting.
			Thread.currentThread().interrupt();
		} catch (ExecutionException error) {
			OLOGGER.error(Log.getTenantMarker(tenant), "Error while waiting for RelationshipProducer to complete!", error);
			// The rethrow leaves the method before the close calls below run.
			throw new MatrixException(error);
		} 
		if (ownershipVectorsComputationContext != null) {
			ownershipVectorsComputationContext.close();
		}
		if (queryContext != null) {
			queryContext.close();
		}
	}
	
	/**
	 * Per-page callback that converts query rows to LatticeObjects and hands them to the loading
	 * and promise queues.
	 */
	private static final class IdQueryResultHandler implements IResultHandler<RelationshipWithSelectList> {
        private final CrawlerConfig crawlerCfg;
        private final IndexingContext indexingCtx;
        private final RecordsPromiseQueue promisesQueue;
        private final RecordsPromiseQueue loadingQueue;
		private final ITypeFilter typeFilter;
		private final Context ownershipVectorsComputationContext;
        
        public IdQueryResultHandler(CrawlerConfig crawlerCfg, IndexingContext indexingCtx, RecordsPromiseQueue promisesQueue, RecordsPromiseQueue loadingQueue,
        		ITypeFilter typeFilter, Context ownershipVectorsComputationContext) {
            this.crawlerCfg = requireNonNull(crawlerCfg, "crawlerCfg");
            this.indexingCtx = requireNonNull(indexingCtx, "indexingCtx");
            this.promisesQueue = requireNonNull(promisesQueue, "promisesQueue");
            this.loadingQueue = requireNonNull(loadingQueue, "loadingQueue");
            this.typeFilter = typeFilter;
            this.ownershipVectorsComputationContext = ownershipVectorsComputationContext;
        }

        /**
         * Rows rejected by typeFilter are skipped silently. A row whose LatticeObject constructor
         * throws is logged and skipped.
         */
        @Override
        public void onNewResultPage(Context context, RelationshipWithSelectList resultPage) throws Exception {
            final List<LatticeObject> ids = new ArrayList<LatticeObject>();
        	final List<RelationshipWithSelect> filteredRelwsl = new ArrayList<RelationshipWithSelect>();
        	for (RelationshipWithSelect connection : resultPage) {
                final String objectid = connection.getSelectData("id");
                final String objecttype = connection.getSelectData("type");
                final String objectphys = connection.getSelectData("physicalid");
                if (typeFilter == null || typeFilter.allowed(objecttype)) {
					try {
						ids.add(new LatticeObject(objectid, objecttype, objectphys));
						// Added only after the LatticeObject was built, keeping filteredRelwsl
						// index-aligned with ids.
						filteredRelwsl.add(connection);
					} catch (Exception e) {
							//Invalid connection object
							OLOGGER.error(Log.getTenantMarker(indexingCtx.getTenant()), "Invalid connection object in DB! " +
									"Unable to create connection latticeobject with id:{}; type: {}; physicalid: {}", 
								new Object[] {objectid, objecttype, objectphys, e});
					}
                }
            }

			// Joins each LatticeObject's toString with commas for the info log.
			String idsText = ids.stream()
					.map(oid -> oid.toString())
					.collect(Collectors.joining(","));
			Log.BLOGGER.info(Log.getTenantMarker(indexingCtx.getTenant()), "For tenant:{}, connection objects to be crawled: {}", indexingCtx.getTenant(), idsText);

            
            if (filteredRelwsl.size() != ids.size()) {
            	throw new IllegalStateException("filteredRelwsl.size MUST BE equals to ids.size");
            }
            if (ids.size() > 0) {

        	// Ownership vectors are computed only when the context exists and indexed security is
        	// enabled, on the filtered rows and before any promise is queued.
        	if (ownershipVectorsComputationContext != null && crawlerCfg.isUseIndexedSecurity()) {
        		OwnershipVectorCalculator.calculateForRelationships(ownershipVectorsComputationContext, indexingCtx.getVault(), filteredRelwsl);
        	}
                // The ids are split into promises using the shared chunk-id counter and the
                // select-thread count.
                for (final IRecordsPromise recordsProm : RecordsPromiseHelper.createRecordsPromiseList(CHUNK_ID_GENERATOR, ids, indexingCtx.getNumberOfSelectThreads())) {
                    loadingQueue.put(recordsProm); //must be put before to promisesQueue 
                    promisesQueue.put(recordsProm);
                }
            }
        }
        
        @Override
		public void onEnd(long nItems) throws Exception {
        	// Poisons loadingQueue once per select thread and promisesQueue once; with 4 select
        	// threads, that is 4 poisons on loadingQueue and 1 on promisesQueue.
        	for (int j = 0; j < indexingCtx.getNumberOfSelectThreads(); j++) {
        		loadingQueue.poison();
        	}
        	promisesQueue.poison();
		}
    }


}
