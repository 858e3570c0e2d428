/*
 * Decides whether a relationship type is excluded by any indexed relationship type's
 * comma-separated exclude list, caching each type's answer; policy, state and fuzzy are ignored.
 */
package com.calnera.search.recentcontent.filter;

import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.RelIndexedType;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * The RelIDFilter is used to filter relationships.
 */
public final class RelIDFilter implements IDFilter {

    private RelIndexedType[] relTypes = null;

    private Map<String, Boolean> resolvedRels = null;

    /**
     * The context is not kept, because relationship checks never query the database.
     */
    public RelIDFilter(Context ctx, IndexedVault iv) {

        relTypes = iv.indexedRelationshipTypes();
        resolvedRels = new HashMap<>();
    }

    @Override
    public synchronized boolean allowed(String type, String policy, String state, MutableBoolean fuzzy) {
        Boolean result = resolvedRels.get(type);
        if (result == null) {
            result = true;

            for (RelIndexedType relType : relTypes) {
                // Comma wrapping matches whole entries only, so a type that is merely a prefix of
                // an excluded name still passes.
                if (("," + relType.getExclude() + ",").indexOf("," + type + ",") != -1) {
                    result = false;
                    break;
                }
            }

            resolvedRels.put(type, result);
        }

        return result;
    }

}
