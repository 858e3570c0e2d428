package com.calnera.search.index.impl;

/**
 * An object holder for a persistent queue job
 *
 */
public final class PersistentQueueJobHolder
{
     /**
      * The ready file name including its prefix, not the id given to add.
      */
     public final String _jobID;
     public final Object _obj;

     /**
      * Create a PersistentQueueJobHolder with a job ID and object
      * @param jobID Job file name
      * @param obj Job Object
      */
     PersistentQueueJobHolder(String jobID,Object obj){
          _jobID = jobID;
          _obj = obj;
     }
}
