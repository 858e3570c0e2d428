package com.calnera.search.index.iterator.interfaces;

import matrix.util.MatrixException;

/**
 * Producer-consumer model, producer
 */
public interface IProducer {
    /**
     * Thereshold used to know whether the input is low or high priority when there are multiple SQL queries
     */
    public static final int SQLIZE_TYPES_LIMIT = 250;
    
    /**
     * The low priority partitions contain input that should be sent as one input event to the CV API
     * (one call for the whole set of IDs). The normal partitions are sent as multiple smaller input events
     */
    public static final String LOW_PRIORITY_TYPES_PARTITION = "low";
    
    /**
     * Fixed scope marker shared by all producers. Any code that compares against this text depends
     * on its exact value, so changing it changes what it matches.
     */
    public static final String SCOPE_ALL = "scope:ALL";
    
    
    /**
     * Starts up the producer
     * 
     * @throws MatrixException
     *             thrown the producer fails to be started
     */
    public void startUpProducer() throws MatrixException;

    /**
     * Stops the producer
     * 
     * @throws MatrixException
     *             thrown the producer fails to be stopped
     */
    public void shutDownProducer() throws MatrixException;
}
