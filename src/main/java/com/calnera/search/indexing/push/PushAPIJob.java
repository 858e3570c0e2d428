package com.calnera.search.indexing.push;

import com.exalead.papi.helper.PushAPIException;
import com.calnera.search.Log;
import com.calnera.search.index.config.Connection;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A Push API job is composed of :
 * <ul>
 * <li>A configured number of {@link PushAPIPusher Push API pusher} : a pusher
 * is a background thread that will send Push API actions (documents push, updates,
 * etc)</li>
 * <li><b>One</b> shared instance of {@link BlockingQueue}, the order queue, 
 * shared among all the Push API pushers. Clients of a Push API job use this
 * Queue to push {@link IPushAPIOrder Push API orders} that are consumed by
 * Push API pushers to perform actions on the Consolidation</li> 
 * </ul>.
 * <p>
 * The pushers and the order queue are wrapped into a {@link RunningPushAPIJob}
 * object until the user invokes {@link PushAPIJob#end()} to end the Push API job.
 * </p>
 */
public class PushAPIJob {
	
	/** Nanosecond precision ID */
    private final long id;
    private String tenant;
    /** This is the {@link RunningPushAPIJob}. This attribute is published with 
     * a volatile semantic by {@link #begin(Connection, ExecutorService, int)} */
    private volatile RunningPushAPIJob runningJob = null;

    /**
     * Create a new Push API job on the given tenant. 
     * @param tenant A Tenant
     */
    public PushAPIJob(String tenant) {
        this.tenant = tenant;
        // nanoTime serves only as a log ID; it is not a wall-clock time and is not guaranteed
        // unique across jobs.
        this.id = System.nanoTime();
    }
    
    /**
     * This method is synchronized in order to be sure that only one instance 
     * of {@link RunningPushAPIJob} is created and that every thread has the 
     * same published object once this method has completed normally.
     * This method can be invoked any number of times without side effect.
     * @throws RuntimeException if {@link RunningPushAPIJob} cannot be created 
     */
    public void begin(Connection connection, ExecutorService pusherExecutor, int concurrencyLevel) {
    	// Double-checked locking: the volatile read skips the lock once started, and the second
    	// check inside stops two threads from both creating pushers.
    	if (runningJob == null) {
    		synchronized (this) {
              if (runningJob == null) {
	              try {
	                  // Assigned only after the constructor completes, so a failed start leaves
	                  // runningJob null and a later call tries again.
	                  runningJob = new RunningPushAPIJob(tenant, connection, pusherExecutor, concurrencyLevel);
	                  if (Log.BLOGGER.isTraceEnabled())
	                      Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Started Push API job [jobId='{}']", id);
	              } catch (Exception e) {
	            	  // Wrapped unchecked so begin keeps no throws clause; the job ID goes in the
	            	  // message.
	            	  throw new RuntimeException("Failed to begin Push API job [jobId='" + id + "']", e);
	              }
              }
            }
        }
    }
	
	/**
	 * Indicate whether this {@link PushAPIJob job} has started (ie. is able to 
	 * receive {@link IPushAPIOrder IPushAPIOrder}) or has not been started yet.
	 * @return {@code true} if this {@link PushAPIJob job} has started, {@code false} otherwise 
	 */
	public boolean hasBegun() {
    	// Stays true after end, because runningJob is never reset to null.
    	return runningJob != null;
    }
	
	/**
     * Push the given {@link IPushAPIOrder IPushAPIOrder} to the underlying {@link PushAPIPusher pushers}.
     * @param order A {@link IPushAPIOrder PushAPIOrder}
     * @throws IllegalStateException if this job has not begun
     */
    public void push(IPushAPIOrder order) {
    	// The check and the use read runningJob separately; they agree because it never returns to
    	// null once set.
    	assertHasBegun();
        runningJob.push(order);
    }
    
    /**
     * End this Push API job by sending a flush order for every underlying
     * {@link PushAPIPusher pusher}, then poisoning them so that they stop once
     * the queued orders have been processed.
     * <br>
     * After invoking this method, the {@link #push(IPushAPIOrder)} will throw an 
     * {@link IllegalStateException exception}.
     * <br>
     * This method waits for all the pushers to have completed their job before
     * returning the result. The result is a "Push Unit Version" obtained by
     * invoking {@code PushAPI#synchronize()} on the first {@link PushAPIPusher pusher}.
     * @return result of the launched push API job.
     */
    public BigInteger end() {
        assertHasBegun();
        
        if (Log.BLOGGER.isTraceEnabled())
            Log.BLOGGER.trace(Log.getTenantMarker(tenant), "End Push API job [jobId='{}']", id);
        // Repeated calls return the same cached version, and any push after this throws
        // IllegalStateException.
        return runningJob.end();
    }
    
    /**
     * Assert that this {@link PushAPIJob job} has started. If not, throws an
     * {@link IllegalStateException} exception.
     * @throws IllegalStateException if this {@link PushAPIJob job} has not started
     */
    private void assertHasBegun() {
    	if (runningJob == null)
    		throw new IllegalStateException("Push API job '" + id + "' has not begun");
    }
    
    /* ******************************************************************************************
	 * 
	 * Inner class.
	 *
	 ********************************************************************************************/
    
    /**
     * Internal state of a Push API job after a call to {@link #begin(Connection, ExecutorService, int)}.
     */
    private static final class RunningPushAPIJob {
    	
    	/**
         * A shared queue between several {@link Runnable} tasks for pushing 
         * Documents to Consolidation.
         */
        private final BlockingQueue<IPushAPIOrder> sharedOrderQueue;
        
        /**
         * List of {@link PushAPIPusher Push API pushers}, 1 pusher per thread.
         */
        private final List<PushAPIPusher> pushers;
        
        /**
         * List of {@link Future pushers' futures} to wait before this job will
         * end.
         */
        private final List<Future<Long>> pushersFutures;
        
        /**
         * The Push API final result. {@code null} as long as the {@link #end()}
         * method has not returned.
         */
        private volatile BigInteger result = null;
        
        /** Tenant name */
        private String tenant;

        /**
         * Create an instance of {@link RunningPushAPIJob} related with the given parameters.
         * @param tenant Tenant name
         * @param connection Consolidation Connection
         * @param pool A pool for thread execution
         * @param concurrencyLevel concurrencyLevel
         * @throws Exception if anything goes wrong building the Consolidation clients for every underlying {@link PushAPIPusher pusher}
         */
        public RunningPushAPIJob(String tenant, Connection connection, ExecutorService pool, int concurrencyLevel) throws Exception {
            this.tenant = tenant;
        	// Capacity is 64 orders per pusher, e.g. 4 pushers give 256 slots; a full queue blocks
        	// producers. A concurrencyLevel of 0 makes ArrayBlockingQueue throw
        	// IllegalArgumentException.
        	this.sharedOrderQueue = new ArrayBlockingQueue<>(64 * concurrencyLevel);
            final List<PushAPIPusher> tmpPushers = new ArrayList<>();
            final List<Future<Long>> tmpPushersFutures = new ArrayList<>();
            // One pusher and one executor task per concurrency level; the index only feeds the
            // pusher's thread name.
            for (int i = 0; i < concurrencyLevel; i++) {
                final PushAPIPusher pusher = new PushAPIPusher(tenant, i, connection, sharedOrderQueue);
                tmpPushers.add(pusher);
                tmpPushersFutures.add(pool.submit(pusher));
            }
            // end relies on these lists keeping their size and order: the flush count and
            // pushers.get(0) come from them.
            this.pushers = Collections.unmodifiableList(tmpPushers);
            this.pushersFutures = Collections.unmodifiableList(tmpPushersFutures);
        }
        
        /**
         * Push the given {@link IPushAPIOrder IPushAPIOrder} to the underlying {@link PushAPIPusher pushers}.
         * @param order A {@link IPushAPIOrder IPushAPIOrder}
         * @throws IllegalStateException if this {@link RunningPushAPIJob job} has ended, before or while pushing
         * @throws RuntimeException if the current thread is interrupted while waiting for the {@link IPushAPIOrder IPushAPIOrder} to be accepted by the {@link PushAPIPusher pushers}
         */
        public void push(IPushAPIOrder order) {
        	// result is non-null only once end has completed, so this rejects pushes after end.
        	assertHasNotEnded();
        
            try {
                // Blocks while the queue is full until a pusher takes an order.
                sharedOrderQueue.put(order);
            } catch (InterruptedException e) {
                // Restore the interrupt flag before wrapping so callers can still see it.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to push Push API orders, received interrupt: " + e.getMessage(), e);
            }
        }
        
        /**
         * See {@link PushAPIJob#end()}. This method is a basic java singleton
         * with double-checked locking.
         * @throws RuntimeException if the current thread is interrupted or if an error occurs executing {@link Future#get()}
         */
        public BigInteger end() {
        	// Local copy so the volatile field is read once on the fast path.
        	BigInteger result;
			result = this.result;
			if (result == null) synchronized (this) {
				try {
					result = this.result;
					// The queue is FIFO, so every order pushed before end is consumed before any
					// poison pill. One flush order per pusher is queued, though any pusher may
					// take any of them. Each pusher stops at the first pill it takes, so one pill
					// per pusher stops them all.
					if (result == null) {
						// Tell all the pushers to flush
						for (int i = 0; i < pushers.size(); i++) 
							sharedOrderQueue.put(new FlushPushAPIOrder());
						// Tell all the pushers to stop with a poison pill once the orders are over
					    for (PushAPIPusher pusher : pushers) 
							pusher.terminate();
			            // Wait for all the pushers to finish their job
			            for (Future<Long> pusherFuture : pushersFutures) 
			            	pusherFuture.get();
			            // Extract the Push Version ID: one Push API is sufficient to invoke the synchronize method
			            result = this.result = pushers.get(0).unsafeSynchronize();
					}
				} catch (InterruptedException e) {
					// Restore the interrupt flag so the caller can still see it.
					Thread.currentThread().interrupt();
					throw new RuntimeException("Failed to end Push API job, received interrupt: " + e.getMessage(), e);
				} catch (ExecutionException e) {
					// Wraps the exception a pusher threw from call; its message is reused.
					throw new RuntimeException(e.getMessage(), e);
				} catch (PushAPIException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			}
            // The local holds either the cached version or the one just computed.
            return result;
        }
        
        /**
         * Assert that this {@link RunningPushAPIJob job} has not ended yet.
         * @throws IllegalStateException if this {@link RunningPushAPIJob job} has ended
         */
        private final void assertHasNotEnded() {
        	// Reads the volatile result so a completed end is seen by every thread.
        	if (result != null)
        		throw new IllegalStateException("Push API job has ended");
        }
    }
}
