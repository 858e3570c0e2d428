/*
 * Builds where-clause strings from indexing configuration: type conditions for business object and
 * relationship types, physical id matchlists, type exclusions and joined type names. The BO and
 * relationship entry points take one condition per configured type and add a catch-all for objects
 * of none of those types. They OR the parts through generateWhereExpression and AND the result
 * before the caller's expression. An empty string means no condition everywhere, so each combining
 * step skips empty parts rather than emitting empty parentheses.
 */
package com.calnera.search.index.helper;

import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.RelIndexedType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * This is utility class used to provide methods performing repetitive operation for querying persisted indexed data.
 *
 */
public final class QueryHelper {
	// this the acceptable where expression matchlist value size.
	private final static int WHERE_EXPRESSION_MATCHLIST_SIZE = 300;

	/**
	 * Returns the names in exBos that are not in inBos, comma separated, in HashSet order. It
	 * works on a copy, so neither argument changes. Example: {A,B,C} minus {B} gives A and C; an
	 * empty difference gives an empty string.
	 */
	public static final String generateIncludedTypesPattern(Set<String> exBos, Set<String> inBos) {
		Set<String> included = new HashSet<>(exBos);
		included.removeAll(inBos);
		return included.stream().map(t -> t.toString()).collect(Collectors.joining(","));
	}

	/**
	 * Emits one matchlist clause per group of at most 300 ids, joined by OR. For 301 ids that is
	 * physicalid matchlist '<300 ids>' ',' OR physicalid matchlist '<last id>' ','. An empty list
	 * gives an empty string.
	 */
	public static final String generateWhereExpressionWithMatchListForPhysicalIDs(List<String> physicalIDs) {
		final StringBuilder exprsb = new StringBuilder();
		Iterator<String> it = physicalIDs.iterator();

		while (it.hasNext()) {
			int splitcount = 0;
			exprsb.append("physicalid matchlist '");

			while (it.hasNext()) {
				exprsb.append(it.next());
				splitcount += 1;

				// splitcount restarts for every clause, so this fires on the 300th id and ends the
				// group without a trailing comma.
				if (splitcount % WHERE_EXPRESSION_MATCHLIST_SIZE == 0) {
					// Splitting the where expression
					break;
				} else if (it.hasNext()) {
					exprsb.append(",");
					continue;
				}
			}

			// end of where condition for where query
			exprsb.append("' ','");

			if (it.hasNext()) {
				exprsb.append(" OR ");
				continue;
			}
		}
		return exprsb.toString();
	}

	/**
	 * Zero types leave expr as is. One type puts its own condition before expr with no catch-all.
	 * Several types also get the catch-all. Example: A excludes type name A1 and B has no
	 * exclusions. A gives its kindof and name condition, B gives an empty string, and the
	 * catch-all gives ((type.kindof[A]==FALSE) ), so B objects match through the catch-all. expr
	 * must not be null.
	 */
	public static final String generateWhereExpressionWithBOTypes(String expr, BOIndexedType[] types) {
		Objects.requireNonNull(types, "boTypes");
		final int length = types.length;

		switch (length) {
		case 0:
			return expr;

		case 1:
			String includetype = generateWhereExpressionWithBOType(types[0]);
			if (includetype.length() == 0) {
				return expr;
			}
			if (expr.length() == 0) {
				return includetype;
			}
			return includetype + " AND " + expr;

		default:
		}

		String[] exprs = new String[length + 1];

		for (int i = 0; i < length; i++) {
			exprs[i] = generateWhereExpressionWithBOType(types[i]);
		}

		exprs[length] = generateDefaultWhereExpressionWithBOTypes(types);

		String whereCondition = generateWhereExpression(exprs);

		if (expr.length() == 0) {
			return whereCondition;
		}

		if (whereCondition.length() == 0) {
			return expr;
		}

		return "(" + whereCondition + ") AND " + expr;
	}

	/**
	 * Returns an empty string when the type excludes nothing, so callers treat it as unrestricted.
	 * Exclude policies become a policy.name condition. Exclude types become a type.name condition
	 * under a kindof test for the type. Exclude states never reach the string.
	 */
	public static final String generateWhereExpressionWithBOType(BOIndexedType type) {
		Objects.requireNonNull(type, "boType");
		final boolean isExcludeEmpty = type.getExclude() == null || type.getExclude().length() == 0;
		// check for exclude policies
		if ((type.getExcludePolicies() != null && type.getExcludePolicies().length() != 0)
				|| (type.getExcludeStates() != null && type.getExcludeStates().length() != 0)) {
			String policyWhereExpression = generateSingleWhereExpression(type.getExcludePolicies(), "policy.name");
			if (isExcludeEmpty) {
				// With only exclude states set, the policy part is empty. The result is then
				// (type.kindof[X]==TRUE) for a named type and an empty string for *.
				return combine(type.getName().equals("*") ? "" : "(type.kindof[" + type.getName() + "]==TRUE)", policyWhereExpression, "");
			}
			String typeWhereExpression = "(type.kindof[" + type.getName() + "]==TRUE) AND "
					+ generateSingleWhereExpression(type.getExclude(), "type.name");
			return combine(typeWhereExpression, policyWhereExpression, "");
		}

		// exclude states alone are not expressed in the where expression

		if (isExcludeEmpty) {
			return "";
		} else {
			return "(type.kindof[" + type.getName() + "]==TRUE) AND "
					+ generateSingleWhereExpression(type.getExclude(), "type.name");
		}

	}

