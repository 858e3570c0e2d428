package com.calnera.search.indexing.push;

import com.calnera.search.Log;
import com.calnera.search.index.config.Connection;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A Push API service.
 * Callers use this service to push {@link IPushAPIOrder} concurrently and to
 * terminate or start a new {@link PushAPIJob Push API job}.
 *
 */
public class PushAPIService implements Closeable {
    
    private final Connection connectionConfig;
    /**
     * Determine the number of {@link PushAPIPusher pushers} created for every
     * {@link PushAPIJob job}.
     */
    private final int concurrencyLevel;
    private final ExecutorService pusherExecutorSvc;
    /**
     * Read lock for pushes and write lock for endJob: many producers push at once, but none pushes
     * while a job ends.
     */
    private final ReentrantReadWriteLock pushRWLock = new ReentrantReadWriteLock();
    private String tenant;
    
    /**
     * The job currently receiving orders, {@code null} when none has started.
     * Volatile because it is read outside the synchronized sections.
     */
    private volatile PushAPIJob currentJob = null;
    /**
     * Guards only the change of the closed flag, so shutdown runs once.
     */
    private final Object closeLock = new Object();
    /** Indicate that this {@link PushAPIService} has been closed */
    private volatile boolean closed = false;
    
    /**
     * Create an instance of {@link PushAPIService} related to the given parameters.
     * @param tenant Tenant's name
     * @param connectionConfig A Search connection configuration
     * @param concurrencyLevel number of {@link PushAPIPusher pushers} created for every {@link PushAPIJob job}.
     * @throws Exception if the service cannot be created
     */
    public PushAPIService(String tenant, Connection connectionConfig, int concurrencyLevel) throws Exception {
        this.tenant = tenant;
        this.connectionConfig = connectionConfig;
        this.concurrencyLevel = concurrencyLevel;
        // One thread per pusher: each pusher task holds a thread until poisoned, and each job
        // submits concurrencyLevel tasks.
        this.pusherExecutorSvc = Executors.newFixedThreadPool(concurrencyLevel);
    }
    
    /**
     * Pass the given {@link IPushAPIOrder} into the current running {@link PushAPIJob job}.
     * @param order A {@link IPushAPIOrder}
     * @throws InterruptedException if the current thread is interrupted when trying to push he given {@link  IPushAPIOrder}
     */
    public void push(final IPushAPIOrder order) throws InterruptedException {
        // Rejects pushes once close has set the flag.
        assertNotClosed();
        
        // Pushing into a job must be mutually exclusive with creating a new
        // job. However, pushing must not be exclusive with others pushes.
        final Lock l = pushRWLock.readLock();
        l.lock();
        try {
            PushAPIJob job = this.currentJob;
            // Jobs start lazily on the first push after construction or after endJob.
            if (job == null) {
                // Others may be pushing concurrently, so the job creation
                // must be synchronized
                synchronized (this) {
                    job = this.currentJob;
                    if (job == null) {
                        job = new PushAPIJob(tenant);
                        job.begin(connectionConfig, pusherExecutorSvc, concurrencyLevel);
                        currentJob = job;
                    }
                }
            }
            // Held under the read lock, so endJob cannot end or replace this job between the fetch
            // and the push.
            job.push(order);
        } finally {
            l.unlock();
        }
    }
    
    /**
     * End the current running {@link PushAPIJob Push API job}.
     * @return "Push Unit Version"
     */
    public BigInteger endJob() {
        BigInteger result = null;
        final Lock l = pushRWLock.writeLock();
        l.lock();
        try {
            synchronized (this) {
                // With no job, an empty one is started and ended at once, so endJob always returns
                // a version.
                if (currentJob == null) {
                    final PushAPIJob job = new PushAPIJob(tenant);
                    job.begin(connectionConfig, pusherExecutorSvc, concurrencyLevel);
                    currentJob = job;
                }
                result = currentJob.end();
                // Cleared so the next push starts a new job with fresh pushers.
                currentJob = null;
            }
        } finally {
            l.unlock();
        }
        return result;
    }
    
    /**
     * Close this {@link PushAPIService service}.
     * @throws IOException never thrown
     */
    @Override
    public void close() throws IOException {
        synchronized (closeLock) {
            if (closed)
                return;
            closed = true;
        }
        pusherExecutorSvc.shutdown();
        try {
            // Waits up to 60 s, then interrupts the pushers with shutdownNow and waits 60 s more;
            // pushers exit on interrupt.
            if (!pusherExecutorSvc.awaitTermination(60, TimeUnit.SECONDS)) {
                pusherExecutorSvc.shutdownNow();
                if (!pusherExecutorSvc.awaitTermination(60, TimeUnit.SECONDS))
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Push API Pusher executor pool did not terminate, timeout has been reached");
            }
        } catch (InterruptedException ie) {
            pusherExecutorSvc.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Assert that this {@link PushAPIService} has not been closed.
     * @throws IllegalStateException if this service has been closed
     */
    private void assertNotClosed() {
        if (closed)
            throw new IllegalStateException("Push API service has been closed");
    }
}
