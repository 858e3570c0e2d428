/*
 * Contract for resolving a predicate's lineage with a given TagLineage instance.
 */
package com.calnera.search.index.impl;

import matrix.db.Context;

public interface TagLineageInterface {
	public String getLineage(Context context, String predicate, TagLineage taglineage) throws Exception;
}
