/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): the answer to a search query
 * (hits of the page asked, infos such as "nmatches", category groups, spelling suggestions). */
package com.exalead.searchapi.xmlv10.client;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchAnswer {

    private final List<Hit> hits;
    private final Map<String, String> infos;
    private final List<CategoryGroup> categoryGroups;
    private final List<SpellCheckSuggestion> spellCheckSuggestions;

    public SearchAnswer(List<Hit> hits, Map<String, String> infos, List<CategoryGroup> categoryGroups,
            List<SpellCheckSuggestion> spellCheckSuggestions) {
        this.hits = hits;
        this.infos = infos;
        this.categoryGroups = categoryGroups;
        this.spellCheckSuggestions = spellCheckSuggestions;
    }

    public List<Hit> getHits() {
        return hits;
    }

    public Iterator<Hit> getHitsIterator() {
        return hits.iterator();
    }

    /** Infos such as "nmatches" (number of matching documents) and "nhits" (hits in this answer). */
    public Map<String, String> getInfos() {
        return infos;
    }

    /** Number of matching documents. */
    public long getNumberOfRetrievableHits() {
        return Long.parseLong(infos.get("nmatches"));
    }

    public List<CategoryGroup> getCategoryGroups() {
        return categoryGroups;
    }

    public List<SpellCheckSuggestion> getSpellCheckSuggestions() {
        return spellCheckSuggestions;
    }
}
