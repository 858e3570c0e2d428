package com.calnera.search.index.iterator.filter;

/**
 * A dummy "filter" that always returns <code>true</code> for any type (here we don't have a type name!).
 * This filter is applied to the relationship content indexing.
 */
public class RelContentFilter implements ITypeFilter
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean allowed(String selectable)
	{
		// Relationship content carries no type name, so every record is allowed.
		return true;
	}
}
