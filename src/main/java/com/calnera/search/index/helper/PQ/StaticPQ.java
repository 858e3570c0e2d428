/*
 * Holds one process-wide queue and at most one fetcher, with static operations to start, stop,
 * resume, clear and inspect them. The queue is created on first use of Producer, in
 * FILEINDEXING/JOBS under the workspace root. The fetcher is created on the first
 * initAndStartFetcher call and reused after that.
 */
package com.calnera.search.index.helper.PQ;

import com.calnera.fcs.common.Resources;
import com.calnera.search.Log;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

public class StaticPQ 
{
	private static PersistentQueueFetcher _fetcher 	= null;
	protected static final String TAG 			= "FILEINDEXING";
	
	public static class Producer
	{
		public static final PersistentQueue _pqueue;
		
		/**
		 * Class initialization runs this block once, on the first access to Producer._pqueue.
		 */
		static
		{
			String workspaceDir = getRoot();
			_pqueue = new PersistentQueue(workspaceDir);
			Log.BLOGGER.info("", "WORKSPACE: {}", workspaceDir);
		}
	}
	
	public static void initAndStartFetcher(Context ctx, int numJobs) throws MatrixException
	{
		initAndStartFetcher(ctx, numJobs, PersistentQueueFetcher.ConsumerRunnable.XL);
	}
	
	public static void initAndStartFetcher(Context ctx, int numJobs, PersistentQueueFetcher.ConsumerRunnable type) throws MatrixException
	{
		synchronized(StaticPQ.class)
		{
			// numJobs and type matter only for this first creation; later calls restart the
			// existing fetcher.
			if(_fetcher == null)
				_fetcher = new PersistentQueueFetcher(ctx, Producer._pqueue, type, numJobs);
		}		
		// startFetcher does nothing when the fetcher is already running.
		_fetcher.startFetcher(); 
	}
	
	public static boolean isFetcherInit()
	{
		return _fetcher != null;
	}
	
	public static PersistentQueueFetcher getFetcher()
	{
		return _fetcher;
	}
		
	/**
	 * get the workspace root directory where the persistent queue is kept
	 * @return
	 */
	protected static String getRoot()
	{
		// Backslashes become slashes and a trailing slash is added if absent, so "C:\ws" yields
		// "C:/ws/FILEINDEXING".
		String workspaceRoot = Resources.getWorkspaceRoot().replace('\\','/');
		workspaceRoot = workspaceRoot.endsWith("/") ? workspaceRoot : workspaceRoot + "/";		
		return workspaceRoot + TAG;
	}
	
	// ################## Utilities #######################
	
	public int getThreadpoolCount() 
	{
		if(isFetcherInit() == false) return 0;
		return _fetcher.getThreadpoolCount();
	}
	
	public static boolean isThreadpoolEmpty(Context context, String[] args) 
	{
		// Reports empty only when the queue counts no ready file or running id and the pool has no
		// active or flagged thread.
		if(Producer._pqueue.size() == 0)
		{
			if(isFetcherInit() == false) 
				return true;
			return _fetcher.isThreadpoolEmpty();
		}
		return false;
	}
	
	public static String getJobQueueStatus(Context context, String[] args) throws MatrixException
	{
		String message = "";
		try
		{
			message = Producer._pqueue.status();
		}
		catch(Exception e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(context), "file indexing job queue status error!", e);
		}
		
		return message;
	}

	public static void clearJobQueue(Context context, String[] args) throws MatrixException
	{
		try
		{
			// Stopping first keeps the loop from submitting new tasks while pending ones are
			// dropped and the directory is wiped.
			if(isFetcherInit())
			{
				_fetcher.stopFetcher();
				_fetcher.clear();
			}
			Producer._pqueue.clear();
		}
		catch(Exception e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(context), "File indexing clear job queue error!", e);
		}
	}
	
	public static void stopJobQueueFetch(Context context, String[] args) throws MatrixException
	{
		try
		{
			if(isFetcherInit())
				_fetcher.stopFetcher();
			// Ids of deleted files are dropped, and ids of files still present stay marked running
			// until resume.
			Producer._pqueue.cleanup();
		}
		catch(Exception e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(context), "File indexing stop job queue error!", e);
		}
	}
	
	public static void resumeJobQueueFetch(Context context, String[] args) throws MatrixException
	{
		// args must hold at least two entries; these reads come before the try, so a short array
		// throws to the caller.
		final String outputfile = args[0];
		final String saveparams = args[1];
		
		try
		{
			String[] stcjpojprogramArgs = {outputfile, saveparams};
			Object[] temp = (Object[])JPO.unpackArgs(stcjpojprogramArgs);
			if(!isFetcherInit() || _fetcher.isStopped())
			{
				// Clearing the running ids makes every remaining ready file eligible again,
				// including jobs handed out before the stop.
				Producer._pqueue.resume();
				if(isFetcherInit() == false)
					initAndStartFetcher(context, Integer.parseInt((String)temp[0]));
				else 
					_fetcher.startFetcher();
			}
		}
		catch(Exception e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(context), "File indexing resume job queue error!", e);
		}
	}
}
