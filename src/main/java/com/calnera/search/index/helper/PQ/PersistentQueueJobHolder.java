package com.calnera.search.index.helper.PQ;

/**
* 
* @see PersistentQueue
*/

public final class PersistentQueueJobHolder {
	/**
	 * <code>_jobID</code> id of the job, the name of its job file 
	 */
	public final String _jobID;
	
	/**
	 * <code>_obj</code> object stored in the job 
	 */
	public final Object _obj;
	
	/**
	 * Package-private, so only code in this package can create holders.
	 */
	PersistentQueueJobHolder(String jobID, Object obj) {
		_jobID = jobID;
		_obj = obj;
	}
}
