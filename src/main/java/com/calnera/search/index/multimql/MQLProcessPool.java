package com.calnera.search.index.multimql;

import com.calnera.search.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import matrix.util.MatrixException;

/**
 * MQLProcessPool to use where multiple MQL executions are required.
 * 
 */
public final class MQLProcessPool implements AutoCloseable {

	private final BlockingQueue<IMQLProcess> mqlProcesses;
	private boolean initialized;

	/**
	 * One pool per tenant, shared by all callers in the JVM. An entry leaves the map only through
	 * shutdown.
	 */
	private static final ConcurrentHashMap<String, MQLProcessPool> tenantMQLProcessPools = new ConcurrentHashMap<>();

	/***
	 * Creates a new singleton MQLProcessPool per tenant if it has not been created
	 * yet. If created returns existing MQLProcessPool for the tenant.
	 * 
	 * @param mqlProcessCount The size of MQLProcessPool to be created for the
	 *                        tenant.
	 * @return MQLProcessPool.
	 */
	public static MQLProcessPool loadMQLProcessPool(String tenant, int mqlProcessCount) {
		// This lookup takes no lock. If the tenant already has a pool, mqlProcessCount is ignored
		// and the existing pool is returned.
		MQLProcessPool mqlProcessPool = tenantMQLProcessPools.get(tenant);
		if (mqlProcessPool == null) {
			synchronized (MQLProcessPool.class) {
				// If two threads race, putIfAbsent keeps the first pool and drops the other one
				// unused. Reading the map again below gives every caller the same instance.
				tenantMQLProcessPools.putIfAbsent(tenant, new MQLProcessPool(mqlProcessCount));
			}
			mqlProcessPool = tenantMQLProcessPools.get(tenant);
		}
		return mqlProcessPool;
	}

	/***
	 * Create a new MQLProcessPool.
	 * 
	 * @param mqlProcessCount MQLProcess count (i.e. MQLProcessPool size).
	 */
	private MQLProcessPool(int mqlProcessCount) {
		// The capacity is fixed here, and put blocks once mqlProcessCount processes are held. A
		// count below 1 makes this constructor throw IllegalArgumentException. A new pool holds no
		// processes until addMQLProcess is called.
		mqlProcesses = new LinkedBlockingQueue<IMQLProcess>(mqlProcessCount);
	}

	/***
	 * Shutdown the pool for a tenant.
	 * 
	 * @param tenant
	 * @throws MatrixException
	 */
	public static void shutdown(String tenant) throws MatrixException {
		if (tenant == null || tenant.isEmpty()) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant),
					"Tenant cannot be null or empty while invoking shutdown of MQL Process Pool!");
			throw new MatrixException(
					"Tenant cannot be null or empty while invoking shutdown of MQL Process Pool!");
		}
		// The pool is removed before it is closed, so a later loadMQLProcessPool for this tenant
		// creates a new, empty pool.
		MQLProcessPool mqlProcessPool = tenantMQLProcessPools.remove(tenant);
		if (mqlProcessPool == null) {
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant),
						"No MQL Process Pool is available for shutdown on tenant:'{}'!", tenant);
			}
			return;
		}
		mqlProcessPool.close();
	}

	@Override
	public void close() throws MatrixException {
		boolean hasError = false;
		// Every queued process is closed even after one fails, and a single exception is thrown at
		// the end. Processes checked out at this moment are not in the queue.
		for (IMQLProcess mqlProcess : mqlProcesses) {
			try {
				mqlProcess.close();
			} catch (Exception e) {
				hasError = true;
				Log.OLOGGER.error(Log.getTenantMarker(), "Error while closing mqlProcess!", e);
			}
		}
		if (hasError) {
			Log.OLOGGER.error(Log.getTenantMarker(),
					"Error while closing MQLProcess in MQLProcessPool. Possible that one of the mql process had mql command execution error. Please review logs!");
			throw new MatrixException(
					"Error while closing MQLProcess in MQLProcessPool. Possible that one of the mql process had mql command execution error. Please review logs!");
		}
	}

	/***
	 * Get size of the MQLProcessPool.
	 * 
	 * @return number of processes currently in the pool
	 */
	public int getSize() {
		// Counts only idle processes, not those currently checked out.
		return mqlProcesses.size();
	}

	/***
	 * Get a IMQLProcess instance from the pool.
	 * 
	 * @return IMQLProcess
	 */
	public IMQLProcess getMQLProcess() {
		IMQLProcess mqlProcess = null;
		try {
			// Blocks until a process is returned to the pool. On interrupt the flag is restored
			// and null is returned.
			mqlProcess = mqlProcesses.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return mqlProcess;
	}

	/***
	 * Add a IMQLProcess instance to the pool.
	 * 
	 * @param mqlProcess
	 */
	public void addMQLProcess(IMQLProcess mqlProcess) {
		try {
			// Blocks while the pool is full. On interrupt the flag is restored and the process is
			// not added.
			mqlProcesses.put(mqlProcess);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/***
	 * Check if the pool was initialized.
	 * 
	 * @return true if the pool was initialized
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/***
	 * Set flag that the pool has been initialized.
	 */
	public void setInitialized() {
		this.initialized = true;
	}

}