	/**
	 * Same shape as the business object version: an empty array keeps expr, a single type adds no
	 * catch-all, and several types add one built from the types that have an exclude.
	 */
	public static final String generateWhereExpressionWithRELTypes(String expr, RelIndexedType[] relTypes) {
		Objects.requireNonNull(relTypes, "relTypes");
		final int length = relTypes.length;

		switch (length) {
		case 0:
			return expr;

		case 1:
			String includeRelType = generateWhereExpressionWithRELType(relTypes[0]);
			if (includeRelType.length() == 0) {
				return expr;
			}
			if (expr.length() == 0) {
				return includeRelType;
			}
			return includeRelType + " AND " + expr;

		default:
		}

		String[] exprs = new String[length + 1];

		for (int i = 0; i < length; i++) {
			exprs[i] = generateWhereExpressionWithRELType(relTypes[i]);
		}

		exprs[length] = generateDefaultWhereExpressionWithRELTypes(relTypes);

		String whereCondition = generateWhereExpression(exprs);

		if (expr.length() == 0) {
			return whereCondition;
		}

		if (whereCondition.length() == 0) {
			return expr;
		}

		return "(" + whereCondition + ") AND " + expr;
	}

	public static final String generateWhereExpressionWithRELType(RelIndexedType relType) {
		Objects.requireNonNull(relType, "relType");
		final boolean isExcludeEmpty = relType.getExclude() == null || relType.getExclude().length() == 0;
		if (isExcludeEmpty) {
			return "";
		} else {
			// The exclude value is used whole as one type name inside kindof; it is not split on
			// commas as in the business object version.
			return "(type.kindof[" + relType.getName() + "]==TRUE) AND (type.kindof["
					+ relType.getExclude() + "]==FALSE)";
		}
	}

	/**
	 * Puts splitter between names and none after the last; an empty array gives an empty string.
	 */
	public static final String joinLatticeObjectIndexedTypesNames(LatticeObjectIndexedType[] types, String splitter) {
		Objects.requireNonNull(types, "latticeObjectIndexedTypes");

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < types.length; i++) {
			sb.append(types[i].getName());
			if (i < types.length - 1) {
				sb.append(splitter);
			}
		}

