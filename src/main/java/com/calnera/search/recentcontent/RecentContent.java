/*
 * Base class for recent-content providers: it declares the getRecentContent overloads and
 * getIndexedType for subclasses, and supplies helpers that turn fixed lists of field names into
 * query selectables using the data model config. Each load method appends selectables to a
 * caller-owned StringList and display-name mappings to a caller-owned map, then returns its own
 * map from field name to index name or ds6w predicate. Callers can therefore run several loaders
 * against the same two collections to build one combined select list. Static helpers classify
 * selectables as flattening or JPO-based, filter types down to indexed and, in full-text mode,
 * FTS-able ones, and pick an indexed vault by name with a fallback.
 */
package com.calnera.search.recentcontent;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.impl.IndexingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public abstract class RecentContent<R, S, T> implements IQueryBuilder<R>, IDataProcessor<S, T> {

    /**
     * Field-name keys that the load methods pass to the config's indexed-field lookups; MODIFIED
     * and ORIGINATED are also the keys of BRANCH_DS6W_FIELDS_MAP.
     */
    public static final String ID = "ID";

    public static final String PHYSICALID = "PHYSICALID";

    public static final String LABEL = "LABEL";

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final String IDENTIFIER = "IDENTIFIER";

    public static final String MODIFIED = "MODIFIED_PARAM";

    public static final String ORIGINATED = "ORIGINATED_PARAM";

    public static final String TYPE_TAG = "TYPE_TAG";

    public static final String OWNER_FULLNAME = "OWNER_FULLNAME";

    public static final String POLICY_TAG = "POLICY_TAG";

    public static final String POLICYCURRENT = "POLICYCURRENT";

    public static final String TYPES = "TYPES";

    public static final String RELTYPES = "RELTYPES";

    public static final String FROMID = "FROMID";

    public static final String TOID = "TOID";

    /**
     * Key read from a Field's attribute map to get its ds6w predicate, and the namespace passed to
     * config.getFields for user-defined predicates.
     */
    public static final String DS6W = "sixw";

    public static final String SEPARATOR_SLASH = "/";

    /**
     * Markers stored in humanizeFieldNames in place of a selectable when a user-defined field
     * cannot be fetched with a plain select.
     */
    public static final String WARNING_JPO = "Warning:JPO";

    public static final String WARNING_FLATTENING = "Warning:Flattening";

    public static final String ATTR_V_USAGE = "attribute[PLMEntity.V_usage].value";
    
    public static final String TYPE_V_USAGE_3DShape = "3DShape";
    
    public static final String[] FILTER_V_USAGE = { "3DPart", "Internal3DShape"};

    private static final String BRANCH = "branch";

    private static final String MODULE = "module";

    /**
     * Also used by loadUserDefinedDs6wFields to skip names already loaded here, so a basic field
     * is not selected twice.
     */
    protected static final String[] basicDs6wFields = { TYPE_TAG, LABEL, IDENTIFIER, DESCRIPTION, ORIGINATED, MODIFIED, OWNER_FULLNAME, POLICY_TAG, POLICYCURRENT};

    protected static final String[] basicDs6wRelFields = { TYPE_TAG };

    protected static final String[] basicTaxonomies = { TYPES };

    protected static final String[] basicRelTaxonomies = { RELTYPES };

    protected static final String[] basicFields = { PHYSICALID };

    /**
     * Relationship basics add FROMID and TOID so that each relationship row carries both of its
     * ends.
     */
    protected static final String[] basicRelFields = { ID, PHYSICALID, FROMID, TOID };
    
    protected static final String[] mibBranchBasicFields = { BRANCH, MODULE };
    
    protected static final String[] mibBranchBasicRelFields = { BRANCH, MODULE, FROMID, TOID };

    /**
     * These five names are exactly the keys of BRANCH_DS6W_FIELDS_MAP, so every name here resolves
     * in loadMIBBranchDs6wFields.
     */
    protected static final String[] mibBranchDs6wFields = { POLICY_TAG, POLICYCURRENT, OWNER_FULLNAME, ORIGINATED, MODIFIED };

    protected static final String[] mibLatticeObjectDs6wFields = { TYPE_TAG, LABEL, IDENTIFIER, DESCRIPTION };

    protected static final String[] mibContentBasicFields = { ID, PHYSICALID };

    protected int pageSize = 1000;

    protected int maxBORelTypes = 250;

    /**
     * 5 * 60 gives a default interval of 300 seconds.
     */
    protected int deltaTimeIntervalInSecs = 5 * 60;

    public RecentContent() {

    }

    public RecentContent(int deltaTimeIntervalInSecs) {
        this.deltaTimeIntervalInSecs = deltaTimeIntervalInSecs;
    }

    public void setDeltaTimeIntervalInSecs(int interval) {
        this.deltaTimeIntervalInSecs = interval;
    }

    public int getDeltaTimeIntervalInSecs() {
        return deltaTimeIntervalInSecs;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getMaxBoRelTypes() {
        return maxBORelTypes;
    }

    public void setMaxBoRelTypes(int maxBORelTypes) {
        this.maxBORelTypes = maxBORelTypes;
    }

    /**
     * Overloads for subclasses; they differ only in which of ids, searchableTypes and onlyFTS the
     * caller supplies.
     */
    public abstract List<RecentObject> getRecentContent(Context context, List<String> vaults, boolean onlyFTS)
            throws Exception;
    
    public abstract List<RecentObject> getRecentContent(Context context, List<String> vaults, List<String> ids)
            throws Exception;

    public abstract List<RecentObject> getRecentContent(Context context, List<String> vaults, List<String> ids,
            List<String> searchableTypes) throws Exception;

    public abstract List<RecentObject> getRecentContent(Context context, List<String> vaults, List<String> ids,
            boolean onlyFTS) throws Exception;

    public abstract List<RecentObject> getRecentContent(Context context, List<String> vaults, List<String> ids,
            List<String> searchableTypes, boolean onlyFTS) throws Exception;

    public abstract LatticeObjectIndexedType getIndexedType(Context context, IndexedVault vault, String type);

    /**
     * Looks the vault up by name through IndexingUtils.findVault. If there is no match, it falls
     * back to the first configured indexed vault, and it returns null when the config has none.
     */
    public static IndexedVault getIndexedVaultDetails(Context context, Config config, String name)
            throws MatrixException {
        IndexedVault vault = IndexingUtils.findVault(context, config.getDataModelConfig(), name);

        if (vault == null) {
            IndexedVault[] vaults = config.indexedVaults();

            if (vaults != null && vaults.length > 0) {
                vault = config.indexedVaults()[0];
            }
        }

        return vault;
    }

    /**
     * isBO selects basicFields, which holds only PHYSICALID, or basicRelFields. Names the config
     * does not index are skipped silently: for a relationship call where only ID and FROMID are
     * configured, two selectables are added and the returned name-to-indexedas map has two
     * entries.
     */
    protected Map<String, String> loadBasicFields(DataModelConfig config, boolean isBO, StringList getSelects,
            Map<String, String> humanizeFieldNames) {
        String[] basicFieldsArray = basicFields;

        if (!isBO) {
            basicFieldsArray = basicRelFields;
        }

        Map<String, String> mxFieldSelects = new HashMap<>();

        for (String field : basicFieldsArray) {
            Field f = isBO ? config.indexedBOField(field) : config.indexedRelField(field);

            if (f != null) {
                String select = f.getSelectable();

                getSelects.add(select);
                humanizeFieldNames.put(f.getName(), select);
                mxFieldSelects.put(f.getName(), f.getIndexedas());
            }
        }

        return mxFieldSelects;
    }

    /**
     * Business objects use the nine basic ds6w names and relationships use only TYPE_TAG; both are
     * resolved through indexedBOField. The returned map sends field name to its ds6w attribute.
     */
    protected Map<String, String> loadBasicDs6wFields(DataModelConfig config, boolean isBO, StringList getSelects,
            Map<String, String> humanizeFieldNames) {
        String[] basicDs6wFieldsArray = basicDs6wFields;

        if (!isBO) {
            basicDs6wFieldsArray = basicDs6wRelFields;
        }

        Map<String, String> dsR6wMap = new HashMap<>();

        for (String field : basicDs6wFieldsArray) {
            Field f = config.indexedBOField(field);

            if (f != null) {
                String select = f.getSelectable();

                getSelects.add(select);
                humanizeFieldNames.put(f.getName(), select);

                Map<String, String> attributes = f.getAttributes();

                // A field without an attribute map still contributes its selectable, but it gets
                // no entry in the returned map.
                if (attributes != null) {
                    dsR6wMap.put(f.getName(), attributes.get(DS6W));
                }
            }
        }

        return dsR6wMap;
    }

    /**
     * The config is asked for taxonomy fields with the isBO flag, so TYPES and RELTYPES resolve
     * against object or relationship taxonomies respectively. The returned map holds each field's
     * indexedAs value.
     */
    protected Map<String, String> loadBasicTaxonomyFields(DataModelConfig config, boolean isBO, StringList getSelects,
            Map<String, String> humanizeFieldNames) {
        String[] taxonomiesArray = basicTaxonomies;

        if (!isBO) {
            taxonomiesArray = basicRelTaxonomies;
        }

        Map<String, String> dsR6wMap = new HashMap<>();

        for (String field : taxonomiesArray) {
            Field f = config.indexedTaxonomyField(isBO, field);

            if (f != null) {
                getSelects.add(f.getSelectable());
                humanizeFieldNames.put(f.getName(), f.getSelectable());
                dsR6wMap.put(f.getName(), f.indexedAs());
            }
        }

        return dsR6wMap;
    }

    /**
     * For each predicate, the config returns the matching fields in the ds6w namespace, and any
     * field whose name is among basicDs6wFields is skipped. Because the result and humanize maps
     * are keyed by name, a field returned for two predicates overwrites its own entry, while
     * getSelects, being a list, receives its selectable twice.
     */
    protected Map<String, String> loadUserDefinedDs6wFields(DataModelConfig config, boolean isBO, StringList getSelects,
            Map<String, String> humanizeFieldNames, List<String> predicates) {
        Map<String, String> dsR6wMap = new HashMap<>();

        for (String predicate : predicates) {
            List<String> basicFields = Arrays.asList(basicDs6wFields);
            List<Field> fields = config.getFields(isBO, DS6W, predicate);

            if (fields != null && !fields.isEmpty()) {
                for (Field field : fields) {
                    if (!basicFields.contains(field.getName())) {
                        String selectable = field.getSelectable();

                        // The flattening check runs before the JPO check, so a selectable matching
                        // both is marked as flattening. Marked fields are never added to
                        // getSelects, yet they still get their ds6w mapping below. For example,
                        // "to[Owner].name" becomes WARNING_FLATTENING, "program[x]" becomes
                        // WARNING_JPO, and "attribute[Title]" is selected.
                        if (isFlatteningSelectable(selectable)) {
                            humanizeFieldNames.put(field.getName(), WARNING_FLATTENING);
                        } else if (isJPOSelectable(selectable)) {
                            humanizeFieldNames.put(field.getName(), WARNING_JPO);
                        } else {
                            getSelects.add(selectable);
                            humanizeFieldNames.put(field.getName(), selectable);
                        }

                        Map<String, String> attributes = field.getAttributes();
                        dsR6wMap.put(field.getName(), attributes.get(DS6W));
                    }
                }
            }
        }

        return dsR6wMap;
    }
    
    /**
     * BRANCH and MODULE are resolved through indexedBOField for both objects and relationships;
     * relationships add FROMID and TOID. The returned map holds each field's indexedas value.
     */
    protected Map<String, String> loadMIBBranchBasicFields(DataModelConfig config, boolean isBO, StringList getSelects,
            Map<String, String> humanizeFieldNames) {
        String[] mibbasicFieldsArray = mibBranchBasicFields;

        if (!isBO) {
            mibbasicFieldsArray = mibBranchBasicRelFields;
        }

        Map<String, String> mxFieldSelects = new HashMap<>();

        for (String field : mibbasicFieldsArray) {
            Field f = config.indexedBOField(field);

            if (f != null) {
                String select = f.getSelectable();

                getSelects.add(select);
                humanizeFieldNames.put(f.getName(), select);
                mxFieldSelects.put(f.getName(), f.getIndexedas());
            }
        }

        return mxFieldSelects;
    }
    
    /**
     * Fields come from the static BRANCH_DS6W_FIELDS_MAP rather than from config. Their
     * selectables, including the execute and evaluate forms, go straight into getSelects, and only
     * fields with a non-null sixw value enter the result.
     */
    protected Map<String, String> loadMIBBranchDs6wFields(DataModelConfig config, boolean isBO, StringList getSelects,
            Map<String, String> humanizeFieldNames) {
        String[] mibBranchDs6wFieldsArray = mibBranchDs6wFields;

        if (!isBO) {
            mibBranchDs6wFieldsArray = mibBranchDs6wFields;
        }

        Map<String, String> dsR6wMap = new HashMap<>();

        for (String field : mibBranchDs6wFieldsArray) {
            Field f = BRANCH_DS6W_FIELDS_MAP.get(field);

            if (f != null) {
                String select = f.getSelectable();

                getSelects.add(select);
                humanizeFieldNames.put(f.getName(), select);

                String sixw = f.getSixw();
                if (sixw != null) {
                    dsR6wMap.put(f.getName(), sixw);
                }
            }
        }

        return dsR6wMap;
    }

    /**
     * Built once at class load and wrapped unmodifiable, so the loaders share it without copying.
     * Each entry pairs a selectable rooted at branch with a ds6w predicate name.
     */
    private static final Map<String, Field> BRANCH_DS6W_FIELDS_MAP;
    
    static {
        Map<String, Field> dsR6wMap = new HashMap<>();
        dsR6wMap.put(ORIGINATED, new Field(ORIGINATED, "", "branch.originated", 4, true, null, false, "", true,
                false, false, false, false, false, false, false, null, true, "ds6w:created", null));
        dsR6wMap.put(MODIFIED, new Field(MODIFIED, "", "branch.modified", 4, true, null, false, "", true, false,
                false, false, false, false, false, false, null, true, "ds6w:modified", null));
        dsR6wMap.put(OWNER_FULLNAME,
                new Field(OWNER_FULLNAME, "", "execute[emxPerson -method getFullName 'branch.owner']", 9, true, null,
                        false, "", true, false, false, false, false, false, false, false, null, true, "ds6w:responsible",
                        null));
        dsR6wMap.put(POLICYCURRENT,
                new Field(POLICYCURRENT, "", "evaluate[branch.policy+'.'+branch.current]", 9, true, null, false, "",
                        true, false, false, false, false, false, false, false, null, true, "ds6w:status", null));
        dsR6wMap.put(POLICY_TAG, new Field(POLICY_TAG, "", "branch.policy", 9, true, null, false, "", true,
                false, false, false, false, false, false, false, null, true, "ds6w:policy", null));
        
        BRANCH_DS6W_FIELDS_MAP = Collections.unmodifiableMap(dsR6wMap);
    }

    /**
     * The four lattice-object ds6w names are resolved through indexedBOField. A field without an
     * attribute map adds its selectable but gets no result entry.
     */
    protected Map<String, String> loadMIBLatticeObjectDs6wFields(DataModelConfig config, boolean isBO, StringList getSelects,
            Map<String, String> humanizeFieldNames) {

        String[] mibLatticeObjectFieldsArray = mibLatticeObjectDs6wFields;
        
        if (!isBO) {
        	mibLatticeObjectFieldsArray = mibLatticeObjectDs6wFields;
        }

        Map<String, String> dsR6wMap = new HashMap<>();

        for (String field : mibLatticeObjectFieldsArray) {
          
            Field f = config.indexedBOField(field);
            
            if (f != null) {
                String select = f.getSelectable();

                getSelects.add(select);
                humanizeFieldNames.put(f.getName(), select);

                Map<String, String> attributes = f.getAttributes();

                if (attributes != null) {
                    dsR6wMap.put(f.getName(), attributes.get(DS6W));
                }
            }           
        }

        return dsR6wMap;
    }

    /**
     * Matches, case-sensitively, selectables that start by navigating to a connected object or
     * relationship, either with a dot or with a bracketed filter. For example, "from[Part].name"
     * and "tomid.id" match while "attribute[x].value" does not. Null returns false.
     */
    public static boolean isFlatteningSelectable(String select) {
        boolean isFlatteningSelectable = false;

        if (select != null) {
            if (select.startsWith("to.") || select.startsWith("from.") || select.startsWith("to[")
                    || select.startsWith("from[") || select.startsWith("torel.") || select.startsWith("fromrel.")
                    || select.startsWith("torel[") || select.startsWith("fromrel[") || select.startsWith("tomid.")
                    || select.startsWith("frommid.") || select.startsWith("tomid[") || select.startsWith("frommid[")) {
                isFlatteningSelectable = true;
            }
        }

        return isFlatteningSelectable;
    }

    /**
     * Matches selectables that run code rather than read a value, such as
     * "evaluate[branch.policy+'.'+branch.current]". Null returns false.
     */
    public static boolean isJPOSelectable(String select) {
        boolean isJPOSelectable = false;

        if (select != null) {
            if (select.startsWith("program[") || select.startsWith("execute[") || select.startsWith("evaluate[")) {
                isJPOSelectable = true;
            }
        }

        return isJPOSelectable;
    }

    /**
     * Keeps the input order and drops null elements, because isIndexed(null) is false.
     */
    public static <L extends LatticeObjectIndexedType> List<L> filterIndexedAndSearchableTypes(
            L[] searchableTypes, boolean fts) {
        List<L> types = new ArrayList<>();

        for (L searchableType : searchableTypes) {
            if (isIndexedAndSearchableType(searchableType, fts)) {
                types.add(searchableType);
            }
        }

        return types;
    }

    /**
     * A type must pass isIndexed first; isSearchable is consulted only for indexed types.
     */
    public static boolean isIndexedAndSearchableType(LatticeObjectIndexedType searchableType, boolean fts) {
        boolean isIndexedAndSearchableType = false;

        if (isIndexed(searchableType)) {
            if (isSearchable(searchableType, fts)) {
                isIndexedAndSearchableType = true;
            }
        }

        return isIndexedAndSearchableType;
    }

    public static boolean isIndexed(LatticeObjectIndexedType searchableType) {
        boolean isIndexed = false;

        if (searchableType != null) {
            if (searchableType.isIndexed()) {
                isIndexed = true;
            }
        }

        return isIndexed;
    }

    /**
     * When fts is false, any non-null type counts as searchable; when it is true, the type must
     * also report isFTSable.
     */
    public static boolean isSearchable(LatticeObjectIndexedType searchableType, boolean fts) {
        boolean isSearchable = false;

        if (searchableType != null) {
            if (!fts || (fts && searchableType.isFTSable())) {
                isSearchable = true;
            }
        }

        return isSearchable;
    }

    /**
     * Obtains the Config for the context on every call and delegates the predicate lookup to its
     * data model config.
     */
    public static String getDs6wPredicateConfigType(Context context, String ds6wPredicate) throws Exception {
        String ds6wPredicateConfigType = "";

        Config config = Config.getInstance(context);

        return config.getDataModelConfig().getDs6wPredicateConfigType(ds6wPredicate);
    }
}
