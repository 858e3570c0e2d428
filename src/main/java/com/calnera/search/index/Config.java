package com.calnera.search.index;

import com.calnera.search.Log;
import com.calnera.search.Search;
import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.FileFormatType;
import com.calnera.search.index.config.FileStore;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.RelIndexedType;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.index.impl.TypeLineage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

@Deprecated
public final class Config {

    public static final int NUM                = 1;
    public static final int PARAMETRIC_NUM     = 2;
    public static final int CLASSIFICATION_NUM = 1000 + PARAMETRIC_NUM;
    public static final int DATE               = 3;
    public static final int PARAMETRIC_DATE    = 4;
    public static final int CONTENT            = 5;
    public static final int CLASSIFICATION_DATE= 1000 + PARAMETRIC_DATE;
    public static final int BOOLEAN            = 6;
    public static final int PARAMETRIC_BOOLEAN = 7;
    public static final int CLASSIFICATION_BOOLEAN= 1000 + PARAMETRIC_BOOLEAN;
    public static final int STRING             = 8;
    public static final int PARAMETRIC_STRING  = 9;
    public static final int CLASSIFICATION_STRING= 1000 + PARAMETRIC_STRING;
    public static final int TAXONOMY           = 10;
    public static final int MATCHSTRING        = 11;
    public static final int INDEXSTRING        = 12;
    public static final int DOUBLE             = 13;
    public static final int DATETIME           = 14;
    public static final int REAL               = 15;
    public static final int INTEGER            = 16;
    public static final int TAGTAXONOMY        = 17;
    public static final int ID                 = 18;
    public static final int MAPLIST            = 19;
    public static final int BLOB               = 20;
    public static final int VALUE              = 21;
    public static final int GRAPH              = 22;
    public static final int IDENTIFIER         = 23;
    public static final int PARAMETRIC_DATETIME= 24;

    public static final String THEINSTALL = "cvdefault";
    public static final String DATA_MODEL = "sximodel";
    public static final String CLASSES = "sxiclass";
    public static final String FULL_COMPACT = "full_compact";

    public static final String DICTIONARY = "sxidict";

    public static final String DEFAULT_CLASSES = "sxiclass";
    public static final String DEFAULT_SEARCHLOGICTAG = "sxisl";
    public static final String DEFAULT_SUGGEST_QUERY = "#all";
    public static final String DEFAULT_SEARCHTARGET = "sxist";
    public static final String DEFAULT_TOKENIZATION = "sxitok";
    public static final String DEFAULT_INDEXINGCONFIG = "sxiic";
    public static final String SPECIAL_TOKENIZATION = "sxitokspecial";
    public static final String SXI_SEMANTICTYPE = "metadata";
    public static final String SXI_IDENTIFIERTYPE = "identifier";

    public static final String DEFAULT_BUILDGROUP = "sxibg";
    public static final String DEFAULT_CONSOLIDATION = "sxiconsolidation";
    public static final String DEFAULT_TARGET_INSTANCES = "sxii";
    public static final String DEFAULT_SEARCHAPI_CONFIG = "sapi";


    public static final String GRAPH_SPLITTOR = "mx_graph_splittor";
    public static final String GRAPH_IN       = "graph_merged";
    public static final String GRAPH_OUT      = "graph";

    public static final String CFGDICOID = "cfgdicoid";

    public static final String GRAPH_SEPARATOR = "#";

    public static final int INIT_NBSLICES = 1;

    public static final String PREFIX_TAXONOMY = "TAXONOMY_";
    public static final String PREFIX_FIELD_CONST = "CONST:";

    public static final String TITLE_FIELD = "title";
    public static final String URL_FIELD = "url";
    public static final String CATSRETONLY_FIELD = "cats_retrieveonly";
    public static final String DEFAULT_FTS_FIELD = "text";
    public static final String METADATA_FTS_FIELD = "metadata_fts";
    public static final String SUGGEST_FIELD = "suggest";
    public static final String ALL_FTS_FIELD = "all_fts";
    public static final String CATEGORIES_FIELD = "categories";
    public static final String NAME_FIELD = "name";
    public static final String GENERIC_METADATA_FIELD = "metadata";
    public static final String GENERIC_DATEFACETS_FIELD = "datefacets";
    public static final String GENERIC_DATECLASSIFICATIONS_FIELD = "dateclassification";
    public static final String GENERIC_NUMFACETS_FIELD = "numfacets";
    public static final String GENERIC_NUMCLASSIFICATIONS_FIELD = "numclassification";
    public static final String GENERIC_TAXONOMIES_FIELD = "taxonomies";
    public static final String GENERIC_FLATTENED_TAXONOMIES_FIELD = "flattenedtaxonomies";
    public static final String GENERIC_CLASSIFICATIONS_FIELD = "classification";
    public static final String GENERIC_TAGS_FIELD = "ds6w";
    public static final String GENERIC_TAGS_WHO_FIELD = GENERIC_TAGS_FIELD + "/ds6w:who";
    public static final String GENERIC_TAGS_WHAT_FIELD = GENERIC_TAGS_FIELD + "/ds6w:what";
    public static final String GENERIC_TAGS_WHERE_FIELD = GENERIC_TAGS_FIELD + "/ds6w:where";
    public static final String GENERIC_TAGS_WHEN_FIELD = GENERIC_TAGS_FIELD + "/ds6w:when";
    public static final String GENERIC_TAGS_WHY_FIELD = GENERIC_TAGS_FIELD + "/ds6w:why";
    public static final String GENERIC_TAGS_HOW_FIELD = GENERIC_TAGS_FIELD + "/ds6w:how";
    public static final String SUMMARY_FIELD = "summary";
    public static final String ACCESS_FIELD = "access";
    public static final String ACL_FIELD = "acl";
    public static final String OV_FIELD = "mxov";
    public static final String WNAME_FIELD = "wname";
    public static final String METADATA_MAPPING = "simplemeta_";
    public static final String VALIDATETAG       = "validate";

    public static final String FILETAG         = "mxfileinfo";
    public static final String START_FILETAG   = "STARTINDEX";
    public static final String END_FILETAG     = "ENDINDEX";
    public static final String ERROR_FILETAG   = "ERRORINDEX";
    public static final String UNCONVERTED_FILETAG  = "UNCONVERTEDINDEX";
    public static final String MONITOR_TAG     = "AdvancedSearch";

    public static final String TRANSLATED_CONSOLIDATIONSERVICE_CONFIG = "TranslatedConfig";

    public static final String CUSTOM_HANDLER_NAME_WITH_SUFFIX = "withcustomqph";
    public static final String CUSTOM_HANDLER_INDEX_SECURITY_CLASS = "com.calnera.search.qph.indexedsecurity.IndexedSecurityCombinatorial";
    public static final String CUSTOM_HANDLER_INDEX_SECURITY_KEY_SEPARATOR = "Separator";
    public static final String CUSTOM_HANDLER_INDEX_SECURITY_KEY_DYNAMIC_PROPERTY_FIELD = "DynamicProperty";
    public static final String CUSTOM_HANDLER_INDEX_SECURITY_KEY_PROPERTY_FIELD = "Property";
    public static final String CUSTOM_HANDLER_INDEX_SECURITY_KEY_ANY = "Any";
    public static final String CUSTOM_HANDLER_INDEX_SECURITY_VALUE_ANY = "any";
    public static final String CUSTOM_HANDLER_INDEX_SECURITY_VALUE_SEPARATOR = "|";

    public static final String MXID_FIELD = "mxid";
    public static final String MXINDEXINGDATE = "mxindexingdate";
    public static final String MXPHID_FIELD = "mxphid";
    public static final String MXLINK_FIELD = "mxlink";
    public static final String MXTARGET_FIELD = "mxtarget";
    public static final String TENANT_FIELD = "tenant";
    public static final String GLOBAL_TENANT = "__global__";
    public static final String SORT_PREFIX = "sort";

    //***** prefixes used to search 'typed' attributes from the search UI
    public static final String PREFIX_NUM                  = "NUM_";
    public static final String PREFIX_BOOLEAN              = "BOOLEAN_";
    public static final String PREFIX_DATE                 = "DATE_";
    public static final String PREFIX_PARAMETRIC           = "PARAMETRIC_";
    public static final String PREFIX_PARAMETRIC_NUM       = "PARAMETRIC_NUM_";
    public static final String PREFIX_PARAMETRIC_DATE      = "PARAMETRIC_DATE_";
    public static final String PREFIX_PARAMETRIC_BOOLEAN   = "PARAMETRIC_BOOLEAN_";
    public static final String PREFIX_CLASSIFICATION       = "CLASSIFICATION_";
    public static final String PREFIX_CLASSIFICATION_NUM   = "CLASSIFICATION_NUM_";
    public static final String PREFIX_CLASSIFICATION_DATE  = "CLASSIFICATION_DATE_";
    public static final String PREFIX_CLASSIFICATION_BOOLEAN = "CLASSIFICATION_BOOLEAN_";
    public static final String PREFIX_INDEX_STRING         = "MATCH_";
    public static final String PREFIX_MATCH_STRING         = "MATCH_";

