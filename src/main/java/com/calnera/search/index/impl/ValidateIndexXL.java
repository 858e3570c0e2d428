/*
 * Compares what the search index holds with what the database holds and writes the differences to
 * two log files in the trace directory. mxMain takes one of two paths. With a field and a type
 * name it checks that type object by object. Otherwise it compares per-type counts from the
 * index's type facet with MQL counts, checks mismatched types object by object when they have
 * fewer than 10000 index hits, and then lists objects whose file data looks unindexed. Each
 * object-level check loads indexed physical ids into a temporary Tagdb store, walks the database
 * query for the type and marks each id it sees with "1", then reports ids the index lacks and
 * index ids left unmarked. The where clauses come from the configured policy, state and type
 * exclusions, built by the generate and combine helpers. getACLStatus applies the same
 * mark-and-sweep to ACL entries.
 */
package com.calnera.search.index.impl;

import com.exalead.papi.helper.Document;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.calnera.search.AttributeDimension;
import com.calnera.search.AttributeRefinement;
import com.calnera.search.ComplexRefinement;
import com.calnera.search.ObjectTypeRefinement;
import com.calnera.search.RecordCount;
import com.calnera.search.SearchRecord;
import com.calnera.search.SearchRefinement;
import com.calnera.search.XLSearch;
import com.calnera.search.index.Config;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.docbuilder.AvailableService;
import com.calnera.search.util.StringArrayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.tagdb.Tagdb;
import matrix.tagdb.TagdbItr;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValidateIndexXL {

    private final Logger logger = LoggerFactory.getLogger(ValidateIndexXL.class);

    /**
     * Shared by every getTagdb call to make the temporary store paths unique within one run.
     */
    private static Random _random = new Random();

    /**
     * Standalone entry point: builds a Context, sets its user, connects, and hands the arguments
     * unchanged to mxMain.
     */
    public static void main(String[] args) throws Exception {
        Context c = new Context("");
        c.setUser("creator");
        c.connect();
        mxMain(c, args);
    }

    /**
     * Two or more arguments mean args[0] is the index field (for example "TYPES"), args[1] a type
     * name and, only when exactly three are given, args[2] a vault. Zero or one argument runs the
     * default count path, with an optional vault that defaults to "*". For example, ["TYPES",
     * "Doc", "v1"] checks the objects of type Doc in vault v1 only.
     */
    public static void mxMain(Context context, String args[]) throws Exception {
        // Both log files are created in this directory, so the variable must name a writable
        // directory.
        String filePath = Environment.getValue(context, "MX_TRACE_FILE_PATH");

        // In a tenant context the tenant name prefixes each file name, so tenant T1 writes
        // "T1_validate_searchindex_counts.log". FileOutputStream without an append flag truncates
        // any log left by an earlier run.
        OutputStreamWriter counts = new OutputStreamWriter(new FileOutputStream(filePath + "/" + (context.isTenant() ? context.getTenant() + "_" : "")
                + "validate_searchindex_counts.log"));
        OutputStreamWriter objWriter = new OutputStreamWriter(new FileOutputStream(filePath + "/" + (context.isTenant() ? context.getTenant() + "_" : "")
                + "validate_searchindex_objects.log"));
        
        try {
        	// Wraps the global index configuration in the local Config view. That view supplies
        	// the host, port, hidden-type flag, page size and indexed vaults used below.
        	Config config = new Config(com.calnera.search.index.config.Config.getInstance(context));
            String host = config.acihost;
            String port = String.valueOf(config.aciport);
            // Compared with args[0] so that the hidden-type guard applies only when validating by
            // the TYPES field.
            String type = "TYPES";
            objWriter.write("");
            objWriter.flush();
            counts.write("");
            // Holds the ids already reported as missing, so a later check in the same run does not
            // log them a second time.
            Hashtable reported = new Hashtable();
            if (args.length >= 2) {

                // Boolean.parseBoolean yields true only for "true", ignoring case. Any other
                // output, such as the output for a relationship name, leaves bHidden false.
                boolean bHidden = Boolean.parseBoolean(IndexingUtils.runCommand(context, "print type '$1' select $2 dump", new String[] { args[1], "hidden" }));
                if (type.equalsIgnoreCase(args[0])) {
                    // A hidden type is refused only when the configuration excludes hidden types
                    // from indexing, because its objects are then never expected in the index.
                    if (config.excludeHiddenType && bHidden) {
                        System.out.println("can not validate! type \"" + args[1] + "\" is hidden and excluded from indexing.");
                        return;
                    }
                }
                String vault = "*";
                // With four or more arguments the vault stays "*", so every indexed vault is
                // checked.
                if (args.length == 3) {
                    vault = args[2];
                }

                // bobj is true, so this path always validates business objects against the first
                // indexed vault's type settings.
                checkIndex(context, config, args[0], args[1], "*", objWriter, reported, vault, true);

            } else {
                // default only business objects
                String vault = "*";
                // A single argument is read as a vault name, not a type.
                if (args.length == 1) {
                    vault = args[0];
                }

                // Order of the default run: per-type count comparison (which may trigger object
                // checks), then getStatus, then the file-indexing check. All of them write to the
                // same two writers.
                getTaxonomies(context, config, host, port, type, counts, objWriter, vault, true);

                // Get File Status
                getStatus(host, port, counts);

                // Get File index validation
                getFileStatus(context, config, host, port, objWriter, vault);
            }

        } finally {
            // Runs even when a check throws, so both logs keep whatever was written before the
            // failure.
            objWriter.flush();
            objWriter.close();
            counts.flush();
            counts.close();

        }
    }

    // flattened taxonomies counts
    private static int computeTypeFlatCount(Context context, Config config, String vaultName, String typeName, IndexedVault vault) throws Exception {

        // compute the excluded policies & states
        // only compute on the BO type (ignore current index settings)
        String policyExc = "";
        String stateExc = "";
        // If either lookup throws a MatrixException, the value it would have set stays empty and
        // the count goes ahead without that exclusion, so more objects are counted.
        try {
            policyExc = IndexingUtils.getPolicyExcluded(context, typeName, vault);
            stateExc = IndexingUtils.getStateExcluded(context, typeName, vault);

        } catch (MatrixException e) {
            // will be able to assume wide open if we get to this state
            // -- this is a special case
            System.out.println("problem computing excluded states/policies");
        }

        String policyExpression = "";
        String stateExpression = "";
        String typeExpression = "";

        // Keeps only objects whose own type name matches typeName. This mirrors the per-type facet
        // values it is compared against.
        typeExpression = "type.name ~~ const'" + typeName + "'";

        // With true, each helper ORs matches, so the resulting clause selects the excluded objects
        // that are subtracted below.
        boolean positive = true;
        if (null != policyExc && policyExc.length() > 0) {
            // policy field to use is policy.name
            policyExpression = generateSingleWhereExpression(policyExc, "policy.name", positive);
        }

        if (null != stateExc && stateExc.length() > 0) {
            // state field to use is current
            stateExpression = generateSingleWhereExpression(stateExc, "current", positive);
        }

        // OR-joins the two clauses or keeps whichever is non-empty. With policyExc "P1" and
        // stateExc empty, excludes is just " ( policy.name ~~ const'P1' ) ".
        String excludes = combine(policyExpression, stateExpression, positive);
        // runCommand fills $1 to $6 by position from the argument array. $3 and $4 receive "*" as
        // the name and revision patterns.
        String countQuery = "eval expression '$1' on temp query bus '$2' $3 $4 vault '$5' where $6";

        // translate vault pattern
        if ("*".equals(vaultName)) {
            // "*" becomes the comma-joined list of all indexed vaults, for example "v1,v2",
            // because the query needs real vault names.
            vaultName = StringArrayUtils.join(IndexingUtils.computeIndexedVaults(context, com.calnera.search.index.config.Config.getInstance(context)), ",");
        }

        // Hidden objects are OR-ed into the exclusion so they are also subtracted when the
        // configuration drops hidden types.
        if (config.excludeHiddenType) {
            if (excludes.length() > 0) {
                excludes = "(" + excludes + " OR (type.hidden==TRUE) )";
            } else {
                excludes = "(type.hidden==TRUE)";
            }
        }

        // Integer.valueOf throws NumberFormatException if the command returns anything other than
        // a number.
        int mqlCount = Integer.valueOf(IndexingUtils.runCommand(context, countQuery, new String[] { "count true", typeName, "*", "*", vaultName, typeExpression }));

        // The second query ANDs the exclusion with the type restriction. For example, 120 objects
        // of the type with 15 excluded gives 105.
        if (excludes.length() > 0) {
            // run again with exclusion if necessary
            int excludeCount = Integer.valueOf(
                    Integer.valueOf(IndexingUtils.runCommand(context, countQuery, new String[] { "count true", typeName, "*", "*", vaultName, combine(excludes, typeExpression, false) })))
                    .intValue();
            mqlCount = mqlCount - excludeCount;
        }
        return mqlCount;
    }

    /**
     * Decides whether xlType, a type value taken from the index facet, lies under a type
     * configured for indexing. If it does, it stores the type's count from computeTypeFlatCount in
     * mqlCounts and returns true. A type outside every configured hierarchy, or a MatrixException,
     * leaves the map without an entry; the caller reports that as "type not found in DB".
     */
    private static boolean updateTypeCountMap(Context context, Config config, String vaultName, String xlType, Map<String, Integer> mqlCounts, boolean bobj) throws Exception {

        boolean typeFound = false;
        try {
            IndexedVault[] iVaults = com.calnera.search.index.config.Config.getInstance(context).indexedVaults();
            IndexedVault vault;
            // For "*" the first indexed vault's type settings stand for all vaults; a named vault
            // is looked up in the data model configuration.
            if (vaultName.equals("*"))
                vault = iVaults[0];
            else
                vault = IndexingUtils.findVault(context, com.calnera.search.index.config.Config.getInstance(context).getDataModelConfig(), vaultName);

            // A directly configured type is counted at once. Otherwise the parent chain is climbed
            // until some ancestor is configured.
            if (vault.indexedBusinessObjectType(xlType) == null) { // check if parent type is being indexed in config.xml
                Set parentSet;
                // bobj selects the business-object or relationship parent map. Both map a type
                // name to a Set of parent names.
                Map parentMap = bobj ? CrawlerCache.getParentBOTypes(context) : CrawlerCache.getParentRelTypes(context);
                parentSet = (Set) parentMap.get(xlType);
                while (null != parentSet) {
                    // Only the first element of each parent set is followed, in the Set's
                    // iteration order.
                    String parentTypes[] = (String[]) parentSet.toArray(new String[parentSet.size()]);
                    String parentType = parentTypes[0];
                    if (vault.indexedBusinessObjectType(parentType) != null) {
                        // The count is still taken for xlType itself; the matched ancestor only
                        // proves that the type is indexed.
                        int mqlCount = computeTypeFlatCount(context, config, vaultName, xlType, vault);
                        mqlCounts.put(xlType, mqlCount);
                        typeFound = true;
                        break;
                    }
                    // The walk ends when a type has no entry in the map, that is, at the top of
                    // the hierarchy.
                    parentSet = (Set) parentMap.get(parentType);
                }
            } else {
                int mqlCount = computeTypeFlatCount(context, config, vaultName, xlType, vault);
                mqlCounts.put(xlType, mqlCount);
                typeFound = true;
            }
            if (!typeFound) {
                System.out.println("validate index: type " + xlType + " does not belong to any type hierarchy defined in config.xml");
            }
        } catch (MatrixException mxEx) {
            System.out.println("Error while valiate index!" + mxEx.getStackTrace());
        }
        return typeFound;
    }

    /**
     * Public entry used by mxMain's default path. It forwards every argument to the flattened
     * taxonomy comparison.
     */
    public static void getTaxonomies(Context context, Config config, String host, String port, String type, OutputStreamWriter counts, OutputStreamWriter objWriter, String vault,
            boolean bobj) throws Exception {

        getTaxonomies_flattened(context, config, host, port, type, counts, objWriter, vault, bobj);
    }

    /**
     * Fetches the TYPE_TAG facet from the index, one record count per type value. It writes "type
     * = index ; mql" lines to counts and runs an object-by-object check for types whose two counts
     * differ.
     */
    private static void getTaxonomies_flattened(Context context, Config config, String host, String port, String type, OutputStreamWriter counts, OutputStreamWriter objWriter, String vault,
            boolean bobj) throws Exception {
        XLSearch xl = new XLSearch(context);
        // Each XLSearch in this file is validated right after construction, before any query runs
        // on it.
        xl.validate();

        List refinements = new ArrayList();

        // Only a specific vault adds a refinement, on BOVAULT or RELVAULT according to bobj.
        if (!"*".equals(vault))
            refinements.add(new AttributeRefinement(bobj ? "BOVAULT" : "RELVAULT", vault));

        refinements.add(new ObjectTypeRefinement(bobj ? Config.latticetype.BUSINESSOBJECT : Config.latticetype.RELATIONSHIP));
        // Requests a single dimension, so only dimensions[0] is read below.
        AttributeDimension[] dimensions = xl.getAttributeDimensions(context, (SearchRefinement[]) refinements.toArray(new SearchRefinement[0]), null, new String[] { "TYPE_TAG" }, true);

        if (dimensions != null && dimensions.length > 0) {
            // Filled one type at a time by updateTypeCountMap as facet values are met.
            Map mqlCounts = new HashMap();

            // logging
            Hashtable missing = new Hashtable();
            int mqlCount = 0;
            String xlType = "";
            counts.write("TYPE = INDEX_COUNT ; MQL_COUNT\n");
            RecordCount[] rc = dimensions[0].getRecordCount();
            for (RecordCount aRc : rc) {

                int xlCount = aRc.getCount();
                // Facet values with no indexed records are skipped entirely.
                if (0 != xlCount) {

                    xlType = aRc.getValue();

                    // The boolean result is not needed, because a missing map entry already
                    // signals an unindexed type.
                    updateTypeCountMap(context, config, vault, xlType, mqlCounts, bobj);

                    Integer intMQL = (Integer) mqlCounts.get(xlType);

                    if (intMQL == null) {
                        counts.write(xlType + " = " + xlCount + " ; " + "type not found in DB  " + "\n");
                    } else if (intMQL.intValue() >= 0) {
                        mqlCount = intMQL.intValue();
                        counts.write(xlType + " = " + xlCount + " ; " + mqlCount + "\n");
                        counts.flush();

                        // For example, 98 index hits against 100 database objects triggers a
                        // per-object check. A type with 25000 hits is only logged.
                        if (mqlCount != xlCount) {
                            // query counts did not match log TYPE
                            if (xlCount < 10000) {
                                // check each object - log object
                                checkIndex_flattened(context, config, "TYPE", xlType, "*", objWriter, missing, vault, bobj);
                            }
                        }
                    }
                }
            }
        } else
            counts.write("ERROR: Unable to retrieve counts from index");

    }

    // OLD TAXONOMY counts

    private static void getTaxonomies_Oldway(Context context, Config config, String host, String port, String type, OutputStreamWriter counts, OutputStreamWriter objWriter, String vault,
            boolean bobj) throws Exception {

        // Older count comparison. It facets on "TYPES" with a plain "VAULT" refinement and takes
        // each type's database count from runMQLcountBO or runMQLcountREL instead of the flattened
        // count.
        XLSearch xl = new XLSearch(context);
        xl.validate();

        // Used only when a specific vault is requested; "*" sends no refinement.
        AttributeRefinement vaultRefinement = new AttributeRefinement("VAULT", vault);
        SearchRefinement[] refinements;

        if (!"*".equals(vault))
            refinements = new SearchRefinement[] { vaultRefinement };
        else
            refinements = new SearchRefinement[0];

        AttributeDimension[] dimensions = xl.getAttributeDimensions(context, refinements, null, new String[] { "TYPES" }, true);

        if (dimensions != null && dimensions.length > 0) {

            // logging
            Hashtable missing = new Hashtable();
            int mqlCount = 0;
            String xlType = "";
            counts.write("TYPE = INDEX_COUNT ; MQL_COUNT\n");
            RecordCount[] rc = dimensions[0].getRecordCount();
            for (RecordCount aRc : rc) {

                int xlCount = aRc.getCount();
                if (0 != xlCount) {

                    xlType = aRc.getValue();

                    // query MQL
                    mqlCount = bobj ? runMQLcountBO(context, config, xlType, vault) : runMQLcountREL(context, config, xlType, vault);

                    // -1 means neither the type nor any ancestor is configured, so nothing is
                    // written for it.
                    if (mqlCount != -1) {
                        counts.write(xlType + " = " + xlCount + " ; " + mqlCount + "\n");
                        counts.flush();

                        if (mqlCount != xlCount) {
                            // query counts did not match log TYPE
                            if (xlCount < 10000) {
                                // check each object - log object
                                checkIndex(context, config, bobj ? "TYPES" : "RELTYPES", xlType, "*", objWriter, missing, vault, bobj);
                            }
                        }
                    }
                }
            }
        } else
            counts.write("ERROR: Unable to retrieve counts from index");

    }

    /**
     * Returns the number of business objects of the type that the configured exclusions would let
     * into the index, or -1 when neither the type nor any ancestor is configured in the first
     * indexed vault. Its where clause comes from the nearest configured type, walking up through
     * each type's parent.
     */
    public static int runMQLcountBO(Context context, Config config, String type, String vault) throws Exception {
        String realName = type;

        // Only the first indexed vault's type list is consulted, whatever vault is being counted.
        Config.IndexedVault[] iVaults = config.indexedVaults();
        Config.boIndexedType[] boTypes = iVaults[0].indexedBusinessObjectTypes();
        String where = "";
        int excluded = 0;
        int index = 0;
        while (true) {
            String oldName = realName;

            // The "derived" select prints the parent type's name and is empty at the top of the
            // hierarchy. The parent becomes the next type to test.
            realName = IndexingUtils.runCommand(context, "print type '$1' select $2 dump", new String[] { oldName, "derived" });

            // find the real type
            int maxcl = boTypes.length;
            // Each loop tests oldName, the type before this step, against the configured names.
            for (index = 0; index < maxcl; index++) {
                if (boTypes[index].name.equals(oldName)) {
                    // resync the counts if necessary
                    where = generateWhereExpressionBO(context, boTypes[index], true, iVaults[0]);
                    excluded = 1;
                    break;
                }
            }

            // The search stops at the first type that yields a non-empty clause. A configured type
            // without exclusions lets the walk continue upward.
            if (where.length() > 0) {
                break;
            } else {
                // name of any parent type
                if (realName == null || "".equals(realName)) {
                    if (excluded == 0) {
                        return -1; // not found in index
                    } else {
                        break;
                    }
                } else
                    continue;
            }
        }
        // run query on type vault
        String query = "eval expression '$1' on temp query bus '$2' $3 $4 vault '$5'";

        // translate vault pattern
        if ("*".equals(vault)) {
            vault = StringArrayUtils.join(IndexingUtils.computeIndexedVaults(context, com.calnera.search.index.config.Config.getInstance(context)), ",");
        }

        // hide the hidden & hidden inherited types from search
        if (config.excludeHiddenType) {
            if (where.length() > 0) {
                where = "(" + where + " OR (type.hidden==TRUE) )";
            } else
                where = "(type.hidden==TRUE)";
        }

        // Unlike computeTypeFlatCount, this total has no type.name restriction.
        int initialCount = Integer.valueOf(IndexingUtils.runCommand(context, query, new String[] { "count true", type, "*", "*", vault }));

        if (where.length() > 0) {

            // run again with exclusion if necessary
            String newQuery = query + " where \"$6\"";
            int excludeCount = Integer.valueOf(Integer.valueOf(IndexingUtils.runCommand(context, newQuery, new String[] { "count true", type, "*", "*", vault, where }))).intValue();
            // For example, 500 objects with 40 matching the clause gives 460.
            initialCount = initialCount - excludeCount;
        }

        return initialCount;

    }

    /**
     * Relationship version of runMQLcountBO. It uses the same parent walk over the first vault's
     * relationship types with "print relationship", counts connections with a connection query,
     * and builds its clause with generateWhereExpressionREL.
     */
    public static int runMQLcountREL(Context context, Config config, String type, String vault) throws Exception {
        String realName = type;
        Config.IndexedVault[] iVaults = config.indexedVaults();
        Config.relIndexedType[] relTypes = iVaults[0].indexedRelationshipTypes();
        String where = "";
        int excluded = 0;
        int index = 0;
        while (true) {
            String oldName = realName;

            // Yields the parent relationship name, or an empty result at the top, which ends the
            // walk.
            realName = IndexingUtils.runCommand(context, "print relationship '$1' select $2 dump", new String[] { oldName, "derived" });

            // find the real type
            int maxcl = relTypes.length;
            for (index = 0; index < maxcl; index++) {
                if (relTypes[index].name.equals(oldName)) {
                    // resync the counts if necessary
                    where = generateWhereExpressionREL(relTypes[index], true);
                    excluded = 1;
                    break;
                }
            }

            // As in runMQLcountBO, only a non-empty clause stops the walk early.
            if (where.length() > 0) {
                break;
            } else {
                // name of any parent type
                if (realName == null || "".equals(realName)) {
                    // -1 tells the caller that no configured relationship covers this type.
                    if (excluded == 0) {
                        return -1; // not found in index
                    } else {
                        break;
                    }
                } else
                    continue;
            }
        }
        // run query on type vault
        String query = "eval expression '$1' on query connection type '$2' vault '$3'";

        // translate vault pattern
        if ("*".equals(vault)) {
            // "*" is expanded to the indexed vault list before it is placed in the vault argument.
            vault = StringArrayUtils.join(IndexingUtils.computeIndexedVaults(context, com.calnera.search.index.config.Config.getInstance(context)), ",");
        }

        int initialCount = Integer.valueOf(IndexingUtils.runCommand(context, query, new String[] { "count true", type, vault }));

        // The second run counts the connections matching the clause so they can be subtracted from
        // the total.
        if (where.length() > 0) {
            // run again with exclusion if necessary
            String newQuery = query + " where \"$6\"";
            int excludeCount = Integer.valueOf(Integer.valueOf(IndexingUtils.runCommand(context, newQuery, new String[] { "count true", type, "*", "*", vault, where }))).intValue();
            initialCount = initialCount - excludeCount;
        }

        return initialCount;

    }

    /**
     * Its body is empty, so the default run writes nothing to counts between the type counts and
     * the file check.
     */
    public static void getStatus(String host, String port, OutputStreamWriter counts) throws Exception {
    }

    /**
     * Searches the index for objects whose "mxfileinfo" markers show file indexing in an
     * unfinished or failed state, and lists them in objWriter. A second search writes objects that
     * may be missing file data under a separate header.
     */
    public static void getFileStatus(Context context, Config config, String host, String port, OutputStreamWriter objWriter, String vault) throws Exception {

        XLSearch xl = new XLSearch(context);
        xl.validate();
        // Both searches below use this page size.
        xl.setPageSize(5000);
        List refinements = new ArrayList();
        SearchRecord[] recList;

        AttributeRefinement startRefinement = new AttributeRefinement("mxfileinfo", "STARTINDEX");
        AttributeRefinement errorRefinement = new AttributeRefinement("mxfileinfo", "ERRORINDEX");
        AttributeRefinement unconverted = new AttributeRefinement("mxfileinfo", "UNCONVERTEDINDEX");
        // These three repeat the values above with a third argument of 1, and are combined with
        // them in the groups below.
        AttributeRefinement endRefinement = new AttributeRefinement("mxfileinfo", "ENDINDEX", 1);
        AttributeRefinement errorRefinement2 = new AttributeRefinement("mxfileinfo", "ERRORINDEX", 1);
        AttributeRefinement unconverted2 = new AttributeRefinement("mxfileinfo", "UNCONVERTEDINDEX", 1);

        ComplexRefinement firstCC, secondCC, thirdCC;

        // firstCC pairs STARTINDEX with ERRORINDEX. secondCC pairs STARTINDEX with the three
        // flagged refinements. thirdCC joins both groups with mode 1, and that combined refinement
        // is the only one the first search starts with.
        firstCC = new ComplexRefinement(0);
        firstCC.addRefinement(startRefinement);
        firstCC.addRefinement(errorRefinement);

        secondCC = new ComplexRefinement(0);
        secondCC.addRefinement(startRefinement);
        secondCC.addRefinement(endRefinement);
        secondCC.addRefinement(errorRefinement2);
        secondCC.addRefinement(unconverted2);

        thirdCC = new ComplexRefinement(1);
        thirdCC.addRefinement(firstCC);
        thirdCC.addRefinement(secondCC);
        refinements.add(thirdCC);

        // The vault refinement is added only when the index defines a BOVAULT field and a single
        // vault was requested.
        Config.Field vaultField = config.indexedBOField("BOVAULT");

        if (vaultField != null && !vault.equals("*"))
            refinements.add(new AttributeRefinement("BOVAULT", vault));

        recList = xl.search(context, (SearchRefinement[]) refinements.toArray(new SearchRefinement[0]), 0).getRecords();

        if (recList != null && recList.length > 0) {
            // The header is written once, before the first listed object, so an empty result adds
            // nothing to the log.
            boolean writeHeader = true;
            for (SearchRecord aRecList : recList) {
                if (writeHeader) {
                    objWriter.write("\n*** Missing FILE Data ***\n");
                    writeHeader = false;
                }

                // write out object data
                objWriter.write("files for object: ");
                // Each line names the object by physical id, the same key used by the object-level
                // checks.
                objWriter.write(aRecList.getPhysId());
                objWriter.write(" are missing from index\n");
            }
        }

        // Now search for probable missing file data
        ComplexRefinement probableMissingFiles;

        // Second test: STARTINDEX together with UNCONVERTEDINDEX and the flagged ERRORINDEX.
        probableMissingFiles = new ComplexRefinement(0);
        probableMissingFiles.addRefinement(startRefinement);
        probableMissingFiles.addRefinement(unconverted);
        probableMissingFiles.addRefinement(errorRefinement2);

        // The list is cleared so the first search's composite refinement does not narrow the
        // second search. The vault refinement is then added again.
        refinements.clear();
        refinements.add(probableMissingFiles);

        if (vaultField != null && !vault.equals("*"))
            refinements.add(new AttributeRefinement("BOVAULT", vault));

        recList = xl.search(context, (SearchRefinement[]) refinements.toArray(new SearchRefinement[0]), 0).getRecords();

        if (recList != null && recList.length > 0) {
            boolean writeHeader = true;
            for (SearchRecord aRecList : recList) {
                if (writeHeader) {
                    objWriter.write("\n*** Could Be Missing FILE Data ***\n");
                    // Written once before the first uncertain object, so readers can tell these
                    // apart from the definite misses above.
                    objWriter
                            .write("\nPlease double check the index for the below business object(s). This happens if the conversion happened on the main exalead server and not the FCS converter only install.\n");
                    writeHeader = false;
                }

                // write out object data
                objWriter.write("files for object: ");
                objWriter.write(aRecList.getPhysId());
                objWriter.write(" may be missing from index.\n");
            }
        }
    }

    /**
     * A function that generates all related where expression with all excluded types/state/policies
     */
    private final static String generateWhereExpressionBO(Context context, Config.boIndexedType type, boolean bIncludeKindof, Config.IndexedVault iVault) {

        // True when the configured type lists no excluded sub-type names.
        boolean bEmptyExclusion = (type.exclude == null) || (type.exclude.length() == 0);

        // compute the excluded policies & states
        // only compute on the BO type (ignore current index settings)
        String policyExc = "";
        String stateExc = "";

        // Exclusions are looked up by type name against the first indexed vault of the global
        // configuration.
        try {
            policyExc = IndexingUtils.getPolicyExcluded(context, type.name, com.calnera.search.index.config.Config.getInstance(context).indexedVaults()[0]);
            stateExc = IndexingUtils.getStateExcluded(context, type.name, com.calnera.search.index.config.Config.getInstance(context).indexedVaults()[0]);

        } catch (MatrixException e) {
            // will be able to assume wide open if we get to this state
            // -- this is a special case
            System.out.println("problem computing excluded states/policies");
        }

        // The policy and state exclusions, plus any type exclusion, are merged into one clause.
        if ((null != policyExc && policyExc.length() != 0) || (null != stateExc && stateExc.length() != 0)) {
            // HANDLE INTERSECTION OF EXCLUSIONS
            // handle exclusions separately
            String policyExpression = generateSingleWhereExpression(policyExc, "policy.name", bIncludeKindof);
            String stateExpression = generateSingleWhereExpression(stateExc, "current", bIncludeKindof);

            if (bEmptyExclusion) {
                // For example, policy "P1", state "S1" and false give roughly "(( policy.name!~~
                // const'P1' ) AND ( current!~~ const'S1' ))".
                return combine(policyExpression, stateExpression, bIncludeKindof);
            } else {
                // The type part applies the name test only to objects of this kind, so other types
                // are not filtered by it.
                String typeExclude = "((type.kindof[" + type.name + "]==TRUE) AND " + generateSingleWhereExpression(type.exclude, "type.name", bIncludeKindof) + ")";
                return combine(policyExpression, stateExpression, typeExclude, bIncludeKindof);
            }

        } else {
            // non intersection computation -- handle the type
            if (bEmptyExclusion) {
                // An empty string means no exclusion, and every caller tests for it by length.
                return "";
            }

            return "((type.kindof[" + type.name + "]==TRUE) AND " + generateSingleWhereExpression(type.exclude, "type.name", bIncludeKindof) + ")";
        }
    }

    // Builds a where clause from a comma separated list of values:
    // matches are OR-ed when bIncName is set, non-matches are AND-ed otherwise.
    private final static String generateSingleWhereExpression(String exclude, String field, boolean bIncName) {
        // A null or empty list falls through to the empty string at the end.
        if (exclude != null && exclude.length() > 0) {
            // split the inclusion based on comas
            String[] split = exclude.split(",");
            // A single value gives, for field "current" and true, " ( current ~~ const'X' ) ".
            if (split.length == 1) {
                if (bIncName) {
                    return " ( " + field + " ~~ const'" + exclude + "' ) ";
                } else {
                    return " ( " + field + "!~~ const'" + exclude + "' ) ";
                }
            }
            else {
                // For "X,Y" with true the result is "( ( ( current ~~ const'X') ) OR ( ( current
                // ~~ const'Y') ) )". With false, !~~ and AND are used instead.
                StringBuffer strbuf = new StringBuffer("(");
                for (int i = 0; i < split.length; i++) {
                    if (bIncName) {
                        strbuf.append(" ( ( " + field + " ~~ const'");
                    } else {
                        strbuf.append(" ( ( " + field + " !~~ const'");
                    }

                    strbuf.append(split[i]);
                    strbuf.append("') ) ");
                    // A joiner goes only between values, never after the last one.
                    if (i < split.length - 1) {
                        if (bIncName) {
                            strbuf.append("OR");
                        } else {
                            strbuf.append("AND");
                        }
                    }
                }
                strbuf.append(")");
                return strbuf.toString();
            }
        }
        return "";
    }

    /**
     * Combine 3 strings into one with an OR statement (bExclude) or an AND statement.
     */
    private final static String combine(String policy, String state, String type, boolean bExclude) {
        // Nests the two-argument form so that any empty part is dropped. ("P", "", "T", true)
        // gives "(P OR T)".
        return combine(policy, combine(state, type, bExclude), bExclude);
    }

    /**
     * Combine two where expressions into one OR expression (bExclude) or AND expression. If one is empty will return the other.
     */
    private final static String combine(String type, String policyState, boolean bExclude) {
        // An empty side yields the other side unchanged. Two empty sides yield "". ("A", "B",
        // false) gives "(A AND B)".
        if (type.length() == 0) {
            if (policyState.length() == 0) {
                return "";
            }
            return policyState;
        } else if (policyState.length() == 0) {
            return type;
        } else {
            if (bExclude) {
                return "(" + type + " OR " + policyState + ")";
            } else {
                return "(" + type + " AND " + policyState + ")";
            }
        }
    }

    /**
     * Writes each record's physical id into the store with an empty value and returns how many
     * were written. The store must already be started. Every 10000 writes are committed and a new
     * batch started, so 25000 records commit twice and leave 5000 pending for the caller to
     * commit.
     */
    private static int downloadRefsFromXL(Tagdb tagdb, SearchRecord[] recList) throws Exception {
        int count = 0, total = 0;
        for (SearchRecord aRecList : recList) {
            tagdb.setString(aRecList.getPhysId(), "");
            ++count;
            ++total;

            if (count >= 10000) {
                tagdb.commit();
                tagdb.start();
                count = 0;
            }
        }

        return total;
    }

    /**
     * Reports differences between the index and the database for one type. It loads the ids of all
     * indexed hits for the type into a temporary store, queries the database for the type's
     * objects in the requested vaults with the exclusion filter, and logs ids found only on either
     * side. It returns without a check when neither the type nor any ancestor is configured. Any
     * exception is rethrown as a MatrixException.
     */
    public static void checkIndex(Context context, Config config, String field, String type, String typeName, OutputStreamWriter objWriter, Hashtable<String, String> loggedKeys, String vault, boolean bobj)
            throws MatrixException {

        try {

            // indexed types of the first vault
            Config.IndexedVault[] iVaults = config.indexedVaults();
            // Holds configured business-object or relationship type entries. Both are read through
            // latticeObjectIndexedType to get their names.
            Object vaultObjectTypes[] = bobj ? iVaults[0].indexedBusinessObjectTypes() : iVaults[0].indexedRelationshipTypes();

            // Keys are physical ids. An empty value means seen in the index, and "1" means seen in
            // the database.
            Tagdb tagdb = getTagdb(context);
            tagdb.start();

            XLSearch xl = new XLSearch(context);
            xl.validate();

            xl.setPageSize(1000000);

            StringBuilder builder = new StringBuilder();

            // Matches the type under the flattened taxonomy path configured for field, followed by
            // "/".
            builder.append(XLSearch.buildFieldReference(context, "flattenedtaxonomies", config.indexedTaxonomyField(field).indexedAs() + "/", type, "OR", true, true, false));

            // specify the vault
            if (config.indexedBOField("VAULT") != null && !vault.equals("*")) {
                String vaultField = bobj ? "BOVAULT" : "RELVAULT";
                builder.append(" AND ").append(XLSearch.buildFieldReference(context, config.indexedBOField(vaultField).indexedAs(), "", vault, "OR", false, false, false));
            }

            // Every query is limited to the current tenant, so other tenants' hits never enter the
            // store.
            builder.append(" AND tenant:\"" + Config.getTenant(context) + "\"");

            XLSearch.XLSearchAnswer answer = xl.execute(context, com.calnera.search.index.config.Config.getInstance(context), builder.toString(), false);

            Iterator iter = answer._answer.getHitsIterator();

            int l_xl_count = 0, l_count = 0;

            String value;
            while(iter.hasNext()){
            	Hit currentHit = (Hit)iter.next();
                // The "mxphid" meta of each hit holds the physical id that the database side will
                // look up.
                value = currentHit.getMeta("mxphid").getValue().toString();
                tagdb.setString( value, "" );
                l_xl_count++;
                l_count++;
                // Committing every 10000 writes keeps each pending batch bounded; the final
                // partial batch is committed after the loop.
                if ( l_count >= 10000 ) {
                    tagdb.commit();
                    tagdb.start();
                    l_count = 0;
                }
            }
            
            // The final commit makes every indexed id visible to the database pass that follows.
            tagdb.commit();
            tagdb.start();

            // The type name heads its block of lines in the objects log.
            objWriter.write(type + "\n");
            QueryIterator qi = null;
            String newName = "";
            // Read transaction covering the parent walk and the object query. It is committed in
            // the finally block.
            context.start(false);
            try {
                String name = type;
                // scan all the hierarchy to get the real names for objects derived from BO.
                boolean typeFound = false;
                String oldName;
                int maxcl;
                // The same parent walk as runMQLcountBO, but with the flag false, so newName
                // becomes a clause that keeps the objects that should be indexed.
                do {

                    oldName = name;

                    name = IndexingUtils.runCommand(context, "print type '$1' select $2 dump", new String[] { oldName, "derived" });

                    // find the real type
                    maxcl = vaultObjectTypes.length;
                    for (int index = 0; index < maxcl; index++) {
                        if (((Config.latticeObjectIndexedType) vaultObjectTypes[index]).name.equals(oldName)) {
                            if (bobj) {
                                newName = generateWhereExpressionBO(context, (Config.boIndexedType) vaultObjectTypes[index], false, iVaults[0]);
                            } else {
                                newName = generateWhereExpressionREL((Config.relIndexedType) vaultObjectTypes[index], false);
                            }
                            typeFound = true;
                            break;
                        }
                    }

                    if (newName.length() > 0) {
                        break;
                    } else {
                        // name of any parent type
                        if (null != name && !"".equals(name)) {
                            continue;
                        } else {
                            // With no configured type in the chain there is nothing to compare
                            // against, so the check ends here.
                            if (!typeFound)
                                return; // not found in index
                            else
                                break;
                        }
                    }
                } while (true);

                Query q = new Query();
                // "*" is expanded to the indexed vault list; otherwise the given vault is used as
                // the pattern.
                if ("*".equals(vault)) {
                    q.setVaultPattern(StringArrayUtils.join(IndexingUtils.computeIndexedVaults(context, com.calnera.search.index.config.Config.getInstance(context)), ","));
                } else
                    q.setVaultPattern(vault);

                // Hidden objects are filtered out of the database side so they are not reported as
                // missing.
                if (config.excludeHiddenType) {
                    if (newName.length() == 0) {
                        newName = " (type.hidden==FALSE)";
                    } else
                        newName = newName + " AND (type.hidden==FALSE)";

                }

                q.setWhereExpression(newName);

                q.setBusinessObjectType(type);

                // The configured page size sets how many objects each fetch of the iterator
                // returns.
                short pagesz = config.pagesz;
                StringList slist = new StringList();
                slist.add("physicalid");

                qi = q.getIterator(context, slist, pagesz, new StringList());

                while (qi.hasNext()) {
                    String key = qi.next().getSelectData("physicalid");
                    // A null result means the index never returned this id. It is logged as
                    // missing unless an earlier check in the run already logged it.
                    if (tagdb.getBytes(key) == null) {
                        // check if we've already reported it
                        if (null == loggedKeys.get(key)) {
                            loggedKeys.put(key, key);
                            objWriter.write(key);
                            objWriter.write(" is missing from index\n");
                        }
                    }
                    // Every database id is marked "1", overwriting the empty value from the index
                    // pass, so marked ids count as present on both sides.
                    tagdb.setString(key, "1");
                }

                tagdb.commit();
                tagdb.start();

                // Walks every key in the store. Any key not marked "1" came only from the index.
                // For example, index ids {id1, id2} and database ids {id2, id3} log id3 as missing
                // and id1 as deleted.
                TagdbItr tagdbItr = new TagdbItr(tagdb, "");

                while (tagdbItr.next()) {
                    if (!tagdbItr.getString().equals("1")) {
                        objWriter.write(tagdbItr.getKey());
                        objWriter.write(" was deleted from database\n");
                    }
                }
            } finally {
                // Flushing, closing the iterator and committing the transaction run even when the
                // query or a log write fails.
                objWriter.flush();

                if (qi != null)
                    qi.close();
                context.commit();
            }

            tagdb.commit();
            tagdb.close();
        } catch (Exception e) {
            // Every failure, including I/O on the log writer, surfaces to the caller as a
            // MatrixException.
            throw (new MatrixException(e));
        }
    }

    /**
     * Relationship counterpart of generateWhereExpressionBO, with type exclusions only. With
     * exclude "R1" and true it gives "((relationship.kindof[Rel]==TRUE) AND  ( relationship.name
     * ~~ const'R1' ) )"; with no exclusions it returns "".
     */
    private static String generateWhereExpressionREL(Config.relIndexedType type, boolean bIncludeKindof) {
        boolean bEmptyExclusion = (type.exclude == null) || (type.exclude.length() == 0);
        if (bEmptyExclusion) {
            return "";
        } else
            return "((relationship.kindof[" + type.name + "]==TRUE) AND " + generateSingleWhereExpression(type.exclude, "relationship.name", bIncludeKindof)
                    + ")";

    }

    // check each object of a type against the flattened taxonomy index
    private static void checkIndex_flattened(Context context, Config config, String field, String type, String typeName, OutputStreamWriter objWriter, Hashtable<String, String> loggedKeys, String vault,
            boolean bobj) throws MatrixException {
        // Same mark-and-sweep as checkIndex. The index side matches the type through a plain BO
        // field, and the database side is limited to objects whose own type name matches, so its
        // results line up with per-type facet counts.
        try {

            // indexed types of the first vault
            Config.IndexedVault[] iVaults = config.indexedVaults();
            // Configured types of the first indexed vault only, used for the parent walk below.
            Object vaultObjectTypes[] = bobj ? iVaults[0].indexedBusinessObjectTypes() : iVaults[0].indexedRelationshipTypes();

            Tagdb tagdb = getTagdb(context);
            tagdb.start();

            XLSearch xl = new XLSearch(context);
            xl.validate();

            xl.setPageSize(1000000);

            StringBuilder builder = new StringBuilder();

            // The caller passes "TYPE", resolved here as a BO field rather than a taxonomy path.
            builder.append(XLSearch.buildFieldReference(context, config.indexedBOField(field).indexedAs(), "", type, "OR", true, true, false));

            // specify the vault
            if (config.indexedBOField("VAULT") != null && !vault.equals("*")) {
                String vaultField = bobj ? "BOVAULT" : "RELVAULT";
                builder.append(" AND ").append(XLSearch.buildFieldReference(context, config.indexedBOField(vaultField).indexedAs(), "", vault, "OR", false, false, false));
            }

            // The tenant restriction keeps other tenants' hits out of the comparison.
            builder.append(" AND tenant:\"" + Config.getTenant(context) + "\"");
            
            XLSearch.XLSearchAnswer answer = xl.execute(context, com.calnera.search.index.config.Config.getInstance(context), builder.toString(), false);

            Iterator iter = answer._answer.getHitsIterator();

            int l_xl_count = 0, l_count = 0;

            String value;
            while(iter.hasNext()){
            	Hit currentHit = (Hit)iter.next();
                // Hit physical ids are stored with empty values, committed in batches of 10000.
                value = currentHit.getMeta("mxphid").getValue().toString();
                tagdb.setString( value, "" );
                l_xl_count++;
                l_count++;
                if ( l_count >= 10000 ) {
                    tagdb.commit();
                    tagdb.start();
                    l_count = 0;
                }
            }


            // The remaining indexed ids are committed before the database pass reads them.
            tagdb.commit();
            tagdb.start();

            objWriter.write(type + "\n");
            QueryIterator qi = null;
            String newName = "";
            context.start(false);
            try {
                String name = type;
                // scan all the hierarchy to get the real names for objects derived from BO.
                boolean typeFound = false;
                String oldName;
                int maxcl;
                // The parent walk picks the nearest configured type whose keep-clause is
                // non-empty, or returns when none is configured.
                do {

                    oldName = name;

                    name = IndexingUtils.runCommand(context, "print type '$1' select $2 dump", new String[] { oldName, "derived" });

                    // find the real type
                    maxcl = vaultObjectTypes.length;
                    for (int index = 0; index < maxcl; index++) {
                        if (((Config.latticeObjectIndexedType) vaultObjectTypes[index]).name.equals(oldName)) {
                            if (bobj) {
                                newName = generateWhereExpressionBO(context, (Config.boIndexedType) vaultObjectTypes[index], false, iVaults[0]);
                            } else {
                                newName = generateWhereExpressionREL((Config.relIndexedType) vaultObjectTypes[index], false);
                            }
                            typeFound = true;
                            break;
                        }
                    }

                    if (newName.length() > 0) {
                        break;
                    } else {
                        // name of any parent type
                        if (null != name && !"".equals(name)) {
                            continue;
                        } else {
                            if (!typeFound)
                                return; // not found in index
                            else
                                break;
                        }
                    }

                } while (true);

                Query q = new Query();
                if ("*".equals(vault)) {
                    q.setVaultPattern(StringArrayUtils.join(IndexingUtils.computeIndexedVaults(context, com.calnera.search.index.config.Config.getInstance(context)), ","));
                } else
                    q.setVaultPattern(vault);

                // Hidden objects are dropped from the database side when the configuration
                // excludes hidden types.
                if (config.excludeHiddenType) {
                    if (newName.length() == 0) {
                        newName = "(type.hidden==FALSE)";
                    } else
                        newName = newName + " AND (type.hidden==FALSE)";

                }
                // Add the Type.Name clause
                String strTemp = "type.name ~~ const'" + type + "'";
                if (newName.length() == 0) {
                    newName = strTemp;
                } else
                    newName = newName + " AND " + strTemp;

                q.setWhereExpression(newName);

                q.setBusinessObjectType(type);

                short pagesz = config.pagesz;
                List slist = new StringList();
                slist.add("physicalid");

                qi = q.getIterator(context, (StringList) slist, pagesz, new StringList());

                while (qi.hasNext()) {
                    String key = qi.next().getSelectData("physicalid");
                    // Ids absent from the store were never indexed. Each one is logged once per
                    // run through loggedKeys.
                    if (tagdb.getBytes(key) == null) {
                        // check if we've already reported it
                        if (null == loggedKeys.get(key)) {
                            loggedKeys.put(key, key);
                            objWriter.write(key);
                            objWriter.write(" is missing from index\n");
                        }
                    }
                    // Marking with "1" separates database ids from index-only ids for the sweep
                    // below.
                    tagdb.setString(key, "1");
                }

                tagdb.commit();
                tagdb.start();

                // Keys still holding the empty value were indexed but not returned by the database
                // query.
                TagdbItr tagdbItr = new TagdbItr(tagdb, "");

                while (tagdbItr.next()) {
                    if (!tagdbItr.getString().equals("1")) {
                        objWriter.write(tagdbItr.getKey());
                        objWriter.write(" was deleted from database\n");
                    }
                }
            } finally {
                // Runs even on failure, so partial output reaches the file and the transaction is
                // ended.
                objWriter.flush();

                if (qi != null)
                    qi.close();
                context.commit();
            }

            tagdb.commit();
            tagdb.close();
        } catch (Exception e) {
            throw (new MatrixException(e));
        }
    }

    /**
     * Compares ACL entries in the index with the database's access lists. Keys have the form
     * "<oid> <entry> <pass>", lowercased with "any" replaced by "*". It writes "ACL = index ;
     * database" to counts and each difference to objWriter. Any failure is rethrown as a
     * MatrixException after both writers are flushed.
     */
    public static void getACLStatus(Context context, Config config, String host, String port, OutputStreamWriter counts, OutputStreamWriter objWriter) throws MatrixException {
        try {
            XLSearch xl = new XLSearch(context);
            xl.validate();

            xl.setPageSize(1000000);

            // l_count sizes the commit batches, while l_total counts every indexed entry for the
            // statistics line.
            int l_count = 0, l_total = 0;

            String output = "";

            Tagdb tagdb = getTagdb(context);
            tagdb.start();

            StringBuilder builder = new StringBuilder();

            builder.append("tenant");
            builder.append(":\"");
            builder.append(Config.getTenant(context));
            builder.append("\" AND ");
            // Matches every ACL document of the current tenant.
            builder.append(AvailableService.getUQLQueryForService(AvailableService.Service.ALL_ACL));

            XLSearch.XLSearchAnswer aptr = xl.execute(context, com.calnera.search.index.config.Config.getInstance(context), builder.toString(), true);
            // Ensure we have results before continuing
            if (null == aptr || null == aptr._answer) {
                throw (new MatrixException("CV Query did not return any acls: " + builder.toString()));
            }
            Iterator iter = aptr._answer.getHitsIterator();
            while (iter.hasNext()) {
                Hit currentAcl = (Hit) iter.next();
                // Hits without a pass or an entry meta cannot form a key and are skipped.
                Meta metaMxPass = currentAcl.getMeta("mxpass");
                if (metaMxPass == null) {
                    continue;
                }
                Meta metaMxOv = currentAcl.getMeta("mxov");

                // The mxov value becomes the first part of the key. It is compared with the access
                // list oid from the database.
                String ov = metaMxOv.getValue().toString();
                String pass = metaMxPass.getValue().toString();

                Meta metaMxEntry = currentAcl.getMeta("mxentry");
                if (metaMxEntry == null) {
                    continue;
                }
                // there can be many entries
                List entries = metaMxEntry.getValues();

                // check if locally indexed
                List availability = currentAcl.getMeta("availability").getValues();

                boolean bOwner = false;
                for (Object anAvailability : availability) {
                    MetaValue availabilityValue = (MetaValue) anAvailability;

                    if (availabilityValue == null) {
                        continue;
                    }

                    // Only the "aclfts" availability marks the hit as owner, which leaves pass
                    // unchanged.
                    if ("aclfts".contentEquals(availabilityValue.toString())) {
                        bOwner = true;
                    }
                }

                // if not aclfts we want to differentiate
                String origPass = pass;
                // A non-owner pass such as "read" becomes "readLocal", so its key differs from the
                // same entry indexed as owner.
                if (!bOwner) {

                    // not the owner so consider it a different access
                    origPass += "Local";
                }

                for (Object entry1 : entries) {
                    MetaValue entry = (MetaValue) entry1;

                    String newEntry = entry.toString();

                    // Empty entries are skipped so they do not produce keys with a blank middle
                    // part.
                    if (!"".equals(newEntry)) {

                        output = ov + " " + newEntry + " " + origPass;

                        // lowercase all the series
                        output = output.toLowerCase();
                        // replaceAll changes every occurrence of "any", so "any read" becomes "*
                        // read". The database side applies the same step, so the keys match.
                        output = output.replaceAll("any", "*");
                        tagdb.setString(output, "");
                        l_count++;
                        l_total++;

                        if (l_count >= 10000) {
                            tagdb.commit();
                            tagdb.start();
                            l_count = 0;
                        }
                    }
                }
            } //while iterator acl

            tagdb.commit();
            tagdb.start();

            // now find out what ACLs are in the DB
            XLSynchronizer xl2 = new XLSynchronizer(context, com.calnera.search.index.config.Config.getCrawlerConfigInstance(context), null);
            List acls = new ArrayList();

            List<String> aclNames = new ArrayList<>();
            // Collects access list names. fetchAccessList then fills acls with an AccessList
            // object for each name for this tenant.
            xl2.fetchAccessListNames("", aclNames);
            new com.calnera.search.index.validate.ValidateIndexAclAddsDeletes().fetchAccessList(context, Config.getTenant(context), aclNames, acls);

            // An empty database result is treated as an error rather than reporting every indexed
            // ACL as deleted.
            if (acls.isEmpty())
                throw (new MatrixException("Fetch access list did not return any accesslists/access.pass from the database."));

            int aclCount = 0;

            for (XLSynchronizer.AccessList accessList : (List<XLSynchronizer.AccessList>) acls) {
                String aclOid = accessList.getOid();

                for (XLSynchronizer.AccessInfo info : accessList.showAccessList) {
                    // A throwaway document receives the metas for one access entry, so that the
                    // database entry text is read back in the indexed mxentry form.
                    Document doc = new Document("holder");
                    xl2.addMetasForAccess(doc, info.getEntry(), false);

                    String entry = doc.getMetaContainer().getMeta("mxentry").getValue().toString();
                    String pass = info.getPass();

                    // normalise the key the same way as the index entries
                    output = (aclOid + " " + entry + " " + pass).toLowerCase().replaceAll("any", "*");

                    // if it is not in the tagdb then it is missing from index
                    if (tagdb.getBytes(output) == null) {
                        objWriter.write(output);
                        objWriter.write(" is missing from the acl index\n");
                    }

                    // set it so the rest can be cleaned up at end
                    tagdb.setString(output, "1");
                    // Counts database entries for the statistics line, one per access info,
                    // duplicates included.
                    aclCount++;
                }
            }

            tagdb.commit();
            tagdb.start();

            // Keys still holding the empty value exist only in the index, so they are reported as
            // deleted from the database.
            TagdbItr tagdbItr = new TagdbItr(tagdb, "");

            while (tagdbItr.next()) {
                if (!tagdbItr.getString().equals("1")) {
                    objWriter.write(tagdbItr.getKey());
                    objWriter.write(" acl was deleted from database\n");
                }
            }

            // After this, the indexed total is divided by the slice count of the first connection,
            // using integer division. For example, 3000 entries over 3 slices gives 1000, which is
            // compared with aclCount.
            tagdb.commit();
            tagdb.close();

            // divide by the number of slices
            l_total = l_total / ((Config.Connection) config.connections.get(0)).getNBSlices();

            // write out the statistics
            counts.write("ACL = " + l_total + " ; " + aclCount + "\n");
        } catch (Exception e) {
            throw (new MatrixException(e));
        } finally {
            try {
                // The flushes in this finally block run on both success and failure. An
                // IOException raised by either flush is also wrapped.
                counts.flush();
            } catch (IOException ioe) {
                throw (new MatrixException(ioe));
            }

            try {
                objWriter.flush();
            } catch (IOException ioe) {
                throw (new MatrixException(ioe));
            }
        }
    }

    /**
     * Opens a new temporary store file for one mark-and-sweep check. The caller must call start
     * before writing.
     */
    private static Tagdb getTagdb(Context context) throws Exception {
        Tagdb tagdb = new Tagdb(512);

        String attribute = Environment.getValue(context, "MX_FLASH_PATH");

        // When MX_FLASH_PATH is empty, the store goes under MX_BOS_ROOT followed directly by
        // MX_BOS_WORKSPACE, with no separator added between them.
        if (attribute.length() == 0) {
            String bosRoot = Environment.getValue(context, "MX_BOS_ROOT");
            attribute = bosRoot + Environment.getValue(context, "MX_BOS_WORKSPACE");
        }

        File temp = null;
        // Names are drawn until one does not exist. For example, hash 12345 and random -1 give
        // "javaflash_12345ffffffff".
        do {
            temp = new File(attribute + "/javaflash_" + tagdb.hashCode() + Integer.toHexString(_random.nextInt()));
        } while (temp.exists());

        tagdb.open(temp.getAbsolutePath());
        return tagdb;
    }

}
