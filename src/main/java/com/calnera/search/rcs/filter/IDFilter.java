/*
 * Contract for filters that accept or reject objects by type, policy and state.
 */
package com.calnera.search.rcs.filter;

public interface IDFilter {

	public static class MutableBoolean { public Boolean _val = Boolean.FALSE; }

	public boolean allowed(final String type, final String policy, final String state, final MutableBoolean result);
}
