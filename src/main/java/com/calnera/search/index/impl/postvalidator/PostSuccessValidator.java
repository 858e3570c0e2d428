/*
 * Watches the outcome of each document and checkpoint post by submitting a watcher task per post
 * to a single-threaded executor obtained for this tenant. Each watcher waits up to five minutes on
 * the post's future and folds its outcome into one volatile flag with a logical AND. Because the
 * flag starts true and is only ever ANDed, one failed post keeps isPostFailed true for the rest of
 * this instance's life. Every method that needs the pool fetches it through the same tenant and
 * executor type, so watchers, getPostSuccessValidatorFutures and close all act on that one pool.
 * The partition listener is only stored and tested for presence here.
 */
package com.calnera.search.index.impl.postvalidator;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;

/**
 * Validates that the posting of a doc/checkpoint to CV was a success and if it
 * fails clears the shared success flag reported by isPostFailed().
 */
public class PostSuccessValidator implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostSuccessValidator.class);

    private final String tenant;

    /**
     * Starts true and is written only by watcher tasks as (outcome && current value), so once it
     * turns false no later success can set it back.
     */
    private volatile boolean isPostSuccessful = true;

    /** The listener building the success/error partitions of the data set being indexed */
    private volatile PartitionListenerTask partitionListenerTask;

    public PostSuccessValidator(final String tenant) {
        this.tenant = tenant;
    }

    /**
     * Retrieve the Future tasks of the Post Success Validator Executor
     * 
     * @return
     */
    public List<Future<?>> getPostSuccessValidatorFutures() {

        // The null check fails fast with a message naming the pool if the executor lookup returns
        // null.
        final SXIThreadPoolExecutor executor = Objects.requireNonNull(getPostValidatorExecutorInstance(),
                "Post Success Validator Threadpool");
        return executor.getFutures();
    }

    /**
     * Verify that all the Doc Post to CV are a success be examining the future =
     * boolean true (and no exceptions)
     * 
     * @param future
     */
    public void examineCVDocPostSuccess(final Future<Boolean> future) {
        final SXIThreadPoolExecutor executor = Objects.requireNonNull(getPostValidatorExecutorInstance(),
                "Post Success Validator Threadpool");
        // The watcher's own Future is registered with the executor, so callers can await every
        // watcher through getPostSuccessValidatorFutures.
        executor.addFuture(executor.submit(new Runnable() {

            @Override
            public void run() {
                boolean success = true;
                try {
                    success = future.get(5, TimeUnit.MINUTES);
                } catch (TimeoutException toe) {
                    success = false;
                    LOGGER.error(
                            "Timeout Exception while posting documents/checkpoints to CV! Waited 5 minutes on tenant:{}!",
                            tenant);
                } catch (InterruptedException ie) {
                    // On interrupt, success stays true, so an interrupted wait is not counted as a
                    // failed post; the interrupt status is restored for the pool thread.
                    LOGGER.warn("Interrupted Exception", ie);
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ee) {
                    success = false;
                    LOGGER.error("Execution Exception while posting documents/checkpoints to CV on tenant:{}!", tenant,
                            ee);
                } finally {
                    // Sits in finally so every exit path contributes; for example, a true outcome
                    // ANDed with an earlier false still leaves false.
                    isPostSuccessful = (success && isPostSuccessful);
                    if (!success) {
                        LOGGER.warn("CV Doc Post failed on tenant:{}!", tenant);
                    }
                }
            }
        }));
    }


    /**
     * Verify that checkpoint Post to CV is a success be examining the future = BigInteger
     * number (and no exceptions)
     * 
     * @param future
     */
    public void examineCheckPointPostSuccess(final Future<BigInteger> future) {
        final SXIThreadPoolExecutor executor = Objects.requireNonNull(getPostValidatorExecutorInstance(),
                "Post Success Validator Threadpool");
        executor.addFuture(executor.submit(new Runnable() {

            @Override
            public void run() {

                BigInteger rowId = null;
                // Used as a flag, with 1 meaning success and 0 meaning failure.
                int success = 1;
                try {
                    rowId = future.get(5, TimeUnit.MINUTES);

                    // A null row id or a row id equal to zero counts as a failed checkpoint post;
                    // for example, a returned 0 sets success to 0 and clears the shared flag.
                    if (rowId == null || rowId.compareTo(BigInteger.ZERO) == 0) {
                        success = 0;
                    }
                } catch (TimeoutException toe) {
                    success = 0;
                    LOGGER.error(
                            "Timeout Exception while posting documents/checkpoints to CV! Waited 5 minutes on tenant:{}!",
                            tenant);
                } catch (InterruptedException ie) {
                    LOGGER.warn("Interrupted Exception", ie);
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ee) {
                    success = 0;
                    LOGGER.error("Execution Exception while posting documents/checkpoints to CV on tenant:{}!", tenant,
                            ee);
                } finally {
                    isPostSuccessful = (success != 0 && isPostSuccessful);
                    if (success == 0) {
                        LOGGER.warn("CV Checkpoint Post failed on tenant:{}!", tenant);
                    }
                }
            }
        }));
    }

    public boolean isPostFailed() {
        return !isPostSuccessful;
    }

    public boolean isPostSuccessful() {
        return isPostSuccessful;
    }

    /**
     * Once a non-null listener is stored here, isBuildSuccessErrorPartition returns true.
     */
    public void buildSuccessErrorPartition(final PartitionListenerTask partitionListenerTask) {
        this.partitionListenerTask = partitionListenerTask;
    }

    public boolean isBuildSuccessErrorPartition() {
        return partitionListenerTask != null;
    }

    private SXIThreadPoolExecutor getPostValidatorExecutorInstance() {
        // Requests a pool of one thread, and setThreadPoolQueueSize receives this executor type,
        // 1000 and the tenant to produce the queue size passed in.
        return SXIThreadPoolExecutor.getExecutor(tenant, 1, SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.CVPOST_SUCCESS_VALIDATOR, 1000, tenant), SXIThreadPoolExecutor.ExecutorType.CVPOST_SUCCESS_VALIDATOR);
    }

    /**
     * Shutdown the Post Validator Executor
     */
    @Override
    public void close() {
        final SXIThreadPoolExecutor executor = Objects.requireNonNull(getPostValidatorExecutorInstance(),
                "Post Success Validator Threadpool");
        // Shutdown is requested by tenant and executor type, the same keys used to obtain the
        // pool.
        SXIThreadPoolExecutor.shutDownExecutor(tenant, SXIThreadPoolExecutor.ExecutorType.CVPOST_SUCCESS_VALIDATOR, executor);
    }
}
