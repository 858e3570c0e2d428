package com.calnera.search.index.iterator.partition;

import com.calnera.search.Log;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An {@link AsyncTaskExecutor} can execute a crawler task asynchronously.
 *
 */
public class AsyncTaskExecutor {

    private final AbstractCrawlerTask<Long> task;

    private final ExecutorService executor;

    /**
     * Constructor.
     *
     * @param tenant
     *            the tenant of the task.
     * @param task
     *            The task to perform.
     * @param execType
     *            The thread pool execution type.
     */
    public AsyncTaskExecutor(
            String tenant,
            AbstractCrawlerTask<Long> task,
            SXIThreadPoolExecutor.ExecutorType execType) {

        this.task = Objects.requireNonNull(task, "task");
        // The defaults of 1 thread and a queue of 50 are passed with execType and tenant to the
        // SXIThreadPoolExecutor helpers. The values they return are what size the pool.
        this.executor = SXIThreadPoolExecutor.getExecutor(
                tenant,
                SXIThreadPoolExecutor.setNumberOfThreads(
                        execType,
                        1,
                        tenant),
                SXIThreadPoolExecutor.setThreadPoolQueueSize(
                        execType,
                        50,
                        tenant),
                execType);
    }

    /**
     * Execute the crawler task asynchronously.
     */
    public Future<Long> execute() {
        // Each call submits the same task instance again. The Future carries its Long result or
        // its exception.
        return executor.submit(task);
    }

    /**
     * Terminates the thread pool of the ExecutorService instance.
     */
    public void terminate() {

        // Stop accepting new submissions. A task that is already running keeps going.
        executor.shutdown();
        try {
            // Only a 10 ms grace period. A task still running after that is interrupted through
            // shutdownNow().
            if (!executor.awaitTermination(10, TimeUnit.MILLISECONDS)) {

                executor.shutdownNow();

                // Wait up to 60 s for the interrupted task to stop. If it ignores interruption,
                // only a warning is logged and its thread may keep running.
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    Log.BLOGGER.warn(Log.getTenantMarker(), "Producer pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // If interrupted while waiting, interrupt the pool threads right away and restore this
            // thread's interrupt flag for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
