/* Stand-in for the CloudView search API client (com.exalead.searchapi.client): adds sort orders to a search query
 * (parameter "sort" = asc(...) / desc(...)). */
package com.exalead.searchapi.client;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class CloudViewV6R2012XRelevanceQueryBuilder {

    private final SearchQuery query;

    public CloudViewV6R2012XRelevanceQueryBuilder(SearchQuery query) {
        this.query = query;
    }

    /** Sorts on a field or sort name (text_relevance for relevance). */
    public void addSortBy(String field, boolean ascending) {
        query.addParameter("sort", (ascending ? "asc(" : "desc(") + field + ")");
    }

    /** Sorts on the value of an expression, named {@code name}. */
    public void addSortBy(String name, String expression, boolean ascending) {
        query.addParameter("sort", (ascending ? "asc(" : "desc(") + expression + ")");
    }
}