    public static final String ACCESS_PASS_FIELD           = "mxpass";//passport for index security
    public static final String ACCESS_ENTRY_FIELD          = "mxentry";//to authorize update access
    public static final String ACCESS_READ_ENTRY_FIELD     = "mxreadentry";//to authorize read access
    public static final String ACCESS_REVOKE_LOGIN_FIELD   = "mxrevokelogin";
    public static final String ACCESS_REVOKE_ASSIGN_FIELD  = "mxrevokeassign";
    public static final String ACCESS_REVOKE_OWNER_FIELD   = "mxrevokeowner";
    public static final String ACCESS_MAYBE                = "1";//passport for rights at read time

    public static final String DS6W_EXPLICIT_TAG           = "explicit";
    public static final String DS6W_OLD_EXPLICIT_TAG           = "DS6WTAG";
    public static final String DS6W_IMPLICIT_TAG           = "implicit";

    public static final String SUBJECT_URI                 = "subjecturi";
    public static final String SUBJECT_DISPLAY             = "subjectdisplay";

    public static final String PUBLIC = "PUBLIC";

    public static final String SIXW                        = "sixw";
    public static final String SIXW_PREFIX                 = "DS6W_";

    public static final String CONFIG                      = "config";
    public static final String LATTICEOBJECT_TYPE          = "mxobjecttype";
    public static final String VAULT_FIELD                 = "VAULT";
    public static final String BELLCHAR                    = "_BELCHAR_";  
    @Deprecated
    public static final String BELLCHARREGEX               = "\\_BELCHAR\\_"; 
    public static final String FIELDLIST_FIELD             = "listoffields";
    public static final String BO_CFG_DEFAULTBASICS        = "bo_defaultbasics";
    public static final String REL_CFG_DEFAULTBASICS       = "rel_defaultbasics";

    public static final int    MIN_THREADPOOL_SIZE             = 4;
    public static final int    MAX_THREADPOOL_SIZE             = 8;
    public static final int    ABSOLUTE_MAX_THREADPOOL_SIZE     = 16;
    public static final boolean bNewCategory       = getNewCats();
    public static final boolean bEvalReadAccess = getReadAccessEnabled();
    public static final boolean bRDFClasses = getRDFClasses(); // use new classes definition
    private static final long CONFIG_INSTANCE_CACHE_TIMEOUT = 120000L;
    private static Long configInstanceTimeLastHealthCheck = 0L;

    /**
    *  Enum used to define the type of LatticeObject that is currently being indexed
    */
    public static enum latticetype {
        BUSINESSOBJECT("BUSINESSOBJECT"),
        RELATIONSHIP("RELATIONSHIP"),
        ALL("ALL");

        private String latticeObjType;

        private latticetype(String latticeObjType) {
            this.latticeObjType = latticeObjType;
        }

        @Override
        public String toString(){
            return latticeObjType;
        }
    }

    public static class Field {
        public final String name;
        public final String key;
        public final String selectable;
        public final int type;
        public final boolean parametric;
        public final boolean sortable;
        private String indexedas;
        public final Map<?, ?> attributes;
        private final boolean suggest;
        private final String snippet;
        public final boolean retrievable;
        public final boolean ramBased;
        public final boolean onlyForSDC;
        public final boolean useSimpleProperty;
        public final boolean multiValued;
        public final boolean onlyForSXI;
        public final boolean useForFTS;
        public final boolean overrideDefault;
        public final boolean searchable;

        public String getIndexingPrefix() {
            String prefix = "";
            switch (this.type) {
            case Config.NUM:
                prefix = PREFIX_NUM;
                break;
            case Config.PARAMETRIC_NUM:
                prefix = PREFIX_PARAMETRIC_NUM;
                break;
            case Config.CLASSIFICATION_NUM:
                prefix = PREFIX_CLASSIFICATION_NUM;
                break;
            case Config.DOUBLE:
                prefix = PREFIX_NUM;
                break;
            case Config.BOOLEAN:
                prefix = PREFIX_BOOLEAN;
                break;
            case Config.PARAMETRIC_BOOLEAN:
                prefix = PREFIX_PARAMETRIC_BOOLEAN;
                break;
            case Config.CLASSIFICATION_BOOLEAN:
                prefix = PREFIX_CLASSIFICATION_BOOLEAN;
                break;
            case Config.DATE:
                prefix = PREFIX_DATE;
                break;
            case Config.PARAMETRIC_DATE:
                prefix = PREFIX_PARAMETRIC_DATE;
                break;
            case Config.CLASSIFICATION_DATE:
                prefix = PREFIX_CLASSIFICATION_DATE;
                break;
            case Config.MATCHSTRING:
                prefix = PREFIX_MATCH_STRING;
                break;
            case Config.INDEXSTRING:
                prefix = PREFIX_INDEX_STRING;
                break;
            case Config.PARAMETRIC_STRING:
                prefix = PREFIX_PARAMETRIC;
                break;
            case Config.CLASSIFICATION_STRING:
                prefix = PREFIX_CLASSIFICATION;
                break;
            case Config.TAXONOMY:
                prefix = PREFIX_TAXONOMY;
                break;
            }
            return prefix;
        }

        Field(com.calnera.search.index.config.Field f) {
            this(f.getName(),f.getKey(),f.getSelectable(),f.getType(),f.isParametric(),f.isSortable(),
                    f.getAttributes(),f.isSuggest(),f.getSummary(),f.isRetrievable(),f.isRamBased(),
                    f.isOnlyForSDC(),f.isUseSimpleProperty(),f.isMultiValued(),f.isOnlyForSXI(),
                    f.isUseForFTS(),f.isOverrideDefault(),true);
        }

        Field(String name, String key, String selectable, int type, boolean parametric, Map<?,?> attributes, boolean suggest, String snippet, boolean retrievable, boolean ramBased, boolean onlyForSDC, boolean useSimpleProperty, boolean multiValued, boolean onlyForSXI, boolean useForFTS, boolean overrideDefault,boolean searchable) {
            this.name = name;
            this.key = key;
            this.selectable = selectable;
            this.type = type;
            this.parametric = parametric;
            this.sortable = false;
            this.suggest = suggest;
            this.snippet = snippet;
            this.attributes = attributes;
            this.retrievable = retrievable;
            this.ramBased = ramBased;
            this.indexedas = IndexingUtils.escapeFieldName(name).toLowerCase();
            this.onlyForSDC = onlyForSDC;
            this.useSimpleProperty = useSimpleProperty;
            this.multiValued = multiValued;
            this.onlyForSXI = onlyForSXI;
            this.useForFTS = useForFTS;
            this.overrideDefault = overrideDefault;
            this.searchable=searchable;
        }

        Field(String name, String key, String selectable, int type, boolean parametric, boolean sortable, Map<?,?> attributes, boolean suggest, String snippet, boolean retrievable, boolean ramBased, boolean onlyForSDC, boolean useSimpleProperty, boolean multiValued, boolean onlyForSXI, boolean useForFTS, boolean overrideDefault,boolean searchable) {
            this.name = name;
            this.key = key;
            this.selectable = selectable;
            this.type = type;
            this.parametric = parametric;
            this.sortable = sortable;
            this.suggest = suggest;
            this.snippet = snippet;
            this.attributes = attributes;
            this.retrievable = retrievable;
            this.ramBased = ramBased;
            this.indexedas = IndexingUtils.escapeFieldName(name).toLowerCase();
            this.onlyForSDC = onlyForSDC;
            this.useSimpleProperty = useSimpleProperty;
            this.multiValued = multiValued;
            this.onlyForSXI = onlyForSXI;
            this.useForFTS = useForFTS;
            this.overrideDefault = overrideDefault;
            this.searchable=searchable;
        }

        public String getSnippet() {
            return snippet;
        }

        public boolean isSuggest() {
            return this.suggest;
        }

