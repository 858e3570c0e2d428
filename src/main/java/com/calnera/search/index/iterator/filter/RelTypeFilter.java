package com.calnera.search.index.iterator.filter;

import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.impl.RelationshipLineage;

import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Filter during the iteration of the relationship type indexing.
 */
public class RelTypeFilter extends AbstractTypeBasedIDFilter implements ITypeFilter
{
	/** The context. */
	private final Context ctx;

	/**
	 * Constructor.
	 * @param ctx     The context.
	 * @param includedTypes The include types.
	 * @param excludedTypes The exclude types.
	 * @throws MatrixException Error while loading derived types.
	 */
	public RelTypeFilter(final Context ctx, Set<String> includedTypes, Set<String> excludedTypes)
			throws MatrixException
	{
		// Derived relationship types are read once at construction. A MatrixException from the
		// cache aborts construction.
		super(includedTypes, excludedTypes, CrawlerCache.getDerivedRelTypes(ctx));
		this.ctx = ctx;
	}

	/**
	 * Get the lineage of a relationship type.
	 * @param selectable The type name.
	 * @return The lineage.
	 * @throws MatrixException Thrown if an error happens during the loading of the lineage.
	 */
	@Override
	protected String getTypeLineage(String selectable) throws MatrixException
	{
		// The base class splits this lineage and checks each type against the included set. A
		// MatrixException here causes the relationship type to be filtered out.
		return RelationshipLineage.getLineage(ctx, selectable);
	}
}
