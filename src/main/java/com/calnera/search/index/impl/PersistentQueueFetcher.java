package com.calnera.search.index.impl;

import com.calnera.threadpool.DefaultThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fetcher which fetches objects from the persitent queues
 *
 */
public final class PersistentQueueFetcher implements Runnable
{

	private static final ThreadGroup _threadgroup = new ThreadGroup("FILEINDEXING");

	private static final int PAGE_SIZE = 10;
	private static DefaultThreadPool _threadpool = null;

	/**
	 * Static, like the pool and the state map, so each new fetcher replaces them for every
	 * instance.
	 */
	private static Class <? extends IndexingFilesJobs> jobClass = null;

	public static final int ACI = 1;
	public static final int XL = 2;
	public static final int TEST = 3;

	private PersistentQueue _pqueue;

	private int numOfFCSThreads;

	private boolean _stopped;

	private static Map<String, Boolean> _threadstate;

	private final Logger logger = LoggerFactory.getLogger(PersistentQueueFetcher.class);

	/**
	 * Create a new fetcher on the given persistent queue
	 * @param pqueue Persistent queue 
	 * @param type Type of the jobs - ACI,XL ortest
	 */
	public PersistentQueueFetcher(PersistentQueue pqueue, int type, int noOfThreads) throws MatrixException 
	{   		
	  	try
	  	{
			switch(type) 
			{
				case ACI:
					//Call the ACI job 
					jobClass  = Class.forName("com.calnera.search.index.impl.IndexingFilesJobsACI").asSubclass(IndexingFilesJobs.class);
					break;

				case XL:
					//Call the XL job 
					jobClass  = Class.forName("com.calnera.search.index.impl.IndexingFilesJobsXL").asSubclass(IndexingFilesJobs.class);
					break;

				case TEST:
					//Call the TEST job 
					jobClass  = Class.forName("com.calnera.search.index.impl.IndexingFilesJobsTest").asSubclass(IndexingFilesJobs.class);
					break;

		   		default: //continue with XL
		   			//Call the XL job 
		   			jobClass  = Class.forName("com.calnera.search.index.impl.IndexingFilesJobsXL").asSubclass(IndexingFilesJobs.class);
		   			break;
			}
	  	}
	  	catch (Exception e)
	  	{
	  		// Only logged, so jobClass keeps its earlier value, or null if none was loaded before.
	  		logger.error("Error while loading class on type {}", type, e);
	  	}
		   	
  		numOfFCSThreads = setNumOfFCSThreads(noOfThreads);
  		
   		_threadpool = new DefaultThreadPool(_threadgroup, numOfFCSThreads);

   		_threadstate = new HashMap<String, Boolean>();
   		_pqueue = pqueue;
   		// Starts as stopped so that startFetcher will launch the first fetch thread.
   		_stopped = true;
   	}

	/**
	 * Marks every thread of the thread group as idle
	 * in the thread state map, keyed by thread name
	 */
	void init()
	{
		// Thread names are the keys pushThreadState and popThreadState use, so each pool thread
		// begins marked idle.
		Thread t[] = new Thread[numOfFCSThreads];
		_threadgroup.enumerate(t);
		for (int i = 0; i < t.length; i++) {
			Thread tt = t[i];
			_threadstate.put(tt.getName(), false);
		}
	}

	/**
	 * Check if the threadPool is empty
	 * @return true if empty else false
	 */
	public static boolean isThreadpoolEmpty(){
		// Empty means nothing is waiting in the pool and no thread is flagged busy by
		// pushThreadState.
		if (_threadpool==null) return true;
		else if(_threadpool.getRunnableCount()==0 && !_threadstate.containsValue(true)) return true;
		else return false;
	}

	/**
	 * Get the thread pool count
	 * @return the thread pool count else 0 if _threadpool is null 
	 */
	public static int getThreadpoolCount(){
		if (_threadpool==null) return 0;
		else return _threadpool.getRunnableCount();
	}

	/**
	 * Get the current thread and set the value of _threadstate to true
	 */
	public void pushThreadState(){
		Thread t = Thread.currentThread();
		_threadstate.put(t.getName(),true);
	}

	/**
	 * Get the current thread and set the value of _threadstate to false
	 */
	public void popThreadState(){
		Thread t = Thread.currentThread();
		_threadstate.put(t.getName(),false);
	}

