/*
 * Common base for loaders that turn a list of lattice objects into records through a database
 * context. It keeps the context, the tenant read from it, the business-object and substitute
 * flags, and a warning threshold in nanoseconds. Subclasses implement load and close, and Factory
 * lets callers create loaders without naming a subclass.
 */
package com.calnera.search.index.impl;

import com.calnera.search.exception.IndexingDataLoadingException;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.iterator.LatticeObject;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class DataLoader implements AutoCloseable {
	protected final Context loadContext;
	protected final boolean loadBusinessObject;

	protected final long loadDurationWarningInNS;
	protected final String tenant;
	protected final boolean substituteIndxName;

	protected DataLoader(final Context ctx, final boolean bo, final boolean substituteIndxName,
			final int loadWarningThresholdInS) {
		// A null context fails here at construction rather than later inside load.
		this.loadContext = Objects.requireNonNull(ctx, "ctx");
		this.tenant = Config.getTenant(ctx);
		this.loadBusinessObject = bo;
		this.substituteIndxName = substituteIndxName;

		// For example a threshold of 5 s becomes 5,000,000,000 ns, which load compares against
		// System.nanoTime differences.
		this.loadDurationWarningInNS = TimeUnit.NANOSECONDS.convert(loadWarningThresholdInS, TimeUnit.SECONDS);
	}

	public abstract Record[] load(List<LatticeObject> los) throws IndexingDataLoadingException;

	@Override
	public abstract void close() throws MatrixException;

	public interface Factory {
		DataLoader makeDataLoader(Context ctx, boolean bo, Set<String> ocs, boolean substituteIndxName)
				throws MatrixException;
	}
}
