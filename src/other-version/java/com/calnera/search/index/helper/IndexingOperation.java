/*
 * Immutable holder for the settings of one indexing run: the fullIndexP and ordered flags, the
 * start date-time text, the vault, and a checkpoint suffix taken from an optional modifier.
 */
package com.calnera.search.index.helper;

import com.calnera.search.index.impl.IndexingModifier;

public final class IndexingOperation
{
	private final boolean fullIndexP;
    private final boolean ordered;
    private final String startDateTimeInMatrixFormat;
    private final String vault;
	private final String customCheckpointSuffix;

	public IndexingOperation(final boolean fullIndexP,
							 final boolean ordered,
							 final String startDateTimeInMatrixFormat,
							 final String vault,
							 final IndexingModifier modifier)
    {
		this.fullIndexP = fullIndexP;
        this.ordered = ordered;
        this.startDateTimeInMatrixFormat = startDateTimeInMatrixFormat;
        this.vault = vault;
        // With no modifier the suffix is the empty string rather than null; otherwise it is read
        // from the modifier once, here, and kept.
        this.customCheckpointSuffix = modifier != null ? modifier.getCheckPointSuffixName() : "";
	}

	public boolean isFullIndexP()
	{
		return fullIndexP;
	}

    public boolean isOrdered()
    {
        return ordered;
    }

	public String getStartDateTimeInMatrixFormat()
	{
		return startDateTimeInMatrixFormat;
	}

	public String getVault()
	{
		return vault;
	}

	public String getCustomCheckpointSuffix()
	{
		return customCheckpointSuffix;
	}
}
