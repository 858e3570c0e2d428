package com.calnera.search.index.query;

import com.calnera.search.Log;

import java.util.Objects;
import java.util.concurrent.Callable;

import matrix.db.Context;

/**
 * Base class for query tasks that run a query inside their own transaction
 * on the given {@link Context}.
 */
public abstract class AbstractQueryTask implements Callable<Long> {
	
	private final Context context;

	/**
	 * Whether the transaction is started as an update transaction.
	 */
	protected final boolean updateQuery;

	/**
	 * Revision pattern matching all revisions.
	 */
	protected static final String SCOPE_ALL = "scope:ALL";

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param updateQuery
	 */
	protected AbstractQueryTask(Context context, boolean updateQuery) {

		// Fails fast with a NullPointerException whose message is "context", so a task can never
		// start a transaction on a null context.
		this.context = Objects.requireNonNull(context, "context");
		this.updateQuery = updateQuery;
	}

	/**
	 * Starts a transaction and runs the query through {@link #runQuery(Context)}.
	 * Any {@link Exception} is logged and propagated to the caller. The transaction
	 * is committed with check afterwards in every case.
	 */
	@Override
	public final Long call() throws Exception {

		// Taken before the transaction starts, so the logged time covers start, query and commit.
		final long startTimeMillis = System.currentTimeMillis();

		/**
		 * start transaction
		 */
		context.start(updateQuery, !updateQuery, false);

		// The transaction is started outside the try, so if start throws, no commit is attempted.
		try {

			return runQuery(context);

		} catch (InterruptedException e) {

			// The interrupt status is cleared when InterruptedException is thrown; it is set again
			// so the executor and caller still see the interruption.
			Thread.currentThread().interrupt();
			Log.OLOGGER.error(Log.getTenantMarker(context),"Query task has been interrupted: " + e.getMessage(), e);
			throw e;
			
		} catch (Exception e) {
			
			Log.OLOGGER.error(Log.getTenantMarker(context),e.getMessage(), e);
			throw e;
			
		} finally {

			/**
			 * commit the transaction
			 */
			context.commitWithCheck();

			// Elapsed time is written only when OLOGGER has debug enabled, although the message
			// goes to BLOGGER at info level.
			if (Log.OLOGGER.isDebugEnabled()) {
				
				Log.BLOGGER.info(Log.getTenantMarker(context),"Crawler_Stats:::::Total time(in ms) to run bo/rel query iterator: {}", (System.currentTimeMillis() - startTimeMillis));

			}
			
		}
	}

	/**
	 * Runs the query.
	 * 
	 * @param context
	 * 
	 * @return the number of results
	 * 
	 * @exception Exception
	 */
    protected abstract long runQuery(Context context) throws Exception;
}
