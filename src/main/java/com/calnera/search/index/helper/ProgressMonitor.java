package com.calnera.search.index.helper;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * This interface provide the methods to update current indexing progress from one indexing operation and 
 * allow all indexing operations to record simple statistics across time.
 *
 */
public interface ProgressMonitor {
	/**
	 * Begin operation progress
	 * @param op the indexing operation type
	 * @throws MatrixException in error cases
	 */
	void beginOperationProgress(IndexingOperation op) throws MatrixException;
	
	/**
	 * Set operation progress without details
	 * By default, no details is provided
	 * @param op the indexing operation type
	 * @param operation the operation name (a MessageProvider message - indexing.key)
	 * @param value the progress value (between 0->100, -1 when no progress indicator needed) 
	 * @return false if interruption was requested
	 * @throws MatrixException in error cases
	 */
	default boolean setOperationProgress(IndexingOperation op, String operation, int value) throws MatrixException {
		// Delegates with empty details rather than null. The value is 0 to 100, or -1 when no
		// progress indicator is needed. A false return means an interruption was requested, and
		// callers are expected to stop the current operation instead of continuing to report
		// progress.
		return setOperationProgress(op, operation, value, "");
	}
	
	/**
	 * Set operation progress with some details
	 * @param op the indexing operation type
	 * @param operation the operation name (a MessageProvider message - indexing.key)
	 * @param progress the progress value (between 0->100, -1 when no progress indicator needed)
	 * @param details Additional details about the operation.
	 * @return false if interruption was requested
	 * @throws MatrixException in error cases
	 */
	boolean setOperationProgress(IndexingOperation op, String operation, int progress, String details) throws MatrixException;
	
	/**
	 * End operation progress
	 * @param op the indexing operation
	 * @param operation the operation name (a MessageProvider message - indexing.key)
	 * @param value should be 100 if successful operation - always the real value if an error happen
	 * @param isSuccess true is operation is successful
	 * @throws MatrixException in error cases
	 */
	void endOperationProgress(IndexingOperation op, String operation, int value, boolean isSuccess) throws MatrixException;
	
	/**
	 * Check for an external interruption of indexing 
	 * @param operation the operation name (a MessageProvider message - indexing.key)
	 * @param doThrowExceptionIfInterrupted optional behavior to throw an InterruptedException
	 * @return true is operation has been interrupted
	 * @throws MatrixException InterruptedException when the interruption needs to be handled somewhere else
	 */
	boolean checkForInterruption(String operation, boolean doThrowExceptionIfInterrupted) throws MatrixException;
	
////////
//// statistics methods
////////
	/**
	 * Record a new statistic
	 * @param name - name of the statistic to record
	 * @param value - value of the statistic to record
	 * @throws MatrixException
	 */
	void setIndexingStats(String name, String value) throws MatrixException;
	
	/**
	 * Get one statistic by name
	 * @param statisticName
	 * @param returnAllStatistics if true, force to return all statistics in case of statistic name not found
	 * @return the value or all statistics
	 * @throws Exception if statistic not found, distributed indexing on host not found  
	 */
	String getIndexingStats(String statisticName, boolean returnAllStatistics) throws Exception;
	
	/**
	 * Enumerate distributed indexing statistics
	 * @param clean
	 * @return the statistics by name
	 * @throws Exception if distributed indexing on host not found  
	 */
	Map<String, String> enumerateIndexingStats(boolean clean) throws Exception;
}
