/*
 * Creates content data loaders, passing along the context, the bo and substitute flags, and the
 * warning threshold in seconds fixed at construction; the extra attribute set is ignored.
 */
package com.calnera.search.index.impl;

import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContentDataLoaderFactory implements DataLoader.Factory {
	private final int loadDurationWarningInS;

	public ContentDataLoaderFactory(final int loadDurationWarningInS) {
		this.loadDurationWarningInS = loadDurationWarningInS;
	}

	@Override
	public DataLoader makeDataLoader(final Context ctx, final boolean bo, final Set<String> extraAttrs,
			final boolean  substituteIndxName) throws MatrixException {
		return new ContentDataLoader(ctx, bo, substituteIndxName, loadDurationWarningInS);
	}
}
