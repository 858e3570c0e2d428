package com.calnera.search.index.query;

import matrix.db.Context;

/**
 * Handles the result rows returned from a query.
 *
 * 
 *
 * @param <T> The type of results returned from the query.
 */
public interface IResultHandler<T> {

	/**
	 * Produce the result.
	 * 
	 * @param context 3dx.Context to run the query
	 * @param results is the query result
	 * @exception Exception if result production fails
	 */
	void onNewResultPage(Context context, T results) throws Exception;
	
	/**
	 * Called when query ends.
	 * 
	 * @param resultCount the number of results (records/rows) returned by the query
	 */
	void onEnd(long resultCount) throws Exception;
}
