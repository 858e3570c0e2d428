/*
 * Supplies the shared pull side of the indexing iterators and the where-clause text their queries
 * use. Subclasses fill idsQueue and resultsQueue in their constructors; hasNext waits on
 * resultsQueue for a finished chunk and keeps its record array, and next returns records from it
 * one by one. Failed chunks only set the error flag that close returns. The static factories pick
 * a concrete subclass, runCount asks the database for a match count, and the remaining static
 * helpers build type, exclusion and policy filters by string concatenation.
 */
package com.calnera.search.index.iterator;

import com.calnera.search.exception.ExceptionReport;
import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.RelIndexedType;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingModifier;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;
import com.calnera.search.index.iterator.bean.Chunk;
import com.calnera.search.index.iterator.filter.BOIDFilter;
import com.calnera.search.index.iterator.filter.RelIDFilter;
import com.calnera.search.index.iterator.producer.ProducerImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Iterator {

    private static final Logger logger = LoggerFactory.getLogger(Iterator.class);
    /**
     * Both queues stay null until a subclass constructor assigns them, and hasNext reads both, so
     * it must not run before that.
     */
    protected BlockingQueue<Object> idsQueue;
    protected BlockingQueue<Object> resultsQueue;

    /**
     * Record batch taken from the last successful chunk; currentPosition is the index of the next
     * record next will return.
     */
    protected Record[] resultRecords;
    private int currentPosition;
    /**
     * Records whether any chunk ended in an exception report; close returns this flag.
     */
    private final ErrorReporter reporter;
    protected String tenant;
    protected String vault;
    private int chunksProcessed = 0;

    protected Iterator() {
        this(new ErrorReporter());
    }

    protected Iterator(ErrorReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * A record left in the current batch answers true at once; otherwise the method polls
     * resultsQueue until a usable chunk or the end marker appears, and keeps polling for as long
     * as neither arrives.
     */
    public boolean hasNext() throws MatrixException {
        if (resultRecords != null && currentPosition < resultRecords.length)
            return true;

        boolean end_of_stream = false;
        Record[] records = null;
        boolean firstIteration = true;
        boolean logQueueStats = true;
        do {
            if (!firstIteration) {
                // Polling pauses 10 ms between passes after the first; an interrupt during the
                // pause only restores the thread's interrupt flag.
                try {
                    Thread.sleep(10);// Sleep in Milliseconds
                }
                catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
            }

            firstIteration = false;
            try {

                // Holding the lock on resultsQueue makes the peek and the following take one step
                // for threads that lock the same queue, so two callers cannot both take the chunk
                // they peeked.
                synchronized (resultsQueue) {

                    // Queue statistics are logged once per hasNext call, on the first pass.
                    if (logQueueStats) {
                        logger.info("IndexStats :::: QueueStats - Tenant: {}; Vault: {}; IDQueue Size: {}; ResultsQueue Size: {}; Chunks Processed: {}",
                                tenant, vault, idsQueue.size(), resultsQueue.size(), chunksProcessed);
                        logQueueStats = false;
                    }

                    // Peeking leaves the item in place; an empty queue or an object of another
                    // kind falls through both branches and the loop polls again.
                    Object object = resultsQueue.peek();

                    if (object instanceof Chunk) {

                        Chunk result = (Chunk) object;
                        Object chunkResult = result.getResult();
                        // A chunk with no result yet stays at the head of the queue; continue in a
                        // do-while jumps to the end test, so the loop simply polls again.
                        if (chunkResult == null) {
                            continue;
                        }

                        // The chunk is removed only once it carries a result, either a record
                        // array or an exception report.
                        resultsQueue.take();

                        // A failed chunk is dropped after flagging the error and logging its IDs,
                        // and polling continues with the next chunk instead of ending iteration.
                        if (chunkResult instanceof ExceptionReport) {
                            ExceptionReport rpt = (ExceptionReport) chunkResult;
                            found_errors();
                            logger.warn(
                                    "An issue was encountered while processing a chunk of objects. Exception report: {}; Associated Ids with this chunk: {} ",
                                    rpt.getException(), rpt.getIDs());

                            continue;
                        }
                        else {

                            chunksProcessed++;
                            records = (Record[]) chunkResult;
                            break;
                        }
                    }
                    else if (object == ProducerImpl.END_OF_STREAM_MARKER) {
                        logger.info("Found End-Of-Stream in Results Queue");

                        end_of_stream = true;
                        break;
                    }
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (!end_of_stream);
        if (end_of_stream)
            return false;
        // Reaching this point means a record array was found, so the batch is replaced and read
        // from its start.
        resultRecords = records;
        currentPosition = 0;

        return !end_of_stream;
    }

    /**
     * Precondition: hasNext returned true since the last call; reading past the batch throws
     * ArrayIndexOutOfBoundsException.
     */
    public Record next() throws MatrixException {
        return resultRecords[currentPosition++];
    }

    /**
     * Returns true when at least one chunk failed; subclasses stop their workers before delegating
     * here.
     */
    public boolean close() throws MatrixException {
        return reporter.errors_found;
    }

    protected void found_errors() {
        reporter.found_errors();
    }

    static final class ErrorReporter {
        public boolean errors_found = false;

        protected void found_errors() {
            errors_found = true;
        }
    }

    public static Iterator makeTimeStampBasedBOIterator(CrawlerConfig config, Context context, IndexingContext indexingContext, String vault,
            String vaultWhereExpression, BOIndexedType[] types, List<String> targetKinds, String targetState, StringList selects, String timeStampFilters,
            Map<LatticeObjectIndexedType, Set<String>> indexedTypes, DataLoader.Factory loaderFactory, IndexingModifier modifier) throws MatrixException {
        return new TimeStampBasedBOIterator(config, context, indexingContext, vault, vaultWhereExpression, types, targetKinds, targetState, selects,
                timeStampFilters, indexedTypes, loaderFactory, modifier);
    }

    public static Iterator makeTimeStampBasedRelIterator(CrawlerConfig config, Context context, IndexingContext indexingContext, String vault,
            String vaultWhereExpression, RelIndexedType[] types, List<String> targetKinds, String targetState, StringList selects, String timeStampFilters,
            Map<LatticeObjectIndexedType, Set<String>> indexedTypes, DataLoader.Factory loaderFactory, IndexingModifier modifier) throws MatrixException {
        return new TimeStampBasedRelIterator(config, context, indexingContext, vault, vaultWhereExpression, types, targetKinds, targetState, selects,
                timeStampFilters, indexedTypes, loaderFactory, modifier);
    }

    /**
     * isBo selects the business-object or relationship variant and its matching ID filter, both
     * built from the same excluded type list.
     */
    public static Iterator makeEventMonitorBasedIterator(CrawlerConfig config, Context context, IndexingContext indexingContext, String[] ids,
            StringList selects, Map<LatticeObjectIndexedType, Set<String>> indexedTypes, DataLoader.Factory loaderFactory, IndexedVault indexVault, String vault,
            boolean isBo, List<String> exludeTypes) throws MatrixException {

        Iterator tempIterator = null;
        if (isBo) {
            BOIDFilter filter = new BOIDFilter(context, exludeTypes, null);
            tempIterator = new EventMonitorBasedBOIterator(config, context, indexingContext, ids, selects, indexedTypes, loaderFactory, filter, vault);
        }
        else {
            RelIDFilter filter = new RelIDFilter(context, exludeTypes, null);
            tempIterator = new EventMonitorBasedRelIterator(config, context, indexingContext, ids, selects, indexedTypes, loaderFactory, filter, vault);

        }
        return tempIterator;
    }

    /**
     * Runs a temporary business object query that evaluates count TRUE over the given types in
     * vault, using the where clause from generateWhereExpression; the output must parse as an int,
     * otherwise the NumberFormatException is logged and rethrown wrapped in MatrixException.
     */
    public static int runCount(Config config, Context context, String vault, String vaultWhereExpression, BOIndexedType[] types) throws MatrixException {
        String result = IndexingUtils.runCommand(context,
                "evaluate expression '$1' on temporary query businessobject '$2' $3 $4 vault '$5' where \"$6\"", "count TRUE", joinNames(types, ","), "*",
                "*", vault, generateWhereExpression(vaultWhereExpression, types));

        int iResult = 0;

        try {
            iResult = Integer.parseInt(result);
        }
        catch (java.lang.NumberFormatException nfe) {
            logger.error("Error while running count!", nfe);

            throw new MatrixException(nfe);
        }

        return iResult;
    }

    /**
     * Returns an empty string for a null or empty list. One value gives a single non-match test,
     * e.g. P with policy.name gives " ( policy.name !~~ const'P' ) "; several values give NOT over
     * SMATCHLIST clauses, e.g. "A,B" with field f gives "(NOT (( f SMATCHLIST const'A,B' ',' )))".
     */
    private static final String generateSingleWhereExpression(String valuesList, String wsql_field_name) {
        if (valuesList == null || valuesList.length() <= 0)
            return "";

        if (valuesList.split(",").length == 1) {
            return " ( " + wsql_field_name + " !~~ const'" + valuesList + "' ) ";
        }
        else {

            int cnt = 0;
            StringTokenizer stringTokenizer = new StringTokenizer(valuesList, ",");
            Set<String> cleanedHashSet = new HashSet<String>();
            StringBuffer cleanedList = new StringBuffer("");

            String where_exp = "";

            // Tokens are de-duplicated by the set; every 500th unique token closes a clause, so
            // 1000 unique tokens give two clauses joined by AND, and 501 also give two, the second
            // from the leftover token.
            while (stringTokenizer.hasMoreElements()) {
                String currentToken = (String) stringTokenizer.nextElement();
                boolean uniqueEntry = cleanedHashSet.add(currentToken);
                if (uniqueEntry) {
                    if (cleanedList.length() > 0) {
                        cleanedList.append(",");
                    }
                    cleanedList.append(currentToken);
                    cnt++;

                    if ((cnt % 500) == 0) {
                        if (where_exp.length() > 0)
                            where_exp += " AND ";
                        where_exp += "( " + wsql_field_name + " SMATCHLIST const'" + valuesList + "' ',' )";
                        cleanedList = new StringBuffer();
                    }
                }
            }

            if (cleanedList.length() > 0) {
                if (where_exp.length() > 0)
                    where_exp += " AND ";

                where_exp += "( " + wsql_field_name + " SMATCHLIST const'" + valuesList + "' ',' )";

            }

            return "(NOT (" + where_exp + "))";
        }
    }

    /**
     * ORs the non-empty entries, each wrapped in parentheses: {a, "", b} gives "(( a ) OR ( b ))".
     * If every entry is null or empty, the result is the empty string, not "()".
     */
    private static final String generateWhereExpression(String[] values) {
        StringBuffer result = new StringBuffer("(");
        int len = values.length;
        boolean sawFirst = false;
        for (int i = 0; i < len; ++i) {
            if ((values[i] == null) || (values[i].length() == 0)) {
                continue;
            }
            if (sawFirst) {
                result.append(" OR ");
            }
            result.append("( ").append(values[i]).append(" )");
            sawFirst = true;
        }
        result.append(")");
        return (sawFirst ? result.toString() : "");
    }

    /**
     * With zero types, where is returned unchanged, and one type ANDs its clause before where;
     * where must be non-null. For several types, each per-type clause is ORed with a default
     * clause that matches objects of none of the filtered types: A with excludes and B without
     * give (( clauseA ) OR ( ((type.kindof[A]==FALSE) ) )), so objects not of kind A still pass.
     */
    public static final String generateWhereExpression(String where, BOIndexedType[] types) {
        int len = types.length;
        if (len == 0) {
            return where;
        }
        if (len == 1) {
            String temp = generateWhereExpression(types[0]);
            if (temp.length() == 0) {
                return where;
            }
            if (where.length() == 0) {
                return temp;
            }
            return temp + " AND " + where;
        }
        String[] whereExpressions = new String[len + 1];
        for (int i = 0; i < len; ++i) {
            whereExpressions[i] = generateWhereExpression(types[i]);
        }
        whereExpressions[len] = generateDefaultWhereExpression(types);

        String temp = generateWhereExpression(whereExpressions);
        if (where.length() == 0) {
            return temp;
        }
        if (temp.length() == 0) {
            return where;
        }
        return "(" + temp + ") AND " + where;
    }

    /**
     * Emits a kindof==FALSE test only for types that produce a clause of their own, joined by AND;
     * if none do, it returns an empty string so the OR list skips it.
     */
    private static final String generateDefaultWhereExpression(BOIndexedType[] types) {
        StringBuffer result = new StringBuffer("(");
        String whereExpressions[] = new String[types.length];
        int count = 0;
        boolean gotExpression = false;
        for (int i = 0; i < types.length; ++i) {
            if (generateWhereExpression(types[i]).length() == 0)
                continue;
            gotExpression = true;
            whereExpressions[count++] = "(type.kindof[" + types[i].getName() + "]==FALSE) ";

        }

        for (int i = 0; i < count; i++) {
            result.append(whereExpressions[i]);
            if (i < count - 1) {
                result.append("AND ");
            }
        }
        result.append(")");

        return (gotExpression ? result.toString() : "");
    }

    /**
     * Builds an AND of kindof==FALSE tests over all listed types, e.g. [A, B] gives
     * ((type.kindof[A]==FALSE) AND (type.kindof[B]==FALSE)); an empty list gives the empty string.
     */
    public static final String generateExcludesWhereExpression(List<String> types) {
        StringBuffer result = new StringBuffer("(");
        boolean sawFirst = false;
        for (String type : types) {
            String exp = "(type.kindof[" + type + "]==FALSE)";
            if (sawFirst) {
                result.append(" AND ");
            }
            if (exp != null && !exp.isEmpty()) {
                result.append(exp);
            }
            sawFirst = true;
        }
        result.append(")");
        return (sawFirst ? result.toString() : "");
    }

    /**
     * Returns an empty string when a type has no excluded types, policies or states. Excluded
     * policies become a policy.name test ANDed after the type test, and the type test is dropped
     * when the name is *. Excluded types add a type.name test, e.g. Part with exclude X gives
     * (type.kindof[Part]==TRUE) AND  ( type.name !~~ const'X' ) . Exclude states alone also take
     * the policy branch, where the policy clause may be empty.
     */
    private static final String generateWhereExpression(BOIndexedType type) {
        boolean noTypes = (type.getExclude() == null || type.getExclude().length() == 0);
        boolean noPolicies = (type.getExcludePolicies() == null || type.getExcludePolicies().length() == 0)
                && (type.getExcludeStates() == null || type.getExcludeStates().length() == 0);
        if (!noPolicies) {
            String policies = generateSingleWhereExpression(type.getExcludePolicies(), "policy.name");
            if (noTypes)
                return combine(type.getName().equals("*") ? "" : "(type.kindof[" + type.getName() + "]==TRUE)", policies, "");
            else
                return combine(
                        "(type.kindof[" + type.getName() + "]==TRUE) AND " + generateSingleWhereExpression(type.getExclude(), "type.name"),
                        policies, "");

        }

        if (!noTypes)
            return "(type.kindof[" + type.getName() + "]==TRUE) AND " + generateSingleWhereExpression(type.getExclude(), "type.name");

        return "";
    }

    /**
     * Follows the same combining rules as the business-object overload, but uses the relationship
     * per-type clause.
     */
    public static final String generateWhereExpression(String where, RelIndexedType[] types) {
        int len = types.length;
        if (len == 0) {
            return where;
        }
        if (len == 1) {
            String temp = generateWhereExpression(types[0]);
            if (temp.length() == 0) {
                return where;
            }
            if (where.length() == 0) {
                return temp;
            }
            return temp + " AND " + where;
        }
        String[] whereExpressions = new String[len + 1];
        for (int i = 0; i < len; ++i) {
            whereExpressions[i] = generateWhereExpression(types[i]);
        }
        whereExpressions[len] = generateDefaultWhereExpression(types);
        String temp = generateWhereExpression(whereExpressions);
        if (where.length() == 0) {
            return temp;
        }
        if (temp.length() == 0)
            return where;

        return "(" + temp + ") AND " + where;
    }

    private static final String generateDefaultWhereExpression(RelIndexedType[] types) {
        StringBuffer result = new StringBuffer("(");
        String whereExpressions[] = new String[types.length];
        int count = 0;
        boolean gotExpression = false;
        for (int i = 0; i < types.length; ++i) {
            if (generateWhereExpression(types[i]).length() == 0)
                continue;
            gotExpression = true;
            whereExpressions[count++] = "(type.kindof[" + types[i].getName() + "]==FALSE) ";
        }

        for (int i = 0; i < count; i++) {
            result.append(whereExpressions[i]);
            if (i < count - 1) {
                result.append("AND ");
            }
        }
        result.append(")");

        return (gotExpression ? result.toString() : "");
    }

    /**
     * A name R with exclude X gives (type.kindof[R]==TRUE) AND (type.kindof[X]==FALSE), with the
     * whole exclude value placed in one kindof test; no exclude gives an empty string.
     */
    private static final String generateWhereExpression(RelIndexedType type) {
        boolean noTypes = (type.getExclude() == null || type.getExclude().length() == 0);
        if (noTypes)
            return "";
        return "(type.kindof[" + type.getName() + "]==TRUE) AND (type.kindof[" + type.getExclude() + "]==FALSE)";
    }

    /**
     * Puts the exclusion clause before origWhereExpression, joined by AND, or returns it alone in
     * parentheses when the original is null or empty; with no excludes the original is returned
     * untouched, null included.
     */
    public static final String generateTypeExclusionWhereExpression(String origWhereExpression, List<String> excludes) {
        if (excludes == null || excludes.isEmpty())
            return origWhereExpression;
        String temp = generateTypeExclusionWhereExpression(excludes);
        if (temp.length() == 0) {
            return origWhereExpression;
        }
        if (origWhereExpression == null || origWhereExpression.length() == 0) {
            if (temp.length() == 0) {
                return "";
            }
            return "(" + temp + ")";
        }
        if (temp.length() == 0) {
            return origWhereExpression;
        }
        return "(" + temp + ") AND " + origWhereExpression;
    }

    /**
     * Matches generateExcludesWhereExpression but also accepts null: [A] gives
     * ((type.kindof[A]==FALSE)), and a null or empty list gives the empty string.
     */
    public static final String generateTypeExclusionWhereExpression(List<String> excludes) {
        if (excludes == null || excludes.isEmpty())
            return "";
        StringBuffer result = new StringBuffer("(");
        boolean sawFirst = true;
        for (String excludeType : excludes) {
            if (!sawFirst)
                result.append(" AND ");
            result.append("(type.kindof[" + excludeType + "]==FALSE)");
            sawFirst = false;

        }
        result.append(")");
        return result.toString();
    }

    /**
     * Joins two clauses with AND inside parentheses, e.g. a and b give (a AND b), and drops either
     * side that is empty.
     */
    private static final String combine(String part1, String part2) {
        if (part1.length() == 0) {
            if (part2.length() == 0) {
                return "";
            }
            return part2;
        }
        if (part2.length() == 0) {
            return part1;
        }
        return "(" + part1 + " AND " + part2 + ")";
    }

    /**
     * Folds part3 into part2 first, then joins the result with part1; the callers here pass an
     * empty part3, so the result equals combine(part1, part2).
     */
    private static final String combine(String part1, String part2, String part3) {
        if (part2.length() == 0) {
            if (part3.length() == 0) {
                part2 = "";
            }
            else {
                part2 = part3;
            }
        }
        else if (part3.length() != 0) {
            part2 = "(" + part2 + " AND " + part3 + ")";
        }
        return combine(part1, part2);
    }

    /**
     * Joins type names with the separator and no trailing one: [A, B] with a comma gives A,B; an
     * empty array gives the empty string.
     */
    public static final String joinNames(LatticeObjectIndexedType[] types, String seperator) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < types.length; ++i) {
            sb.append(types[i].getName());
            if (i < types.length - 1) {
                sb.append(seperator);
            }
        }
        return sb.toString();
    }

    /**
     * List form of joinNames, giving the same output for plain strings.
     */
    public static final String joinNames(List<String> types, String seperator) {
        StringBuffer sb = new StringBuffer();

        boolean sawFirst = true;
        for (String type : types) {
            if (!sawFirst) {
                sb.append(seperator);
            }
            sb.append(type);
            sawFirst = false;
        }
        return sb.toString();
    }
}
