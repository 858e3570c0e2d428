package com.calnera.search.index.multimql;

/**
 * Interface to drive MQL Process.
 * 
 */
public interface IMQLProcessHelper {

	/**
	 * Get associated Vault.
	 * 
	 * @return Vault
	 */
	public String getVault();

}
