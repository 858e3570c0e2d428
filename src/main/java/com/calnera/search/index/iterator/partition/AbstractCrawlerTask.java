package com.calnera.search.index.iterator.partition;

import java.util.concurrent.Callable;

/**
 * Base class for all Crawler tasks.
 *
 * @param <T>
 *            The task return object type.
 */
public abstract class AbstractCrawlerTask<T extends Object> implements Callable<T> {

    /** The tenant on which to run the task. */
    String tenant;

    /**
     * {@inheritDoc}
     */
    @Override
    public final T call() throws Exception {
        // This is final so every subclass runs through processTask(). Exceptions reach the
        // executor unchanged. The package-private tenant field is set by subclasses such as
        // AbstractDataSetTask.
        return processTask();
    }

    /**
     * Process the crawler task logic for a given tenant. Any checked exception thrown by this
     * method will be rethrown. Any InterruptedException thrown by this method will also set thread
     * interrupted status.
     *
     * @return The processed task object.
     * @throws Exception
     *             any exception to rethrow.
     */
    protected abstract T processTask() throws Exception;
}
