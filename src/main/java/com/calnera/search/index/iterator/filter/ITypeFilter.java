package com.calnera.search.index.iterator.filter;

/**
 * Basic interface for the type-based ID filters.
 */
public interface ITypeFilter
{
	/**
	 * Decide whether to exclude this selectable from the indexing.
	 * @param selectable The selectable instance.
	 * @return <code>true</code> if the type is allowed.
	 */
	boolean allowed(String selectable);
}
