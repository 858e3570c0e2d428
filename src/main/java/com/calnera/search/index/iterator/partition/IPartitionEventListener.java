package com.calnera.search.index.iterator.partition;

import com.calnera.search.index.iterator.LatticeObject;

import java.util.List;

/**
 * Basic Event Listener.
 * 
 */
public interface IPartitionEventListener {

    /**
     * Called when the event handled is successful.
     * 
     * @param records list of records for this success
     */
    public abstract void onSuccess(List<LatticeObject> records);

    /**
     * Called when the method fails to be processed.
     * 
     * @param records list of records for this failure,
     * @param e the cause of the failure
     */
    public abstract void onFailure(List<LatticeObject> records, Throwable e);
}
