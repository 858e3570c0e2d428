package com.calnera.search.exception;

import org.slf4j.Logger;

public final class ExceptionHandler {


	private ExceptionHandler(){}
	/**
	 * Returns new instance of ExceptionHandler.
	 * @return
	 */
	public static ExceptionHandler getNewHandler() {
		return new ExceptionHandler();
	}
	
	/**
	 * Reports given exception for further action to be executed.
	 * @param report
	 * @param callback
	 */
	public void  report(ExceptionReport report, IExceptionCallback callback) {
		// Only IndexingDataLoadingException reports are acted on; a report with any other
		// exception type is dropped without a callback.
		if (report.getException() instanceof IndexingDataLoadingException){
			dataLoadingException(report,callback);
		}	
	}
	/**
	 * Performs actions if data loading exception is thrown
	 * @param report
	 * @param callback
	 */
	private void dataLoadingException(ExceptionReport report,IExceptionCallback callback){
		// A retry is requested only when the report carries at least two IDs; a report with one ID
		// or none gets no callback.
		if (report.getIDs().length > 1) {
			callback.retry(report, 1, null);
		}
	}
	/**
	 * Performs actions if config parser exception is thrown
	 * @param report
	 * @param callback
	 */
	private void configParserException(ExceptionReport report, IExceptionCallback callback, Logger logger) {
		
	}
}