		return sb.toString();
	}

	/**
	 * Null or empty exclusions return query unchanged, even when it is null. For {A,B} and query x
	 * the result is (((type.kindof[A]==FALSE) AND (type.kindof[B]==FALSE))) AND x, in set
	 * iteration order.
	 */
	public static final String generateTypeExclusionWhereExpression(String query, Set<String> exclusions) {
		if (exclusions == null || exclusions.isEmpty()) {
			return query;
		}

		String exclusionWhereExpression = generateTypeExclusionWhereExpression(exclusions);

		if (exclusionWhereExpression.length() == 0) {
			return query;
		}

		if (query == null || query.length() == 0) {
			return "(" + exclusionWhereExpression + ")";
		} else {
			return "(" + exclusionWhereExpression + ") AND " + query;
		}

	}

	/**
	 * Generate an exclusion expression - based on fact that we want
	 * all types that are not one of the exclusions.
	 * Note that the generated expression is not complete - it should then be added to a query
	 * e.g. generateTypeExclusionWhereExpression + query condition
	 *
	 * @param exclusions
	 * @return the non-complete where expression
	 */
	private static final String generateTypeExclusionWhereExpression(Set<String> exclusions) {
		if (exclusions == null || exclusions.isEmpty()) {
			return "";
		} else {
			StringBuilder exprsb = new StringBuilder("(");

			boolean done = true;
			for (String t : exclusions) {
				if (!done) {
					exprsb.append(" AND ");
				}
				exprsb.append("(type.kindof[" + t + "]==" + Boolean.FALSE.toString() + ")");
				done = false;
			}

			exprsb.append(")");
			return exprsb.toString();
		}
	}

	/**
	 * Writes one kindof FALSE term for each type whose own condition is non-empty, recomputing
	 * that condition. The catch-all thus admits objects of none of the restricted types, and
	 * returns an empty string when no type is restricted.
	 */
	private static final String generateDefaultWhereExpressionWithBOTypes(BOIndexedType[] types) {
		Objects.requireNonNull(types, "boTypes");
		StringBuilder exprsb = new StringBuilder("(");
		boolean first = true;
		final String[] to = new String[types.length];

		int offset = 0;

		for (int i = 0; i < types.length; i++) {
			if (generateWhereExpressionWithBOType(types[i]).length() == 0) {
				continue;
			}
			first = false;
			to[offset] = "(type.kindof[" + types[i].getName() + "]==FALSE) ";
			offset += 1;
		}

		for (int j = 0; j < offset; ++j) {
			exprsb.append(to[j]);
			if (j < offset - 1) {
				exprsb.append("AND ");
			}
		}

		exprsb.append(")");
		if (first) {
			return "";
		}
		return exprsb.toString();
	}

	private static final String generateDefaultWhereExpressionWithRELTypes(RelIndexedType[] relTypes) {
		Objects.requireNonNull(relTypes, "relTypes");
		StringBuilder exprsb = new StringBuilder("(");
		boolean first = true;
		final String[] to = new String[relTypes.length];

		int offset = 0;

		for (int i = 0; i < relTypes.length; i++) {
			if (generateWhereExpressionWithRELType(relTypes[i]).length() == 0) {
				continue;
			}
			first = false;
			to[offset] = "(type.kindof[" + relTypes[i].getName() + "]==FALSE) ";
			offset += 1;
		}

		for (int j = 0; j < offset; ++j) {
			exprsb.append(to[j]);
			if (j < offset - 1) {
				exprsb.append("AND ");
			}
		}

		exprsb.append(")");
		if (first) {
			return "";
		}
		return exprsb.toString();
	}

	/**
	 * Turns a comma separated list into a negative condition on filterKey. One item gives ( key
	 * !~~ const'v' ). For a,b on type.name the result is (NOT (( type.name SMATCHLIST const'a,b'
	 * ',' ))). A null or empty value gives an empty string.
	 */
	private static final String generateSingleWhereExpression(String value, String filterKey) {
		if (value != null && value.length() > 0) {
			final String newDelim = ",";

			String[] items = value.split(newDelim);
			if (items.length == 1) {
				return " ( " + filterKey + " !~~ const'" + value + "' ) ";
			}

			int splitcount = 0;
			StringTokenizer items_st = new StringTokenizer(value, newDelim);
			Set<String> uniqueItems = new HashSet<>();
			StringBuilder tosb = new StringBuilder("");
			String expr = "";

			while (items_st.hasMoreElements()) {
				String item = (String) items_st.nextElement();
				if (!uniqueItems.add(item)) {
					continue;
				}

				// We gotta split
				if (tosb.length() > 0) {
					tosb.append(newDelim);
				}
				tosb.append(item);
				splitcount += 1;

				if (splitcount % 500 == 0) {
					if (expr.length() > 0) {
						expr = expr + " AND ";
					}
					expr = expr + "( " + filterKey + " SMATCHLIST const'" + value + "' ',' )";
					tosb = new StringBuilder();
				}
			}
			// remaining items since the last split
			if (tosb.length() > 0) {
				if (expr.length() > 0) {
					expr = expr + " AND ";
				}
				expr = expr + "( " + filterKey + " SMATCHLIST const'" + value + "' ',' )";
			}

			return "(NOT (" + expr + "))";
		}

		return "";
	}

	/**
	 * ORs the non-empty entries, each in ( ), inside one outer pair: [x, empty, y] gives (( x ) OR
	 * ( y )). All empty gives an empty string.
	 */
	private static final String generateWhereExpression(String[] exprs) {
		Objects.requireNonNull(exprs, "exprs");
		StringBuilder exprsb = new StringBuilder("(");

		boolean first = true;
		final int length = exprs.length;

		for (int i = 0; i < length; i++) {
			if (exprs[i] == null || exprs[i].length() == 0) {
				continue;
			}

			if (!first) {
				exprsb.append(" OR ");
			}
			exprsb.append("( ");
			exprsb.append(exprs[i]);
			exprsb.append(" )");
			first = false;
		}

		exprsb.append(")");

		if (first) {
			return "";
		} else {
			return exprsb.toString();
		}
	}

	/**
	 * ANDs two conditions in parentheses and returns the other unchanged when one is empty;
	 * neither may be null.
	 */
	private static final String combine(String expr1, String expr2) {
		if (expr1.length() == 0) {
			if (expr2.length() == 0) {
				return "";
			} else {
				return expr2;
			}
		}

		if (expr2.length() == 0) {
			return expr1;
		}

		return "(" + expr1 + " AND " + expr2 + ")";
	}

	/**
	 * Examples: (A, B, C) gives (A AND (B AND C)), and (A, empty, C) gives (A AND C).
	 */
	private static final String combine(String expr1, String expr2, String expr3) {
		// combine 2 and 3 first
		if (expr2.length() == 0) {
			if (expr3.length() == 0) {
				expr2 = "";
			} else {
				expr2 = expr3;
			}
		} else if (expr3.length() != 0) {
			expr2 = "(" + expr2 + " AND " + expr3 + ")";
		}

		// do not forget to combine with 1
		return combine(expr1, expr2);
	}

	private QueryHelper() {}

}