	/**
	 * Polls the queue until the fetcher is stopped and hands
	 * the fetched jobs to the thread pool
	 */
	@SuppressWarnings("unchecked")
	public void run()
	{
		while(!_stopped)
		{  
			 
			
			int qSize = _pqueue.size();

			if(qSize > 0) 
			{
				int numOfThreads = numOfFCSThreads;
				int pageSize = PAGE_SIZE;

				// Splits a batch over the threads. With 4 threads, 3 queued gives one job of 3, 25
				// queued gives four jobs of 6 with one left for the next loop, and 40 or more
				// gives four jobs of 10.
				if(qSize < numOfFCSThreads)
				{
					numOfThreads = 1;
					pageSize = qSize;
				}
				else if(qSize < PAGE_SIZE * numOfFCSThreads)
				{	
					pageSize = qSize/ numOfFCSThreads;
				}

				for(int i = 0; i < numOfThreads; i++)
				{
					List <PersistentQueueJobHolder> tasks = _pqueue.remove(pageSize);
					if(tasks != null && !tasks.isEmpty())
					{  
						if(jobClass != null)
						{ 
							try
							{ 
								IndexingFilesJobs job;
								// Each job class must declare a public constructor taking exactly
								// an ArrayList.
								job=jobClass.getConstructor(new Class[]{ArrayList.class}).newInstance(new ArrayList<PersistentQueueJobHolder>(tasks));
								_threadpool.invokeLater(job);
							}
							catch (Exception e)
							{
								logger.error("Error while running indexing file jobs!", e);
							}
						}
					}
				}
				
				_pqueue.cleanup();
			}
			else
			{
				try
				{
					//Check every 400 ms
					Thread.sleep(400);
				}
				catch (InterruptedException e)
				{
					logger.error("Error while sleeping in PersistentQueueFetcher.run() : ", e);
					// Ends the loop and restores the interrupt flag for the caller.
					_stopped = true;
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Start the fetcher thread
	 */
	public synchronized void startFetcher()
	{
		// The check under the lock keeps a second fetch thread from starting while one is running.
		if(_stopped)
		{
			_stopped = false;
			init();
			new Thread(this, "FETCHER").start();
		}
	}

	/**
	 * Stop the fetcher task
	 */
	public void stopFetcher()
	{
		_stopped = true;
	}
	/**
	 * Clear the thread pool
	 * 
	 */
	public void clear() {
    	_threadpool.clear();
    }
	/**
	 * Check if the fetcher is stopped
	 * @return true if the fetcher is stopped or false
	 */
	public boolean isStopped()
	{
		return _stopped;
	}

	/**
	 * Get the persistent Queue
	 * @return _pqueue the persistent queue object
	 */
	public PersistentQueue getPersistentQueue()
	{
		return _pqueue;
	}

	/**
	 * A method to set the number of threads to execute FCS jobs. 
	 * If requestedNumOfThreads is 0, the number of available processors is used,
	 * limited to a minimum of 4 and a maximum of 16 threads.
	 * Otherwise the requested number is used, capped at 50 threads.
	 * @param requestedNumOfThreads requested number of threads, or 0
	 * @return numOfThreads
	 */
	private int setNumOfFCSThreads(int requestedNumOfThreads) throws MatrixException	{

		int minThreshold = 4;
		int maxThreshold = 16;
		int maxNumOfFCSThreads = 50;
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		int numOfThreads = 0;

		// Only a request of 0 takes the 4..16 clamp, so 2 processors give 4 and 32 give 16. A
		// nonzero request skips that clamp and is only capped, so 2 stays 2 and 80 becomes 50.
		if (requestedNumOfThreads == 0)
			numOfThreads = availableProcessors;
		else
			numOfThreads = requestedNumOfThreads;


		// Enforcing a minimum threshold for fcs threads
		// Enforcing a maximum threshold for fcs threads
		if ( numOfThreads < minThreshold ) {
			logger.info("Number of available processors: {} is less than the minimum of {} fcs threads. " +
					"Number of fcs threads is forcefully set to {} fcs threads.", numOfThreads, minThreshold, minThreshold);
			numOfThreads = minThreshold;
		}
		else if (numOfThreads > maxThreshold) {
			logger.info("Number of available processors: {} is greater than the maximum of {} fcs threads. " +
					"Number of fcs threads is forcefully set to {} fcs threads.", numOfThreads, maxThreshold, maxThreshold);
			numOfThreads = maxThreshold;
		}

		if (requestedNumOfThreads == 0)
			requestedNumOfThreads = numOfThreads;
		else if (requestedNumOfThreads > maxNumOfFCSThreads)
			requestedNumOfThreads = maxNumOfFCSThreads;
		
		logger.info("Number of FCS Threads: {} ", requestedNumOfThreads);
		return requestedNumOfThreads;
	}

}
