/*
 * Contract for mapping a predicate name to a string within a Context.
 */
package com.calnera.search.index.impl;

import matrix.db.Context;

public interface TagLineagePredicateInterface {
	public String getPredicate(Context context, String predicate);
}
