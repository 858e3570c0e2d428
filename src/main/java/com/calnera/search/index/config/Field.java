/*
 * Holds one index field's configuration in final fields set by the constructors and read through
 * getters, plus a few derived views. The name is turned into the escaped, lower-cased indexedas
 * form once, at construction. The comma-separated sdcRules text is also turned into a trimmed set
 * then, so later calls only read. The integer type code drives the indexing prefix and the
 * classification, date and taxonomy checks. equals and hashCode compare a chosen subset of
 * properties, mostly without regard to case, and getDifference reports changed properties between
 * two instances as old and new text.
 */
package com.calnera.search.index.config;

import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.impl.IndexingUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Field {

    /**
     * LITERAL stops the comma from being read as a regex. No surrounding whitespace is consumed by
     * the split, so createSdcRuleSetFromString trims each piece itself.
     */
    private static final Pattern COMMA_SEPARATOR_PATTERN = Pattern.compile(",", Pattern.LITERAL);

    public final String   name;
    protected final String key;
    public final String   selectable;
    public final int      type;
    public final boolean  parametric;
    protected final boolean sortable;
    protected final String  indexedas; // escaped, lower-cased field name
    /**
     * Stored as the caller's map without copying, so later changes to that map show through
     * getAttributes and isCustomized. It may be null, which isCustomized treats as not customized.
     */
    protected final Map<String, String> attributes;
    protected final boolean suggest;
    protected final String summary;
    protected final boolean retrievable;
    protected final boolean ramBased;
    protected final boolean onlyForSDC;
    protected final boolean useSimpleProperty;
    protected final boolean multiValued;
    protected final boolean onlyForSXI;
    protected final boolean useForFTS;
    protected final boolean overrideDefault;
    protected final String overrideTypes;
    protected final boolean searchable;
    protected final String sixw;
    /**
     * Never null after construction: null or empty input becomes an immutable empty set, and other
     * input becomes a set of trimmed, non-empty, de-duplicated entries.
     */
    protected final Set<String> sdcRules;



    /**
     * Several codes share a prefix: 1 and 13 both give NUM_, and 11 and 12 both give MATCH_. Any
     * code not listed gives the empty string, including 14, 17 and 24, which isDate or isTaxonomy
     * accept. The four codes above 1000 are exactly the ones isClassification accepts.
     */
    public String getIndexingPrefix() {
        switch (type) {
            case 1:
                return "NUM_";
            case 2:
                return "PARAMETRIC_NUM_";
            case 3:
                return "DATE_";
            case 4:
                return "PARAMETRIC_DATE_";
            case 6:
                return "BOOLEAN_";
            case 7:
                return "PARAMETRIC_BOOLEAN_";
            case 9:
                return "PARAMETRIC_";
            case 10:
                return "TAXONOMY_";
            case 11:
                return "MATCH_";
            case 12:
                return "MATCH_";
            case 13:
                return "NUM_";
            case 1002:
                return "CLASSIFICATION_NUM_";
            case 1004:
                return "CLASSIFICATION_DATE_";
            case 1007:
                return "CLASSIFICATION_BOOLEAN_";
            case 1009:
                return "CLASSIFICATION_";
            default:
                return "";
        }
    }

    /**
     * Every argument is stored as given, with two exceptions. indexedas is derived from name,
     * escaped and then lower-cased. sdcRules is parsed from comma-separated text, so " a, b,,a"
     * becomes the set {a, b}.
     */
    public Field(String name, String key, String select, int type, boolean isParametric, boolean isSortable,
            Map<String, String> attributes, boolean suggest, String summary, boolean retrievable, boolean ramBased, boolean onlySDC, boolean useSimpleProperty, boolean multiValued, boolean onlySXI, boolean useForFTS, boolean overrideDefault, String overrideTypes, boolean searchable, String sixw, String sdcRules) {
        super();
        this.name = name;
        this.key = key;
        this.selectable = select;
        this.type = type;
        this.parametric = isParametric;
        this.sortable = isSortable;
        this.suggest = suggest;
        this.summary = summary;

        this.attributes = attributes;
        this.retrievable = retrievable;
        this.ramBased = ramBased;
        // Must run after this.name is assigned, otherwise the escape would see null. toLowerCase
        // uses the default locale.
        this.indexedas =  IndexingUtils.escapeFieldName(this.name).toLowerCase();
        this.onlyForSDC = onlySDC;
        this.useSimpleProperty = useSimpleProperty;
        this.multiValued = multiValued;
        this.onlyForSXI = onlySXI;
        this.useForFTS = useForFTS;
        this.overrideDefault = overrideDefault;
        this.overrideTypes = overrideTypes;
        this.searchable = searchable;
        this.sixw = sixw;
        this.sdcRules = createSdcRuleSetFromString(sdcRules);

    }

    /**
     * Same as the full constructor but without the sortable argument, so fields built this way are
     * never sortable.
     */
    public Field(String name, String key, String select, int type, boolean isParametric, Map<String, String> attributes, boolean suggest, String summary, boolean retrievable, boolean ramBased, boolean onlySDC, boolean useSimpleProperty, boolean multiValued, boolean onlySXI, boolean useForFTS, boolean overrideDefault, String overrideTypes, boolean searchable, String sixw, String sdcRules) {
        super();
        this.name = name;
        this.key = key;
        this.selectable = select;
        this.type = type;
        this.parametric = isParametric;
        this.sortable = false;
        this.summary = summary;
        this.suggest = suggest;
        this.attributes = attributes;
        this.retrievable = retrievable;
        this.ramBased = ramBased;
        this.indexedas = IndexingUtils.escapeFieldName(this.name).toLowerCase();
        this.onlyForSDC = onlySDC;
        this.useSimpleProperty = useSimpleProperty;
        this.multiValued = multiValued;
        this.onlyForSXI = onlySXI;
        this.useForFTS = useForFTS;
        this.overrideDefault = overrideDefault;
        this.overrideTypes = overrideTypes;
        this.searchable = searchable;
        this.sixw = sixw;
        this.sdcRules = createSdcRuleSetFromString(sdcRules);

    }

   public String getSummary() {
      return summary;
   }

   public boolean isSuggest() {
      return suggest;
   }

   public String getSixw() {
      return sixw;
   }

   /**
    * Returns the stored set itself, not a copy.
    */
   public Set<String> getSdcRules() {
      return sdcRules;
   }

   /**
    * Joins the rules with commas in the set's iteration order, so the order of the original text
    * is not kept. An empty set gives an empty string.
    */
   public String getSdcRulesAsString() {
      return getSetAsCommaSeparatedString(sdcRules);
   }

   /**
    * True only for the four codes that getIndexingPrefix maps to a CLASSIFICATION_ prefix.
    */
   public boolean isClassification() {
        return type == 1002
                || type == 1004
                || type == 1007
                || type == 1009;
    }

    /**
     * 1004 is also a classification code, so a field can be both a date and a classification at
     * once.
     */
    public boolean isDate() {
        return type == 3
                || type == 14
                || type == 1004
                || type == 4
                || type == 24;
    }

    public boolean isTaxonomy() {
        return type == 10
                || type == 17;
    }

    public String indexedAs() {
        return indexedas;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getSelectable() {
        return selectable;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the same value as getType.
     */
    public int getAltType() {
        return type;
    }

    /**
     * toString and getDifference use this text form rather than the raw code.
     */
    public String getTypeAsString() {
        return ConfigParserUtil.parseFieldTypeValue(type);
    }

    public boolean isParametric() {
        return parametric;
    }

    public boolean isSortable() {
        return sortable;
    }

    public String getIndexedas() {
        return indexedas;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @return the retrievable
     */
    public boolean isRetrievable() {
        return retrievable;
    }

    public boolean isRamBased() {
        return ramBased;
    }

    /**
     * @return the onlyForSDC
     */
    public boolean isOnlyForSDC() {
        return onlyForSDC;
    }

    /**
     * @return the useSimpleProperty
     */
    public boolean isUseSimpleProperty() {
        return useSimpleProperty;
    }

    /**
     * @return the multiValued
     */
    public boolean isMultiValued() {
        return multiValued;
    }

    /**
     * @return the onlyForSXI
     */
    public boolean isOnlyForSXI() {
        return onlyForSXI;
    }

    /**
     * @return the useForFTS
     */
    public boolean isUseForFTS() {
        return useForFTS;
    }

    /**
     * @return the overrideDefault
     */
    public boolean isOverrideDefault() {
        return overrideDefault;
    }

    /**
     * @return the overrideTypes
     */
    public String getOverrideTypes() {
        return overrideTypes;
    }

    /**
     * @return the searchable
     */
    public boolean isSearchable() {
        return searchable;
    }

    /**
     * Looks only at the attribute whose key is exactly "customized", matched case-sensitively.
     * Boolean.valueOf gives true only for a value equal to "true" ignoring case. So a null value,
     * "yes" or "1" all give false, as does a null map.
     */
    public boolean isCustomized() {
        if (attributes == null) {
            return false;
        }
        for (String attrName : attributes.keySet()) {
            if ("customized".equals(attrName)) {
                return Boolean.valueOf(attributes.get(attrName));
            }
        }
        return false;
    }


    /**
     * Hashes the same properties that equals compares, lower-casing strings to match
     * equalsIgnoreCase, so equal fields hash alike. Eight properties take no part in either
     * method: sortable, suggest, summary, attributes, useSimpleProperty, onlyForSDC, onlyForSXI
     * and overrideDefault.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.toLowerCase().hashCode());
        result = prime * result + ((indexedas == null) ? 0 : indexedas.toLowerCase().hashCode());
        result = prime * result + ((selectable == null) ? 0 : selectable.toLowerCase().hashCode());
        result = prime * result + type;
        result = prime * result + ((sixw == null) ? 0 : sixw.toLowerCase().hashCode());
        result = prime * result + ((sdcRules == null) ? 0 : sdcRules.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (parametric ? 1231 : 1237);
        result = prime * result + ((overrideTypes == null) ? 0 : overrideTypes.toLowerCase().hashCode());
        result = prime * result + (retrievable ? 1231 : 1237);
        result = prime * result + (ramBased ? 1231 : 1237);
        result = prime * result + (searchable ? 1231 : 1237);
        result = prime * result + (useForFTS ? 1231 : 1237);
        result = prime * result + (multiValued ? 1231 : 1237);
        // A null key and an empty key add nothing here, so they hash the same even though equals
        // tells them apart. This is allowed, because only equal objects must share a hash.
        if (key != null && !key.isEmpty()) {
            result = prime * result + key.toLowerCase().hashCode();
        }
        return result;
    }

    /**
     * Two fields are equal when four groups all agree: the critical properties, overrideTypes,
     * sixw and sdcRules. Strings compare ignoring case, with null equal only to null. sdcRules
     * compares as sets with case kept, so {A} and {a} differ.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        } else if (this == object) {
            return true;
        }

        boolean isEqual = false;
        if (object instanceof Field) {
            Field field = (Field) object;


            boolean criticalPropertiesEqual = name.equalsIgnoreCase(field.name)
                    && indexedas.equalsIgnoreCase(field.indexedas) && equalsIgnoreCaseNullSafe(selectable, field.selectable)
                    && type == field.type && parametric == field.parametric && retrievable == field.retrievable
                    && ramBased == field.ramBased && searchable == field.searchable
                    && useForFTS == field.useForFTS && multiValued == field.multiValued
                    && equalsIgnoreCaseNullSafe(key, field.key);

            boolean otherPropertiesEqual = false;
            if ((overrideTypes == null && field.overrideTypes == null)
                    || (overrideTypes != null && field.overrideTypes != null
                            && overrideTypes.equalsIgnoreCase(field.overrideTypes))) {
                otherPropertiesEqual = true;
            }

            boolean sixwPropertyEqual = false;
            if((sixw == null && field.sixw == null)
            		|| (sixw != null && field.sixw != null && sixw.equalsIgnoreCase(field.sixw))) {
            	sixwPropertyEqual = true;
            }

            boolean sdcPropertyEqual = false;
            if((sdcRules == null && field.sdcRules == null)
                || (sdcRules != null && field.sdcRules != null && sdcRules.equals(field.sdcRules))) {
            	sdcPropertyEqual = true;
            	
            }


            isEqual = criticalPropertiesEqual && otherPropertiesEqual && sixwPropertyEqual && sdcPropertyEqual;
        }
        return isEqual;
    }


    /**
     * Renders every property except attributes. The type is shown in its text form and sdcRules is
     * joined by commas; a null string prints as null.
     */
    @Override
    public String toString() {

        return "<Field name=\"" + this.name + "\", key=\"" + this.key + "\", selectable=\"" + this.selectable
                + "\", type=\"" + this.getTypeAsString() + "\", parametric=\"" + this.parametric + "\", sortable=\""
                + this.sortable + "\"" + ", indexedas=\"" + this.indexedas + "\", suggest=\"" + this.suggest + "\"" +
                ", summary=\"" + this.summary + "\"" + ", retrievable=\"" + this.retrievable + "\", ramBased=\"" + this.ramBased + "\", onlyForSDC=\"" + this.onlyForSDC + "\"" +
                ", useSimpleProperty=\"" + this.useSimpleProperty + "\", multiValued=\"" + this.multiValued + "\"" +
                ", onlyForSXI=\"" + this.onlyForSXI + "\", useForFTS=\"" + this.useForFTS + "\", overrideDefault=\"" + this.overrideDefault + "\"" +
                ", searchable=\"" + this.searchable + "\", sixw=\"" + this.sixw + "\"" +
                ", sdcRules=\"" + this.getSdcRulesAsString() + "\""
                +" />";
    }



    /**
     * Builds two attribute strings, each entry prefixed by a space: old for this field and new for
     * the argument, listing only properties whose values differ. For example, retrievable true
     * here and false there adds retrievable="true" to old and retrievable="false" to new. name,
     * key, parametric, suggest, summary, attributes and overrideTypes are not compared, and
     * strings compare ignoring case.
     */
    public Map<String, String> getDifference(Field field) {

        Map map = new HashMap<String, String>();

        StringBuilder oldReport = new StringBuilder();
        StringBuilder latestReport = new StringBuilder();

        if (!selectable.equalsIgnoreCase(field.selectable)) {
            oldReport.append(" select=\"" + selectable + "\"");
            latestReport.append(" select=\"" + field.selectable + "\"");
        }
        if (!indexedas.equalsIgnoreCase(field.indexedas)) {
            oldReport.append(" indexedas=\"" + indexedas + "\"");
            latestReport.append(" indexedas=\"" + field.indexedas + "\"");
        }
        if (type != field.type) {
            oldReport.append(" type=\"" + this.getTypeAsString() + "\"");
            latestReport.append(" type=\"" + field.getTypeAsString() + "\"");
        }
        if (retrievable != field.retrievable) {
            oldReport.append(" retrievable=\"" + retrievable + "\"");
            latestReport.append(" retrievable=\"" + field.retrievable + "\"");
        }
        if (ramBased != field.ramBased) {
            oldReport.append(" ramBased=\"" + ramBased + "\"");
            latestReport.append(" ramBased=\"" + field.ramBased + "\"");
        }
        if (sortable != field.sortable) {
            oldReport.append(" sortable=\"" + sortable + "\"");
            latestReport.append(" sortable=\"" + field.sortable + "\"");
        }
        if (useForFTS != field.useForFTS) {
        		oldReport.append(" useForFTS=\"" + useForFTS + "\"");
        		latestReport.append(" useForFTS=\"" + field.useForFTS + "\"");
        }
        if (useSimpleProperty != field.useSimpleProperty) {
    		oldReport.append(" useSimpleProperty=\"" + useSimpleProperty + "\"");
    		latestReport.append(" useSimpleProperty=\"" + field.useSimpleProperty + "\"");
        }
        if (multiValued != field.multiValued) {
        		oldReport.append(" multiValued=\"" + multiValued + "\"");
        		latestReport.append(" multiValued=\"" + field.multiValued + "\"");
        }
        if (onlyForSDC != field.onlyForSDC) {
		oldReport.append(" onlyForSDC=\"" + onlyForSDC + "\"");
		latestReport.append(" onlyForSDC=\"" + field.onlyForSDC + "\"");
        }
        if (onlyForSXI != field.onlyForSXI) {
        		oldReport.append(" onlyForSXI=\"" + onlyForSXI + "\"");
    		latestReport.append(" onlyForSXI=\"" + field.onlyForSXI + "\"");
        }
        if (searchable != field.searchable) {
        		oldReport.append(" searchable=\"" + searchable + "\"");
        		latestReport.append(" searchable=\"" + field.searchable + "\"");
        }
        if (overrideDefault != field.overrideDefault) {
		oldReport.append(" overrideDefault=\"" + overrideDefault + "\"");
		latestReport.append(" overrideDefault=\"" + field.overrideDefault + "\"");
        }
        // Three branches so that a null on one side prints as a bare null rather than quoted. Two
        // values equal ignoring case add nothing.
        if (sixw == null && field.sixw != null) {
        		oldReport.append(" sixw=null");
        		latestReport.append(" sixw=\"" + field.sixw + "\"");
        } else if (sixw != null && field.sixw == null) {
        		oldReport.append(" sixw=\"" + sixw + "\"");
        		latestReport.append(" sixw=null");
        } else if (sixw != null && field.sixw != null && !sixw.equalsIgnoreCase(field.sixw)) {
            oldReport.append(" sixw=\"" + sixw + "\"");
            latestReport.append(" sixw=\"" + field.sixw + "\"");
        }
        // sdcRule is appended to both reports even when the sets are equal, so neither string is
        // ever empty. The join order follows each set's iteration order.
        oldReport.append(" sdcRule=\"" + this.getSetAsCommaSeparatedString(sdcRules) + "\"");
        latestReport.append(" sdcRule=\"" + this.getSetAsCommaSeparatedString(field.sdcRules) + "\"");

        map.put("old", oldReport.toString());
        map.put("new", latestReport.toString());
        return map;
    }

    /**
     * Splits on commas, trims each piece, drops empty pieces and collects into a set, so
     * duplicates collapse: " x , y,,x" yields {x, y}. A string of only commas or spaces gives an
     * empty set built by the stream rather than the shared empty set.
     */
    private static final Set<String> createSdcRuleSetFromString (String sdcRulesString) {
    	if (sdcRulesString == null || sdcRulesString.length() <= 0) {
    		return Collections.emptySet();
    	}

    	return COMMA_SEPARATOR_PATTERN.splitAsStream(sdcRulesString)
			.map(String::trim)
			.filter(s -> s.length() > 0)
			.collect(Collectors.toSet());
    }

    /**
     * Returns null for a null set, which callers then print as null. Otherwise it joins entries
     * with commas and no spaces in the set's iteration order, so an empty set gives "".
     */
    private static final String getSetAsCommaSeparatedString(Set<String> set) {
    	if (set == null) { return null; }

    	return set.stream().collect(Collectors.joining(","));
    }

    /**
     * Null equals only null; otherwise the comparison ignores case, so ("Id", "ID") is true and
     * (null, "") is false.
     */
    private static boolean equalsIgnoreCaseNullSafe(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
