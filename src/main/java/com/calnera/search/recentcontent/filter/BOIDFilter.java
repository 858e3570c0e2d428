/*
 * Decides whether a business object's type, policy and state pass the indexed vault's exclusions,
 * caching each answer by type, by "type|policy" and by "type|state". The type is tested first
 * against every indexed type's comma-separated exclude list, then the policy and state through
 * IndexingUtils.selectExcluded, stopping at the first rejection. The method is synchronized
 * because the three unsynchronized maps are shared by callers.
 */
package com.calnera.search.recentcontent.filter;

import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.impl.IndexingUtils;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The BOIDFilter is used to filter business objects.
 */
public final class BOIDFilter implements IDFilter {

    private BOIndexedType[] boTypes = null;

    private Map<String, Boolean> resolvedTypes = null;

    private Map<String, Boolean> resolvedPolicies = null;

    private Map<String, Boolean> resolvedStates = null;

    private IndexedVault iv = null;

    private Context ctx = null;

    public BOIDFilter(Context ctx, IndexedVault iv) {

        boTypes = iv.indexedBusinessObjectTypes();
        resolvedTypes = new HashMap<>();
        resolvedPolicies = new HashMap<>();
        resolvedStates = new HashMap<>();

        this.iv = iv;
        this.ctx = ctx;
    }

    @Override
    public synchronized boolean allowed(String type, String policy, String state, MutableBoolean fuzzy) {

        try {
            Boolean result = resolvedTypes.get(type);
            if (result == null) {
                result = true;

                for (BOIndexedType boType : boTypes) {
                    // Wrapping both sides in commas matches only whole entries: exclude "Part,Doc"
                    // rejects type "Doc" but not "Do".
                    if (("," + boType.getExclude() + ",").indexOf("," + type + ",") != -1) {
                        result = false;
                        break;
                    }
                }

                resolvedTypes.put(type, result);
            }

            if (result) {
                // Keys combine type and policy because the same policy can be excluded for one
                // type and allowed for another.
                result = resolvedPolicies.get(type + "|" + policy);
                if (result == null) {
                    result = !IndexingUtils.selectExcluded(ctx, type, "policy", policy, iv);
                    resolvedPolicies.put(type + "|" + policy, result);
                }
            }

            if (result) {
                result = resolvedStates.get(type + "|" + state);
                if (result == null) {
                    result = !IndexingUtils.selectExcluded(ctx, type, "current", state, iv);
                    resolvedStates.put(type + "|" + state, result);
                }

                // a state excluded at this point is reported as fuzzy
                fuzzy._val = !result;
            }

            return result;
        } catch (MatrixException e) {
            return true;
        }
    }

}
