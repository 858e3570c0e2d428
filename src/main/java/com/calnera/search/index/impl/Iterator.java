/*
 * Base for record iterators over business objects and relationships. The static factories hand
 * construction to threadedLadderedBOIteratorImpl and threadedRelIteratorImpl. Static helpers run
 * MQL commands through IndexingUtils to grow the connection pool, count matching objects, and
 * build where clauses from the configured indexed types. The where builders nest: each type's
 * clause is built from its kind and its excluded type, policy and state settings, these clauses
 * are ORed with a default clause, and the result is ANDed with the caller's where. Subclasses
 * implement hasNext/next and flag errors through an ErrorReporter, whose flag close() returns.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.Config;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Iterator {


    private static final Logger logger = LoggerFactory.getLogger(Iterator.class);
    static Context cloneContext(Context mqlCtx, String clonedContextName) throws MatrixException {
        return mqlCtx.getFrameContext(clonedContextName);
    }

    public static final void resizeConnectionPool(int value, Context ctx) throws MatrixException {
        try {
            // Reads the current pool size; the reply is expected to end with '= N'.
            String buffer = IndexingUtils.runCommand(ctx, "print system inivariable $1", "MX_CONNECTION_POOL_SIZE");
            // assume that we have format MX_CONNECTION_POOL_SIZE = XXX, where XXX is pool size
            // 1. Parse "String buffer" to get integer representation of the existing pool size
            int equal_sign = buffer.lastIndexOf('=');
            // Skips the '=' and the space after it. If there is no '=', lastIndexOf gives -1, the
            // sum is 1, and the guard below skips parsing. Example: 'MX_CONNECTION_POOL_SIZE = 8'
            // leaves the substring '8'.
            equal_sign = equal_sign + 2;
            if (equal_sign >= 2) {
                String sValue = buffer.substring(equal_sign);
                int existing_MX_CONNECTION_POOL_SIZE = Integer.parseInt(sValue);
                // 2. if the pool is not larger than the requested value, set it to value + 2
                if (existing_MX_CONNECTION_POOL_SIZE <= value) {
                    // Grows the pool to value + 2; for example, an existing 8 with value 8 sets
                    // 10. A pool already larger than value is left as is.
                    IndexingUtils.runCommand(ctx, "set system inivariable set $1 $2", "MX_CONNECTION_POOL_SIZE", Integer.toString(value + 2));
                }
            }
        }
        catch (MatrixException any) {
            // Failures are logged and not rethrown, so callers go on with the old pool size.
            logger.error("ThreadedIterator: Unable to reset MX_CONNECTION_POOL_SIZE!", any);
        }
    }

    /**
     * Delegates to threadedLadderedBOIteratorImpl. boIndices must be a Config.boIndexedType[] at
     * runtime, otherwise the cast throws ClassCastException.
     */
    public static Iterator makeIterator(Config indices,
                                        Context ctx, String vaultExpr, String typeExpr, Config.latticeObjectIndexedType[] boIndices,
                                        String indexName, StringList acceptedList, String whereClause,
                                        Map<Config.latticeObjectIndexedType, Set<String>> rejectedIds,
                                        DataLoader.Factory producerFactory)
            throws MatrixException {
        return threadedLadderedBOIteratorImpl.makeIterator(ctx, indices,
                vaultExpr, typeExpr, (Config.boIndexedType[]) boIndices,
                indexName, acceptedList, whereClause,
                rejectedIds, producerFactory);
    }


    /**
     * Delegates to threadedRelIteratorImpl. relIndices must be a Config.relIndexedType[] at
     * runtime, otherwise the cast throws ClassCastException.
     */
    public static Iterator makeRelIterator(Config indices,
                                           Context ctx, String vaultExpr, String typeExpr, Config.latticeObjectIndexedType[] relIndices,
                                           String indexName, StringList acceptedList, String whereClause,
                                           Map<Config.latticeObjectIndexedType, Set<String>> rejectedIds,
                                           DataLoader.Factory producerFactory)
            throws MatrixException {
        return threadedRelIteratorImpl.makeIterator(ctx, indices,
                vaultExpr, typeExpr, (Config.relIndexedType[]) relIndices,
                indexName, acceptedList, whereClause,
                rejectedIds, producerFactory);
    }

    /**
     * Counts objects with an MQL 'count TRUE' evaluation over a temporary query of all listed type
     * names, with both remaining patterns '*', limited to vaultExpr and to the where clause built
     * from the types. A non-numeric reply is logged and rethrown as MatrixException.
     */
    public static int runCount(Config indices, Context ctx, String vaultExpr, String whereClause, Config.boIndexedType[] types)
            throws MatrixException {
        String r = IndexingUtils.runCommand(ctx, "evaluate expression '$1' on temporary query businessobject '$2' $3 $4 vault '$5' where \"$6\"",
                "count TRUE", joinNames(types, ","), "*", "*", vaultExpr, generateWhereExpression(whereClause, types));
        int result = 0;
        try {
            result = Integer.parseInt(r);
        }
        catch (NumberFormatException ex) {
            logger.error("Error while running count!", ex);
            throw new MatrixException(ex.getMessage());
        }

        return result;
    }

    public static final int SQLizeLen = 250;

    /**
     * Error flag that iterators can share: the protected constructor lets several iterators report
     * into one instance, and each one's close() returns that shared state.
     */
    final static class ErrorReporter {

        public boolean errors_found = false;

        protected void found_errors() {
            errors_found = true;
        }
    }

    protected Iterator(
            ErrorReporter r) {
        reporter = r;
    }

    /**
     * The default constructor gives this iterator a reporter of its own.
     */
    protected Iterator() {
        this(new ErrorReporter());
    }

    protected void found_errors() {
        reporter.found_errors();
    }

    private final ErrorReporter reporter;


    public abstract boolean hasNext() throws MatrixException;

    public abstract Record next() throws MatrixException;

    /**
     * Returns true if found_errors() was called on this iterator, or on any iterator sharing its
     * reporter.
     */
    public boolean close() throws MatrixException {
        return reporter.errors_found;
    }


    /**
     * Builds a clause that excludes objects whose property matches a name in the comma-separated
     * list; a null or empty list gives "". One name gives a !~~ test: 'A' on policy.name gives ' (
     * policy.name !~~ const'A' ) '. Several names are deduplicated and tested with SMATCHLIST
     * inside NOT: 'A,B' gives '(NOT (( policy.name SMATCHLIST const'A,B' ',' )))'.
     */
    private static final String generateSingleWhereExpression(String list,
                                                              String property) {
        if (list == null || list.length() <= 0)
            return "";
        int rows = list.split(",").length;
        if (rows == 1)
            return " ( " + property + " !~~ const'" + list + "' ) ";
        else {
            StringTokenizer stoken = new StringTokenizer(list, ",");
            int sLength = 0;
            Set tempSet = new HashSet();

            StringBuffer tempStr = new StringBuffer("");
            String finalStr = "";

            while (stoken.hasMoreElements()) {
                String name = (String) stoken.nextElement();
                if (tempSet.add(name)) {

                    if (tempStr.length() > 0) {
                        tempStr.append(",");
                    }

                    tempStr.append(name);
                    sLength++;
                    if ((sLength % 500) == 0) {
                        if (finalStr.length() > 0) {
                            finalStr = finalStr
                                    + " AND ";
                        }
                        finalStr = finalStr + "( " + property
                                + " SMATCHLIST const'" + list + "' ',' )";
                        tempStr = new StringBuffer();
                    }
                }
            }

            if (tempStr.length() > 0) {
                if (finalStr.length() > 0) {
                    finalStr = finalStr
                            + " AND ";
                }
                finalStr = finalStr + "( " + property
                        + " SMATCHLIST const'" + list + "' ',' )";
            }

            return "(NOT (" + finalStr
                    + "))";
        }

    }

    /*
     * This is used when we combine 1 or many where clauses into a big where
     * clause
     */
    private static final String generateWhereExpression(String[] whereClauses) {
        // ORs the non-empty clauses, wrapping each in parentheses, and returns "" when all are
        // null or empty. For example, {"X", null, "Y"} gives '(( X ) OR ( Y ))'.
        StringBuffer sb = new StringBuffer("(");
        final int lim = whereClauses.length;
        boolean added = false;
        for (int i = 0; i < lim; i++) {
            if (whereClauses[i] != null && whereClauses[i].length() != 0) {
                if (added)
                    sb.append(" OR ");
                else
                    added = true;
                sb.append("( ");
                sb.append(whereClauses[i]);
                sb.append(" )");
            }
        }
        sb.append(")");
        if (added)
            return sb.toString();
        return "";
    }

    /**
     * Combines the caller's where, which must not be null, with clauses from the indexed types.
     * With no types, where is returned unchanged. With one type, that type's clause is ANDed
     * before where. With several, each type's clause is ORed with a default clause, and the result
     * is ANDed before where.
     */
    static final String generateWhereExpression(String where,
                                                Config.boIndexedType[] boIndexedTypes) {
        int boIndexedTypes_length = boIndexedTypes.length;
        if (boIndexedTypes_length == 0)
            return where;
        if (boIndexedTypes_length == 1) {
            String tmp = generateWhereExpression(boIndexedTypes[0]);
            if (tmp.length() == 0)
                return where;
            if (where.length() == 0)
                return tmp;
            return tmp + " AND " + where;
        }
        // The extra slot holds the default clause, which admits objects that are no kind of any
        // type with its own restriction, so types without one still pass.
        String[] whereClauses = new String[boIndexedTypes_length + 1];
        for (int i = 0; i < boIndexedTypes_length; i++)
            whereClauses[i] = generateWhereExpression(boIndexedTypes[i]);
        whereClauses[boIndexedTypes_length] = generateDefaultWhereExpression(boIndexedTypes);
        String mw = generateWhereExpression(whereClauses);
        if (where.length() == 0)
            return mw;
        if (mw.length() == 0)
            return where;
        return "(" + mw + ") AND " + where;
    }

    /**
     * ANDs a single type's clause before where, dropping whichever side is empty.
     */
    private static final String generateWhereExpression(String where,
                                                        Config.boIndexedType boIndexedType) {
        String bw = generateWhereExpression(boIndexedType);
        if (where.length() == 0)
            return bw;
        if (bw.length() == 0)
            return where;
        return bw + " AND " + where;
    }

    /**
     * Builds a kindof FALSE test for each type whose own clause is non-empty and ANDs them
     * together; returns "" if no type has one. For example, restricted types A and B give
     * '((type.kindof[A]==FALSE) AND (type.kindof[B]==FALSE) )'.
     */
    private static final String generateDefaultWhereExpression(
            Config.boIndexedType[] boIndexedTypes) {
        StringBuffer sb = new StringBuffer("(");
        int count = 0;
        String[] chunks = new String[boIndexedTypes.length];
        boolean modified = false;
        for (int i = 0; i < boIndexedTypes.length; i++) {
            if (generateWhereExpression(boIndexedTypes[i]).length() != 0) {
                modified = true;
                chunks[count] = "(type.kindof[" + boIndexedTypes[i].name
                        + "]==FALSE) ";
                count++;
            }
        }
        for (int i = 0; i < count; i++) {
            sb.append(chunks[i]);
            if (i < count - 1)
                sb.append("AND ");
        }
        sb.append(")");
        if (modified == false)
            return "";
        return sb.toString();
    }

    /**
     * Builds one business object type's restriction. iVal is 1 when no excluded types are set;
     * iVal1 and iVal2 are 1 when excluded policies or states are set. A type with none of these
     * yields "", so it adds no filter. Otherwise its kindof TRUE test is ANDed with the type-name,
     * policy and state exclusions; the kindof test is dropped only for name '*' with no excluded
     * types.
     */
    private static final String generateWhereExpression(
            Config.boIndexedType boIndexedType) {
        int iVal = (boIndexedType.exclude == null || boIndexedType.exclude
                .length() == 0) ? 1 : 0;
        int iVal1 = (boIndexedType.excludepolicies == null || boIndexedType.excludepolicies
                .length() == 0) ? 0 : 1;
        int iVal2 = (boIndexedType.excludestates == null || boIndexedType.excludestates
                .length() == 0) ? 0 : 1;
        if (iVal1 != 0 || iVal2 != 0) {
            String polClause = generateSingleWhereExpression(
                    boIndexedType.excludepolicies, "policy.name");
            String stateClause = generateSingleWhereExpression(
                    boIndexedType.excludestates, "current");
            // Example: name Part with only excludestates Obsolete gives
            // '((type.kindof[Part]==TRUE) AND  ( current !~~ const'Obsolete' ) )'.
            if (iVal != 0)
                return combine(
                        (boIndexedType.name.equals("*")) ? ""
                                : ("(type.kindof[" + boIndexedType.name + "]==TRUE)"),
                        polClause, stateClause);
            return combine(
                    "(type.kindof[" + boIndexedType.name + "]==TRUE) AND "
                            + generateSingleWhereExpression(boIndexedType.exclude,
                            "type.name"), polClause, stateClause);
        }
        // With no exclusions of any kind the clause is empty, even for a named type.
        if (iVal != 0)
            return "";
        return "(type.kindof[" + boIndexedType.name
                + "]==TRUE) AND "
                + generateSingleWhereExpression(boIndexedType.exclude,
                "type.name");
    }

    /**
     * Relationship counterpart of the business object version, with the same cases for no type,
     * one type and several types.
     */
    static final String generateWhereExpression(String where,
                                                Config.relIndexedType[] boIndexedTypes) {
        int boIndexedTypes_length = boIndexedTypes.length;
        if (boIndexedTypes_length == 0)
            return where;
        if (boIndexedTypes_length == 1) {
            String tmp = generateWhereExpression(boIndexedTypes[0]);
            if (tmp.length() == 0)
                return where;
            if (where.length() == 0)
                return tmp;
            return tmp + " AND " + where;
        }
        String[] whereClauses = new String[boIndexedTypes_length + 1];
        for (int i = 0; i < boIndexedTypes_length; i++)
            whereClauses[i] = generateWhereExpression(boIndexedTypes[i]);
        whereClauses[boIndexedTypes_length] = generateDefaultWhereExpression(boIndexedTypes);
        String mw = generateWhereExpression(whereClauses);
        if (where.length() == 0)
            return mw;
        if (mw.length() == 0)
            return where;
        return "(" + mw + ") AND " + where;
    }

    private static final String generateWhereExpression(String where,
                                                        Config.relIndexedType boIndexedType) {
        String bw = generateWhereExpression(boIndexedType);
        if (where.length() == 0)
            return bw;
        if (bw.length() == 0)
            return where;
        return bw + " AND " + where;
    }

    /**
     * Same default clause as for business object types, built from the relationship types whose
     * own clause is non-empty.
     */
    private static final String generateDefaultWhereExpression(
            Config.relIndexedType[] boIndexedTypes) {
        StringBuffer sb = new StringBuffer("(");
        int count = 0;
        String[] chunks = new String[boIndexedTypes.length];
        boolean modified = false;
        for (int i = 0; i < boIndexedTypes.length; i++) {
            if (generateWhereExpression(boIndexedTypes[i]).length() != 0) {
                modified = true;
                chunks[count] = "(type.kindof[" + boIndexedTypes[i].name
                        + "]==FALSE) ";
                count++;
            }
        }
        for (int i = 0; i < count; i++) {
            sb.append(chunks[i]);
            if (i < count - 1)
                sb.append("AND ");
        }
        sb.append(")");
        if (modified == false)
            return "";
        return sb.toString();
    }

    /**
     * A relationship type without an exclude yields a kindof TRUE test, or "" for '*', so named
     * types are always restricted here. With an exclude, it also requires the object not to be a
     * kind of the exclude value, which is placed verbatim in the kindof test.
     */
    private static final String generateWhereExpression(
            Config.relIndexedType boIndexedType) {
        int iVal = (boIndexedType.exclude == null || boIndexedType.exclude
                .length() == 0) ? 1 : 0;
        if (iVal != 0)
            return (boIndexedType.name.equals("*")) ? ""
                    : ("(type.kindof[" + boIndexedType.name + "]==TRUE)");

        return "(type.kindof[" + boIndexedType.name + "]==TRUE) AND (type.kindof["
                + boIndexedType.exclude + "]==FALSE)";
    }

    /**
     * ANDs two clauses inside parentheses; if one is empty the other is returned alone, and if
     * both are empty the result is "".
     */
    private static final String combine(String bw, String ew) {
        if (bw.length() == 0) {
            if (ew.length() == 0)
                return "";
            return ew;
        }
        if (ew.length() == 0)
            return bw;
        return "(" + bw + " AND " + ew + ")";
    }

    /**
     * Merges the policy and state exclusions the same way first, then ANDs that result with the
     * kind clause bw.
     */
    private static final String combine(String bw, String exclude_pols,
                                        String exclude_states) {
        if (exclude_pols.length() == 0) {
            if (exclude_states.length() == 0)
                exclude_pols = "";
            else
                exclude_pols = exclude_states;
        } else if (exclude_states.length() != 0)
            exclude_pols = "(" + exclude_pols + " AND " + exclude_states + ")";
        return combine(bw, exclude_pols);
    }

    /**
     * Joins type names with delim and no trailing delimiter. For example, Part and Document with
     * ',' give 'Part,Document'; an empty array gives "".
     */
    public static final String joinNames(Config.boIndexedType[] boIndexedTypes,
                                         String delim) {
        StringBuffer sb = new StringBuffer();
        final int lim = boIndexedTypes.length;
        for (int i = 0; i < lim; i++) {
            sb.append(boIndexedTypes[i].name);
            if (i < lim - 1)
                sb.append(delim);
        }
        return sb.toString();
    }

    /**
     * Same join, for relationship types.
     */
    public static final String joinNames(Config.relIndexedType[] boIndexedTypes,
                                         String delim) {
        StringBuffer sb = new StringBuffer();
        final int lim = boIndexedTypes.length;
        for (int i = 0; i < lim; i++) {
            sb.append(boIndexedTypes[i].name);
            if (i < lim - 1)
                sb.append(delim);
        }
        return sb.toString();
    }


}
