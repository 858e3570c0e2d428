package com.calnera.search.index.iterator.interfaces;

import matrix.util.MatrixException;

/**
 * Producer-consumer model, consumer<br>
 * Generic parameter is the type returned when starting up the consumer
 */
public interface IConsumer<T> {
    /**
     * Starts up the consumer pool
     * 
     * @throws InterruptedException
     *             thrown when the consumer thread is forced to
     *             terminate
     */
    public T startUpConsumer() throws InterruptedException;

    /**
     * Stops the consumer pool
     * 
     * @throws MatrixException
     *             thrown when the consumer fails to be properly
     *             terminated
     */
    public void shutDownConsumer() throws MatrixException;
}
