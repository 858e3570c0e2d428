/*
 * Collects the data-file content records of business objects in two stages. runQuery first pages
 * through objects whose type matches a pattern and gathers their physical ids. For each page of
 * ids it then runs a content query limited to those ids. It hands the content records to the
 * result handler in batches of at most 500. The nested Builder assembles the content query
 * parameters once. The task then reuses that single parameter object for every page, replacing its
 * physical id list each time.
 */
package com.calnera.search.index.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ContentID;
import matrix.db.ContentIDQueryIterator;
import matrix.db.ContentIDQueryParams;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.QueryParamsBase;
import matrix.util.StringList;

/**
 * Used to query objects in memory of Matrixone database. Each
 * object retrieved will have data files retrieved for processing.
 * 
 * Uses ContentIDQueryIterator.
 * 
 *
 */
public class BusinessObjectContentQueryTask extends AbstractQueryTask {

	/**
	 * The Builder's default page size for the content query. It is separate from the 500-record
	 * chunk size used by the physical id query and the handler batches.
	 */
	public static final short DEFAULT_PAGE_SIZE = 32;
	private final IResultHandler<List<ContentID>> resultHandler;
	/**
	 * Built once by the Builder and mutated by runQuery, which overwrites its physical id list on
	 * every page of the pre-query.
	 */
	private final ContentIDQueryParams queryParams;
	private static final long DEFAULT_CHUNK_SIZE = 500; //Number of content results passed to the result handler at once; also the page size of the physical id query
	
	private BusinessObjectContentQueryTask(Context context, ContentIDQueryParams queryParams,boolean updateQuery, IResultHandler<List<ContentID>> resultHandler) {
		super(context,updateQuery);
		this.queryParams = queryParams;
		this.resultHandler = resultHandler;
	}

	@Override
	public long runQuery(Context context) throws Exception {

		Thread currentThread = Thread.currentThread();
		long contentResultsCount = 0;
		long chunkCount = 0;
		// The frame context is opened only for the physical id pre-query and is closed when the
		// method exits. The content query below runs on the caller's context instead.
		try (Context mibCtx = context.getFrameContext("MIBPhysPreQuery")) {

			mibCtx.setCustomData("MX_MIB_SCOPE_ALL", "true");
			
			// The MIBTypePattern environment variable, when set, replaces the default type pattern
			// of the pre-query.
			String typePattern = System.getenv("MIBTypePattern") == null ? "SystemModel" : System.getenv("MIBTypePattern");
			// Only physicalid is selected here, because these ids are the only thing the content
			// query needs from this stage.
			QueryParams queryParams = QueryParams.getParams().setTypePattern(typePattern).setPageSize((int)DEFAULT_CHUNK_SIZE)
                    .setSelectStatements(new String[]{"physicalid"})
                    .setQueryScope(QueryParamsBase.QueryScope.ALL);

            try (QueryIterator queryIterator = queryParams.exec(mibCtx)) {
				
				while (queryIterator.hasNext() && !currentThread.isInterrupted()) {
					// physical ids of the current page only
					Set<String> physicalIDs = new HashSet<>();
					// The HashSet drops duplicate ids within a page, so the same object is never
					// requested twice in one content query.
					for (Iterator<?> pageIterator = queryIterator.drainPage().iterator(); pageIterator.hasNext();) {
						BusinessObjectWithSelect s = (BusinessObjectWithSelect) pageIterator.next();
						physicalIDs.add((String) s.getSelectData("physicalid"));
					}
					List<ContentID> contentResultsList = new ArrayList<>();
					// Clearing first keeps ids from the previous page out of this page's content
					// query.
					this.queryParams.getPhysicalIDs().clear();
					for (String physicalID : physicalIDs) {
						this.queryParams.setPhysicalID(physicalID);
					}
					try (ContentIDQueryIterator iterator = this.queryParams.exec(context)) {
						while (iterator.hasNext() && !currentThread.isInterrupted()) {
                            //collect all the results with file details
							contentResultsList.add((ContentID) iterator.next());
							contentResultsCount += 1;
							chunkCount +=1;
							// The counter is reset to 0 at each flush, so this fires at every
							// 500th record. For example, 1200 records from one page reach the
							// handler as 500, 500, and then 200 in the flush below. With no
							// handler, records are only counted.
							if (chunkCount % DEFAULT_CHUNK_SIZE == 0 && resultHandler != null) {
								this.resultHandler.onNewResultPage(context, new ArrayList<>(contentResultsList));
                                contentResultsList.clear();
								chunkCount = 0;
							}
						}
						// Sends the remainder of this page, so no batch ever spans two pages.
						if (chunkCount != 0 && resultHandler != null) {
                            this.resultHandler.onNewResultPage(context, new ArrayList<>(contentResultsList));
                            contentResultsList.clear();
							chunkCount = 0;
                        }
                    } catch (Exception exception) {
						throw exception;
					}
					// Moves the pre-query to its next page after its records have been drained and
					// processed.
					queryIterator.nextPage();
				}
			} catch (Exception exception) {
				throw exception;
			}
		} catch (Exception exception) {
			throw exception;
		} finally {
			// Runs in finally, so the handler gets the running total even when the loop was
			// interrupted or an exception was thrown.
			if (this.resultHandler != null) {
				this.resultHandler.onEnd(contentResultsCount);
			}
		}
		// returns numbers of all objects metadata and files details present in MX DB
		return contentResultsCount;
	}
	
