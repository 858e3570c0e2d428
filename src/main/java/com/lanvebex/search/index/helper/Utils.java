package com.lanvebex.search.index.helper;

import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.helper.StructureGraph;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class Utils {

	/**
	 * Tells whether a business object type (document type BO) or a relationship type (REL) is the
	 * given parent type or one of its derivatives.
	 */
	public static boolean typeDerivedOf(Context context, StructureGraph.DocumentType documentType, String type, String parentType)
			throws MatrixException {
		// Null or empty names never match, not even each other.
		if (type == null || type.isEmpty() || parentType == null || parentType.isEmpty()) {
			return false;
		}
		// A type counts as derived of itself, without reading the cache.
		if (type.equals(parentType)) {
			return true;
		}
		final Map<String, Set<String>> derivatives;
		switch (documentType) {
			case BO:
				derivatives = CrawlerCache.getDerivedBOTypes(context);
				break;
			case REL:
				derivatives = CrawlerCache.getDerivedRelTypes(context);
				break;
			// For any other document type, only equal names match.
			default:
				return false;
		}
		// The cache maps a parent type to all its derivatives. A parent that is missing from the
		// map has none.
		final Set<String> derived = derivatives.get(parentType);
		return derived != null && derived.contains(type);
	}

	/** Tells whether the type is one of the given parent types or one of their derivatives. */
	public static boolean typeDerivedOf(Context context, StructureGraph.DocumentType documentType, String type, String[] parentTypes)
			throws MatrixException {
		// A null or empty array gives false.
		if (parentTypes == null) {
			return false;
		}
		for (String parentType : parentTypes) {
			if (typeDerivedOf(context, documentType, type, parentType)) {
				return true;
			}
		}
		return false;
	}

	private Utils() {
	}
}
