/*
 * Decides whether a business object's type, policy and state pass the vault's indexing exclusions,
 * checking them in that order and stopping at the first rejection. Each answer is cached by type,
 * type|policy or type|state in maps kept for the filter's lifetime, so the method is synchronized.
 */
package com.calnera.search.rcs.filter;

import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.impl.IndexingUtils;

import matrix.db.Context;

public final class BOIDFilter implements IDFilter {

	private BOIndexedType[] boTypes = null;
	private java.util.Map<String, Boolean> resolvedTypes = null, resolvedPolicies = null, resolvedStates = null;
	private IndexedVault iv = null;
	private Context ctx = null;

	public BOIDFilter(final Context ctx, final IndexedVault iv) {
		boTypes = iv.indexedBusinessObjectTypes();
		resolvedTypes = new java.util.HashMap<String, Boolean>();
		resolvedPolicies = new java.util.HashMap<String, Boolean>();
		resolvedStates = new java.util.HashMap<String, Boolean>();
		this.iv = iv;
		this.ctx = ctx;
	}

	public synchronized boolean allowed(final String type, final String policy, final String state, final MutableBoolean result) {
		boolean ok = true;
		try {
			{
				Boolean ok00 = resolvedTypes.get(type);
				if (ok00 == null) {
					ok00 = Boolean.TRUE;
					// Commas wrap both the exclude list and the type so only whole entries match:
					// exclude "Part,Doc" gives ",Part,Doc," which contains ",Doc," but not ",Do,".
					for(final BOIndexedType boType : boTypes)
						if (("," + boType.getExclude() + ",").indexOf("," + type + ",") != -1) {
							ok00 = Boolean.FALSE;
							break;
						}
					resolvedTypes.put(type, ok00);
				}
				ok = ok00;
			}
			if (ok) {
				Boolean ok00 = resolvedPolicies.get(type + "|" + policy);
				if (ok00 == null) {
					ok = !IndexingUtils.selectExcluded(ctx, type, "policy", policy, iv);
					resolvedPolicies.put(type + "|" + policy, ok);
				}
				else
					ok = ok00;
			}
			if (ok) {
				Boolean ok00 = resolvedStates.get(type + "|" + state);
				if (ok00 == null) {
					ok = !IndexingUtils.selectExcluded(ctx, type, "current", state, iv);
					resolvedStates.put(type + "|" + state, ok);
				}
				else
					ok = ok00;
				// This is set only when type and policy passed, so an earlier rejection leaves the
				// caller's flag untouched.
				result._val = !ok;
			}
		} catch (final matrix.util.MatrixException e) {
			// ignore
		}
		return ok;
	}

}
