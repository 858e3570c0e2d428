/*
 * Forces the dov and iov selects to be computed for given business objects or relationships by
 * querying them again by physical id, in chunks of at most 256. The two variants that take lists
 * with selects build a query task with the update flag set and run it synchronously through call()
 * for each chunk. The two LatticeObject variants start a transaction on the context, read each
 * chunk's results page by page and discard them, then commit in a finally block. Private helpers
 * extract physical ids in list order and build the select list.
 */
package com.calnera.search.index.iterator.producer;

import com.calnera.search.Log;
import com.calnera.search.index.helper.QueryHelper;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.query.BusinessObjectQueryTask;
import com.calnera.search.index.query.RelationshipQueryTask;
import com.calnera.search.util.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class OwnershipVectorCalculator {
	
	/**
	 * Partition size for every method. For example, 600 objects give chunks of 256, 256 and 88, so
	 * three queries run. The page size below equals it, so each chunk in the first two methods
	 * fits in one page.
	 */
	private static final int MAX_PHYSICAL_ID_PER_QUERY = 256;
	
	private static final short QUERY_PAGE_SIZE = MAX_PHYSICAL_ID_PER_QUERY;
	
	/**
	 * Shared by every method; makeSelectStatements copies it and adds id, type and physicalid.
	 */
	private static final List<String> OV_SELECT_STMTS;
	static {
		List<String> selectStatements = new ArrayList<String>();
		selectStatements.add("dov");
		selectStatements.add("iov");
		OV_SELECT_STMTS = Collections.unmodifiableList(selectStatements);
	}
	
	
	public static final void calculateForRelationships(Context ctx, String vaultName, List<RelationshipWithSelect> relList) throws Exception {
		for (List<RelationshipWithSelect> partition : Iterables.partition(relList, MAX_PHYSICAL_ID_PER_QUERY)) {
			final RelationshipQuery query = new RelationshipQuery();
			query.setVaultPattern(vaultName);
			query.setWhereExpression(QueryHelper.generateWhereExpressionWithMatchListForPhysicalIDs(buildPhysicalIdsListForRelationships(partition)));
			
			RelationshipQueryTask.Builder builder = new RelationshipQueryTask.Builder(ctx, query);
			
			builder.withPageSize(QUERY_PAGE_SIZE);
			builder.withSelectStmts(OV_SELECT_STMTS);
			// The update flag is set on every chunk query; the results are not read back here, the
			// query is only executed.
			builder.withUpdateQuery(true);
			
			// Runs synchronously on the caller's thread; an exception aborts the remaining chunks
			// and propagates to the caller.
			builder.build().call();
		}
	}
	
	public static final void calculateForBusinessObjects(Context ctx, String vaultName, List<BusinessObjectWithSelect> boList) throws Exception {
		for (List<BusinessObjectWithSelect> partition : Iterables.partition(boList, MAX_PHYSICAL_ID_PER_QUERY)) {
			final Query query = new Query();
			query.setVaultPattern(vaultName);
			query.setWhereExpression(QueryHelper.generateWhereExpressionWithMatchListForPhysicalIDs(buildPhysicalIdsListForBusinessObjects(partition)));
			
			BusinessObjectQueryTask.Builder builder = new BusinessObjectQueryTask.Builder(ctx, query);
			
			builder.withPageSize(QUERY_PAGE_SIZE);
			builder.withSelectStmts(OV_SELECT_STMTS);
			builder.withUpdateQuery(true);
			
			builder.build().call();
		}
	}
	
	public static final void calculateForRelationshipsUsingLatticeObjects(Context ctx, String vaultName, List<LatticeObject> lst) throws Exception {
		long s = System.currentTimeMillis();
		try {
			// Starts a transaction on ctx; the finally block commits it in every case, including
			// after an exception.
			ctx.start(true);
			for (List<LatticeObject> partition : Iterables.partition(lst, MAX_PHYSICAL_ID_PER_QUERY)) {
				final RelationshipQuery query = new RelationshipQuery();
				query.setVaultPattern(vaultName);
				query.setWhereExpression(QueryHelper.generateWhereExpressionWithMatchListForPhysicalIDs(buildPhysicalIdsListForLatticeObjects(partition)));
				
				RelationshipQueryIterator it = null;
				try {
					// The iterator page size is 1000, independent of the 256 ids per chunk.
					it =  query.getIterator(ctx, makeSelectStatements(), (short) 1000);
					// Pages are drained and discarded. The loop also stops early when the thread
					// is interrupted, leaving the rest of the chunk unread.
					while (it.hasNext() && !Thread.currentThread().isInterrupted()) {
						it.drainPage();
						it.nextPage();
					}
				}
				catch (MatrixException je) {
					// A MatrixException in one chunk is logged and the loop moves on to the next
					// chunk; any other exception ends all chunks and reaches the outer catch.
					Log.OLOGGER.error(Log.getTenantMarker(ctx),"Unable to commit ownership vector context. ", je); 
				}
				finally {
					if (it != null) {
						it.close();
					}
				}
			}
		}
		catch (Exception ex) {
			// Logs every physical id of the whole input, not only the failing chunk, and does not
			// rethrow.
			Log.OLOGGER.error(Log.getTenantMarker(ctx),"Exception while computing ownership vector. Possible impacted physicalids: {}", lst.stream().map(LatticeObject::getPhysicalID).collect(Collectors.joining(",")), ex); 
		}
		finally {
			ctx.commit();
			// The timing line is written only when debug is enabled on OLOGGER, although it is
			// logged through BLOGGER.
			if(Log.OLOGGER.isDebugEnabled()) {
				Log.BLOGGER.info(Log.getTenantMarker(ctx),"Crawler_Stats:::::Time(in ms) taken to compute OVs for {} relationships of vault:{} = {}",lst==null?0:lst.size(),vaultName,(System.currentTimeMillis()-s));
			}
		}
	}
	
	/**
	 * Same flow as the relationship variant, but it uses a business object Query and
	 * QueryIterator.
	 */
	public static final void calculateForBusinessObjectsUsingLatticeObjects(Context ctx, String vaultName, List<LatticeObject> lst) throws Exception {
		long s = System.currentTimeMillis();
		try {
			ctx.start(true);
			
			for (List<LatticeObject> partition : Iterables.partition(lst, MAX_PHYSICAL_ID_PER_QUERY)) {
				final Query query = new Query();
				query.setVaultPattern(vaultName);
				query.setWhereExpression(QueryHelper.generateWhereExpressionWithMatchListForPhysicalIDs(buildPhysicalIdsListForLatticeObjects(partition)));
				QueryIterator it = null;
				
				try {
					it = query.getIterator(ctx, makeSelectStatements(), (short) 1000);
					while (it.hasNext() && !Thread.currentThread().isInterrupted()) {
						it.drainPage();
						it.nextPage();
					}
				}
				catch (MatrixException je) {
					Log.OLOGGER.error(Log.getTenantMarker(ctx),"Unable to commit ownership vector context. ", je); 
				}
				finally {
					if (it != null) {
						it.close();
					}
				}
			}
		}
		catch (Exception ex) {
			Log.OLOGGER.error(Log.getTenantMarker(ctx),"Exception while computing ownership vector. Possible impacted physicalids: {}", lst.stream().map(LatticeObject::getPhysicalID).collect(Collectors.joining(",")), ex); 
		}
		finally {
			ctx.commit();
			if(Log.OLOGGER.isDebugEnabled()) {
				Log.BLOGGER.info(Log.getTenantMarker(ctx),"Crawler_Stats:::::Time(in ms) taken to compute OVs for {} businessobjects of vault:{} = {}",lst==null?0:lst.size(),vaultName,(System.currentTimeMillis()-s));
			}
		}
	}
	
	/**
	 * Builds a new list on each call, holding dov, iov, id, type and physicalid.
	 */
	private static final StringList makeSelectStatements() {
		StringList ids = new StringList();
		ids.addAll(OV_SELECT_STMTS);
		ids.add("id");//for internal need
		ids.add("type");//for internal need
		ids.add("physicalid");
		return ids;
	}
	
	private static final List<String> buildPhysicalIdsListForBusinessObjects(List<BusinessObjectWithSelect> bosLst) {
		List<String> ids = new ArrayList<String>();
		for (BusinessObjectWithSelect bows : bosLst) {
			ids.add(bows.getSelectData("physicalid"));
		}
		return ids;
	}
	
	private static final List<String> buildPhysicalIdsListForRelationships(List<RelationshipWithSelect> relLst) {
		List<String> ids = new ArrayList<String>();
		for (RelationshipWithSelect rows : relLst) {
			ids.add(rows.getSelectData("physicalid"));
		}
		return ids;
	}
	
	private static final List<String> buildPhysicalIdsListForLatticeObjects(List<LatticeObject> lst) {
		List<String> ids = new ArrayList<String>();
		for (LatticeObject lo : lst) {
			ids.add(lo.getPhysicalID());
		}
		return ids;
	}
	
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private OwnershipVectorCalculator() {
	}

}
