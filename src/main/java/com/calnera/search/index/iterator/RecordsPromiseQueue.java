/*
 * Bounded FIFO of record promises passed between threads, with a shared poison marker that can be
 * queued to signal the end of the stream. put and take block on a full or empty queue. Readers
 * test each taken promise with isPoison before using it.
 */
package com.calnera.search.index.iterator;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;

/**
 *
 * Default implementation that allows asynchronous processing of records
 */
public class RecordsPromiseQueue {

    /**
     * One marker shared by every queue; isPoison needs this exact instance, because Poison keeps
     * Object's identity equals.
     */
    private static final IRecordsPromise POISON = new Poison();

    private final BlockingQueue<IRecordsPromise> queue;

    /**
     *
     * @param capacity the maximum number of queued promises
     */
    public RecordsPromiseQueue(int capacity) {
        super();
        // Capacity must be at least 1, or ArrayBlockingQueue throws IllegalArgumentException; null
        // promises are rejected with NullPointerException.
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    public void put(IRecordsPromise promise) throws InterruptedException {
        queue.put(promise);
    }

    public IRecordsPromise take() throws InterruptedException {
        return queue.take();
    }

    /**
     * Queues the marker that signals the end of the promises
     */
    public void poison() throws InterruptedException {
        // Blocks like any put when the queue is full, so the marker lands after every promise
        // already queued.
        put(POISON);
    }

    public boolean isPoison(IRecordsPromise promise) {
        // Called on POISON, so a null argument returns false rather than throwing.
        return POISON.equals(promise);
    }

    private static final class Poison implements IRecordsPromise {

        @Override
        public int getId() {
            // The only member that answers; every other method throws
            // UnsupportedOperationException, so using the marker as a real promise fails.
            return Integer.MIN_VALUE;
        }

        @Override
        public List<LatticeObject> getPromisedRecords() {
            throw new UnsupportedOperationException("poison");
        }

        @Override
        public Result getResult() throws InterruptedException, ExecutionException {
            throw new UnsupportedOperationException("poison");
        }

        @Override
        public boolean isDone() {
            throw new UnsupportedOperationException("poison");
        }

        @Override
        public boolean isSuccess() {
            throw new UnsupportedOperationException("poison");

        }

        @Override
        public void setSuccess(com.calnera.search.index.impl.Record[] records) {
            throw new UnsupportedOperationException("poison");
        }

        @Override
        public void setSuccess(com.calnera.search.index.impl.Record[] records, List<Throwable> loadingFailures) {
            throw new UnsupportedOperationException("poison");
        }

        @Override
        public void setSuccess(int total, com.calnera.search.index.impl.Record[] records, List<Throwable> loadingFailures) {
            throw new UnsupportedOperationException("poison");
        }

        @Override
        public void setFailure(Throwable cause) {
            throw new UnsupportedOperationException("poison");
        }

        @Override
        public String getPromisedRecordsIdsAsString() {
            throw new UnsupportedOperationException("poison");
        }
    }
}
