/*
 * Caches, per tenant, a map from business object type to lineage built by
 * IndexingUtils.buildTypeHierarchy. There are three variants: hidden types excluded according to
 * the tenant Config, never excluded, or always excluded. Every public getter routes to one shared
 * builder with the matching cache and exclusion flag. resetLineage drops all three entries for the
 * tenant so that the next call rebuilds them.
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
 * Type lineage management, high level API.
 *
 */
public final class TypeLineage {
	/**
	 * LINEAGES follows the Config exclude-hidden setting, FULL_LINEAGES keeps hidden types and
	 * EXCLUDED_LINEAGES drops them.
	 */
	private static final ConcurrentHashMap<String,Map<String,String>> LINEAGES = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String,Map<String,String>> FULL_LINEAGES = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String,Map<String,String>> EXCLUDED_LINEAGES = new ConcurrentHashMap<>();

	/**
	 * Get type lineage.
	 */
	public static String getLineage(Context context, String lineageType) throws MatrixException {
		return getLineage(context, LINEAGES, () -> Config.getInstance(context).isExcludeHiddenType(), lineageType);
	}
	
	/**
	 * Get type lineage.
	 */
	public static String getLineage(Context context, boolean excludeHidden, String lineageType) throws MatrixException {
		// Passing false here uses FULL_LINEAGES, the same cache as getFullLineage.
		return getLineage(context, excludeHidden ? EXCLUDED_LINEAGES : FULL_LINEAGES, () -> excludeHidden, lineageType);
	}
	
	/**
	 * Get full type lineage.
	 */
	public static String getFullLineage(Context context, String lineageType) throws MatrixException {
		return getLineage(context, FULL_LINEAGES, () -> false, lineageType);
	}
	
	/**
	 * Reset type lineage.
	 */
	public static void resetLineage(Context context) throws MatrixException  {
		String tenant = Config.getTenant(context);
		LINEAGES.remove(tenant);
		FULL_LINEAGES.remove(tenant);
		EXCLUDED_LINEAGES.remove(tenant);
	}
	
	/* Builds the tenant lineages on first use and returns the lineage of the given type */
	private static String getLineage(Context context, ConcurrentHashMap<String, Map<String, String>> lineages, MatrixBooleanSupplier excludeHidden, String lineageType) throws MatrixException {
		String tenant = Config.getTenant(context);
		Map<String,String> tenantLineages = lineages.get(tenant);
		if (tenantLineages == null) {
			// The flag is evaluated before taking the lock, so the Config lookup runs outside it.
			boolean exclude = excludeHidden.getAsBoolean();
			// Double-checked build: the second get under the class lock lets only one thread build
			// a tenant map; this lock is shared by all three caches and every tenant.
			synchronized(TypeLineage.class) {
				tenantLineages = lineages.get(tenant);
				if (tenantLineages == null) {
					tenantLineages = IndexingUtils.buildTypeHierarchy(context, LatticeType.BUSINESSOBJECT, exclude);
					lineages.put(tenant, tenantLineages);
				}
			}
		}
		Object lineage = tenantLineages.get(lineageType);
		// A type missing from the map gives null.
		return lineage == null ? null : lineage.toString();
	}
	
	private TypeLineage() {
		/* Empty private constructor */
	}
}
