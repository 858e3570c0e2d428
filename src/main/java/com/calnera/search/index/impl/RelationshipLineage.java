/*
 * Caches, per tenant, a map from relationship type name to its lineage string. Each map is built
 * once by IndexingUtils.buildTypeHierarchy and is then read without locking. There are three
 * independent caches: one whose hidden-type flag comes from the tenant's configuration, one built
 * with the flag false and one built with it true. The public getters choose the cache and the
 * flag. resetLineage drops a tenant's entries from all three, so the next lookup rebuilds them.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.util.function.MatrixBooleanSupplier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Cached relationship lineage.
 */
public final class RelationshipLineage {

    /**
     * The configured flag is read only when a tenant's map is first built, so a later
     * configuration change takes effect only after resetLineage.
     */
    private final static ConcurrentHashMap<String, Map<String, String>> LINEAGES = new ConcurrentHashMap<>();
    private final static ConcurrentHashMap<String, Map<String, String>> FULL_LINEAGES = new ConcurrentHashMap<>();
    private final static ConcurrentHashMap<String, Map<String, String>> EXCLUDED_LINEAGES = new ConcurrentHashMap<>();

    public static String getLineage(final Context context, final String type) throws MatrixException {
        return getLineage(context, LINEAGES, () -> Config.getInstance(context).isExcludeHiddenType(), type);
    }

    public static String getLineage(final Context context, final boolean excludeHidden, final String type) throws MatrixException {
        return getLineage(context, excludeHidden ? EXCLUDED_LINEAGES : FULL_LINEAGES, () -> excludeHidden, type);
    }

    public static String getFullLineage(final Context context, final String type) throws MatrixException {
        return getLineage(context, FULL_LINEAGES, () -> false, type);
    }

    public static void resetLineage(final Context context) throws MatrixException {
        final String tenant = Config.getTenant(context);

        LINEAGES.remove(tenant);
        FULL_LINEAGES.remove(tenant);
        EXCLUDED_LINEAGES.remove(tenant);
    }

    private static String getLineage(final Context context, final ConcurrentHashMap<String, Map<String, String>> lineages,
            final MatrixBooleanSupplier withHidden, final String type) throws MatrixException {
        final String tenant = Config.getTenant(context);

        Map<String, String> lineage = lineages.get(tenant);

        // The unsynchronized get serves the common case, and the recheck under the lock stops two
        // threads from both building one tenant's map. The lock is class-wide, shared by all
        // tenants and caches, so builds run one at a time.
        if (lineage == null) {
            final boolean danglingHidden = withHidden.getAsBoolean();

            synchronized (RelationshipLineage.class) { //NOPMD
                lineage = lineages.get(tenant);

                if (lineage == null) {
                    lineage = IndexingUtils.buildTypeHierarchy(context, LatticeType.RELATIONSHIP, danglingHidden);
                    lineages.put(tenant, lineage);
                }
            }
        }

        // A type absent from the built hierarchy yields null, not an empty string.
        final String sLineage = lineage.get(type);
        return sLineage == null ? null : sLineage.toString();
    }

    private RelationshipLineage() {
        // no-op
    }

}
