/*
 * Abstract base for search back ends: subclasses implement the search, attribute-dimension,
 * taxonomy and status methods, and this class supplies shared helpers for them. Two static caches,
 * one for field names per type and one for sortable field names, are filled lazily from the
 * indexed-vault configuration under the class lock. They stay until resetCache empties them, so
 * configuration changes show only after that call. The other helpers join query strings, flatten
 * nested refinements, collect excluded taxonomy values and drop results whose database object
 * reports a denied "current" value. Page size is per instance and starts at 20.
 */
package com.calnera.search;

import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.SelectList;

public abstract class Search
{
    /**
     * Default page size; setPageSize stores any int without a range check.
     */
    private int _pageSize = 20;
    /**
     * Holds the Config last returned by getConfig; each call to getConfig overwrites it.
     */
    private Config _config = null;
    /**
     * Cache from type name to its non-parametric field names. Empty arrays are cached too, so a
     * type with no fields is not looked up again.
     */
    private static Map<String, String[]> _fieldsByTypeMap = new HashMap<String, String[]>();
    /**
     * Null means not yet computed; an empty array means computed with no sortable fields.
     */
    private static String[] _sortFieldNames = null;

    public abstract SearchResult search(Context context, SearchRefinement[] refinements, int scanoption) throws Exception;

    public abstract SearchResult searchWithFullHits(Context context, SearchRefinement[] refinements, boolean fullhits, int scanoption) throws Exception;

