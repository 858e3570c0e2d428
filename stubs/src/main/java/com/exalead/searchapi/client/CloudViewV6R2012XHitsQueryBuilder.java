/* Stand-in for the CloudView search API client (com.exalead.searchapi.client): asks for extra hit metas in a search
 * query (parameter "add_hit_meta"). */
package com.exalead.searchapi.client;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class CloudViewV6R2012XHitsQueryBuilder {

    private final SearchQuery query;

    public CloudViewV6R2012XHitsQueryBuilder(SearchQuery query) {
        this.query = query;
    }

    /** Adds hit meta {@code metaName} filled from index field {@code indexField}. */
    public void addMetaFromIndexField(String metaName, String indexField, boolean inHits, boolean highlight) {
        query.addParameter("add_hit_meta", metaName + ":" + indexField);
    }
}
