package com.calnera.search.index.multimql;

import matrix.db.Context;

/**
 * Interface to initialize Index MQL Process objects.
 * 
 */
public interface IMQLProcessInitializer {

	/**
	 * Build MQL Process
	 * 
	 * @param context
	 * @param helper
	 * @param maxHeap
	 *            max heap size to use
	 * @return IMQLProcess implementation
	 * @throws Exception
	 */
	public IMQLProcess initialize(Context context, IMQLProcessHelper helper, int maxHeap) throws Exception;

}
