package com.calnera.search.index.helper.PQ;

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

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* <code>PersistentQueueFetcher</code> is a Threaded class that fetches jobs from a
* PersistentQueue and runs them as IndexingFilesJobs on a thread pool.
* <br>
* @see IndexingFilesJobs
*/

final public class PersistentQueueFetcher implements Runnable {

	/**
	 * To instantiate class at runtime according to ConsumerRunnable type used for Fetcher
	 */
	public enum ConsumerRunnable {
		XL(); 
	}

	/**
	 * Every pool thread is created in this group, which init() enumerates to learn the thread
	 * names.
	 */
	private static final ThreadGroup _threadgroup = new ThreadGroup("FILEINDEXING");
	// ////////////////////////////
	// Thread Related Variables //
	// ////////////////////////////
	private final BlockingQueue<Runnable> _threadpoolQueue;
    private final ThreadPoolExecutor _threadpool;
    private final PersistentQueue _pqueue;
    private boolean _stopped;
    private Class<? extends IndexingFilesJobs> jobClass;
    private final int numOfFCSThreads;
    private static Map<String, Boolean> _threadstate;
    
    //Object Logger
    private final Logger logger = LoggerFactory.getLogger(PersistentQueueFetcher.class);
    private static final int PAGE_SIZE = 10;
    
	/**
	 * 
	 * @param pqueue
	 * @param consumerRunnable
	 * @param numOfFCSThreads
	 * @throws matrix.util.MatrixException
	 */
	public PersistentQueueFetcher(PersistentQueue pqueue, ConsumerRunnable consumerRunnable, int numOfFCSThreads) throws matrix.util.MatrixException {
		try {
			switch (consumerRunnable) {
			case XL: {
                // On load failure jobClass stays null and run() discards every batch it removes.
                jobClass = Class.forName("com.calnera.search.index.file.IndexingFilesJobsXL").asSubclass(
                        IndexingFilesJobs.class);
				break;
			}
			default: {
                // default file size range is set as XL
                jobClass = Class.forName("com.calnera.search.index.file.IndexingFilesJobsXL").asSubclass(
                        IndexingFilesJobs.class);
				break;
			}
			}
		} catch (Exception e) {
			logger.error("Error while loading class on type {}",consumerRunnable, e);
		}
		
		//assigning value to final variable
		this.numOfFCSThreads = setNumOfFCSThreads(numOfFCSThreads);

		// //////////////////////////
		// Thread Pool Initiation //
		// //////////////////////////
		_threadpoolQueue = new LinkedBlockingQueue<Runnable>();
		
		// Fixed-size pool with an unbounded queue, so submit does not reject tasks while the pool
		// is running.
		_threadpool = new ThreadPoolExecutor(this.numOfFCSThreads, this.numOfFCSThreads, 0,
				TimeUnit.MILLISECONDS, _threadpoolQueue, new ThreadFactory() {
					public Thread newThread(Runnable runnable) {
						return new Thread(_threadgroup, runnable);
					}
				});

		_threadstate = new HashMap<String, Boolean>();
		// //////////////////
		// Queue Fetch	//
		// //////////////////
		_pqueue = pqueue;
		// Starts stopped; startFetcher() clears the flag and launches the fetching thread.
		_stopped = true;
	}

	//*************External Interface Methods**************//
	void init() {
		// Core threads are started first so that enumerating the group finds them, and each name
		// begins marked idle.
		_threadpool.prestartAllCoreThreads();

		Thread[] threads = new Thread[numOfFCSThreads];
		_threadgroup.enumerate(threads);
		for (int i = 0; i < threads.length; i++) {
			Thread t = threads[i];
			_threadstate.put(t.getName(), false);
		}
	}

	/**
	 * @return True if no Threads Active in Threadpool
	 */
	public boolean isThreadpoolEmpty() {
		if (_threadpool == null) {
			return true;
		}
		// Busy if the executor reports an active task or any worker has marked itself through
		// pushThreadState.
		if (_threadpool.getActiveCount() == 0 && !_threadstate.containsValue(true)) {
			return true;
		}
		return false;
	}

	public int getThreadpoolCount() {
		if (_threadpool == null) {
			return 0;
		}
		// Counts tasks waiting in the pool queue, not threads.
		return _threadpoolQueue.size();
	}
	
	public void pushThreadState() {
		Thread t = Thread.currentThread();
		_threadstate.put(t.getName(), true);
	}
	
	public void popThreadState() {
		Thread t = Thread.currentThread();
		_threadstate.put(t.getName(), false);
	}

