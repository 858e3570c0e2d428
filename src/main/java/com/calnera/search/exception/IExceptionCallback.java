package com.calnera.search.exception;

/**
 * ExceptionHandler passes the whole report as the first argument to retry.
 */
public interface IExceptionCallback {
	/**
	 * Triggers retry parameters
	 * @param report
	 * @param maxCount
	 * @param params
	 */
	public void retry(Object report, int maxCount, Object [] params);
	/**
	 * Performs forced termination on filefetch service
	 */
	public void terminate();

}
