/*
 * Keeps one bounded, fixed-size thread pool per tenant and per ExecutorType in a static two-level
 * registry, and creates each pool lazily on its first getExecutor call. Callers size a pool with
 * setNumberOfThreads and setThreadPoolQueueSize, which read fixed rules, caller-supplied values
 * and environment variables, and then pass the results to getExecutor. Tasks go in through submit
 * or run, which can hold the pool's fair lock while enqueuing; lock and unlock expose that same
 * lock. shutDownTenantExecutor drains and stops a tenant's pools in the fixed
 * EXECUTORS_SHUTDOWN_ORDER, then drops the tenant from the registry. The CVPOST pool is retried
 * for up to five minutes.
 */
package com.calnera.search.index.impl;

import com.calnera.search.Log;
import com.calnera.search.index.iterator.bean.NamedThreadFactory;
import com.calnera.search.index.config.CrawlerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import matrix.util.MatrixException;

/**
 * A ThreadPoolExecutor that also carries its tenant, its ExecutorType, a fair lock and a
 * caller-managed list of futures; instances exist only through getExecutor.
 */
public class SXIThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * These CONST_ strings become the ExecutorType names, so they are what toString returns, what
     * getExecutorType matches against, and the suffix of each pool's thread-factory name; renaming
     * one changes all three.
     */
    private static final String CONST_CFGSRVRGRP_CVPOST_LAUNCHER = "CFGSRVRGRP_CV_POST_LAUNCHER";
    private static final String CONST_DELETION_PROCESS_LAUNCHER = "DELETION_PROCESS_LAUNCHER";
    private static final String CONST_CFGSRVRGRP_CVMAMI_LAUNCHER = "CFGSRVRGRP_CV_MAMI_LAUNCHER";
    private static final String CONST_CVPOST = "CV_POST";
    private static final String CONST_CVPOST_CHECKPOINT = "CVPOST_CHECKPOINT";
    private static final String CONST_CVPOST_SUCCESS_VALIDATOR = "CVPOST_SUCCESS_VALIDATOR";

    private static final String CONST_PARTITION_LISTENER = "PARTITION_LISTENER";
    private static final String CONST_PARTITION_COMMITTER = "PARTITION_COMMITTER";
    private static final String CONST_SELECT_THREAD = "SELECT_THREAD";
    private static final String CONST_ID_THREAD = "ID_THREAD";
    private static final String CONST_DATASET_BUILDER = "DATASET_BUILDER";
    private static final String CONST_DATASET_CONSUMER = "DATASET_CONSUMER";
    private static final String CONST_CHECKPOINT_SYNCHRONIZER = "CHECKPOINT_SYNCHRONIZER";
    private static final String CONST_DATASET_BUILD_LAUNCHER = "DATASET_BUILD_LAUNCHER";
    private static final String CONST_MIB_DATASET_BUILD_LAUNCHER = "MIB_DATASET_BUILD_LAUNCHER";
    private static final String CONST_MIB_DATASET_BUILDER = "MIB_DATASET_BUILDER";
    private static final String CONST_MIB_SELECT_THREAD = "MIB_SELECT_THREAD";
    /**
     * The only type-name constant that is public, so code outside this class can refer to the MQL
     * launcher name directly.
     */
    public  static final String CONST_MQL_LAUNCHER = "MQL_LAUNCHER";

    /**
     * Labels that submit and run insert into their error messages, to show whether the failing
     * task was enqueued under the lock.
     */
    private static final String CONST_SYNC = "sync";
    private static final String CONST_UNSYNC = "unsync";
    /**
     * Joins tenant and type into the thread-factory name, so tenant "t1" with SXI_ID_THREAD gives
     * "t1_ID_THREAD".
     */
    public static final String CONST_UNDERSCORE = "_";

    // Define environment variables for threadpool queue size
    private static final String MX_ID_THREAD_QUEUE_SIZE = "MX_ID_THREAD_QUEUE_SIZE";
    /**
     * setThreadPoolQueueSize reads each of these names through System.getenv on every call, with
     * no caching, so a changed environment only affects pools created later.
     */
    private static final String MX_DATASET_BUILDER_QUEUE_SIZE = "MX_DATASET_BUILDER_QUEUE_SIZE";
    private static final String MX_MIB_DATASET_BUILDER_QUEUE_SIZE = "MX_MIB_DATASET_BUILDER_QUEUE_SIZE";
    private static final String MX_DATASET_CONSUMER_QUEUE_SIZE = "MX_DATASET_CONSUMER_QUEUE_SIZE";
    private static final String MX_SELECT_THREAD_QUEUE_SIZE = "MX_SELECT_THREAD_QUEUE_SIZE";
    private static final String MX_MIB_SELECT_THREAD_QUEUE_SIZE = "MX_MIB_SELECT_THREAD_QUEUE_SIZE";
    private static final String MX_CHECKPOINT_SYNCHRONIZER_QUEUE_SIZE = "MX_CHECKPOINT_SYNCHRONIZER_QUEUE_SIZE";
    private static final String MX_MQL_LAUNCHER_QUEUE_SIZE = "MX_MQL_LAUNCHER_QUEUE_SIZE";
    private static final String MX_DATASET_BUILD_LAUNCHER_QUEUE_SIZE = "MX_DATASET_BUILD_LAUNCHER_QUEUE_SIZE";
    private static final String MX_MIB_DATASET_BUILD_LAUNCHER_QUEUE_SIZE = "MX_MIB_DATASET_BUILD_LAUNCHER_QUEUE_SIZE";
    private static final String MX_PARTITION_LISTENER_QUEUE_SIZE = "MX_PARTITION_LISTENER_QUEUE_SIZE";
    private static final String MX_PARTITION_COMMITTER_QUEUE_SIZE = "MX_PARTITION_COMMITTER_QUEUE_SIZE";
   
    private static final String MX_CV_POST_CHECKPOINT_THREADPOOL_QUEUE_SIZE = "MX_CV_POST_CHECKPOINT_THREADPOOL_QUEUE_SIZE";
    private static final String MX_CV_POST_THREADPOOL_QUEUE_SIZE = "MX_CV_POST_THREADPOOL_QUEUE_SIZE";
    private static final String MX_CFGSRVRGRP_CV_POST_LAUNCHER_THREADPOOL_QUEUE_SIZE = "MX_CFGSRVRGRP_CV_POST_LAUNCHER_THREADPOOL_QUEUE_SIZE";
    private static final String MX_CFGSRVRGRP_CV_MAMI_LAUNCHER_THREADPOOL_QUEUE_SIZE = "MX_CFGSRVRGRP_CV_MAMI_LAUNCHER_THREADPOOL_QUEUE_SIZE";
    private static final String MX_POST_SUCCESS_VALIDATOR_THREADPOOL_QUEUE_SIZE = "MX_POST_SUCCESS_VALIDATOR_THREADPOOL_QUEUE_SIZE";
  
    // Define final static values for default threadpool queue sizes for various threadpools.
    public static final int DEFAULT_MX_PARTITION_LISTENER_QUEUE_SIZE = 1000;
    /**
     * Within this class only DEFAULT_MX_ID_THREAD_QUEUE_SIZE is read, as the fallback in
     * setThreadPoolQueueSize's default branch; the rest are public values that a caller can pass
     * in as defaultValue.
     */
    public static final int DEFAULT_MX_PARTITION_COMMITTER_QUEUE_SIZE = 1000;
    public static final int DEFAULT_MX_CV_POST_THREADPOOL_QUEUE_SIZE   = 50;
    public static final int DEFAULT_MX_CV_POST_CHECKPOINT_THREADPOOL_QUEUE_SIZE = 50;
    public static final int DEFAULT_MX_CFGSRVRGRP_CV_POST_LAUNCHER_THREADPOOL_QUEUE_SIZE = 50;
    public static final int DEFAULT_MX_CFGSRVRGRP_CV_MAMI_LAUNCHER_THREADPOOL_QUEUE_SIZE = 50;
    public static final int DEFAULT_MX_POST_SUCCESS_VALIDATOR_THREADPOOL_QUEUE_SIZE= 1000;
    public static final int DEFAULT_MX_ID_THREAD_QUEUE_SIZE = 50;
    public static final int DEFAULT_MX_MIB_ID_THREAD_QUEUE_SIZE = 50;
    public static final int DEFAULT_MX_MIB_SELECT_THREAD_QUEUE_SIZE = 1000;
    public static final int DEFAULT_MX_DATASET_CONSUMER_QUEUE_SIZE = 50;
    public static final int DEFAULT_MX_DATASET_BUILD_LAUNCHER_QUEUE_SIZE = 10;
    public static final int DEFAULT_MX_MIB_DATASET_BUILD_LAUNCHER_QUEUE_SIZE = 10;
    public static final int DEFAULT_MX_CHECKPOINT_SYNCHRONIZER_QUEUE_SIZE = 10;
    public static final int DEFAULT_MX_DELETION_PROCESS_LAUNCHER_QUEUE_SIZE = 10;
    /**
     * Registry of tenant to (type to pool); ConcurrentHashMap rejects null keys, so a null tenant
     * or type makes getExecutor throw NullPointerException.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<ExecutorType, SXIThreadPoolExecutor>> THREADPOOL_EXECUTORS = new ConcurrentHashMap<>();

    /**
     * Filled by the static block further down; this declaration must stay above that block,
     * because static initializers run in text order and the block would otherwise find the list
     * still null.
     */
    private static final List<ExecutorType> EXECUTORS_SHUTDOWN_ORDER = new ArrayList<>();

    /**
     * Polling interval for the drain loops in shutDownExecutor, and the pause between failed
     * attempts in shutDownPostExecutor.
     */
    private static final long SHUTDOWN_CHECK_TIME = 1000; // 1 sec

    public static final int CRITICAL_CHECKPOINT_TIME_BETWEEN_ATTEMPTS = 1000;

    /**
     * Fair lock, so waiting threads acquire it roughly in arrival order; submit(true, ...),
     * run(true, ...) and the public lock/unlock all use this one instance.
     */
    private final ReentrantLock lock;
    /**
     * Filled only through addFuture; submit and run do not record their futures here, so the list
     * holds whatever callers chose to add.
     */
    private List<Future<?>> futures;
    /**
     * Set once in the constructor and used only for log markers and messages.
     */
    private String tenant;
    private ExecutorType executorType;

    public ExecutorType getExecutorType() {
        return this.executorType;
    }

    /**
     * Each constant carries the name string used for display, lookup and thread naming; every
     * constant must also appear in EXECUTORS_SHUTDOWN_ORDER, or shutDownTenantExecutor never stops
     * that pool even though it still removes the tenant.
     */
    public enum ExecutorType {
        CFGSRVRGRP_CVPOST_LAUNCHER(CONST_CFGSRVRGRP_CVPOST_LAUNCHER),
        CFGSRVRGRP_CVMAMI_LAUNCHER(CONST_CFGSRVRGRP_CVMAMI_LAUNCHER),
        CVPOST_CHECKPOINT(CONST_CVPOST_CHECKPOINT),
        CVPOST(CONST_CVPOST),
        CVPOST_SUCCESS_VALIDATOR(CONST_CVPOST_SUCCESS_VALIDATOR),
        SXI_PARTITION_LISTENER(CONST_PARTITION_LISTENER),
        SXI_PARTITION_COMMITTER(CONST_PARTITION_COMMITTER),
        SXI_CHECKPOINT_SYNCHRONIZER(CONST_CHECKPOINT_SYNCHRONIZER),
        SXI_MQL_LAUNCHER(CONST_MQL_LAUNCHER),
        SXI_DATASET_CONSUMER(CONST_DATASET_CONSUMER),
        SXI_ID_THREAD(CONST_ID_THREAD),
        SXI_DATASET_BUILD_LAUNCHER(CONST_DATASET_BUILD_LAUNCHER),
        SXI_DATASET_BUILDER(CONST_DATASET_BUILDER),
        SXI_SELECT_THREAD(CONST_SELECT_THREAD),
        SXI_MIB_DATASET_BUILD_LAUNCHER(CONST_MIB_DATASET_BUILD_LAUNCHER),
        SXI_MIB_DATASET_BUILDER(CONST_MIB_DATASET_BUILDER),
        SXI_MIB_SELECT_THREAD(CONST_MIB_SELECT_THREAD),
        DELETION_PROCESS_LAUNCHER(CONST_DELETION_PROCESS_LAUNCHER);

        /**
         * Distinct from Enum.name(): for example SXI_ID_THREAD carries "ID_THREAD", so toString
         * and name() differ for most constants.
         */
        private final String name;
        /**
         * values() returns a fresh array on each call, so the lookup scans this one cached copy
         * instead.
         */
        private static final ExecutorType[] definedExecutorTypes = ExecutorType.values();

        private ExecutorType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Matches against the carried name, not the constant name, so "ID_THREAD" finds
         * SXI_ID_THREAD but "SXI_ID_THREAD" returns null. An unknown or null name also yields
         * null, since value.name.equals(null) is false, and callers must check for it.
         */
        public static ExecutorType getExecutorType(String name) {
            ExecutorType et = null;
            for (ExecutorType value : definedExecutorTypes ) {
                if (value.name.equals(name)) {
                    et = value;
                    break;
                }
            }
            return et;
        }
    }

    /**
     * Takes the same fair lock that synchronized submissions use, so a thread holding it keeps
     * other sync submit/run calls out. It must be released by the same thread through unlock.
     * Because the lock is reentrant, that thread can still call submit(true, ...) itself.
     */
    public void lock() {
        lock.lock();
    }

    /**
     * Must be called by the thread that holds the lock; ReentrantLock throws
     * IllegalMonitorStateException otherwise.
     */
    public void unlock() {
        lock.unlock();
    }

    /**
     * Sends the standard ExecutorService.submit(Callable) through the unlocked path, so even those
     * callers get null instead of an exception when enqueuing fails.
     */
    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return submit(false, task);
    }

    /**
     * To provide an ability to control synchronization between thread schedulers/waiters and consumers
     * @param sync - true when thread synchronization required, false otherwise
     * @param task - Callable
     * @param <T>  -
     * @return Future
     */
    public <T> Future<T> submit(boolean sync, Callable<T> task) {
        // The lock is taken before the try block, and finally tests the same sync flag, so unlock
        // runs exactly when this call acquired the lock.
        if (sync) {
            lock.lock();
        }
        try {
            // When all threads are busy and the bounded queue is full, CallerRunsPolicy runs the
            // task in the calling thread. The returned Future is then already complete, and with
            // sync the lock stays held for the whole task. After shutdown, the policy drops the
            // task instead, and the Future never completes.
            return super.submit(task);
        } catch (Exception ex) {
            // Any exception from enqueuing, such as NullPointerException for a null task, is
            // logged here and not rethrown.
            Log.OLOGGER.error(Log.getTenantMarker(tenant),
                              "Error while executing submitted {} callable task on tenant: {}",
                              sync ? CONST_SYNC : CONST_UNSYNC,
                              tenant, 
                              ex);
        } finally {
            if (sync) {
                lock.unlock();
            }
        }
        // Reached only after the catch block, so a null return always means enqueuing failed and
        // the task will not run.
        return null;
    }

    /**
     * Runnable counterpart of submit(Callable), always on the unlocked path.
     */
    public Future<?> run(Runnable task) {
        return run(false, task);
    }

    /**
     * To provide an ability to control synchronization between thread schedulers/waiters and consumers
     * @param sync - true when thread synchronization required, false otherwise
     * @param task - Runnable
     * @return Future
     */
    public Future<?> run(boolean sync, Runnable task) {
        if (sync) {
            lock.lock();
        }
        try {
            // The Future from submit(Runnable) yields null from get() on success, so it signals
            // completion or failure, not a value.
            return super.submit(task);
        } catch (Exception ex) {
            // Same error handling as submit: logged and not thrown, and the method then returns
            // null.
            Log.OLOGGER.error(Log.getTenantMarker(tenant),
                              "Error while executing submitted {} runnable task on tenant: {}",
                              sync ? CONST_SYNC : CONST_UNSYNC,
                              tenant, 
                              ex);
        } finally {
            if (sync) {
                lock.unlock();
            }
        }
        return null;
    }

    /**
     * Returns the live internal list, not a copy, so changes made through it are visible to every
     * holder.
     */
    public List<Future<?>> getFutures() {
        return futures;
    }

    public void addFuture(Future<?> future) {
        this.futures.add(future);
    }

    /**
     * Private, so getExecutor is the single place pools are created, and the registry never holds
     * two pools for the same tenant and type.
     */
    private SXIThreadPoolExecutor(String tenant,
                                  int nThreads, 
                                  int queueSize, 
                                  ExecutorType executorType) {
        // Core and maximum sizes are both nThreads, so the pool neither grows nor shrinks, and the
        // zero keep-alive has no effect on core threads. nThreads below 1 or queueSize below 1
        // makes this throw IllegalArgumentException. The bounded ArrayBlockingQueue together with
        // CallerRunsPolicy turns a full queue into back-pressure on the submitting thread.
        super(nThreads, nThreads, 0L,
              TimeUnit.MILLISECONDS,
              new ArrayBlockingQueue<Runnable>(queueSize),
              new NamedThreadFactory(tenant + CONST_UNDERSCORE + executorType.toString()),
              new CallerRunsPolicy());
        this.tenant = tenant;
        this.executorType = executorType;
        // Fairness set to true; without it a thread barging in could take the lock ahead of
        // threads that were already waiting.
        lock = new ReentrantLock(true);
        // Plain ArrayList; this class never synchronizes on it, so concurrent addFuture calls need
        // coordination by the caller.
        futures = new ArrayList<>();
    }

    /**
     * Returns the existing pool when one is registered for this tenant and type, and ignores
     * nThreads and queueSize in that case. For example, a first call with (t1, 4, 100,
     * SXI_SELECT_THREAD) and a later call with (t1, 8, 500, SXI_SELECT_THREAD) both get the
     * 4-thread pool with capacity 100.
     */
    public static SXIThreadPoolExecutor getExecutor(String tenant,
                                                    int nThreads, 
                                                    int queueSize, 
                                                    ExecutorType executorType) {
        // computeIfAbsent is atomic per key, so two threads starting the same tenant at once share
        // one inner map.
        ConcurrentHashMap<ExecutorType, SXIThreadPoolExecutor> tenantExecutors = THREADPOOL_EXECUTORS.computeIfAbsent(tenant,  t -> new ConcurrentHashMap<>());
        // If the constructor throws, for example on queueSize 0, the exception propagates and no
        // mapping is stored, so a later call can try again.
        return tenantExecutors.computeIfAbsent(executorType,  p -> new SXIThreadPoolExecutor(tenant, nThreads, queueSize, executorType));
    }

    /**
     * Blocks until each of the tenant's pools is drained and terminated, one after another, so the
     * total wait can be many multiples of five minutes.
     */
    public static void shutDownTenantExecutor(String tenant) {
        ConcurrentHashMap<ExecutorType, SXIThreadPoolExecutor> tenantExecutors = THREADPOOL_EXECUTORS.get(tenant);
        if (tenantExecutors == null) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                  "No ThreadPool executors for tenant: {}. Nothing to shutdown.",
                                  tenant);
            }
            return;
        }

        // Iterating the fixed list, not the tenant's map, gives a stable order; types the tenant
        // never created get null from the map, and shutDownExecutor skips them.
        for (ExecutorType anExecutorType : EXECUTORS_SHUTDOWN_ORDER) {
            // CVPOST alone goes through the timed retry wrapper; its failure is logged below and
            // the remaining types in the list still get shut down.
            if (ExecutorType.CVPOST.equals(anExecutorType)) {
                try {
                    shutDownPostExecutor(tenant, anExecutorType, tenantExecutors.get(anExecutorType));
                } catch (MatrixException mx) {
                    final String MSG = "On tenant: " + tenant + ", could not cleanly shutdown the CV post threadpool. Please run validate searchindex to confirm all objects/connections/accesslists have been indexed correctly.";
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), MSG, mx);
                }
            } else {
                shutDownExecutor(tenant, anExecutorType, tenantExecutors.get(anExecutorType));
            }
        }
        // The tenant is removed only after every type has been processed, so a later getExecutor
        // for this tenant builds fresh pools.
        THREADPOOL_EXECUTORS.remove(tenant);
    }

    /**
     * Public and usable on its own, but it does not touch the registry, so getExecutor keeps
     * returning this stopped pool unless shutDownTenantExecutor later removes the tenant.
     */
    public static void shutDownExecutor(String tenant, 
                                         ExecutorType executorType, 
                                         SXIThreadPoolExecutor executor) {

        if (executor == null) {
            if (Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                  "ThreadPool executor for executor type: {} does not exist on tenant: {}. Nothing to shutdown.",
                                  executorType.toString(),
                                  tenant);
            }
            return;        
        }

        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                              "Shutting down threadpool executor: {} for executor type: {} on tenant: {}",
                              executor.toString(),
                              executorType.toString(),
                              tenant);
        }
        // Stops new work from being accepted (later submissions are dropped by CallerRunsPolicy),
        // while the queued and running tasks are allowed to finish.
        executor.shutdown();

        // Polls once a second until the workers have taken every queued task.
        while (executor.getQueue().size() > 0) {
            try {
                Thread.sleep(SHUTDOWN_CHECK_TIME);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before breaking out, so each later Thread.sleep
                // and awaitTermination in this method throws at once. An interrupted caller
                // therefore leaves quickly, without waiting for the pool to terminate.
                Thread.currentThread().interrupt();
                Log.BLOGGER.warn(Log.getTenantMarker(tenant),"Interrupted Exception",e);
                break;
            }
        }
        
        // An empty queue does not mean the work is done, so this second loop waits until no worker
        // is still running a task.
        while (executor.getActiveCount() > 0) {
            try {
                Thread.sleep(SHUTDOWN_CHECK_TIME);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.BLOGGER.warn(Log.getTenantMarker(tenant),"Interrupted Exception",e);
                break;
            }
        }

        try {
            // Returns true once the pool has terminated, which ends the loop. Each false result
            // after five minutes only logs and waits again, so a task that never ends keeps this
            // method here indefinitely.
            while (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "Waiting for termination of threadpool executor: {} for executor type: {}",
                                      executor.toString(),
                                      executorType.toString());
                }
                // Checked after each timed-out wait so that a pool that terminated in the meantime
                // can leave with a log line.
                if (executor.isTerminated()) {
                    if (Log.BLOGGER.isDebugEnabled()) {
                        Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                          "Threadpool executor: {} for executor type: {} is now shut down.",
                                          executor.toString(),
                                          executorType.toString());
                    }
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Unlike the two polling loops, this path logs first and then restores the interrupt
            // flag.
            Log.BLOGGER.warn(Log.getTenantMarker(tenant),"Interrupted Exception",e);
            Thread.currentThread().interrupt();
        }
        // Logged on every exit path, including the interrupted ones, so it does not prove that the
        // pool reached termination.
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), 
                              "Successfully shut down the threadpool executor: {} for executor type: {} on tenant: {}",
                              executor.toString(),
                              executorType.toString(),
                              tenant);
        }
    }

    /**
     * Wraps shutDownExecutor in a retry loop that ends after a success or once 300000 ms (five
     * minutes) have passed since the first attempt. Only an exception thrown by shutDownExecutor
     * counts as failure; a slow but normal return counts as success.
     */
    private static void shutDownPostExecutor(String tenant, 
                                             ExecutorType executorType, 
                                             SXIThreadPoolExecutor executor) throws MatrixException{

        boolean shutDownSuccessful = false;
        long start = System.currentTimeMillis();
		long now = start;
		// The deadline is checked only between attempts, so one attempt that blocks in
		// awaitTermination can run well past five minutes.
		while (!shutDownSuccessful && (now - start < 300000)) {
			try {
				shutDownExecutor(tenant, executorType, executor);
				shutDownSuccessful = true;
			} catch (Exception e) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant), "On tenant:{}, failed to shutdown CV post threadpool. Will retry!", tenant, e);
			} finally {
				// record the attempt time, then pause before retrying a failed attempt
				now = System.currentTimeMillis();
				// Pauses only after a failed attempt. Since now was recorded before this sleep, an
				// attempt that fails at 299.5 s passes the check and starts one more attempt about
				// a second later.
				if (!shutDownSuccessful) {
					try {
						Thread.sleep(SHUTDOWN_CHECK_TIME);
					} catch (InterruptedException ie) {
						// The interrupt flag is restored without breaking out, so later sleeps
						// return at once and the retries continue until the deadline.
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		// Reached with shutDownSuccessful false only when the five-minute window expired while
		// attempts kept throwing.
		if (!shutDownSuccessful) {
			// log an error and throw Matrix Exception
			long duration = now - start;
			// duration is taken from the last timestamp, recorded before the final pause, so it
			// does not include that last one-second sleep.
			Log.BLOGGER.warn(Log.getTenantMarker(tenant), "On tenant:{}, waited {} ms to shutdown post executor", tenant, duration);
			final String MSG = "On tenant: " + tenant
					+ ", could not cleanly shutdown the CV post threadpool. Please run validate searchindex to confirm all objects/connections/accesslists have been indexed correctly.";
			Log.OLOGGER.error(Log.getTenantMarker(tenant), MSG);
			// Thrown to shutDownTenantExecutor, which logs the same message again and then
			// continues with the next type.
			throw new MatrixException(MSG);
		}

    }

    /*
     * Order in which the executors of a tenant are shut down.
     */
    static {

	// start with queue processing
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_MIB_DATASET_BUILD_LAUNCHER);
	// Covers all 18 ExecutorType constants exactly once; shutDownTenantExecutor processes them
	// strictly in the order added here.
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_DATASET_BUILD_LAUNCHER);
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_MIB_DATASET_BUILDER);
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_DATASET_BUILDER);

	// then the side work threads ...
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_ID_THREAD);
	// MIB and plain select pools stop after the ID thread pool and before the MQL launcher,
	// matching the order of these add calls.
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_MIB_SELECT_THREAD);
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_SELECT_THREAD);
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_MQL_LAUNCHER);

	// then with main work threads
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_PARTITION_LISTENER);
	// Comes after the partition listener; any reordering changes which pools are still accepting
	// work while the others drain.
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_DATASET_CONSUMER);

	// The checkpoint synchronizer and then the partition committer stop only after the consumer
	// pool has finished.
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_CHECKPOINT_SYNCHRONIZER);
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.SXI_PARTITION_COMMITTER);

	 // Add the post threads next
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.CFGSRVRGRP_CVPOST_LAUNCHER);
	// CVPOST is the one entry that shutDownTenantExecutor routes through the timed retry wrapper
	// instead of a single shutDownExecutor call.
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.CVPOST);
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.CVPOST_CHECKPOINT);
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.CVPOST_SUCCESS_VALIDATOR);

	// and then with some leftover work 
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.CFGSRVRGRP_CVMAMI_LAUNCHER);
	// Last in the list, so the deletion launcher pool stops only after every other pool of the
	// tenant.
	EXECUTORS_SHUTDOWN_ORDER.add(ExecutorType.DELETION_PROCESS_LAUNCHER);
    }

    /**
     * Computes and returns a pool size without changing any state. Most types are fixed at 1,
     * while SXI_MIB_SELECT_THREAD, SXI_SELECT_THREAD and SXI_MQL_LAUNCHER take
     * configuredNoOfThreads unchanged and CVPOST defers to CrawlerConfig. For example, configured
     * 8 gives 8 for SXI_SELECT_THREAD but 1 for SXI_ID_THREAD. A null executorType throws
     * NullPointerException at the switch.
     */
    public static int setNumberOfThreads(ExecutorType executorType, int configuredNoOfThreads, String tenant) {
        
        // Starting value that the default branch returns unchanged.
        int noOfThreads = 1;

        switch (executorType) {
            case CVPOST_SUCCESS_VALIDATOR:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting CV post success validator threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case CVPOST_CHECKPOINT:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting CV post checkpoint threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case CVPOST:
                // The only case whose result comes from CrawlerConfig; the value it returns is
                // used as is.
                noOfThreads = CrawlerConfig.setNumOfCVPostThreads(configuredNoOfThreads, tenant);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting CV post threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case CFGSRVRGRP_CVPOST_LAUNCHER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting configured server group CV post launcher threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case CFGSRVRGRP_CVMAMI_LAUNCHER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting configured server group CV MAMI launcher threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_PARTITION_LISTENER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting partition listener threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_PARTITION_COMMITTER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting partition committer threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_MIB_DATASET_BUILD_LAUNCHER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting MIB dataset build launcher threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_DATASET_BUILD_LAUNCHER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting dataset build launcher threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_MIB_DATASET_BUILDER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting MIB dataset builder threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_DATASET_BUILDER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting dataset builder threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_ID_THREAD:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting id-thread threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_DATASET_CONSUMER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting dataset consumer threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_MIB_SELECT_THREAD:
                // Passed through with no check, so a configured 0 or a negative value reaches the
                // constructor and makes getExecutor throw IllegalArgumentException.
                noOfThreads = configuredNoOfThreads;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting MIB select-thread threadpool size: {}",
                                      tenant,
                                      executorType.toString(),
                                      noOfThreads);
                }
                break;
            case SXI_SELECT_THREAD:
                noOfThreads = configuredNoOfThreads;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting select-thread threadpool size: {}",
                                      tenant,
                                      executorType.toString(),
                                      noOfThreads);
                }
                break;
            case SXI_CHECKPOINT_SYNCHRONIZER:
                noOfThreads = 1;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting checkpoint synchronizer threadpool size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      noOfThreads);
                }
                break;
            case SXI_MQL_LAUNCHER:
                noOfThreads = configuredNoOfThreads;
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting mql launcher threadpool size: {}",
                                      tenant,
                                      executorType.toString(),
                                      noOfThreads);
                }
                break;
            // Reached only by DELETION_PROCESS_LAUNCHER, the single constant without a case, which
            // therefore gets 1. The error line is written only when debug logging is enabled on
            // BLOGGER.
            default:
                if (Log.BLOGGER.isDebugEnabled()) {                
                    Log.OLOGGER.error(Log.getTenantMarker(tenant),
                                      "Invalid threadpool executor type: {} for tenant: {}; Setting number of threads: {}",
                                      executorType.toString(),
                                      tenant,
                                      noOfThreads);
                }
                break;
        }
        return noOfThreads;
    }

    /**
     * Returns the queue capacity for a type: the matching environment variable parsed with
     * Integer.parseInt if it is set, otherwise defaultValue. For example, SXI_DATASET_BUILDER with
     * the variable unset and defaultValue 10 gives 10, and with the variable set to "200" gives
     * 200. A non-numeric value throws NumberFormatException out of this method, and a value below
     * 1 is returned here but later rejected by the constructor.
     */
    public static int setThreadPoolQueueSize(ExecutorType executorType, 
                                             int defaultValue, 
                                             String tenant) {
        // Returned only by the default branch, which ignores defaultValue; every case branch
        // overwrites it.
        int size = DEFAULT_MX_ID_THREAD_QUEUE_SIZE;
        String value = null;
        switch (executorType) {
            case SXI_PARTITION_LISTENER:
                value = System.getenv(MX_PARTITION_LISTENER_QUEUE_SIZE);
                // Same pattern in every case: an unset variable falls back to the caller's
                // default, and a set one is parsed with no range check.
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting Partition Listener threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_PARTITION_COMMITTER:
                value = System.getenv(MX_PARTITION_COMMITTER_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting Partition Committer threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_MIB_DATASET_BUILD_LAUNCHER:
                value = System.getenv(MX_MIB_DATASET_BUILD_LAUNCHER_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting MIB Dataset Build Launcher threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_DATASET_BUILD_LAUNCHER:
                value = System.getenv(MX_DATASET_BUILD_LAUNCHER_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting Dataset Build Launcher threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }                
                break;
            case SXI_MIB_DATASET_BUILDER:
                value = System.getenv(MX_MIB_DATASET_BUILDER_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting MIB Dataset Builder threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_DATASET_BUILDER:
                value = System.getenv(MX_DATASET_BUILDER_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting Dataset Builder threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_ID_THREAD:
                value = System.getenv(MX_ID_THREAD_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting ID-Thread threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_DATASET_CONSUMER:
                value = System.getenv(MX_DATASET_CONSUMER_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting Dataset Consumer threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_MIB_SELECT_THREAD:
                value = System.getenv(MX_MIB_SELECT_THREAD_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting Select-threads threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_SELECT_THREAD:
                value = System.getenv(MX_SELECT_THREAD_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting Select-threads threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_CHECKPOINT_SYNCHRONIZER:
                value = System.getenv(MX_CHECKPOINT_SYNCHRONIZER_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting checkpoint synchronizer threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case SXI_MQL_LAUNCHER:
                value = System.getenv(MX_MQL_LAUNCHER_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting mql launcher threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case CVPOST_CHECKPOINT:
                value = System.getenv(MX_CV_POST_CHECKPOINT_THREADPOOL_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting CV post checkpoint threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case CVPOST:
                value = System.getenv(MX_CV_POST_THREADPOOL_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting CV post threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case CFGSRVRGRP_CVPOST_LAUNCHER:
                value = System.getenv(MX_CFGSRVRGRP_CV_POST_LAUNCHER_THREADPOOL_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting configured server group CV post launcher threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case CFGSRVRGRP_CVMAMI_LAUNCHER:
                value = System.getenv(MX_CFGSRVRGRP_CV_MAMI_LAUNCHER_THREADPOOL_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting configured server group CV Mami launcher threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            case CVPOST_SUCCESS_VALIDATOR:
                value = System.getenv(MX_POST_SUCCESS_VALIDATOR_THREADPOOL_QUEUE_SIZE);
                size = (value == null) ? defaultValue : Integer.parseInt(value);
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(tenant),
                                      "On tenant: {} for executor type: {}, setting CV post success validator threadpool queue size: {}",
                                      tenant,
                                      executorType.toString(), 
                                      size);
                }
                break;
            default:
                // Reached only by DELETION_PROCESS_LAUNCHER, which has no environment variable
                // here, so it always gets 50 and this error is logged on every call.
                Log.OLOGGER.error(Log.getTenantMarker(tenant),
                                  "Invalid threadpool executor type: {} for tenant: {}; Setting threadpool queue size: {}",
                                  executorType.toString(),
                                  tenant,
                                  size);
                break;
        }

        return size;
    }
}