	//************Threaded Stuff*************************//
	/**
	 * Started thread fetches jobs from queue and invokes a runnable on the job.
	 * Fetch up to PAGE_SIZE files each time. We submit up to fcs_threads number of jobs to the threadpool 
	 * per round.
	 */
	public void run() {
		while (!_stopped) {
			int qsize = _pqueue.size();
			if (qsize > 0) {
				// With 4 threads: qsize 3 gives one batch of 3, qsize 20 gives 4 batches of 5, and
				// qsize 100 gives 4 batches of 10, leaving 60 for later rounds.
				int pageSize = PAGE_SIZE;
				int loopsize = numOfFCSThreads;
				if (qsize < numOfFCSThreads) {
					loopsize = 1;
					pageSize = qsize;
				} else if (qsize < PAGE_SIZE * numOfFCSThreads) {
					pageSize = qsize / numOfFCSThreads;
				}
				
				for(int i = 0; i < loopsize; i++){
					final List<PersistentQueueJobHolder> jobs = _pqueue.remove(pageSize);
					// Skipped when nothing was removed or when the job class failed to load. The
					// remaining batches of this round are still tried.
					if (jobs == null || jobs.isEmpty() || this.jobClass == null) {
						continue;
					}
					IndexingFilesJobs job;
					try {
						// The job class needs a public constructor taking exactly ArrayList. The
						// batch is wrapped in a new ArrayList so the argument matches that type.
						job = (IndexingFilesJobs) this.jobClass
								.getConstructor(new Class[] { ArrayList.class }).newInstance(
										new Object[] { new ArrayList<PersistentQueueJobHolder>(jobs) });
						if (job != null) {
							// The returned Future is not kept, so the log inside call() is the
							// only record of a failed job.
							_threadpool.submit(new Callable<Void>() {
								public Void call() throws Exception {
									try{
										job.run();
									} catch (Exception e){
										logger.error(e.getMessage(), e);
										throw (e);
									}
									return null;
								}
							});
						}
					} catch (Exception e) {
						logger.error("Error while running indexing file jobs!",e);
					}
				}
				_pqueue.cleanup();
			} else {
				// if no job in queue sleep for a while
				try {
					// Polls every 400 ms while the queue is empty. An interrupt is only logged,
					// and the loop ends only when _stopped is set.
					Thread.sleep(400L);
				} catch (InterruptedException e) {
					logger.error("Error while sleeping in PersistentQueueFetcher.run() : ", e);
				}
			}
		}
	}

	/**
	 * Initializes the queue and starts the fetching thread
	 * 
	 */
	public synchronized void startFetcher() {
		// The check and set under the lock ensure repeated calls start only one fetching thread.
		if (_stopped) {
			_stopped = false;
			init();
			new Thread(this, "FETCHER").start();
		}
	}

	public void stopFetcher() {
		_stopped = true;
	}

	public void clear() {
	    _threadpoolQueue.clear();
	}
	
	public boolean isStopped() {
		return _stopped;
	}

	public PersistentQueue getPersistentQueue() {
		return _pqueue;
	}
	
	/**
	 * setNumOfFCSThreads
	 * If the requested count is 0, the number of available processors is used, restricted to the range [4, 16].
	 * Otherwise the requested count is used, capped at 50.
	 * 
	 * @throws MatrixException
	 */
	private int setNumOfFCSThreads(int numOfFCSthreads) throws matrix.util.MatrixException {
		int numberOfAvailableProcessors = Runtime.getRuntime().availableProcessors();
		int value = (numOfFCSthreads == 0) ? numberOfAvailableProcessors : numOfFCSthreads;
		
		if(value < 4){
			logger.info("Number of available processors: {} is less than the minimum of {} fcs threads. "
							+"Number of fcs threads is forcefully set to {} fcs threads.",value,
							4,4);
			value = 4;
		} else if (value > 16){
			logger.info("Number of available processors: {} is greater than the maximum of {} fcs threads. "
					+"Number of fcs threads is forcefully set to {} fcs threads.",value,
					16,16);
			value = 16;
		}
		
		// Only a requested count of 0 gets the [4, 16] clamp. With 2 processors, 0 gives 4, and
		// with 32 it gives 16. A request of 2 stays 2, and 80 becomes 50.
		int numOfFCSThreads = (numOfFCSthreads == 0) ? value 
				: (numOfFCSthreads <= 50) ? numOfFCSthreads 
						: 50;
		logger.info("Number of FCS Threads: {} ", numOfFCSThreads);
		
		return numOfFCSThreads;
	}	
}
