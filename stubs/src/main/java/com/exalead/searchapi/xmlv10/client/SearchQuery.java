/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): a search query (query text,
 * language, search logic, page, and named parameters). */
package com.exalead.searchapi.xmlv10.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchQuery {

    private String query;
    private String language;
    private String searchLogic;
    private long resultsSetStart;
    private int resultsSetLength = 10;
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();

    public SearchQuery() {
    }

    public SearchQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSearchLogic(String searchLogic) {
        this.searchLogic = searchLogic;
    }

    public long getResultsSetStart() {
        return resultsSetStart;
    }

    public void setResultsSetStart(long resultsSetStart) {
        this.resultsSetStart = resultsSetStart;
    }

    public int getResultsSetLength() {
        return resultsSetLength;
    }

    public void setResultsSetLength(int resultsSetLength) {
        this.resultsSetLength = resultsSetLength;
    }

    /** Number of hits to return in full (the page length). */
    public void setFullHits(int fullHits) {
        this.resultsSetLength = fullHits;
    }

    /** Replaces the values of the parameter. */
    public void setParameter(String name, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        parameters.put(name, values);
    }

    /** Adds a value to the parameter. */
    public void addParameter(String name, String value) {
        parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public void removeParameter(String name) {
        parameters.remove(name);
    }

    /** First value of the parameter, or null. */
    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** All values of the parameter (empty if none). */
    public List<String> getParameterValues(String name) {
        List<String> values = parameters.get(name);
        return values == null ? new ArrayList<>() : values;
    }

    /** The whole query as text (distinct queries give distinct texts). */
    @Override
    public String toString() {
        return "SearchQuery[q=" + query + ", lang=" + language + ", logic=" + searchLogic + ", start=" + resultsSetStart
                + ", length=" + resultsSetLength + ", parameters=" + parameters + "]";
    }
}
