package com.calnera.search.index.helper;

/**
 * Used by <code>IndexingEngine</code> and <code>IndexingUtils</code> to identify current operation
 * for updating indexing progress
 *
 */
public final class IndexingOperation {
	/**
	 * All three fields are set once in the constructor and are never changed. The constructor
	 * stores its arguments as given, with no null check, so callers must supply the start date for
	 * full indexing.
	 */
	private final boolean fullIndexP;
	private final String startDateTimeInMatrixFormat;
	private final String vault;
	
	/**
	 * Constructor of Indexing Operation
	 * @param isFullIndex the current indexing operation is full indexing - for vault checkpoint
	 * @param startDate the start date in MX format - mandatory in full indexing case 
	 * @param vaultCheckPointName the checkpoint name for full indexing - optional
	 */
	public IndexingOperation(boolean isFullIndex, String startDate, String vaultCheckPointName) {
		fullIndexP = isFullIndex;
		startDateTimeInMatrixFormat = startDate;
		vault = vaultCheckPointName;
	}
	
	public boolean isFullIndexP() {
		return fullIndexP;
	}
	
	public String getStartDateTimeInMatrixFormat() {
		return startDateTimeInMatrixFormat;
	}
	
	/**
	 * Returns the checkpoint name to save the indexing progress. 
	 * The checkpoint will contain startDateTimeInMatrixFormat record.
	 * The checkpoint could only be saved - for successful operations - for the vault.
	 * @return vaultCheckPointName the checkpoint name
	 */
	public String getVaultCheckPointName() {
		return vault;
	}
}
