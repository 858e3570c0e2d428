/*
 * Progress monitor that accepts every call and stores nothing. The PushAPI handed to the
 * constructor is ignored, and no method throws despite the declared MatrixException.
 */
package com.calnera.search.index.progressmonitor;

import com.exalead.papi.helper.PushAPI;

import java.util.Map;

import matrix.util.MatrixException;

/**
 * IDataSetProgressMonitor which saves nothing but pretends it has.
 * 
 */
public class DataSetNullProgressMonitor implements IDataSetProgressMonitor {

	/**
	 * Constructor
	 * 
	 * @param papi
	 */
	public DataSetNullProgressMonitor(PushAPI papi) {
		// nothing
	}

	@Override
	public void startProgress(String tenant, String vault, String lastModifiedDate) throws MatrixException {
		// nothing

	}

	@Override
	public void updateProgress(String tenant, String vault, int count, String status, String lastModifiedDate)
			throws MatrixException {
		// nothing

	}

	@Override
	public void endProgress(String tenant, String vault, int count, String lastModifiedDate) throws MatrixException {
		// nothing

	}

	@Override
	public Map<String, String> getDataSetCheckPoints(String string, String vault) {
		// Returns null rather than an empty map, so callers must check for null.
		return null;
	}

}
