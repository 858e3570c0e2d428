/*
 * Defines the contract of a search backend: where it runs, which language it queries in, and
 * operations that take a Context and an array of refinements and return results, facet dimensions,
 * taxonomies, suggestions or an RSS feed. Page size is set on the instance before searching, as
 * RssService does before calling searchRss.
 */
package com.calnera.search;

import com.calnera.search.rss.Fields;
import com.calnera.search.rss.Rss;
import com.calnera.search.rss.RssRequest;

import java.util.Locale;

import matrix.db.Context;

public interface AdvSearch {

    String getServer();

    int getPort();

    String getDatabase();

    String getLanguage(Context context) throws Exception;

    void setLanguage(Locale lang);

    /**
     * searchWithFullHits and searchEx take sort before page, unlike the search overloads, so check
     * the parameter order when switching between them.
     */
    SearchResult search(Context context, SearchRefinement[] refinement, int page, boolean sort) 
        throws Exception;

    SearchResult search(Context context, SearchRefinement[] refinement, int page, boolean sort, boolean shouldReturnFullHits) 
        throws Exception;

    SearchResult searchWithFullHits(Context context, SearchRefinement[] refinement, boolean sort, int page) 
        throws Exception;

    SearchResult searchEx(Context context, SearchRefinement[] refinement, boolean sort, int page) throws Exception;

    String[] getSuggests(Context context, String expression, String bus_type) throws Exception;

    /**
     * This is the only getAttributeDimensions overload with a max count; AutonomySearch forwards
     * each narrower overload unchanged to the matching backend method.
     */
    AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, String[] names, String[] selectables, boolean refinements_only, int max)
        throws Exception;

    TagDimension[] getTagDimensions(Context context, SearchRefinement[] refinements, boolean refinements_only) throws Exception;

    Taxonomy[] getTaxonomies(Context context, SearchRefinement[] refinements) throws Exception;


    SearchResult search(Context context, SearchRefinement[] refinement, int page) throws Exception;

    AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements)
        throws Exception;

    AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, boolean refinements_only)
        throws Exception;

    AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, String[] names, boolean refinements_only)
        throws Exception;

    AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, String[] names, String[] selectables, boolean refinements_only)
        throws Exception;

    Taxonomy[] getTaxonomies(Context context, SearchRefinement[] refinements, boolean refinements_only) throws Exception;

    TaxonomyDimension[] getTaxonomyDimensions(Context context, SearchRefinement[] refinements, String taxnomy_name)
        throws Exception;

    /**
     * AutonomySearch turns any exception thrown here into false.
     */
    boolean getStatus(Context context);

    void resetCache(Context context);

  /**
   * AutonomySearch reports 20 from getPageSize when it has no backend instance.
   */
  void setPageSize(int size);
  int getPageSize();


    /**
     * Takes the RssRequest and its Fields separately; RssService passes rssRequest.getFields() as
     * the last argument, with a one-element refinement array holding the converted tree.
     */
    Rss searchRss(Context context, SearchRefinement[] refinement, RssRequest rssInput, Fields fields) throws Exception;
}