        public boolean isClassification() {
            if (type == CLASSIFICATION_NUM || type == CLASSIFICATION_DATE || type == CLASSIFICATION_BOOLEAN || type == CLASSIFICATION_STRING) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isDate() {
            if (type == DATE || type == DATETIME || type == CLASSIFICATION_DATE || type == PARAMETRIC_DATE|| type == PARAMETRIC_DATETIME) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isTaxonomy() {
            if (type == TAXONOMY || type == TAGTAXONOMY) {
                return true;
            } else {
                return false;
            }
        }

        public String indexedAs() {
            return this.indexedas;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((indexedas == null) ? 0 : indexedas.toLowerCase().hashCode());
            result = prime * result + ((name == null) ? 0 : name.toLowerCase().hashCode());
            result = prime * result + (parametric ? 1231 : 1237);
            result = prime * result + (retrievable ? 1231 : 1237);
            result = prime * result + type;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof Field))
                return false;
            Field other = (Field) obj;
            if (indexedas == null) {
                if (other.indexedas != null)
                    return false;
            } else if (!indexedas.equalsIgnoreCase(other.indexedas))
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equalsIgnoreCase(other.name))
                return false;
            if (parametric != other.parametric)
                return false;
            if (retrievable != other.retrievable)
                return false;
            if (type != other.type)
                return false;
            return true;
        }
    }

    public static class Taxonomy extends Field {

        Taxonomy(com.calnera.search.index.config.Taxonomy t) {
            this(t.getName(),t.getKey(),t.getSelectable(),t.getAttributes(),t.isOnlyForSDC(),t.isUseForFTS(),t.isOverrideDefault());
        }

        Taxonomy(String name, String key, String selectable, Map<?,?> attributes, boolean onlyForSDC, boolean useForFTS, boolean overrideDefault) {
            super(name,key,selectable,TAXONOMY,true,attributes,false,"false",false,false,onlyForSDC,false,false,false,useForFTS, overrideDefault,true);
        }

        Taxonomy(String name, String key, String selectable, int type, Map<?,?> attributes, boolean onlyForSDC, boolean useForFTS, boolean overrideDefault) {
            super(name,key,selectable,type,true,attributes,false,"false",false,false,onlyForSDC,false,false,false,useForFTS, overrideDefault,true);
        }
    }


    public static final class TagTaxonomy extends Taxonomy {
        TagTaxonomy(com.calnera.search.index.config.TagTaxonomy t) {
            this(t.getName(),t.getKey(),t.getSelectable(),t.getAttributes(),t.isOnlyForSDC(),t.isUseForFTS(),t.isOverrideDefault());
        }

        TagTaxonomy(String name, String key, String selectable, Map<?,?> attributes, boolean onlyForSDC, boolean useForFTS, boolean overrideDefault) {
            super(name,key,selectable,TAGTAXONOMY,attributes,onlyForSDC,useForFTS, overrideDefault);
        }
    }

    public static abstract class IndexedType {
        public String admintype;
        public String name;
        public String exclude;

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    public static abstract class latticeObjectIndexedType extends IndexedType {
        private final Taxonomy[] taxonomies;
        private final Field[] fields;
        private final List<Field> fieldsWithConstValues;
        private final boolean isIndexed;
        private final boolean _isFTSable;
        private final boolean staleData;

        public latticeObjectIndexedType(LatticeObjectIndexedType latticedatatype){
            // taxonomies
            List<Taxonomy> tax = new ArrayList<>();
            for (com.calnera.search.index.config.Taxonomy dt : latticedatatype.taxonomies()) {
                tax.add(new Taxonomy(dt));
            }

            List<Field> fields = new ArrayList<>();
            for (com.calnera.search.index.config.Field field : latticedatatype.indexedFields()) {
                fields.add(new Field(field));
            }

            this.taxonomies = tax.toArray(new Taxonomy[0]);
            this.fields = fields.toArray(new Field[0]);
            this.fieldsWithConstValues = new LinkedList<Field>();

            for (Field f : fields) {
                if (f.selectable.startsWith(PREFIX_FIELD_CONST)) {
                    this.fieldsWithConstValues.add(f);
                }
            }
            this.isIndexed = latticedatatype.isIndexed();
            this._isFTSable = latticedatatype.isFTSable();
            this.staleData = latticedatatype.getStaleData();
        }


        public latticeObjectIndexedType(Taxonomy[] tax, Field[] fields, boolean isIndexed, boolean staleData, boolean isFTSable) {
            this.taxonomies = tax;
            this.fields = fields;
            this.fieldsWithConstValues = new LinkedList<Field>();
            for (Field f : fields) {
                if (f.selectable.startsWith(PREFIX_FIELD_CONST)) {
                    this.fieldsWithConstValues.add(f);
                }
            }
            this.isIndexed = isIndexed;
            this._isFTSable = isFTSable;
            this.staleData = staleData;
        }


        public boolean isFTSable() {
            return _isFTSable;
        }

        public void addTaxonomies(List<Taxonomy> list) {
            for (int i = 0; i < taxonomies.length; i++) {
                if (!list.contains(taxonomies[i])) {
                    list.add(taxonomies[i]);
                }
            }
        }

        public void addFields(List<Field> list, Set<Field> set) {
            for (int i = 0; i < fields.length; i++) {
                if (!set.contains(fields[i])) {
                    list.add(fields[i]);
                    set.add(fields[i]);
                }
            }
        }

        public void addFields(Map<String, Field> mapFieldsByName, Map<String, Field> mapFieldsBySelectable) {
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].name.toLowerCase();
                // Warn when different fields share the same name
                Field intruder = mapFieldsByName.get(name);
                if (intruder != null) {
                    if (intruder==fields[i] || intruder.equals(fields[i])) {
                        //seems to be the same field, skip it
                        continue;
                    } else {
                        //warning
                        Log.BLOGGER.warn(Log.getTenantMarker(), "invalid XML searchindex configuration: duplicate field name '{}'", fields[i].name);
                    }
                }
                mapFieldsByName.put(name, fields[i]);
                // Keep the first field registered for each selectable
                String selectable = fields[i].selectable.toLowerCase();
                intruder = mapFieldsBySelectable.get(selectable);
                if (intruder == null) {
                    mapFieldsBySelectable.put(selectable, fields[i]);
                }
            }
        }

        public Field getField(String name) {
            for (int i = 0; i < this.fields.length; i++) {
                if (name.equals(this.fields[i].name)){
                    return this.fields[i];
                }
            }
            return null;
        }

        public Field getField(String name, String key) {
            for (int i = 0; i < this.fields.length; i++) {
                if (name.equals(this.fields[i].name)){
                    if (key.equals(this.fields[i].key)){
                        return this.fields[i];
                    }
                }
            }
            return null;
        }

        public Field[] fieldsWithConstValues() {
            return this.fieldsWithConstValues.toArray(new Field[0]);
        }

        public Field getFieldBySelectable(String select) {
            for (int i = 0; i < this.fields.length; i++) {
                if (select.equals(this.fields[i].selectable))
                    return this.fields[i];
            }
            return null;
        }

        public Taxonomy[] taxonomies() {
            return this.taxonomies.clone();
        }

        public Field[] indexedFields() {
            return this.fields.clone();
        }

        public boolean isIndexed() {
            return this.isIndexed;
        }

        public boolean getStaleData() {
            return this.staleData;
        }
    }

    public static final class boIndexedType extends latticeObjectIndexedType {
        public final String excludepolicies;
        public final String excludestates;
        public final boolean indexFile;
        public final String[] extensions;

        public boIndexedType(BOIndexedType bo){
            super(bo);
            this.name = bo.getName();
            this.exclude = bo.getExclude();
            this.excludepolicies = bo.getExcludePolicies();
            this.excludestates = bo.getExcludeStates();
            admintype = "type";
            this.indexFile = bo.isIndexFile();
            this.extensions = bo.getExtensions();
        }

        public boIndexedType(Taxonomy[] tax, Field[] fields, String name, String exclude, String policies, String states, boolean indexFile, String[] extensions, boolean isIndexed, boolean staleData, boolean isFTSable) {
            super(tax,fields, isIndexed, staleData, isFTSable);
            this.name = name;
            this.exclude = exclude;
            this.excludepolicies = policies;
            this.excludestates = states;
            this.admintype = "type";
            this.indexFile = indexFile;
            this.extensions = extensions;
        }

        public void addIndexFile(Map<String, Boolean> mapIndexFileByName)  {
            // Ensure that no two BO Types share the same name
            if (mapIndexFileByName.get(name) != null)
                throw new RuntimeException("duplicate type '"+name+"'");
            mapIndexFileByName.put(name, this.indexFile);
        }

        public void addExtensions(Map<String, String[]> mapExtensionsByName)  {
            // Ensure that no two BO Types share the same name
            if (mapExtensionsByName.get(name) != null)
                throw new RuntimeException("duplicate type '"+name+"'");
            mapExtensionsByName.put(name, this.extensions);
        }
    }


    public static final class relIndexedType extends latticeObjectIndexedType {
        public relIndexedType(RelIndexedType rel) {
            super(rel);
            this.name = rel.getName();
            this.exclude = rel.getExclude();
            this.admintype = "relationship";
        }

        relIndexedType(Taxonomy[] tax, Field[] fields, String name, String exclude, boolean isIndexed, boolean staleData, boolean isFTSable) {
            super(tax,fields, isIndexed, staleData, isFTSable);
            this.name = name;
            this.exclude = exclude;
            this.admintype = "relationship";
        }
    }


    public static final class formatIndexedType extends IndexedType {
        public formatIndexedType(FileFormatType format) {
            this(format.getName(),format.getExclude());
        }

        formatIndexedType(String name, String exclude) {
            this.name = name;
            this.exclude = exclude;
            this.admintype = "format";
        }
    }

    public static final class storeIndexedType extends IndexedType {
        public final String preferredlocation;

        public storeIndexedType(FileStore store) {
            this(store.getName(),store.getExclude(), store.getPreferredLocation());
        }

        storeIndexedType(String name, String exclude, String locations) {
            this.name = name;
            this.exclude = exclude;
            this.preferredlocation = locations;
            this.admintype = "store";
        }
    }



    public static final class IndexedVault {
        public final String indexed_vaults_pattern;
        public final String excluded_vaults_pattern;
        private final formatIndexedType[] includedFormats;
        private final storeIndexedType[] includedStores;
        private final String[] includedExtensions;
        private final boIndexedType[] indexed_bo_types;
        private final relIndexedType[] indexed_rel_types;

        // Map of indexed fields (field, parametric) by name
        private final Map<String, Field> fields_indexed_by_name;
        // Map of indexed fields (field, parametric) by selectable
        private final Map<String, Field> fields_indexed_by_selectable;
        // Map of indexFile by BO type
        private final Map<String, Boolean> typeConfig_attr_indexfile;
        //Map of extensions by BO Type
        private final Map<String, String[]> typeConfig_attr_extensions;

        private Map<String,Field> bofields;
        private Map<String,Field> relfields;


        @Deprecated
        public IndexedVault  (com.calnera.search.index.config.IndexedVault vault) {
            this.indexed_vaults_pattern = vault.getIndexedVaultsPattern();
            this.excluded_vaults_pattern = vault.getExcludedVaultsPattern();

            List<formatIndexedType> formats = new ArrayList<>();
            for (FileFormatType fft : vault.includedFormats()) {
                formats.add(new formatIndexedType(fft));
            }
            this.includedFormats = formats.toArray(new formatIndexedType[0]);

            List<storeIndexedType> stores = new ArrayList<>();
            for (FileStore store : vault.includedStores()) {
                stores.add(new storeIndexedType(store));
            }
            this.includedStores = stores.toArray(new storeIndexedType[0]);
            this.includedExtensions = vault.includedExtensions();

            List<boIndexedType> types = new ArrayList<>();
            for (BOIndexedType bot : vault.indexedBusinessObjectTypes()) {
                types.add(new boIndexedType(bot));
            }
            this.indexed_bo_types = types.toArray(new boIndexedType[0]);

            List<relIndexedType> rels = new ArrayList<>();
            for (RelIndexedType rel : vault.indexedRelationshipTypes()) {
                rels.add(new relIndexedType(rel));
            }
            this.indexed_rel_types = rels.toArray(new relIndexedType[0]);

            /*bo fields*/
            Map<String,Field> bofields = new HashMap<>();
            Map <String,com.calnera.search.index.config.Field>origFieldsMap = vault.getBOFieldsMap();
            for (String key : origFieldsMap.keySet()) {
                bofields.put(key,new Field(origFieldsMap.get(key)));
            }
            this.bofields = bofields;

            /*rel fields*/
            Map<String,Field> relfields = new HashMap<>();
            Map<String,com.calnera.search.index.config.Field> origRelFieldsMap = vault.getRelFieldsMap();
            for (String key : origRelFieldsMap.keySet()) {
                relfields.put(key,new Field(origRelFieldsMap.get(key)));
            }
            this.relfields = relfields;

            // create maps to index fields, indexFile and extensions attr by name
            HashMap<String, Field> mapFieldsByName         = new HashMap<String, Field>();
            HashMap<String, Field> mapFieldsBySelectable   = new HashMap<String, Field>();
            HashMap<String, Boolean> mapIndexFileByName    = new HashMap<String, Boolean>();
            HashMap<String, String[]> mapExtensionsByName  = new HashMap<String, String[]>();

            if (indexed_bo_types!=null)
                for (int i=0; i<indexed_bo_types.length; i++) {
                    indexed_bo_types[i].addFields(mapFieldsByName, mapFieldsBySelectable);
                    indexed_bo_types[i].addIndexFile(mapIndexFileByName);
                    indexed_bo_types[i].addExtensions(mapExtensionsByName);
                }
            if (indexed_rel_types!=null)
                for (int i=0; i<indexed_rel_types.length; i++)
                    indexed_rel_types[i].addFields(mapFieldsByName, mapFieldsBySelectable);

            // Make this read only
            this.fields_indexed_by_name = Collections.unmodifiableMap(mapFieldsByName);
            this.fields_indexed_by_selectable = Collections.unmodifiableMap(mapFieldsBySelectable);
            this.typeConfig_attr_indexfile = Collections.unmodifiableMap(mapIndexFileByName);
            this.typeConfig_attr_extensions = Collections.unmodifiableMap(mapExtensionsByName);
        }

        @Deprecated
        public IndexedVault (String indexed_vaults_pattern, String excluded_vaults_pattern, formatIndexedType[] includedFormats,
                storeIndexedType[] includedStores, String[] includedExtensions, boIndexedType[] indexed_bo_types,
                relIndexedType[] indexed_rel_types, Map<String,Field> bofields, Map<String,Field> relfields) {
            this.indexed_vaults_pattern = indexed_vaults_pattern;
            this.excluded_vaults_pattern = excluded_vaults_pattern;
            this.includedFormats = includedFormats;
            this.includedStores = includedStores;
            this.includedExtensions = includedExtensions;
            this.indexed_bo_types = indexed_bo_types;
            this.indexed_rel_types = indexed_rel_types;
            this.bofields = bofields;
            this.relfields = relfields;

            // create maps to index fields, indexFile and extensions attr by name
            HashMap<String, Field> mapFieldsByName         = new HashMap<String, Field>();
            HashMap<String, Field> mapFieldsBySelectable   = new HashMap<String, Field>();
            HashMap<String, Boolean> mapIndexFileByName    = new HashMap<String, Boolean>();
            HashMap<String, String[]> mapExtensionsByName  = new HashMap<String, String[]>();

            if (this.indexed_bo_types!=null)
                for (int i=0; i<this.indexed_bo_types.length; i++) {
                    this.indexed_bo_types[i].addFields(mapFieldsByName, mapFieldsBySelectable);
                    this.indexed_bo_types[i].addIndexFile(mapIndexFileByName);
                    this.indexed_bo_types[i].addExtensions(mapExtensionsByName);
                }
            if (this.indexed_rel_types!=null)
                for (int i=0; i<this.indexed_rel_types.length; i++)
                    this.indexed_rel_types[i].addFields(mapFieldsByName, mapFieldsBySelectable);

            // Make this read only
            this.fields_indexed_by_name = Collections.unmodifiableMap(mapFieldsByName);
            this.fields_indexed_by_selectable = Collections.unmodifiableMap(mapFieldsBySelectable);
            this.typeConfig_attr_indexfile = Collections.unmodifiableMap(mapIndexFileByName);
            this.typeConfig_attr_extensions = Collections.unmodifiableMap(mapExtensionsByName);
        }


        @Deprecated
        private boolean indexFileByParentType (Context context, String btype) throws MatrixException {
            boolean indexFile = false;
            String lineage = TypeLineage.getLineage(context, btype);
            if(lineage!=null) {
                String[] tmpLineage = lineage.split("\u0007");
                for (int i = tmpLineage.length -1; i >= 0; i--) {
                    boIndexedType currentType = indexedBusinessObjectType(tmpLineage[i].trim());
                    if (currentType != null) {
                        return currentType.indexFile;
                    }
                }
            }
            return  indexFile;
        }


        @Deprecated
        public Boolean indexFileByBOType(Context context, String btype) throws MatrixException{
            Boolean indexFile = typeConfig_attr_indexfile.get(btype);

            // if indexFile attribut not found for btype check if indexFile attribut exist for parent
            if(null == indexFile) {
                indexFile = indexFileByParentType(context, btype);
            }
            return indexFile;
        }


        @Deprecated
        private String[] extensionsByParentType (Context context, String btype) throws MatrixException {
            String[] extensions = null;
            String lineage = TypeLineage.getLineage(context, btype);

            if (lineage != null) {
                String[] tmpLineage = lineage.split("\u0007");
                for (int i = tmpLineage.length-1; i >= 0; i--) {
                    boIndexedType currentType = indexedBusinessObjectType(tmpLineage[i].trim());
                    if (currentType != null) {
                        return currentType.extensions;
                    }
                }
            }

            return extensions;
        }


        @Deprecated
        public String[] extensionsByBOType(Context context, String btype) throws MatrixException {
            String[] extensions = typeConfig_attr_extensions.get(btype);

            // if extensions not found for btype check if extensions attribute exist for parent
            if (null == extensions) {
                extensions = extensionsByParentType(context, btype);
            }

            return extensions;
        }

        @Deprecated
        public Taxonomy[] taxonomies(){
            return taxonomies(null);
        }

        @Deprecated
        public Taxonomy[] taxonomies(latticeObjectIndexedType[] indexedTypes) {
            List<Taxonomy> result = new LinkedList<>();
            for (latticeObjectIndexedType type : indexed_bo_types) {
                if (indexedTypes!=null) {
                    for (latticeObjectIndexedType itype : indexedTypes) {
                        if (itype.name.equalsIgnoreCase(type.name)) {
                            type.addTaxonomies(result);
                            break;
                        }
                    }
                } else {
                    type.addTaxonomies(result);
                }
            }
            return result.toArray(new Taxonomy[0]);
        }

        @Deprecated
        public Taxonomy[] reltaxonomies(){
            return reltaxonomies(null);
        }

        @Deprecated
        public Taxonomy[] reltaxonomies(latticeObjectIndexedType[] indexedTypes) {
            List<Taxonomy> result = new LinkedList<>();
            for (relIndexedType type : indexed_rel_types) {
                if (indexedTypes!=null) {
                    for (latticeObjectIndexedType itype : indexedTypes) {
                        if (itype.name.equalsIgnoreCase(type.name)) {
                            type.addTaxonomies(result);
                            break;
                        }
                    }
                } else {
                    type.addTaxonomies(result);
                }
            }
            return result.toArray(new Taxonomy[0]);
        }

        @Deprecated
        public Field indexedTaxonomyField(String name){
            return indexedField(taxonomies(),name);
        }

        @Deprecated
        public Field indexedBOField(String name){
            return fields_indexed_by_name.get(name.toLowerCase());
        }

        @Deprecated
        public Field indexedAllBOField(String name){
            return this.bofields.get(name.toLowerCase());
        }

        @Deprecated
        private Field indexedField(Field[] fields, String name) {
            if (fields != null && name != null) {
                for (int i = 0; i < fields.length; i++){
                    if (fields[i].name.equalsIgnoreCase(name))
                        return fields[i];
                }
            }
            return null;
        }

        @Deprecated
        public Field indexedBOFieldBySelectable(String selectable){
            return fields_indexed_by_selectable.get(selectable.toLowerCase());
        }

        @Deprecated
        public Field[] indexedBOFields() {
            return indexedBOFields(null);
        }

        @Deprecated
        public Field[] indexedBOFields(boIndexedType[] indexedTypes) {
            List<Field> result = new LinkedList<>();
            Set<Field> added = new HashSet<>();
            for (boIndexedType type : indexed_bo_types) {
                if (indexedTypes!=null) {
                    for (boIndexedType itype : indexedTypes) {
                        if (itype.name.equalsIgnoreCase(type.name)) {
                            type.addFields(result, added);
                            break;
                        }
                    }
                } else {
                    type.addFields(result, added);
                }
            }
            return result.toArray(new Field[0]);
        }

        @Deprecated
        public Field[] indexedAllBOFields (){
            List<Field> result = new LinkedList<>();
            for (Field f : this.bofields.values()){
                result.add(f);
            }
            return result.toArray(new Field[0]);
        }

        @Deprecated
        public Field[] indexedRelFields(){
            return indexedRelFields(null);
        }

        @Deprecated
        public Field[] indexedRelFields(relIndexedType[] indexedTypes) {
            List<Field> result = new LinkedList<>();
            Set<Field> added = new HashSet<>();
            for (relIndexedType type : indexed_rel_types) {
                if (indexedTypes!=null) {
                    for (relIndexedType itype : indexedTypes) {
                        if (itype.name.equalsIgnoreCase(type.name)) {
                            type.addFields(result, added);
                            break;
                        }
                    }
                } else {
                    type.addFields(result, added);
                }
            }
            return result.toArray(new Field[0]);
        }

        @Deprecated
        public Field[] indexedAllRelFields(){
            List<Field> result = new LinkedList<>();
            Set<Field> added = new HashSet<>();
            for (int i = 0; i< indexed_rel_types.length; i++){
                indexed_rel_types[i].addFields(result, added);
            }
            return result.toArray(new Field[0]);
        }

        @Deprecated
        public formatIndexedType[] indexedFormats(){
            return this.includedFormats.clone();
        }

        @Deprecated
        public boIndexedType indexedBusinessObjectType(String name){
            for (int i = 0; i< indexed_bo_types.length; i++){
                if (indexed_bo_types[i].name.equalsIgnoreCase(name)){
                    return indexed_bo_types[i];
                }
            }
            return null;
        }

        @Deprecated
        public boIndexedType[] indexedBusinessObjectTypes() {
            return indexedBusinessObjectTypes(null,null);
        }

        @Deprecated
        public boIndexedType[] indexedBusinessObjectTypes(Set<String> indexedtypes, Map<String,Set<String>> relations) {
            if (indexedtypes != null) {
                List<boIndexedType> result = new LinkedList<>();
                for (String indexedtype : indexedtypes) {
                    boolean found = false;
                    String tmpTypeStr = indexedtype;
                    while(tmpTypeStr != null){
                        for (int i = 0; i< indexed_bo_types.length; i++) {
                            if (indexed_bo_types[i].name.equalsIgnoreCase(tmpTypeStr)) {
                                result.add(indexed_bo_types[i]);
                                found = true;
                                break;
                            }
                            if (indexed_bo_types[i].exclude == null || indexed_bo_types[i].exclude.isEmpty())
                                continue;
                            for (StringTokenizer tk = new StringTokenizer(indexed_bo_types[i].exclude, ","); tk.hasMoreElements();) {
                                if (tk.nextToken().equals(tmpTypeStr)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) break;
                        }
                        if(found)break;

                        // walk down to the first child type, stop when there is none
                        Set<String> children = relations.get(tmpTypeStr);
                        tmpTypeStr = null;
                        if(children!=null){
                            for (Iterator<String> cit = children.iterator(); cit.hasNext();){
                                tmpTypeStr = cit.next();
                                break;
                            }
                        }
                    }
                }
                return result.toArray(new boIndexedType[0]);
            }else{
                return this.indexed_bo_types.clone();
            }
        }


        @Deprecated
        public boIndexedType[] indexedBusinessObjectTypesWithField(String field){
            List<boIndexedType> result = new LinkedList<>();
            for (int i = 0; i< indexed_bo_types.length; i++){
                if (indexed_bo_types[i].getField(field)!= null){
                    result.add(indexed_bo_types[i]);
                }
            }
            return result.toArray(new boIndexedType[0]);
        }

        @Deprecated
        public relIndexedType[] indexedRelationshipTypes() {
            return this.indexed_rel_types.clone();
        }

        @Deprecated
        public relIndexedType[] indexedRelationshipTypes(Set<String> indexedtypes, Map<String,Set<String>> relations) {
            if (indexedtypes != null) {
                List<relIndexedType> result = new LinkedList<>();
                for (String indexedtype : indexedtypes) {
                    String tmpTypeStr = indexedtype;
                    boolean found = false;
                    while(tmpTypeStr != null){
                        for (int i = 0; i< indexed_rel_types.length; i++) {
                            if (indexed_rel_types[i].name.equalsIgnoreCase(tmpTypeStr)) {
                                result.add(indexed_rel_types[i]);
                                found = true;
                                break;
                            }
                            if (indexed_rel_types[i].exclude == null || indexed_rel_types[i].exclude.isEmpty()) continue;
                            for (StringTokenizer tk = new StringTokenizer(indexed_rel_types[i].exclude, ","); tk.hasMoreElements();) {
                                if (tk.nextToken().equals(tmpTypeStr)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) break;
                        }
                        if(found)break;

                        // walk down to the first child type, stop when there is none
                        Set<String> children = relations.get(tmpTypeStr);
                        tmpTypeStr = null;
                        if(children!=null){
                            for (Iterator<String> cit = children.iterator(); cit.hasNext();){
                                tmpTypeStr = cit.next();
                                break;
                            }
                        }
                    }

                }
                return result.toArray(new relIndexedType[0]);
            }else{
                return this.indexed_rel_types.clone();
            }
        }

        @Deprecated
        public formatIndexedType[] includedFormats(){
            return includedFormats.clone();
        }

        @Deprecated
        public storeIndexedType[] includedStores(){
            return includedStores.clone();
        }

        @Deprecated
        public String[] includedExtensions(){
            return includedExtensions;
        }

    }


    /***************************************************************** CLASS CONNECTION *******************************************************************/
    public static final class Connection implements Serializable {

        private static final long serialVersionUID = 1L;

        public Connection(com.calnera.search.index.config.Connection connection) {
            this(connection.getHost(), connection.getBuildGroup(), connection.getSearchTarget(),
                    Integer.toString(connection.getSearchPort()), Integer.toString(connection.getIdxPort()),
                    Integer.toString(connection.getCfgPort()), Integer.toString(connection.getConsolidationPort()), "0",
                    connection.getNBSlices(), connection.getTimeout());
        }

        Connection(String host, String buildgroup,String searchtarget, String searchport, String indexport, String configurationport, String l2consolidationport, String l2agentport, int nbSlices,int timeout) {
            this.acihost = host;
            this.buildgroup = buildgroup;
            this.searchtarget = searchtarget;
            this.aciport = (searchport!=null) ? Integer.parseInt(searchport) : 0;
            this.idxport = (indexport!=null) ? Integer.parseInt(indexport) : 0;
            this.cfgport = (configurationport!=null) ? Integer.parseInt(configurationport) : 0;
            this.consolidationport = (l2consolidationport!=null) ? Integer.parseInt(l2consolidationport) : 0;
            this.agrport = (l2agentport!=null) ? Integer.parseInt(l2agentport) : 0;
            this.nbSlices = nbSlices;
            this.timeout = timeout;
        }

        @Override
        public String toString() {
            return this.acihost;
        }
        public String getBaseUrl() {  //<host>:<aciport>
            return this.acihost+':'+this.aciport;
        }
        public String getBaseIndexUrl() {
            return this.acihost+':'+this.idxport;
        }
        public String getAgrIndexUrl() {
            return this.acihost+':'+this.agrport;
        }
        public String getCfgIndexUrl() {
            return this.acihost+':'+this.cfgport;
        }
        public String getConsolidationUrl() {
            return this.acihost+':'+this.consolidationport;
        }
        public String getConsolidationPort(){
            return Integer.toString(this.consolidationport);
        }

        public int getNBSlices(){
            return this.nbSlices;
        }

        public void setNBSlices(int slices){
            this.nbSlices = slices;
        }

        public int getTimeOut(){
            return this.timeout;
        }

        private int nbSlices;
        private final int timeout;
        public final String acihost;
        public final String buildgroup;
        public final String searchtarget;
        public final int aciport;
        public final int idxport;
        public final int cfgport;
        public final int agrport;
        private final int consolidationport;
    }

    /*************************************************************** END OF CONNECTION *****************************************************************************/

    public final int threadpoolsz;
    public final int fcsthreadpoolsz;
    public final int countThreshold;
    public final int maxMatches;
    public final int sortThreshold;
    public final boolean customWildcardSupport;
    public final boolean implicitWildcardSupport;
    public final boolean blockSingleCharQueries;
    public final boolean caseinsensitive;
    public final boolean advancedtokenization;
    public final int chunksz;
    public final int idxchunksz;
    public final short pagesz;
    public final int batchmemsz;
    public final int maxparvalues;
    public final int maxtaxvalues;
    public final String dbname;
    public final long maxfilesize;
    public final int maxfilechunk;
    public final boolean waitOnPost;
    public final boolean statusPollingMode;
    public final boolean checkEngines;
    public final int indexDurationWarning;
    public final boolean checkReadAccess;
    public final boolean checkAccess;
    public final boolean useIndexedSecurity;
    public final boolean useLegacySecurity;
    public final boolean includeRevokeAccess;
    public final boolean predict;
    public final int fillpages;
    public final String excludeAttributes;
    public final boolean excludeHiddenType;
    public final String defaultlang;

    private IndexedVault[] indexed_vaults;
    private StringList hiddenAttributes = new StringList();
    private StringList missingPrograms = new StringList();
    private Map<?,?> contentRemoveMap;
    public final int contentMinSize;
    public final int contentMaxSize;
    public final boolean synonymSearch;
    public final boolean genericMetaToFTS;
    public final boolean evaluateImpactedData;
    public final int iStaleDataSize;
    public final boolean sdcActive;
    public final boolean ruleGeneratorActive;
    public final boolean hasSuggest;

    public final String tokens;
    public final String ngrams;
    public final String rebuildIntervalHours;
    public final int cvChunkSize;
    public final boolean evaluateConfigExcludes;
    public final String rcsIncludedVaults;
    public final boolean doOctree;
    public final String depth;
    public final String precision;
    public final boolean nameWeightedSearch;
    public final boolean plmParamActive;

    /******** CONFIG CLASS CONSTRUCTOR, GETTER AND UTILITY METHODS *************/


    public final String tenantConfigXmlHash;

    public final String acihost;
    public final List<Connection> connections;
    public final int aciport;
    public final int idxport;
    public final int cfgport;
    public static  String provider = "XL";

    //***********************************************
    // Constructor
    //***********************************************
    @Deprecated
    public Config(com.calnera.search.index.config.Config config) {
        List<Connection> connections = new ArrayList<>();
        Map allConsoUrlConnectionMapping = config.getCrawlerConfig().getAllConsoUrlConnectionMapping();
        for (com.calnera.search.index.config.Connection connection : (Collection<com.calnera.search.index.config.Connection>) allConsoUrlConnectionMapping.values()) {
            connections.add(new Connection(connection));
        }
        List<IndexedVault> vaults = new ArrayList<>();
        for (com.calnera.search.index.config.IndexedVault vault : config.indexedVaults()) {
            vaults.add(new IndexedVault(vault));
        }
        CrawlerConfig crawlerConfig = config.getCrawlerConfig();
        DataModelConfig dataModelConfig = config.getDataModelConfig();

        this.tenantConfigXmlHash = config.getConfigXmlHash();
        this.connections = connections;
        this.acihost = connections.get(0).acihost;
        this.aciport = connections.get(0).aciport;
        this.idxport = connections.get(0).idxport;
        this.cfgport = connections.get(0).cfgport;

        Config.provider = "XL";
        this.chunksz = 500;
        this.batchmemsz = 4;
        this.pagesz = config.getPageSize();
        this.idxchunksz = 1000;
        this.maxparvalues = config.getMaxParValues();
        this.maxtaxvalues = 2000;
        this.threadpoolsz = crawlerConfig.getThreadpoolSize();
        this.fcsthreadpoolsz = crawlerConfig.getFcsThreadpoolSize();
        this.countThreshold = dataModelConfig.getCountThreshold();
        this.maxMatches = dataModelConfig.getMaxMatches();
        this.sortThreshold = 10000;
        this.customWildcardSupport = true;
        this.implicitWildcardSupport = crawlerConfig.isImplicitWildcardSupport();
        this.blockSingleCharQueries = crawlerConfig.isBlockSingleCharQueries();
        this.caseinsensitive = dataModelConfig.isCaseinsensitive();
        this.advancedtokenization = dataModelConfig.isAdvancedtokenization();
        this.dbname = "";
        this.maxfilesize = crawlerConfig.getMaxFileSize();
        this.maxfilechunk = crawlerConfig.getMaxFileChunk();
        this.indexDurationWarning = crawlerConfig.getIndexDurationWarning();
        this.checkReadAccess = crawlerConfig.isCheckReadAccess();
        this.checkAccess = crawlerConfig.isCheckAccess();
        this.useIndexedSecurity = crawlerConfig.isUseIndexedSecurity();
        this.useLegacySecurity = false;
        this.includeRevokeAccess = crawlerConfig.isIncludeRevokeAccess();
        this.predict = true;
        this.fillpages = crawlerConfig.getFillPages();
        this.excludeAttributes = "";
        this.excludeHiddenType = crawlerConfig.isExcludeHiddenType();
        this.defaultlang = "englishUTF8";
        this.indexed_vaults = vaults.toArray(new IndexedVault[0]);
        this.waitOnPost = false;
        this.statusPollingMode = true;
        this.checkEngines = true;
        this.synonymSearch = false;
        this.genericMetaToFTS = false;
        this.contentRemoveMap = new HashMap<>();
        this.contentMinSize = 2;
        this.contentMaxSize = 5;
        this.evaluateImpactedData = crawlerConfig.useEventMonitor();
        this.iStaleDataSize = 500;
        this.sdcActive = true;
        this.ruleGeneratorActive = true;
        this.hasSuggest = dataModelConfig.hasSuggest();
        this.tokens = "_.-:";
        this.ngrams = Integer.toString(dataModelConfig.getNGrams());
        this.rebuildIntervalHours = Integer.toString(dataModelConfig.getRebuildIntervalHours());
        this.cvChunkSize = crawlerConfig.getCvChunkSize();
        this.evaluateConfigExcludes = crawlerConfig.isEvaluateConfigExcludes();
        this.rcsIncludedVaults = crawlerConfig.getRcsIncludedVaults();
        this.doOctree = crawlerConfig.isDoOctree();
        this.depth = Integer.toString(crawlerConfig.getDepth());
        this.precision = Double.toString(crawlerConfig.getPrecision());
        this.nameWeightedSearch = dataModelConfig.isNameWeightedSearch();
        this.plmParamActive = false;
    }

    /**
     * @param tenantConfigXmlHash Hash value for tenant XML configuration.
     * @param connections List of connections.
     */
    @Deprecated
    Config(String tenantConfigXmlHash, List<Connection> connections, String provider, int chunksz, int idxchunksz,
            short pagesz, int batchmemsz,int maxparvalues, int maxtaxvalues, int threadpoolsz, int fcsthreadpoolsz, int countThreshold,
            int maxMatches, int sortThreshold, boolean customWildcardSupport, boolean implicitWildcardSupport, boolean caseinsensitive, boolean advancedtokenization,
            boolean blockSingleCharQueries, String dbname, long maxfilesize, int maxfilechunk,
            int indexDurationWarning, boolean checkReadAccess, boolean checkAccess, boolean useIndexedSecurity, boolean useLegacySecurity, boolean includeRevokeAccess,
            boolean predict, int fillpages, String excludeAttributes, boolean excludeHiddenType, String defaultlang,
            Map<?,?> contentRemoveMap, int contentMinSize, int contentMaxSize, IndexedVault[] indexed_vaults, boolean waitOnPost, boolean statusPollingMode, boolean checkEngines, boolean synonymSearch,
            boolean genericMetaToFTS,
            boolean evaluateImpactedData, int iStaleDataSize, boolean sdcActive, boolean ruleGeneratorActive, boolean hasSuggest,
            String tokens, String ngrams, String rebuildIntervalHours, int cvChunkSize, boolean evaluateConfigExcludes, String rcsIncludedVaults, boolean doOctree, String depth, String precision,
            boolean nameWeightedSearch, boolean plmParamActive) {

        this.tenantConfigXmlHash = tenantConfigXmlHash;
        this.connections = connections;
        this.acihost = connections.get(0).acihost;
        this.aciport = connections.get(0).aciport;
        this.idxport = connections.get(0).idxport;
        this.cfgport = connections.get(0).cfgport;

        Config.provider = provider;
        this.chunksz = chunksz;
        this.batchmemsz = batchmemsz;
        this.pagesz = pagesz;
        this.idxchunksz = idxchunksz;
        this.maxparvalues = maxparvalues;
        this.maxtaxvalues = maxtaxvalues;
        this.threadpoolsz = threadpoolsz;
        this.fcsthreadpoolsz = fcsthreadpoolsz;
        this.countThreshold = countThreshold;
        this.maxMatches = maxMatches;
        this.sortThreshold = sortThreshold;
        this.customWildcardSupport = customWildcardSupport;
        this.implicitWildcardSupport = implicitWildcardSupport;
        this.caseinsensitive = caseinsensitive;
        this.advancedtokenization = advancedtokenization;
        this.blockSingleCharQueries = blockSingleCharQueries;
        this.dbname = dbname;
        this.maxfilesize = maxfilesize;
        this.maxfilechunk = maxfilechunk;
        this.indexDurationWarning = indexDurationWarning;
        this.checkReadAccess = checkReadAccess;
        this.checkAccess = checkAccess;
        this.useIndexedSecurity = useIndexedSecurity;
        this.useLegacySecurity = useLegacySecurity;
        this.includeRevokeAccess = includeRevokeAccess;
        this.predict = predict;
        this.fillpages = fillpages;
        this.excludeAttributes = excludeAttributes;
        this.excludeHiddenType = excludeHiddenType;
        this.defaultlang = defaultlang;
        this.indexed_vaults = indexed_vaults;
        this.waitOnPost = waitOnPost;
        this.statusPollingMode = statusPollingMode;
        this.checkEngines = checkEngines;
        this.contentRemoveMap = contentRemoveMap;
        this.contentMinSize = contentMinSize;
        this.contentMaxSize = contentMaxSize;
        this.synonymSearch = synonymSearch;
        this.genericMetaToFTS =
                genericMetaToFTS;
        this.evaluateImpactedData = evaluateImpactedData;
        this.iStaleDataSize = iStaleDataSize;
        this.sdcActive = sdcActive;
        this.ruleGeneratorActive = ruleGeneratorActive;
        this.hasSuggest = hasSuggest;
        this.tokens = tokens;
        this.ngrams = ngrams;
        this.rebuildIntervalHours = rebuildIntervalHours;
        this.cvChunkSize = cvChunkSize;
        this.evaluateConfigExcludes = evaluateConfigExcludes;
        this.rcsIncludedVaults = rcsIncludedVaults;
        this.doOctree = doOctree;
        this.depth = depth;
        this.precision = precision;
        this.nameWeightedSearch = nameWeightedSearch;
        this.plmParamActive = plmParamActive;
    }

    @Deprecated
    public IndexedVault[] indexedVaults(){
        return this.indexed_vaults.clone();
    }

    /**
     * Getter for the taxonomies values
     * @return Array of Taxonomy
     */
    @Deprecated
    public Taxonomy[] taxonomies() {
        Taxonomy[][] tax = new Taxonomy[this.indexed_vaults.length][];
        int nb=0;
        for (int i=0; i<this.indexed_vaults.length; i++){
            tax[i] = this.indexed_vaults[i].taxonomies();
            nb += tax[i].length;
        }
        Taxonomy[] result = new Taxonomy[nb];
        int c=0;
        for (int i=0; i < this.indexed_vaults.length; i++) {
            System.arraycopy(tax[i], 0, result, c, tax[i].length);
            c += tax[i].length;
        }
        return result;
    }

    @Deprecated
    public Field indexedBOField(String name){
        for (int i=0; i<this.indexed_vaults.length; i++){
            Field field = this.indexed_vaults[i].indexedBOField(name);
            if (field != null){
                return field;
            }
        }
        return null;
    }

    @Deprecated
    public Field indexedAllBOField(String name){
        for (int i=0; i<this.indexed_vaults.length; i++){
            Field field = this.indexed_vaults[i].indexedAllBOField(name);
            if (field != null){
                return field;
            }
        }
        return null;
    }

    @Deprecated
    public Field indexedTaxonomyField(String name){
        for (int i=0; i<this.indexed_vaults.length; i++){
            Field field = this.indexed_vaults[i].indexedTaxonomyField(name);
            if (field != null){
                return field;
            }
        }
        return null;
    }

    //**************************************************************
    // static
    //**************************************************************

    private static Map<String,Config> instances = new HashMap<>();

    private static Map<String,String> configHashToTenant = new HashMap<>();

    @Deprecated
    public String getXmlConfig() throws MatrixException {
        return "Warning: this method is removed in 2017x. Please use ConfigParser.readConfigInXML(ctx)";
    }


    private static Indexer _indexer = null;

    private static Indexer getIndexer() throws MatrixException {
        if (_indexer==null) {
            try {
                _indexer = ((Indexer) Class.forName("com.calnera.search.index.impl.IndexerImplXL").newInstance());
            }
            catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(), "Error while initializing indexer!", e);
            }
        }
        return _indexer;
    }

    @Deprecated
    public static Config getInstance(Context context) throws MatrixException {
        Log.BLOGGER.info(Log.getTenantMarker(context), "Deprecated Config {} deprecated method getInstance()", Config.class.getName());
        throw new MatrixException("class depreccated! please use: com.calnera.search.index.config.Config.getInstance()");
    }


    @Deprecated
    public static Config reload(Context context) throws MatrixException {
        /*
         * reload Config instance
         */
        String tenant = getTenant(context);

        Log.BLOGGER.info(Log.getTenantMarker(context), "Begin to reload Config instance for tenant: {} ", tenant);

        String latestXMLContent = ConfigParserUtil.readFullCustomizedConfigInXML(context);
        String latestConfigHash = IndexingUtils.getHash(latestXMLContent);

        Config config = null;

        synchronized (Config.class) {
            // reset caches before the new config is set
                CrawlerCache.resetTypeLineage(context);
                TypeLineage.resetLineage(context);
                RelationshipLineage.resetLineage(context);

            String cachedTenant = Config.configHashToTenant.get(latestConfigHash);

            if (cachedTenant != null) {
                Config cachedConfig = Config.instances.get(cachedTenant);
                if (cachedConfig != null) {
                    Log.BLOGGER.info(Log.getTenantMarker(context), "The config instance for tenant: {} has the same hash with the current tenant {}. ", cachedTenant, tenant);
                    config = cachedConfig;
                }
            }

            if (config == null) {
                Log.BLOGGER.info(Log.getTenantMarker(context), "Create a new config instance for tenant: {}. ", tenant);

                //begin to regenerate backward compatible pojo object from the new xsd model java

                com.calnera.search.index.config.Config configO = com.calnera.search.index.config.Config.getInstance(context);

                config = new Config(configO);

            }

            Config.instances.put(tenant, config);
            configHashToTenant.put(latestConfigHash, tenant);
        }

        //reset the search cache after we have the Config created
        Search.resetCache();

         //reset the indexer instance
         IndexerImpl.reset(context);


        return config;
    }

    @Deprecated
    public static String getTenant(Context context) throws MatrixException {
        return context.isTenant() ? context.getTenant() : Config.GLOBAL_TENANT;
    }

    @Deprecated
    public static void flush(Context context) throws MatrixException {
        synchronized(Config.class) {
            Config.instances.put(getTenant(context), null);
        }
    }

    @Deprecated
    public static Config getInstance(Context context, File file) throws Exception {
    return null;
    }

    @Deprecated
    private String removeIndexingPrefix(String field) {
        if (field != null && field.length() > 0) {
            if ("ACI".equals(Config.provider)) {
                String uc = field.toUpperCase();
                int len = 0;
                if (uc.startsWith(PREFIX_NUM))
                    len = PREFIX_NUM.length();
                else if (uc.startsWith(PREFIX_PARAMETRIC_NUM))
                    len = PREFIX_PARAMETRIC_NUM.length();
                else if (uc.startsWith(PREFIX_CLASSIFICATION_NUM))
                    len = PREFIX_CLASSIFICATION_NUM.length();
                else if (uc.startsWith(PREFIX_DATE))
                    len = PREFIX_DATE.length();
                else if (uc.startsWith(PREFIX_PARAMETRIC_DATE))
                    len = PREFIX_PARAMETRIC_DATE.length();
                else if (uc.startsWith(PREFIX_CLASSIFICATION_DATE))
                    len = PREFIX_CLASSIFICATION_DATE.length();
                else if (uc.startsWith(PREFIX_BOOLEAN))
                    len = PREFIX_BOOLEAN.length();
                else if (uc.startsWith(PREFIX_PARAMETRIC_BOOLEAN))
                    len = PREFIX_PARAMETRIC_BOOLEAN.length();
                else if (uc.startsWith(PREFIX_CLASSIFICATION_BOOLEAN))
                    len = PREFIX_CLASSIFICATION_BOOLEAN.length();
                else if (uc.startsWith(PREFIX_PARAMETRIC))
                    len = PREFIX_PARAMETRIC.length();
                else if (uc.startsWith(PREFIX_CLASSIFICATION))
                    len = PREFIX_CLASSIFICATION.length();
                else if (uc.startsWith(PREFIX_TAXONOMY))
                    len = PREFIX_TAXONOMY.length();
                if (len > 0)
                    field = field.substring(len);
            }
        }
        return field;
    }

    @Deprecated
    public void setHiddenAttributes(StringList hiddenAttributes) {
        this.hiddenAttributes = hiddenAttributes;
    }

    @Deprecated
    public StringList getHiddenAttributes() {
        return this.hiddenAttributes;
    }

    @Deprecated
    public StringList getExcludeAttributes() {
        StringList excludeAttributesList = new StringList();
        if (this.excludeAttributes != null && !this.excludeAttributes.isEmpty()) {
            StringTokenizer st = new StringTokenizer(this.excludeAttributes, ",");
            while (st.hasMoreTokens()) {
                excludeAttributesList.add(st.nextToken());
            }
        }
        return excludeAttributesList;
    }

    @Deprecated
    public void appendMissingPrograms(String missingProgram) {
        this.missingPrograms.addElement(missingProgram);
    }

    @Deprecated
    public StringList getMissingPrograms() {
        return this.missingPrograms;
    }

    @Deprecated
    public boolean isRemoveContent(String type) {
        if (contentRemoveMap != null) {
            if (contentRemoveMap.size() > 0) {
                return (contentRemoveMap.containsKey(type.toLowerCase()));
            }
        }
        return false;
    }

    @Deprecated
    public static boIndexedType[] validateTypes(IndexedVault vault, String types) throws MatrixException {
        StringTokenizer st = new StringTokenizer(types, ",");
        ArrayList result = new ArrayList();
        while (st.hasMoreTokens()) {
            String type = st.nextToken();
            boolean found = false;
            for (boIndexedType bo : vault.indexed_bo_types) {
                if (bo.name.equals(type)) {
                    result.add(bo);
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new MatrixException("type "+type+" not found in system searchindex");
            }
        }
        return (boIndexedType[]) result.toArray(new boIndexedType[0]);
    }


    @Deprecated
    public static relIndexedType[] validateRels(IndexedVault vault, String rels) throws MatrixException {
        StringTokenizer st = new StringTokenizer(rels, ",");
        ArrayList result = new ArrayList();
        while (st.hasMoreTokens()) {
            String rel = st.nextToken();
            boolean found = false;
            for (relIndexedType r : vault.indexed_rel_types) {
                if (r.name.equals(rel)) {
                    found = true;
                    result.add(r);
                    break;
                }
            }
            if (!found) {
                throw new MatrixException("relationship "+rel+" not found in system searchindex");
            }
        }
        return (relIndexedType[]) result.toArray(new relIndexedType[0]);
    }

    @Deprecated
    public static IndexedVault validateTypesAndFields(IndexedVault vault, String types, String fields) throws MatrixException {
        StringTokenizer st1 = new StringTokenizer(types, "|");
        StringTokenizer st2 = new StringTokenizer(fields, "|");
        ArrayList btypes = new ArrayList();
        ArrayList bfields = new ArrayList();
        if (st1.countTokens() != st2.countTokens()) {
            throw new MatrixException("mismatched number of types and fields");
        }
        while (st1.hasMoreTokens()) {
            String types1 = st1.nextToken();
            String fields1 = st2.nextToken();
            String[] btypelist = types1.split(",");
            for (int i = 0; i < btypelist.length; i++) {
                boolean found = false;
                int j;
                for (j = 0; j < vault.indexed_bo_types.length; j++) {
                    if (vault.indexed_bo_types[j].name.equals(btypelist[i])) {
                        found = true;
                        boIndexedType bo = vault.indexed_bo_types[j];
                        String[] fieldlist = fields1.split(",");
                        for (int i1 = 0; i1 < fieldlist.length; i1++) {
                            Field f = bo.getField(fieldlist[i1]);
                            if (f == null) {
                                throw new MatrixException("field "+fieldlist[i1]+" not found on type "+bo.name);
                            }
                            bfields.add(f);
                        }
                        break;
                    }
                }
                if (!found) {
                    throw new MatrixException("type "+btypelist[i]+" not found in system searchindex");
                }
                boIndexedType bo = vault.indexed_bo_types[j];
                boIndexedType newbo = new boIndexedType(new Taxonomy[0], (Field[]) bfields.toArray(new Field[0]), bo.name, bo.exclude, bo.excludepolicies, bo.excludestates, bo.indexFile, bo.extensions, bo.isIndexed(), bo.getStaleData(), bo.isFTSable());

                bfields.clear();
                btypes.add(newbo);
            }
        }
        return new IndexedVault(vault.indexed_vaults_pattern, vault.excluded_vaults_pattern, vault.includedFormats(), vault.includedStores, vault.includedExtensions, (boIndexedType[]) btypes.toArray(new boIndexedType[0]), vault.indexed_rel_types, vault.bofields, vault.relfields);
    }

    @Deprecated
    public static final Map<latticeObjectIndexedType, Set<String>> computeMapOfIndexedTypes(Context context, latticeObjectIndexedType[] indexedTypes) throws MatrixException {
        List indexedTypesList = Arrays.asList(indexedTypes);
        if (indexedTypes.length > 0 && relIndexedType.class.isInstance(indexedTypes[0])) {
            return computeMapOfIndexedTypes(context, (List<relIndexedType>) indexedTypesList, CrawlerCache.getDerivedRelTypes(context));
        } else {
            return computeMapOfIndexedTypes(context, (List<boIndexedType>) indexedTypesList, CrawlerCache.getDerivedBOTypes(context));
        }
    }

    @Deprecated
    private static final <T> Map<latticeObjectIndexedType, Set<String>> computeMapOfIndexedTypes(Context context, List<T> indexedTypes, Map<String,Set<String>> derivedtypes) throws MatrixException {
        int nb = indexedTypes.size();
        Map<latticeObjectIndexedType, Set<String>> result = new java.util.HashMap();
        Set<String> indexedTypeNames = new java.util.HashSet();
        for (int i = 0; i < nb; i++) {
            indexedTypeNames.add(((latticeObjectIndexedType) indexedTypes.get(i)).name);
        }
        indexedTypeNames =  Collections.unmodifiableSet(indexedTypeNames);

        for (int i = 0; i < nb; i++) {
            Set<String> subtypes = new java.util.HashSet();
            latticeObjectIndexedType type = (latticeObjectIndexedType) indexedTypes.get(i);
            if (derivedtypes.containsKey(type.name)) {
                result.put(type, subtypes);
                subtypes.add(type.name);
                add_subtypes(type, subtypes, derivedtypes, indexedTypeNames);
            }
        }
        return result;
    }

    @Deprecated
    private static final void add_subtypes(String btype, Set<String> subtypes, Map<?,?> derivedtypes, Set<String> indexedTypeNames) {
        if (derivedtypes.containsKey(btype)) {
            // Subtypes present not in the indexed types set with a level of difference > 1
            Set<String> subsubset = new HashSet<String>();
            Set<?> children = (Set<?>) derivedtypes.get(btype);
            for (Object o : children) {
                // only proceed when the child belongs to indexedTypeNames
                String child = o.toString();
                if (indexedTypeNames.contains(child)) {
                    Set<String> sschildren = (Set<String>) derivedtypes.get(child);
                    if (sschildren != null)
                        subsubset.addAll(sschildren);
                }
            }

            for (Object o : children) {
                String child = o.toString();
                if (!indexedTypeNames.contains(child) && !subsubset.contains(child)) {
                    subtypes.add(child);
                }
            }

        }
    }

    @Deprecated
    private static final void add_subtypes(latticeObjectIndexedType indexedType, Set<String> subtypes, Map<?,?> derivedtypes, Set<String> indexedTypeNames) {
        add_subtypes(indexedType.name, subtypes, derivedtypes, indexedTypeNames);
    }


    @Deprecated
    public String field(String field) throws MatrixException {
        field = IndexingUtils.unescapeFieldName(field);
        field = removeIndexingPrefix(field);
        if ("ACI".equals(Config.provider)) {
            field = fieldBySelectable(field);
        }
            return field;
        }

    @Deprecated
    public String taxonomyFieldName(String field) throws MatrixException {
        field = IndexingUtils.unescapeFieldName(field);
        field = removeIndexingPrefix(field);
        for (int i = 0; i < this.indexed_vaults.length; i++) {
            Field taxo = this.indexed_vaults[i].indexedTaxonomyField(field);
            if (taxo != null) {
                return taxo.name;
            }
        }
        throw new MatrixException("cannot find taxonomy field named '" + field + "'");
    }

    @Deprecated
    public String fieldBySelectable(String select) throws MatrixException {
        for (int i = 0; i < this.indexed_vaults.length; i++) {
            Field fl = this.indexed_vaults[i].indexedBOFieldBySelectable(select);
            if (fl != null) {
                return fl.name;
            }
        }
        throw new MatrixException("cannot find field named '" + select + "'");
    }


    @Deprecated
    public List<Field> getFields(String attr, String value) {
        List<Field> result = new ArrayList<Field>();
        Field fields[];
        for (int i = 0; i < this.indexed_vaults.length; i++) {
            fields = this.indexed_vaults[i].indexedAllBOFields();
        for (int j = 0; j < fields.length; j++) {
                if (fields[j].attributes.containsKey(attr)) {
                    if (value.equalsIgnoreCase((String) fields[j].attributes.get(attr))) {
                        result.add(fields[j]);
                    }
                }
            }

        }
        return result;
    }

    @Deprecated
    public String getTenantConfigXmlHash() {
        return this.tenantConfigXmlHash;
    }


    @Deprecated
    private static boolean getNewCats() {
        boolean res = false;
        try {
            if ("true".equalsIgnoreCase(System.getenv("NEW_CATEGORIES"))) {
                res = true;
            }
        } catch (Throwable tt) {
            System.out.println("Can't read env variable: NEW_CATEGORIES");
        }
        return res;
    }


    @Deprecated
    private static boolean getReadAccessEnabled() {
        boolean res = false;
        try {
            if ("true".equalsIgnoreCase(System.getenv("MX_ENABLE_SECURITY_INDEX_READ"))) {
                res = true;
            }
        } catch (Throwable tt) {
            System.out.println("Can't read env variable: MX_ENABLE_SECURITY_INDEX_READ");
        }
        return res;
    }

    @Deprecated
    private static boolean getRDFClasses() {
        boolean res = false;
        try {
            if ("true".equalsIgnoreCase(System.getenv("RDFCLASSES"))) {
                res = true;
            }
        } catch (Throwable tt) {
            System.out.println("Can't read env variable: RDFCLASSES");
        }
        return res;
    }
}
