/*
 * Runs a polling loop on its own thread that pulls batches of committed jobs from a
 * PersistentQueue and hands each batch to a job object run on a fixed-size thread pool. The job
 * class is loaded by reflection and built from the tenant and the batch list. The threads of every
 * fetcher share one static thread group and one static busy map. Code on pool threads sets flags
 * in that map through pushThreadState and popThreadState, and isThreadpoolEmpty reads them.
 * startFetcher must be called before the loop does anything, and stopFetcher ends the loop after
 * its current pass.
 */
package com.calnera.search.index.helper.PQ;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.helper.IndexingFilesJobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Fetches jobs from a <code>PersistentQueue</code> and runs them on a thread pool.
 *
 */
public final class PersistentQueueFetcher implements Runnable {

	private static final int PAGE_SIZE = 10;

	private static final ThreadGroup _threadgroup = new ThreadGroup("FILEINDEXING");
	
	private final BlockingQueue<Runnable> 	_threadpoolQueue;
	private final ThreadPoolExecutor		_threadpool;
	/**
	 * Stays null if loading fails; run checks it before building a job.
	 */
	private Class<? extends IndexingFilesJobs> jobClass;
	private String tenant;
	
	/**
	 * Maps a thread name to a busy flag; the map is static and each constructor call replaces it.
	 */
	private static Map<String,Boolean> 		_threadstate;
	
	private final PersistentQueue	_pqueue;
	private final int						numOfFCSThreads;

	private boolean			_stopped;
	
	public enum ConsumerRunnable 
	{
		XL
	}

	/**
	 * 
	 * Constructor
	 * 
	 * @param ctx
	 * @param pqueue
	 * @param type
	 * @param numJobs the requested number of threads, 0 to use the available processors.
	 * @throws MatrixException 
	 */
	public PersistentQueueFetcher(Context ctx,PersistentQueue pqueue, ConsumerRunnable type, int numJobs) throws MatrixException 
	{
		this.tenant = Config.getTenant(ctx);
		
		 try {
			// Both branches load the same class, which must extend IndexingFilesJobs and offer the
			// (String, ArrayList) constructor that run uses.
			switch (type){
					case XL:
					jobClass = Class.forName("com.calnera.search.index.file.IndexingFilesJobsXL").asSubclass( IndexingFilesJobs.class);
					break;
				default:
					jobClass = Class.forName("com.calnera.search.index.file.IndexingFilesJobsXL").asSubclass( IndexingFilesJobs.class);
					break;
			}
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(this.tenant),"Error while loading class on type {}", type, e);
		}
		
