package com.calnera.search.index.iterator.filter;

import com.calnera.search.Log;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * This is a base class for the {@link BOTypeFilter} and {@link RelTypeFilter} classes. These are ID
 * filter that filter based on a type.
 */
abstract class AbstractTypeBasedIDFilter implements ITypeFilter
{
	/** The character sequence used to separate the strings in the CSELECT line result. */
	private static final Pattern CSELECT_DELIM_PATTERN = Pattern.compile("\u0007");

	/** The set of included type names. */
	private final Set<String> includedTypes;

	/** The set of excluded type names. */
	private final Set<String> excludedTypes;

	/** The map between type name and a set of the derived types. */
	private final Map<String, Set<String>> derivedTypes;

	/** Cache of type names with their allowed status. */
	private final ConcurrentMap<String, Boolean> allowedPerTypeCache;

	/**
	 * Construct a new instance.
	 * @param includedTypes The set of included types. Must not be <code>null</code>.
	 * @param excludedTypes The set of excluded types. Must not be <code>null</code>.
	 * @param derivedTypes The map of derived types per type name. Must not be <code>null</code>.
	 */
	public AbstractTypeBasedIDFilter(Set<String> includedTypes, Set<String> excludedTypes,
									 Map<String, Set<String>> derivedTypes) {
		this.includedTypes = Collections.unmodifiableSet(
				Objects.requireNonNull(includedTypes, "includedTypes"));
		this.excludedTypes = Collections.unmodifiableSet(
				Objects.requireNonNull(excludedTypes, "excludedTypes"));
		this.derivedTypes = Collections.unmodifiableMap(
				Objects.requireNonNull(derivedTypes, "derivedTypes"));
		this.allowedPerTypeCache = new ConcurrentHashMap<>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean allowed(final String typeName)
	{
		Boolean allowedValue = allowedPerTypeCache.get(typeName);
		if(allowedValue == null) {
			if(excludedTypes.contains(typeName)) {
				allowedValue = Boolean.FALSE;
				allowedPerTypeCache.putIfAbsent(typeName, allowedValue);
				// Add all the matching derived types in a single step. Some of the derived types may
				// already be in the cache. We should not overwrite these.
				Set<String> derivedTypeNames = derivedTypes.get(typeName);
				for(String derivedTypeName : derivedTypeNames) {
					allowedPerTypeCache.putIfAbsent(derivedTypeName, allowedValue);
				}
			} else {
				if(!includedTypes.isEmpty()) {
					allowedValue = isIncludedType(typeName);
				} else {
					// If the inclusion list is empty, then all remaining types are allowed.
					allowedValue = Boolean.TRUE;
				}
				allowedPerTypeCache.putIfAbsent(typeName, allowedValue);
			}
		}
		return allowedValue;
	}

	/**
	 * Check a type and all of its parents against the included types set.
	 * @param selectable The type name.
	 * @return <code>true</code> if the type or at least one of its parents is contained in the
	 * included types set.
	 */
	protected final boolean isIncludedType(final String selectable)
	{
		String cselectResult = null;
		try {
			cselectResult = getTypeLineage(selectable);
		} catch(MatrixException e) {
			Log.OLOGGER.error(Log.getTenantMarker(), "Failed to load type lineage for type '" + selectable +
					"', this type will be filtered");
		}
		boolean included = Boolean.FALSE;
		if(cselectResult != null) {
			String[] typeNames = CSELECT_DELIM_PATTERN.split(cselectResult);
			// Iterate over the types from the last to the first.
			for(int i = typeNames.length - 1; i >= 0; --i) {
				String typeName = typeNames[i];
				if(includedTypes.contains(typeName)) {
					included = Boolean.TRUE;
					break;
				}
			}
		}
		return included;
	}

	/**
	 * Get the lineage of a selectable that has a type hierarchy.
	 * @param selectable The type name.
	 * @return The lineage.
	 * @throws MatrixException Thrown if an error happens during the loading of the lineage.
	 */
	protected abstract String getTypeLineage(String selectable) throws MatrixException;
}
