package com.calnera.search.index.progressmonitor;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * Interface to monitor the partitioning progress of each dataset, by vault.
 * 
 */
public interface IDataSetProgressMonitor {

	/**
	 * Start progress reporting of a dataset
	 * 
	 * @param tenant
	 *            tenant
	 * @param vault
	 *            dataset vault
	 * @param lastModifiedDate last modified date
	 * @throws MatrixException
	 */
	public void startProgress(String tenant, String vault, String lastModifiedDate) throws MatrixException;

	/**
	 * Update progress report where long running job occurs
	 * 
	 * @param tenant
	 *            tenant
	 * @param vault
	 *            dataset vault.
	 * @param count
	 *            dataset count/position.
	 * @param status
	 *            status message
	 * @param lastModifiedDate last modified date
	 * @throws MatrixException
	 */
	public void updateProgress(String tenant, String vault, int count, String status, String lastModifiedDate) throws MatrixException;

	/**
	 * Mark this dataset as completed.
	 * 
	 * @param tenant
	 *            tenant
	 * @param vault
	 *            dataset vault.
	 * @param count
	 *            count.
	 * @param lastModifiedDate last modified date
	 * @throws MatrixException 
	 */
	public void endProgress(String tenant, String vault, int count, String lastModifiedDate) throws MatrixException;

	/**
	 * get DataSetCheckPoints for tenant and vault
	 * @param tenant
	 * @param vault
	 * @return Map of all checkpoints
	 */
	public Map<String, String> getDataSetCheckPoints(String tenant, String vault);

}