	/**
	 * Accumulates options and then produces one task whose content query kind is bocontent.
	 */
	public static final class Builder {
		
		private final Context context;
		private IResultHandler<List<ContentID>> resultHandler = null;
		private short pageSize = DEFAULT_PAGE_SIZE;
		/**
		 * Sets drop duplicate select statements and order bys. They do not keep the order in which
		 * the values were added.
		 */
		private final Set<String> querySelectStmts = new HashSet<>();
		private final Set<String> queryOrderBys = new HashSet<>();
		private boolean substituteSelectsSquareBracketsContent = true;
		private boolean updateQuery = false;
		
		public Builder(Context context) {
			
			this.context = context;
		}
		
		public Builder withPageSize(short pageSize) {
			
			this.pageSize = pageSize;
			return this;
		}

		public Builder withSubstituteSelectsSquareBracketsContent(boolean substituteSelectsSquareBracketsContent) {
			
			this.substituteSelectsSquareBracketsContent = substituteSelectsSquareBracketsContent;
			return this;
		}
		
		public Builder withSelectStmts(Collection<String> selectStmts) {
			
			this.querySelectStmts.addAll(selectStmts);
			return this;
		}
		
		public Builder withSelectStmt(String selectStmt) {
			
			this.querySelectStmts.add(selectStmt);
			return this;
		}
		
		public Builder withOrderBy(String orderBy) {
			
			this.queryOrderBys.add(orderBy);
			return this;
		}
		
		public Builder withOrderBys(Collection<String> orderBys) {
			
			this.queryOrderBys.addAll(orderBys);
			return this;
		}
		
		public Builder withUpdateQuery(boolean updateQuery) {
			
			this.updateQuery = updateQuery;
			return this;
		}
		
		public Builder withResultHandler(IResultHandler<List<ContentID>> resultHandler) {
			
			this.resultHandler = resultHandler;
			return this;
		}
		
		/**
		 * Copies the sets into StringLists and fixes the query scope and revision pattern to ALL.
		 * These two settings cannot be changed through any Builder method.
		 */
		public BusinessObjectContentQueryTask build() {
			
			StringList querySelectStmts = new StringList();
			querySelectStmts.addAll(this.querySelectStmts);
			StringList queryOrderBys = new StringList();
			queryOrderBys.addAll(this.queryOrderBys);
			
			ContentIDQueryParams contentQuery = ContentIDQueryParams.getParams();
			contentQuery
					.setKind(ContentIDQueryIterator.QueryKind.bocontent)
					.setPageSize(pageSize)
					.setSubstitute(this.substituteSelectsSquareBracketsContent)
					.setSelectStatements(querySelectStmts)
					.setOrderbys(queryOrderBys)
					.setQueryScope(QueryParamsBase.QueryScope.ALL)
					.setRevisionPattern("scope:ALL");
			
			return new BusinessObjectContentQueryTask(this.context, contentQuery, this.updateQuery, this.resultHandler);
		}
	}
}
