/*
 * Keeps one process-wide job queue and at most one fetcher over it, with operations to start,
 * stop, resume, clear and inspect them. The queue is built when the nested Producer class is first
 * used, under the workspace root in the FILEINDEXING folder. The fetcher is created on the first
 * start and reused; stopping only halts its fetch loop, so resuming restarts the same instance.
 */
package com.calnera.search.index.helper.PQ;

import com.calnera.fcs.common.Resources;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticPQ {
	static final Logger logger = LoggerFactory.getLogger(StaticPQ.class);
	private static PersistentQueueFetcher _fetcher = null;

	protected static final String TAG = "FILEINDEXING";
	
	public static class Producer{
		public static final PersistentQueue _pqueue;
		
		static{
			String root = getRoot();
			_pqueue = new PersistentQueue(root);
			logger.info("WORKSPACE: {}", root);
		}
	}
	
	public static void initAndStartFetcher(int numOfFCSThreads) throws MatrixException {
		initAndStartFetcher(numOfFCSThreads, PersistentQueueFetcher.ConsumerRunnable.XL);
	}
	
	public static void initAndStartFetcher(int numOfFCSThreads, PersistentQueueFetcher.ConsumerRunnable consumerRunnable) throws MatrixException {
		// The lock ensures only one fetcher is constructed; starting stays outside because
		// startFetcher does nothing while already running.
		synchronized (StaticPQ.class) {
			if (_fetcher == null) {
				_fetcher = new PersistentQueueFetcher(Producer._pqueue, consumerRunnable, numOfFCSThreads);
			}
		}
		_fetcher.startFetcher();
	}
	
	public static boolean isFetcherInit() {
		return (_fetcher != null);
	}
	
	public static PersistentQueueFetcher getFetcher() {
		return _fetcher;
	}
	
	protected static String getRoot() {
		// Example: a root "C:\ws" becomes "C:/ws/FILEINDEXING", to which the queue then appends
		// "/JOBS".
		String root = Resources.getWorkspaceRoot().replace('\\', '/');
		if(!root.endsWith("/")){
			root = root + "/";
		}
		return root + TAG;		
	}
	
	public int getThreadpoolCount() {
		if (!isFetcherInit()) {
			return 0;
		}
		return _fetcher.getThreadpoolCount();
	}
	
	public static boolean isThreadpoolEmpty(Context ctx, String [] params) {
		// Reports empty only when no job files remain and, if a fetcher exists, its pool has no
		// active or flagged threads.
		if(Producer._pqueue.size() == 0) {
			if(!isFetcherInit()){
				return true;
			}
			return _fetcher.isThreadpoolEmpty();
		} else {
			return false;
		}
	}
	
	public static String getJobQueueStatus(Context ctx, String [] params) throws MatrixException {
		String status = "";
		try{
			status = Producer._pqueue.status();
		} catch (Exception e){
			logger.error("file indexing job queue status error!", e);
		}
		return status;		
	}
	
	public static void clearJobQueue(Context ctx, String [] params) throws MatrixException {
		try{
			if (isFetcherInit()) {
				// Stopping first halts further fetch rounds; then queued pool tasks and the whole
				// job directory are removed.
				_fetcher.stopFetcher();
				_fetcher.clear();
			}
			Producer._pqueue.clear();
		} catch (Exception e){
			logger.error("File indexing clear job queue error!", e);
		}		
	}
	
	public static void stopJobQueueFetch(Context ctx, String [] params) throws MatrixException {
		try{
			if (isFetcherInit()) {
				_fetcher.stopFetcher();
			}
			// Drops running-job entries whose files are gone; jobs still on disk stay marked
			// running until resume.
			Producer._pqueue.cleanup();
		} catch (Exception e){
			logger.error("File indexing stop job queue error!", e);
		}
	}
	
	public static void resumeJobQueueFetch(Context ctx, String [] params) throws MatrixException {
		try{
			if(isFetcherInit() && !_fetcher.isStopped()){
				return;
			}
			// Clearing the running-job list lets jobs whose files remain be fetched again.
			// params[0] is the thread count, used only when no fetcher exists; a missing or
			// non-numeric value ends in the logged catch.
			Producer._pqueue.resume();
			if(!isFetcherInit()){
				initAndStartFetcher(Integer.parseInt(params[0]));
			} else {
				_fetcher.startFetcher();	
			}
		} catch (Exception e){
			logger.error("File indexing resume job queue error!", e);
		}
	}
}
