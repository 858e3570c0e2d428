/*
 * Base Callable that runs one MQL command for a tenant against an MQLProcessPool. call() delegates
 * to the subclass's executeMQLCommand, logs any failure under the tenant marker and rethrows it
 * unchanged. On interruption it restores the thread's interrupt flag first.
 */
package com.calnera.search.index.multimql;

import com.calnera.search.Log;

import java.util.Objects;
import java.util.concurrent.Callable;

public abstract class AbstractMQLCommandTask implements Callable<String> {
	
	protected final String tenant;
	protected final MQLProcessPool mqlProcessPool;
	protected final String mqlCommand;
	
	/**
	 * All three arguments are required; a null one fails fast with a NullPointerException naming
	 * it.
	 */
	protected AbstractMQLCommandTask(String tenant, MQLProcessPool mqlProcessPool, String mqlCommand) {
		this.tenant = Objects.requireNonNull(tenant, "tenant");
		this.mqlProcessPool = Objects.requireNonNull(mqlProcessPool, "mqlProcessPool");
		this.mqlCommand = Objects.requireNonNull(mqlCommand, "mqlCommand");
	}

	@Override
	public final String call() throws Exception {
		try {
			return executeMQLCommand();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "MQL Command task has been interrupted!", e);
			throw e;	
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), e.getMessage(), e);
			throw e;
		}
	}

	
	/**
	 * This method needs to be implemented by the specific implementation classes depending on the task
	 */
	protected abstract String executeMQLCommand() throws Exception;

}
