package com.calnera.search.index.impl.postvalidator;

import com.calnera.search.Log;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Validates that the posts of documents and checkpoints to CloudView succeeded. Each post future is examined
 * on the tenant's post success validator thread pool; a failed, timed out or empty post clears the success
 * flag reported by {@link #isPostSuccessful()}.
 */
public class PostSuccessValidator {

    private static final long POST_TIMEOUT_MINUTES = 5;

    private final String tenant;

    private volatile boolean postSuccessful = true;

    /** The listener building the success/error partitions of the data set being indexed */
    private volatile PartitionListenerTask partitionListenerTask;

    public PostSuccessValidator(final String tenant) {
        this.tenant = tenant;
    }

    /**
     * @return the futures of the examinations submitted so far
     */
    public List<Future<?>> getPostSuccessValidatorFutures() {
        return getExecutor().getFutures();
    }

    /**
     * Examines, in the background, the post of a list of documents: it succeeded if the future
     * answers true without exception.
     *
     * @param future the future of the post
     */
    public void examineCVDocPostSuccess(final Future<Boolean> future) {
        final SXIThreadPoolExecutor executor = getExecutor();
        addExamination(executor, executor.run(() -> {
            boolean success = false;
            try {
                success = Boolean.TRUE.equals(future.get(POST_TIMEOUT_MINUTES, TimeUnit.MINUTES));
            } catch (TimeoutException e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant),
                        "Timeout while posting documents to CV! Waited {} minutes on tenant:{}!", POST_TIMEOUT_MINUTES, tenant);
            } catch (InterruptedException e) {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Interrupted while examining a document post on tenant:{}", tenant, e);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while posting documents to CV on tenant:{}!", tenant, e);
            }
            recordResult(success, "CV Doc Post");
        }), "CV Doc Post");
    }

    /**
     * Examines, in the background, the post of a checkpoint: it succeeded if the future answers a
     * non-zero row id without exception.
     *
     * @param future the future of the checkpoint post
     */
    public void examineCheckPointPostSuccess(final Future<BigInteger> future) {
        final SXIThreadPoolExecutor executor = getExecutor();
        addExamination(executor, executor.run(() -> {
            boolean success = false;
            try {
                final BigInteger rowId = future.get(POST_TIMEOUT_MINUTES, TimeUnit.MINUTES);
                success = rowId != null && rowId.signum() != 0;
            } catch (TimeoutException e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant),
                        "Timeout while posting checkpoints to CV! Waited {} minutes on tenant:{}!", POST_TIMEOUT_MINUTES, tenant);
            } catch (InterruptedException e) {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Interrupted while examining a checkpoint post on tenant:{}", tenant, e);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while posting checkpoints to CV on tenant:{}!", tenant, e);
            }
            recordResult(success, "CV Checkpoint Post");
        }), "CV Checkpoint Post");
    }

    /**
     * @return false as soon as one examined post failed
     */
    public boolean isPostSuccessful() {
        return postSuccessful;
    }

    /**
     * Registers the listener building the success/error partitions of the data set being indexed.
     *
     * @param partitionListenerTask the partition listener
     */
    public void buildSuccessErrorPartition(final PartitionListenerTask partitionListenerTask) {
        this.partitionListenerTask = partitionListenerTask;
    }

    /**
     * @return true if the success/error partitions are built by a registered partition listener
     */
    public boolean isBuildSuccessErrorPartition() {
        return partitionListenerTask != null;
    }

    private void addExamination(final SXIThreadPoolExecutor executor, final Future<?> examination, final String what) {
        if (examination == null) {
            // the examination could not be scheduled: the post cannot be confirmed
            recordResult(false, what);
        } else {
            executor.addFuture(examination);
        }
    }

    private synchronized void recordResult(final boolean success, final String what) {
        if (!success) {
            postSuccessful = false;
            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "{} failed on tenant:{}!", what, tenant);
        }
    }

    private SXIThreadPoolExecutor getExecutor() {
        return SXIThreadPoolExecutor.getExecutor(tenant,
                SXIThreadPoolExecutor.setNumberOfThreads(SXIThreadPoolExecutor.ExecutorType.CVPOST_SUCCESS_VALIDATOR, 1, tenant),
                SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.CVPOST_SUCCESS_VALIDATOR, 1000, tenant),
                SXIThreadPoolExecutor.ExecutorType.CVPOST_SUCCESS_VALIDATOR);
    }
}
