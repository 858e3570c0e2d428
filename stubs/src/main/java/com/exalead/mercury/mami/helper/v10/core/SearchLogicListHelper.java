/* Stand-in for the CloudView management helpers (com.exalead.mercury.mami.helper.v10.core): edits the search logics
 * of a SearchLogicList in place (prefix handlers, metas, facets, retrieved fields, limits). */
package com.exalead.mercury.mami.helper.v10.core;

import com.exalead.mercury.mami.search.v20.BaseNumericalPrefixHandler;
import com.exalead.mercury.mami.search.v20.FullTextPrefixHandler;
import com.exalead.mercury.mami.search.v20.LimitsConfig;
import com.exalead.mercury.mami.search.v20.PatternsExpansionConfig;
import com.exalead.mercury.mami.search.v20.SearchLogic;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.QueryPrefixHandler;
import com.exalead.search.v30.CategoryFacet;
import com.exalead.search.v30.FacetView;
import com.exalead.search.v30.FieldSource;
import com.exalead.search.v30.Meta;

import java.util.List;
import java.util.Objects;

public class SearchLogicListHelper {
    private final SearchLogicList searchLogicList;

    public SearchLogicListHelper(SearchLogicList searchLogicList) {
        this.searchLogicList = searchLogicList;
    }

    /** The search logic of this name; fails when the list has none. */
    public SearchLogic getSearchLogic(String name) {
        SearchLogic searchLogic = searchLogicList.getSearchLogicByName(name);
        if (searchLogic == null) {
            throw new IllegalArgumentException("No search logic named " + name);
        }
        return searchLogic;
    }

    public boolean hasMeta(String searchLogicName, String metaName) {
        return getMeta(searchLogicName, metaName) != null;
    }

    /** The hit meta of this name, or null. */
    public Meta getMeta(String searchLogicName, String metaName) {
        for (Meta meta : getSearchLogic(searchLogicName).getHitConfig().getMeta()) {
            if (meta != null && Objects.equals(meta.getName(), metaName)) {
                return meta;
            }
        }
        return null;
    }

    /** Adds a hit meta filled from the given index field. */
    public void addMeta(String searchLogicName, String metaName, String indexField) {
        getSearchLogic(searchLogicName).getHitConfig().getMeta()
                .add(new Meta().withName(metaName).withMetaSource(new FieldSource().withIndexField(indexField)));
    }

    public boolean hasRetrievedField(String searchLogicName, String field) {
        return getSearchLogic(searchLogicName).getHitConfig().getRetrievedField().contains(field);
    }

    public void addRetrievedField(String searchLogicName, String field) {
        getSearchLogic(searchLogicName).getHitConfig().getRetrievedField().add(field);
    }

    /** Adds the retrieved field unless it is there already. */
    public void addRetrievedFieldSafe(String searchLogicName, String field) {
        if (!hasRetrievedField(searchLogicName, field)) {
            addRetrievedField(searchLogicName, field);
        }
    }

    public boolean hasFacet(String searchLogicName, String facetId) {
        return getSearchLogic(searchLogicName).getFacetsConfig().getFacetById(facetId) != null;
    }

    /** Adds a category facet on the given category field, below the given root (sort function and form are not kept). */
    public void addCategoryFacet(String searchLogicName, String facetId, String root, int minDepth, int maxDepth,
            int minCategoriesPerLevel, int maxCategoriesPerLevel, int maxCategoryTreeDepth, String categoryField,
            FacetView.SortFunction sortFunction, CategoryFacet.Form form) {
        CategoryFacet facet = new CategoryFacet().withId(facetId).withRoot(root).withCategoryField(categoryField)
                .withMaxCategoriesPerLevel(maxCategoriesPerLevel).withMaxCategoryTreeDepth(maxCategoryTreeDepth);
        getSearchLogic(searchLogicName).getFacetsConfig().getFacet().add(facet);
    }

    /** Adds a numerical prefix handler on the given index field. */
    public void addNumericalPrefixHandler(String searchLogicName, String name, String aliases, String indexField,
            BaseNumericalPrefixHandler.DefaultOperator defaultOperator) {
        BaseNumericalPrefixHandler handler = new BaseNumericalPrefixHandler().withName(name).withAliases(aliases)
                .withIndexField(indexField).withDefaultOperator(defaultOperator);
        getSearchLogic(searchLogicName).getUQLConfig().getQueryPrefixHandler().add(handler);
    }

    /** Sets the tokenization config of the search logic and of its text prefix handlers. */
    public void setTokenization(String searchLogicName, String tokenizationConfig) {
        SearchLogic searchLogic = getSearchLogic(searchLogicName);
        searchLogic.setTokenizationConfig(tokenizationConfig);
        List<QueryPrefixHandler> handlers = searchLogic.getUQLConfig().getQueryPrefixHandler();
        for (QueryPrefixHandler handler : handlers) {
            if (handler instanceof FullTextPrefixHandler) {
                handler.setTokenizationConfig(tokenizationConfig);
            }
        }
    }

    public void setLimits(String searchLogicName, int maxFetchedHits, int maxQueryTimeMS, int maxTotalTimeMS, int maxHits,
            int maxHitsPerSlice) {
        LimitsConfig limits = getSearchLogic(searchLogicName).getLimitsConfig();
        limits.setMaxFetchedHits(maxFetchedHits);
        limits.setMaxQueryTimeMS(maxQueryTimeMS);
        limits.setMaxTotalTimeMS(maxTotalTimeMS);
        limits.setMaxHits(maxHits);
        limits.setMaxHitsPerSlice(maxHitsPerSlice);
    }

    public PatternsExpansionConfig getPatternsExpansionConfig(String searchLogicName) {
        return getSearchLogic(searchLogicName).getUQLConfig().getPatternsExpansionConfig();
    }

    /** A full-text prefix handler on the given index fields, with semantic content. */
    public static FullTextPrefixHandler makeFullTextPrefixHandler(String name, String aliases, String indexFields,
            String indexFieldWeights, String tokenizationConfig, String dictionaryName) {
        if (name == null || indexFields == null) {
            return null;
        }
        FullTextPrefixHandler handler = new FullTextPrefixHandler().withName(name).withAliases(aliases).withIndexFields(indexFields)
                .withIndexFieldWeights(indexFieldWeights).withTokenizationConfig(tokenizationConfig).withDictionaryName(dictionaryName)
                .withSemanticContent(true);
        return handler;
    }

    /** A full-text prefix handler on the given index fields, without semantic content. */
    public static FullTextPrefixHandler makeNonSemanticFullTextPrefixHandler(String name, String aliases, String indexFields,
            FullTextPrefixHandler.MatchingMode matchingMode) {
        if (name == null || indexFields == null) {
            return null;
        }
        return new FullTextPrefixHandler().withName(name).withAliases(aliases).withIndexFields(indexFields)
                .withMatchingMode(matchingMode).withSemanticContent(false);
    }
}
