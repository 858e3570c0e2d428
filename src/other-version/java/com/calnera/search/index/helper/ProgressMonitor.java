package com.calnera.search.index.helper;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * Callbacks for an indexing run. An operation is begun, has its progress reported and is then
 * ended. The progress and interruption methods return true when the run should stop.
 */
public interface ProgressMonitor
{
	/**
	 * Marks the beginning of an operation
	 */
	void beginOperationProgress(final IndexingOperation op) throws MatrixException;

	/**
	 * Reports the progress within an operation
	 *
	 * @return true if this operation should be interrupted
	 */
	default boolean setOperationProgress(final IndexingOperation op, final String progressPercentText, int itemsProcessed) throws MatrixException
	{
		// This overload forwards an empty hint, so implementations only have to provide the
		// four-argument form.
		return setOperationProgress(op, progressPercentText, itemsProcessed, "");
	}

	/**
	 * Reports the progress within an operation
	 *
	 * @return true if this operation should be interrupted
	 */
	boolean setOperationProgress(final IndexingOperation op, final String progressPercentText, int itemsProcessed, String progressHint) throws MatrixException;

	/**
	 * Marks the ending of an operation
	 */
	void endOperationProgress(final IndexingOperation op, final String indexName, int itemsProcessed, boolean wasCanceled) throws MatrixException;

	/**
	 * Reports the progress within an index
	 *
	 * @return true if this operation should be interrupted
	 */
	boolean checkForInterruption(final String progressPercentText, final String label, boolean wasCanceled) throws MatrixException;

	void setIndexingStats(String field, String value, String message) throws MatrixException;

    String getIndexingStats(final String vault, final String field, final boolean readCache) throws Exception;

    Map<String, String> enumerateIndexingStats(final boolean readCache) throws Exception;
}
