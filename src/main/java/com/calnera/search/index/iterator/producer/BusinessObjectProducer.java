/*
 * Pages through the business objects of one vault with a query that selects id, type, physicalid,
 * policy and current, and turns each page into record promises for downstream consumers. The
 * constructor fixes the query's vault, type restriction, where clause and order, sets up the frame
 * contexts and a result handler, then wraps the built task in an asynchronous executor.
 * startUpProducer submits that task. shutDownProducer blocks on its Future and then closes the
 * frame contexts, so it belongs after start. For each page, IdQueryResultHandler filters rows, may
 * compute ownership vectors, and puts each promise into the loading queue and the promises queue;
 * at the end it poisons both queues.
 */
package com.calnera.search.index.iterator.producer;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.helper.QueryHelper;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.impl.TypeLineage;
import com.calnera.search.index.iterator.IRecordsPromise;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.RecordsPromiseHelper;
import com.calnera.search.index.iterator.RecordsPromiseQueue;
import com.calnera.search.index.iterator.filter.BOTypeFilter;
import com.calnera.search.index.iterator.filter.ITypeFilter;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.index.query.BusinessObjectQueryTask;
import com.calnera.search.index.query.IResultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.util.MatrixException;

public class BusinessObjectProducer implements IProducer {
	
	/**
	 * Selected for every row, but onNewResultPage reads only id, type and physicalid; the rows
	 * themselves go to the ownership vector computation.
	 */
	private static final List<String> ID_SELECT_STMTS;
	static {
		final List<String> selectList = new ArrayList<>();
		selectList.add("id");
		selectList.add("type");
		selectList.add("physicalid");
		selectList.add("policy");
		selectList.add("current");
		
		ID_SELECT_STMTS = Collections.unmodifiableList(selectList);
	}
	private static final String QUERY_CONTEXT_NAME = BusinessObjectProducer.class.getSimpleName() + "_query";
	private static final String OV_CONTEXT_NAME = BusinessObjectProducer.class.getSimpleName() + "_ownershipVectorsComputation";
	
	/**
	 * Static, so the chunk ids handed to RecordsPromiseHelper keep increasing across every
	 * producer instance and page in the JVM instead of restarting per crawl.
	 */
	private static final AtomicInteger CHUNK_ID_GENERATOR = new AtomicInteger(0);
	
	private final Context queryContext;
	private final Context ownershipVectorsComputationContext;
	private final AsyncQueryTaskExecutor taskExecutor;
	
	/**
	 * Set only by startUpProducer; while it is null, shutDownProducer skips the wait and only
	 * closes the contexts.
	 */
	private Future<Long> future;

	private String tenant;
	
