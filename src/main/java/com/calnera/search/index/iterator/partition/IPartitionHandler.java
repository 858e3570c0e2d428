package com.calnera.search.index.iterator.partition;

/**
 * Behavior for the Partitions.
 * 
 */
public interface IPartitionHandler {
    /**
     * mechanism for when a partition is processed. Specific to each implementation.
     * 
     * @throws Exception an error has occured
     */
    public void processPartition() throws Exception;

    /**
     * mechanism to do once the partition is done processing once all the pages are selected. Specific to each implementation.
     * 
     * @throws Exception an error has occured
     */
    public void onEnd() throws Exception;
}
