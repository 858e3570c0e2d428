/*
 * Holds one chunk of records to be loaded and lets a loading thread hand its outcome to a waiting
 * reader. A ReentrantLock and its condition guard two volatile slots, a result and a failure
 * cause. getResult waits on the condition until either slot is set, and setSuccess or setFailure
 * fills one slot and wakes all waiters. Completing a promise that is already done throws
 * IllegalStateException.
 */
package com.calnera.search.index.iterator;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * Default records promise.
 */
public class RecordsPromise implements IRecordsPromise {

    private final int id;
    private final List<LatticeObject> promisedRecords;

    // The result provided by the consumers. A null result means that the promised records have not yet been processed
    private final Lock resultLock;
    /**
     * Signalled on completion; waiters in getResult recheck both slots after each wake-up.
     */
    private final Condition notDoneCond;
    private volatile Result result;
    private volatile Throwable failureCause;

    /**
     *
     * @param id the promise id
     * @param promisedRecords the records to be loaded, must not be empty
     */
    public RecordsPromise(int id, List<LatticeObject> promisedRecords) {
        super();
        // lock
        this.resultLock = new ReentrantLock();
        this.notDoneCond = resultLock.newCondition();
        this.result = null;
        this.failureCause = null;
        // A null list throws NullPointerException and an empty one IllegalArgumentException, so
        // every promise covers at least one record.
        Objects.requireNonNull(promisedRecords, "promisedRecords");
        if (promisedRecords.isEmpty()) {
            throw new IllegalArgumentException("empty promisedRecords");
        }
        this.id = id;
        // Read-only view over the caller's list, not a copy, so changes to the backing list show
        // through.
        this.promisedRecords = Collections.unmodifiableList(promisedRecords);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getPromisedRecordsIdsAsString() {
        // Joins the object ids with commas; for example, ids a, b and c give "a,b,c".
        return promisedRecords.stream().map(LatticeObject::getObjectID).collect(Collectors.joining(","));
    }

    @Override
    public List<LatticeObject> getPromisedRecords() {
        return promisedRecords;
    }

    /**
     * Returns the results
     */
    @Override
    public Result getResult() throws InterruptedException, ExecutionException {
        resultLock.lock();
        try {
            // checking state (must be surrounded by a lock)
            Throwable cause = this.failureCause;
            Result outcome = this.result;
            // The loop guards against spurious wake-ups and exits once either slot is set.
            while (outcome == null && cause == null) {
                notDoneCond.await();
                cause = this.failureCause;
                outcome = this.result;
            }
            // A failure is checked before the result; an Error is rethrown unchanged, and anything
            // else is wrapped in ExecutionException.
            if (cause != null) {
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new ExecutionException(cause);
            }
            return outcome;
        } finally {
            resultLock.unlock();
        }
    }

    @Override
    public boolean isDone() {
        // Reads the volatile slots without taking the lock.
        return result != null || failureCause != null;
    }

    @Override
    public boolean isSuccess() {
        return result != null && failureCause == null;
    }

    @Override
    public void setSuccess(com.calnera.search.index.impl.Record[] records) {
        // The total defaults to the array length and the failure list to empty.
        setSuccess(records.length, records, Collections.emptyList());
    }

    @Override
    public void setSuccess(com.calnera.search.index.impl.Record[] records, List<Throwable> loadingFailures) {
        setSuccess(records.length, records, loadingFailures);
    }

    @Override
    public void setSuccess(int total, com.calnera.search.index.impl.Record[] records, List<Throwable> loadingFailures) {
        // A promise that already succeeded or failed cannot be completed again; this throws
        // IllegalStateException.
        if (isDone()) {
            throw new IllegalStateException("Already done");
        }
        resultLock.lock();
        try {
            // Set while the lock is held, so a getResult waiter cannot miss the signal between its
            // check and its await.
            this.result = new Result(total, records, loadingFailures);
            notDoneCond.signalAll();
        } finally {
            resultLock.unlock();
        }
    }

    @Override
    public void setFailure(Throwable cause) {
        if (isDone()) {
            throw new IllegalStateException("Already done");
        }
        resultLock.lock();
        try {
            // With a null cause isDone stays false, and getResult waiters go back to waiting.
            this.failureCause = cause;
            notDoneCond.signalAll();
        } finally {
            resultLock.unlock();
        }
    }
}