	public BusinessObjectProducer(CrawlerConfig crawlerCfg, 
				IndexingContext indexingCtx, RecordsPromiseQueue promisesQueue,
				RecordsPromiseQueue loadingQueue, String whereExpression, 
				Set<String> includedTypes,Set<String> excludedTypes,
				List<String> orderBys, boolean useOwnershipVectors) throws MatrixException {
		Objects.requireNonNull(crawlerCfg, "crawlerCfg");
		Objects.requireNonNull(indexingCtx, "indexingCtx");
		Objects.requireNonNull(promisesQueue, "promisesQueue");
		Objects.requireNonNull(loadingQueue, "loadingQueue");
		Objects.requireNonNull(includedTypes, "includedTypes");
		Objects.requireNonNull(excludedTypes, "excludedTypes");
		
		tenant = indexingCtx.getTenant();
		
		final Query query = new Query();
		query.setVaultPattern(indexingCtx.getVault());
		
		ITypeFilter typeFilter = null;
		// When both sets are empty, no type restriction is applied: typeFilter stays null and the
		// where expression passes through unchanged. Threshold example: 100 included plus 149
		// excluded (249) are put into the query, while 150 plus 100 (250) go to a BOTypeFilter
		// that is checked per row.
		if ( !(includedTypes.isEmpty() && excludedTypes.isEmpty()) ) {
			// small type sets go into the query itself, large ones are filtered per result
			if( (includedTypes.size()+excludedTypes.size()) < 250) {
				Set<String> set = new HashSet<String>();
				includedTypes.forEach(l->{
					try {
						// Only included types whose lineage lookup returns non-null are kept. A
						// null lineage or any exception drops the type with a warning. Excluded
						// types are not checked.
						if(TypeLineage.getLineage(indexingCtx.getContext(),l)!=null) {
							set.add(l);
						}else {
							Log.BLOGGER.warn(Log.getTenantMarker(tenant),"Type: \"{}\" is not a valid business object type in the system and will be ignored for vault:{} on tenant:{}",l,indexingCtx.getVault(), indexingCtx.getTenant());
						}
					} catch (Exception e) {
						Log.BLOGGER.warn(Log.getTenantMarker(tenant),"Type: \"{}\" is not a valid business object type in the system and will be ignored for vault:{} on tenant:{}",l,indexingCtx.getVault(), indexingCtx.getTenant(),e);
					}
				});

				String bosTypeExpr = QueryHelper.generateIncludedTypesPattern(set, excludedTypes);
				if(!bosTypeExpr.isEmpty()) {
					query.setBusinessObjectType(bosTypeExpr);
				}else if(!includedTypes.isEmpty() && bosTypeExpr.isEmpty()) {
					query.setBusinessObjectType(bosTypeExpr);
					Log.BLOGGER.warn(Log.getTenantMarker(tenant),"None of the input business object types are valid. Crawling will be ignored for all business object types for vault:{} on tenant:{} ",indexingCtx.getVault(), indexingCtx.getTenant());
				}
				// Only the small-set path rewrites the where expression for exclusions; the
				// large-set path relies on the per-row filter instead.
				whereExpression = QueryHelper.generateTypeExclusionWhereExpression(whereExpression, excludedTypes);
			}else {
				typeFilter = new BOTypeFilter(indexingCtx.getContext(), includedTypes, excludedTypes);
			}
		} 
		query.setWhereExpression(whereExpression);
		
		boolean mibactive = false;
		// If the config cannot be read, the failure is logged and the crawl continues with MIB
		// data off.
		try {
			mibactive = Config.getInstance(indexingCtx.getContext()).isMIBActive(indexingCtx.getContext());
		}
		catch (MatrixException me) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant),"Unable to load the CONFIG object to check if mib is active. Setting mibactive to false and continuing!", me); 
		}
		
		// The query runs on a named frame context derived from the indexing context, which
		// shutDownProducer closes separately.
		this.queryContext = indexingCtx.getContext().getFrameContext(QUERY_CONTEXT_NAME);
		
		// The same custom data is set on the ownership vector context below, so both contexts
		// share the scope when MIB is active.
		if(mibactive)
			queryContext.setCustomData("MX_MIB_SCOPE_ALL", "true");
		
		
		final BusinessObjectQueryTask.Builder builder = new BusinessObjectQueryTask.Builder(queryContext, query);
		
		builder.withSelectStmts(ID_SELECT_STMTS);
		builder.withPageSize(crawlerCfg.getPageSize());
		// A null or empty order list leaves the builder's default ordering in place.
		if(orderBys!=null && !orderBys.isEmpty()) {
			builder.withOrderBys(orderBys);
		}
		
		// Without ownership vectors the field is null, which the handler treats as a signal to
		// skip that computation.
		if (useOwnershipVectors) {
			ownershipVectorsComputationContext = indexingCtx.getContext().getFrameContext(OV_CONTEXT_NAME);
			if(mibactive)
				ownershipVectorsComputationContext.setCustomData("MX_MIB_SCOPE_ALL", "true");
		}
		else {
			ownershipVectorsComputationContext = null;
		}
		
		// typeFilter is null here unless the large type set path was taken.
		builder.withResultHandler(new IdQueryResultHandler(crawlerCfg, indexingCtx, promisesQueue, loadingQueue, typeFilter, ownershipVectorsComputationContext));
		builder.withMIBData(mibactive);
		this.taskExecutor = new AsyncQueryTaskExecutor(builder.build(), indexingCtx.getTenant(), SXIThreadPoolExecutor.ExecutorType.SXI_ID_THREAD);
	}


	@Override
	public void startUpProducer() throws MatrixException {
		// Returns at once; the query runs on the SXI_ID_THREAD pool and the Future yields a Long.
		future = taskExecutor.execute();
	}


	@Override
	public void shutDownProducer() throws MatrixException {
		if (future != null) {
			try {
				// Blocks until the query task has finished.
				future.get();
			}
			catch (InterruptedException ie) {
				// Restores the interrupt flag and goes on to close the contexts without
				// rethrowing.
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException ee) {
				// A task failure is logged and rethrown as a MatrixException wrapping the
				// ExecutionException.
				Log.OLOGGER.error(Log.getTenantMarker(tenant),"Error while waiting for BusinessObjectProducer to complete!", ee); 
				throw new MatrixException(ee);
			}
		}
		
		if (ownershipVectorsComputationContext != null) {
			// The ownership vector context is closed before the query context.
			ownershipVectorsComputationContext.close();
		}
		if (queryContext != null) {
			queryContext.close();
		}
	}
	
	
	private static final class IdQueryResultHandler implements IResultHandler<BusinessObjectWithSelectList> {
		
		private final CrawlerConfig crawlerCfg;
		private final IndexingContext indexingCtx;
		private final RecordsPromiseQueue promisesQueue;
		private final RecordsPromiseQueue loadingQueue;
		private final ITypeFilter typeFilter;
		private final Context ownershipVectorsComputationContext;
		
		public IdQueryResultHandler(CrawlerConfig crawlerCfg, IndexingContext indexingCtx,RecordsPromiseQueue promisesQueue,
				RecordsPromiseQueue loadingQueue, ITypeFilter typeFilter, Context ownersipVectorsComputationContext) {
			this.crawlerCfg = Objects.requireNonNull(crawlerCfg, "crawlerCfg");
			this.indexingCtx = Objects.requireNonNull(indexingCtx, "indexingCtx");
			this.promisesQueue = Objects.requireNonNull(promisesQueue, "promisesQueue");
			this.loadingQueue = Objects.requireNonNull(loadingQueue, "loadingQueue");
			this.typeFilter = typeFilter;
			this.ownershipVectorsComputationContext = ownersipVectorsComputationContext;
		}

		@Override
		public void onNewResultPage(Context ctx, BusinessObjectWithSelectList page) throws Exception {
			// lst and filteredBowsl are filled in lockstep, so index i in both lists refers to the
			// same row.
			final List<LatticeObject> lst = new ArrayList<LatticeObject>();
			final List<BusinessObjectWithSelect> filteredBowsl = new ArrayList<BusinessObjectWithSelect>();
			for (BusinessObjectWithSelect obj : page) {
				String id = obj.getSelectData("id");
				String type = obj.getSelectData("type");
				String physId = obj.getSelectData("physicalid");
				
				// Rows whose type the filter rejects are skipped silently. Rows whose
				// LatticeObject construction throws are logged and skipped, and neither list
				// receives them.
				if (typeFilter == null || typeFilter.allowed(type)) {
					try {
						LatticeObject lob = new LatticeObject(id,type,physId);
						lst.add(lob);
						filteredBowsl.add(obj);
					}
					catch (Exception me) {
						Log.OLOGGER.error(Log.getTenantMarker(ctx),"Invalid business object in DB! Unable to create BO latticeobject with id:{}; type: {}; physicalid: {}",
								id,type,physId,me); 
					}
				}
			}

			String idsString = lst.stream().map(LatticeObject::toString).collect(Collectors.joining(","));
			Log.BLOGGER.info(Log.getTenantMarker(ctx),"For tenant:{}, business objects to be crawled: {}",indexingCtx.getTenant(),idsString); 
			// Guards the lockstep invariant before ownership vectors are computed on filteredBowsl
			// and promises are built from lst.
			if(filteredBowsl.size()!=lst.size()) {
				throw new IllegalStateException("filteredBowsl.size MUST BE equals to ids.size");
			}
			
			if (lst.size() > 0) {
				// Ownership vectors are computed only when an OV context exists and the crawler
				// config enables indexed security, and always before any promise for the page is
				// queued.
				if (ownershipVectorsComputationContext != null && crawlerCfg.isUseIndexedSecurity()) {
					OwnershipVectorCalculator.calculateForBusinessObjects(ownershipVectorsComputationContext, indexingCtx.getVault(), filteredBowsl);
				}
				
				// The page's objects are split into promises using the number of select threads.
				// Each promise goes to loadingQueue first and then to promisesQueue. A page left
				// empty after filtering queues nothing.
				for (IRecordsPromise rec : RecordsPromiseHelper.createRecordsPromiseList(CHUNK_ID_GENERATOR, lst, indexingCtx.getNumberOfSelectThreads())) {
					loadingQueue.put(rec);
					promisesQueue.put(rec);
				}
			}
		}

		@Override
		public void onEnd(long totalCount) throws Exception {
			// loadingQueue receives one poison per configured select thread and promisesQueue
			// exactly one; totalCount is not used.
			for (int idx=0 ; idx < indexingCtx.getNumberOfSelectThreads() ; idx++) {
				loadingQueue.poison();
			}
			promisesQueue.poison();
		}
		
	}
}