		numOfFCSThreads = setNumOfFCSThreads(numJobs);
		_threadpoolQueue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
		// past numOfFCSThreads and extra submissions wait in the queue.
		_threadpool = new ThreadPoolExecutor(numOfFCSThreads, 
											numOfFCSThreads, 
											0L, 
											TimeUnit.MILLISECONDS, 
											_threadpoolQueue,
											new ThreadFactory() {

												@Override
												public Thread newThread(Runnable r) {
													return new Thread(_threadgroup, r);
												}
												
											});
		_threadstate = new HashMap<String, Boolean>();
		_pqueue = pqueue;
		// Starts stopped so that the first startFetcher call runs init and launches the loop
		// thread.
		_stopped = true;
	}

	void init() {

		// Starting the core threads first lets the group enumeration below find their names and
		// register each one as idle.
		_threadpool.prestartAllCoreThreads();

		Thread[] threads = new Thread[numOfFCSThreads];
		_threadgroup.enumerate(threads);

		for(int i =0 ; i < threads.length; i++) {
			Thread thread = threads[i];
			_threadstate.put(thread.getName(), false);
		}
	}

	public boolean isThreadpoolEmpty() {
		if ( _threadpool == null ) {
			return true;
		}

		// A pool counts as busy if it reports an active task or any thread is still flagged by
		// pushThreadState.
		if((_threadpool.getActiveCount() == 0) && !_threadstate.containsValue(true) ) {
				return true;
		}

		return false;
	}

	public int getThreadpoolCount() {
		if ( _threadpool == null ) {
			return 0;
		}

		// Returns the number of tasks waiting in the pool queue, not the number of running tasks.
		return _threadpoolQueue.size();
	}

	public void pushThreadState() {
		Thread currentThread = Thread.currentThread();
		_threadstate.put(currentThread.getName(), true);
	}

	public void popThreadState() {
		Thread currentThread = Thread.currentThread();
		_threadstate.put(currentThread.getName(), false);
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		
		while ( !_stopped ) {

			// size also counts running jobs, so count may include jobs that remove will skip.
			int count = _pqueue.size();
			if(count > 0) {
				int iNumJobsPerThread = PAGE_SIZE;
				int numJobs = numOfFCSThreads;
				
				// Example with 4 threads: 3 jobs give one batch of 3. 25 jobs give 4 batches of
				// 25/4 = 6, taking 24. 100 jobs give 4 batches of PAGE_SIZE 10, leaving 60 for
				// later passes.
				if(count < numOfFCSThreads) { //Jobs is less then total threads
					numJobs = 1;
					iNumJobsPerThread = count;
				}
				else {
					if(count < PAGE_SIZE * numOfFCSThreads) {
						iNumJobsPerThread = count / numOfFCSThreads; //Take (total job/total threads) jobs per thread
					}
				}
				
				for(int i = 0; i < numJobs; i++) {
				
					List<PersistentQueueJobHolder> jobs = _pqueue.remove(iNumJobsPerThread);					
					if(jobs != null && !jobs.isEmpty() && jobClass != null) 
					{										
							try {
								IndexingFilesJobs filejobs 		= 	 jobClass.getConstructor(String.class, ArrayList.class).newInstance(tenant, new ArrayList<PersistentQueueJobHolder>(jobs));
								
								if(filejobs != null) {
									// The returned Future is discarded, so a rethrown exception is
									// recorded only by the log line inside call.
									_threadpool.submit(new Callable<Void>() {
								        public Void call() throws Exception {
								        	try {
								        		filejobs.run();								        	
								        	}
								        	catch(Exception e) {
								        		Log.OLOGGER.error(Log.getTenantMarker(tenant), e.getMessage(), e);
								        		throw e;
								        	}
								        	return null;
								        }
									});
								}								
							} 
							catch (Exception e) {
								Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while running indexing file jobs!", e);
							}
					}
				}
				// Drops running ids whose files have been removed, so size stops counting them.
				_pqueue.cleanup();				
			}
			else {
				try {
					// Polls every 400 ms while the queue is empty; an interrupt is logged and the
					// loop goes on.
					Thread.sleep(400);		
				}
				catch(InterruptedException e){
					Log.OLOGGER.error(Log.getTenantMarker(tenant),"Error while sleeping in PersistentQueueFetcher.run() : ",e);
				}
			}				
		}
	}


	/**
	 * The fetcher operations for starting the fetcher
	 */
	public synchronized void startFetcher() {

		if(_stopped){
			_stopped = false;
			init();			
			// Only one loop thread is started per switch from stopped to running, because this
			// method is synchronized and checks _stopped first.
			Thread fetcher = new Thread(this, "FETCHER");
			fetcher.start();
		}

	}

	/**
	 * The fetcher operations to stop the fetcher
	 */
	public void stopFetcher() {
		// The loop exits after its current pass, and tasks already submitted to the pool still
		// run.
		_stopped = true;
	}

	public void clear() {
		// Removes only tasks that have not started; tasks in progress continue.
		_threadpoolQueue.clear();
	}

	/**
	 * The fetcher operations are used to determine if the fetcher is
	 * stopped
	 * @return boolean true if the fetcher is stopped
	 */
	public boolean isStopped() {
		return _stopped;
	}
	
	public PersistentQueue getPersistentQueue()
	{
		return _pqueue;
	}
	
	/**
	 * The processor count is used only when numJobs is 0, and it is clamped to 4..16. A nonzero
	 * numJobs is used as given, capped at 50. Examples: 0 with 2 processors gives 4, 0 with 32
	 * gives 16, numJobs 2 gives 2, numJobs 80 gives 50. A negative numJobs passes through and
	 * makes the ThreadPoolExecutor constructor throw.
	 */
	private int setNumOfFCSThreads(int numJobs) throws MatrixException {
		
		int threadCount = Runtime.getRuntime().availableProcessors();
		threadCount = numJobs == 0 ?  threadCount : numJobs;
		
		int tempValue = 0;
		
		if(threadCount < 4) {
			tempValue = threadCount;
			threadCount = 4;
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Number of available processors: {} is less than the minimum of {} fcs threads. Number of fcs threads is forcefully set to {} fcs threads.", tempValue, 4, 4);
		}
		else if(threadCount > 16) {
			tempValue = threadCount;
			threadCount = 16;
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Number of available processors: {} is greater than the maximum of {} fcs threads. Number of fcs threads is forcefully set to {} fcs threads.", tempValue, 16, 16);
		}
		
		// Find the final count of fcs threads
		int finalFcsThreadCount = numJobs == 0 ? threadCount : (numJobs <= 50 ? numJobs : 50);
		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Number of FCS Threads: {} ", finalFcsThreadCount);
		return finalFcsThreadCount;	
	}
}