    public abstract AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements) throws Exception;

    public abstract AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, boolean includeCount) throws Exception;

    public abstract AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, String[] attrNames, boolean includeCount) throws Exception;

    public abstract AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, String[] attrNames, String[] attrtypes,
            boolean includeCount) throws Exception;

    public abstract Taxonomy[] getTaxonomies(Context context, SearchRefinement[] refinements, boolean wantChildren) throws Exception;

    public abstract TaxonomyDimension[] getTaxonomyDimensions(Context context, SearchRefinement[] refinements, String taxonomyID) throws Exception;

    public abstract boolean getStatus(Context context);

    public void setPageSize(int pageSize)
    {
        this._pageSize = pageSize;
    }

    public int getPageSize()
    {
        return _pageSize;
    }

    /**
     * A null, empty or "*" first query is replaced by query2 rather than combined, so the wildcard
     * never ends up in a compound query. The operation is inserted verbatim with no added spaces.
     * Example: addQuery("a", "b", " AND ") gives "a AND b", and addQuery("*", "b", " AND ") gives
     * "b".
     */
    protected String addQuery(String query1, String query2, String operation)
    {
        if (query1 == null || query1.isEmpty() || "*".equals(query1))
        {
            query1 = query2;
        }
        else
        {
            query1 += operation + query2;
        }
        return query1;
    }

    /**
     * Reads the taxonomies from com.calnera.search.index.Config, which is a different class from
     * the imported config.Config. Names keep the configured order, and the result is an empty
     * array when none are configured.
     */
    public String[] getTaxonomyNames(Context context) throws Exception
    {
        String[] taxonomyNames = new String[0];

        com.calnera.search.index.Config.Taxonomy[] taxonomies = com.calnera.search.index.Config.getInstance(context).taxonomies();
        if (taxonomies != null && taxonomies.length > 0)
        {
            taxonomyNames = new String[taxonomies.length];
            for (int i = 0; i < taxonomies.length; i++)
            {
                taxonomyNames[i] = taxonomies[i].name;
            }
        }
        return taxonomyNames;
    }

    /**
     * Static synchronized, so reads and writes of the cache share the class lock with resetCache.
     * Each vault is asked for the indexed types matching a one-element set holding typeName, and
     * then for those types' fields. Non-parametric field names from every vault are merged in a
     * set, so duplicates across vaults appear once. The array follows HashSet iteration order, not
     * the configuration order.
     */
    public static synchronized String[] getFieldNames(Context context, String typeName) throws Exception
    {
        String[] fieldNames = _fieldsByTypeMap.get(typeName);

        if (fieldNames == null)
        {
            fieldNames = new String[0];

            com.calnera.search.index.Config.IndexedVault[] indexedVaults = com.calnera.search.index.Config.getInstance(context).indexedVaults();
            if (indexedVaults != null && indexedVaults.length > 0)
            {
                Map parentBOTypeMap = CrawlerCache.getParentBOTypes(context);
                Set fields = new HashSet();
                for (int i = 0; i < indexedVaults.length; ++i)
                {
                    com.calnera.search.index.Config.IndexedVault vault = (com.calnera.search.index.Config.IndexedVault) indexedVaults[i];
                    com.calnera.search.index.Config.boIndexedType[] types = vault.indexedBusinessObjectTypes(new HashSet(Arrays.asList(typeName)), parentBOTypeMap);
                    com.calnera.search.index.Config.Field[] boFields = vault.indexedBOFields(types);
                    if (boFields != null && boFields.length > 0)
                    {
                        for (int j = 0; j < boFields.length; ++j)
                        {
                            com.calnera.search.index.Config.Field field = boFields[j];
                            if (!field.parametric)
                            {
                                fields.add(field.name);
                            }
                        }
                    }
                }

                if (!fields.isEmpty())
                {
                    Iterator it = fields.iterator();
                    fieldNames = new String[fields.size()];
                    for (int i = 0; it.hasNext(); ++i)
                    {
                        fieldNames[i] = (String) it.next();
                    }
                }
            }
            // Stored even when empty, so later calls for this type return the same array without
            // touching the configuration.
            _fieldsByTypeMap.put(typeName, fieldNames);
        }
        return fieldNames;
    }

    /**
     * Same lazy pattern as getFieldNames, but with no type filter: every indexed business-object
     * field flagged sortable in any vault is collected. Names are merged in a set and come out in
     * HashSet order.
     */
    public static synchronized String[] getSortFieldNames(Context context) throws Exception
    {
        String[] fieldNames = _sortFieldNames;
        if (fieldNames == null)
        {
            fieldNames = new String[0];
            com.calnera.search.index.Config.IndexedVault[] indexedVaults = com.calnera.search.index.Config.getInstance(context).indexedVaults();
            if (indexedVaults != null && indexedVaults.length > 0)
            {
                Set fields = new HashSet();
                for (int i = 0; i < indexedVaults.length; ++i)
                {
                    com.calnera.search.index.Config.Field[] indexedFields = indexedVaults[i].indexedBOFields();
                    for (int j = 0; j < indexedFields.length; ++j)
                    {
                        if (indexedFields[j].sortable)
                        {
                            fields.add(indexedFields[j].name);
                        }
                    }
                }
                if (!fields.isEmpty())
                {
                    Iterator it = fields.iterator();
                    fieldNames = new String[fields.size()];
                    for (int i = 0; it.hasNext(); ++i)
                    {
                        fieldNames[i] = (String) it.next();
                    }
                }
            }
            // Cached for every type; only resetCache clears it.
            _sortFieldNames = fieldNames;
        }
        return fieldNames;
    }

    /**
     * Fetches the instance on every call rather than reusing _config.
     */
    protected Config getConfig(Context context) throws Exception
    {
        _config = Config.getInstance(context);
        return _config;
    }

    /**
     * Case-sensitive exact match. Returns false when either argument is null or the array is
     * empty.
     */
    protected boolean contains(String[] values, String matchValue)
    {
        boolean found = false;
        if (values != null && matchValue != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                if (matchValue.equals(values[i]))
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Depth-first and order-preserving: for example, [A, Complex[B, Complex[C]], D] becomes [A, B,
     * C, D]. The ComplexRefinement wrappers themselves are left out. The refinements array must be
     * non-null. Null elements are not ComplexRefinement instances, so they are copied through as
     * they are.
     */
    protected SearchRefinement[] flattenRefinements(SearchRefinement[] refinements)
    {
        List refinementsList = new ArrayList();
        for (int i = 0; i < refinements.length; i++)
        {
            if (refinements[i] instanceof ComplexRefinement)
            {
                SearchRefinement[] embeddedRefinement = flattenRefinements(((ComplexRefinement) refinements[i]).getRefinements());
                for (int j = 0; j < embeddedRefinement.length; j++)
                {
                    refinementsList.add(embeddedRefinement[j]);
                }
            }
            else
            {
                refinementsList.add(refinements[i]);
            }
        }

        return (SearchRefinement[]) refinementsList.toArray(new SearchRefinement[refinementsList.size()]);
    }

    /**
     * Reads the "current" select for all result ids in one bulk call and keeps only records whose
     * value is not "#DENIED!". Output follows the order of the returned object list, not the
     * input. For each returned object, only the first record with a matching id is kept. Null
     * context or null or empty input gives an empty list.
     */
    protected ArrayList<SearchRecord> checkForMatrixAccess(Context context, ArrayList<SearchRecord> results) throws Exception
    {
        ArrayList<SearchRecord> resultsWithAccess = new ArrayList<SearchRecord>();
        if (context != null && results != null && !results.isEmpty())
        {
            ArrayList mxIDs = new ArrayList();
            for (SearchRecord result : results)
            {
                mxIDs.add(result.getMXId());
            }

            String[] mxIDArray = (String[]) mxIDs.toArray(new String[mxIDs.size()]);

            SelectList sl = new SelectList(1);
            sl.add("current");

            BusinessObjectWithSelectList boDataList = BusinessObject.getSelectBusinessObjectData(context, mxIDArray, sl, true);
            for (BusinessObjectWithSelectItr bowsItr = new BusinessObjectWithSelectItr(boDataList); bowsItr.next();)
            {
                BusinessObjectWithSelect boData = bowsItr.obj();
                if (!boData.getSelectData("current").equals("#DENIED!"))
                {
                    for (SearchRecord result : results)
                    {
                        if (result.getMXId().equals(boData.getObjectId()))
                        {
                            resultsWithAccess.add(result);
                            break;
                        }
                    }
                }
            }
        }
        return resultsWithAccess;
    }

    /**
     * Values of excluded taxonomy refinements are joined with commas and then split again. A value
     * that itself contains commas therefore becomes several entries: excluded "a" and "b,c" give
     * ["a", "b", "c"]. Null elements and included refinements are skipped.
     */
    protected String[] getExcludedTaxonomyRefinementValues(SearchRefinement[] refinements)
    {
        String refinementValue = "";
        for (int i = 0; i < refinements.length; i++)
        {
            if (refinements[i] != null && (refinements[i] instanceof TaxonomyRefinement))
            {
                TaxonomyRefinement taxonomyRefinement = (TaxonomyRefinement) refinements[i];
                if (!taxonomyRefinement.isIncluded())
                {
                    if (!refinementValue.isEmpty())
                    {
                        refinementValue += ",";
                    }
                    refinementValue += taxonomyRefinement.getValue();
                }
            }
        }

        // String.split drops trailing empty strings. When nothing is excluded, an empty array is
        // returned instead of splitting "".
        return (!refinementValue.isEmpty()) ? refinementValue.split(",") : (new String[0]);
    }

    /**
     * Replaces tag value in a string.
     *
     * @param refinementValue
     *            string in which tag value need to replace
     *
     * @param matchingTagValue
     *            string that need to match
     *
     * @param newTagValue
     *            string with which the match is replaced
     *
     * @return string in which replacement has happens
     */
    protected String replaceWith(String refinementValue, String matchingTagValue, String newTagValue)
    {
        // refinementValue must be non-null. When there is no match, the same string instance is
        // returned without calling IndexingUtils.
        if (refinementValue.indexOf(matchingTagValue) != -1)
        {
            return IndexingUtils.replaceAll(refinementValue, matchingTagValue, newTagValue);
        }
        else
        {
            return refinementValue;
        }
    }

    /**
     * Swaps in a new map and nulls the sort list under the same class lock the synchronized
     * getters use. The next getter calls rebuild from the current configuration.
     */
    public static void resetCache()
    {
        synchronized (Search.class)
        {
            _fieldsByTypeMap = new HashMap();
            _sortFieldNames = null;
        }
    }

}
