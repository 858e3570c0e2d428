/*
 * Deprecated adapter that extends Search and forwards each call to an AdvSearch backend obtained
 * from SearchFactory. The Context constructor first calls getConfig and then creates the backend,
 * and the forwarding methods use that backend without a null check; only the page size accessors
 * guard against null. getStatus and the static resetCache catch exceptions instead of passing them
 * on, returning false or printing a line.
 */
package com.calnera.search;

import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

@Deprecated
public class AutonomySearch extends Search {

  /**
   * Backend that every forwarding call uses; assigned by the Context constructor.
   */
  AdvSearch _search = null;
  String _type = "";

  @Deprecated
  public AutonomySearch(Context context) throws Exception {
    // getConfig is inherited from Search and runs before the backend is created.
    getConfig(context);
        _search = SearchFactory.createSearch(context);
    }

  @Deprecated
  public AutonomySearch(String IP, int port, String database) throws Exception {
        // Always throws, so working instances come only from the Context constructor.
        throw new MatrixException("Method is deprecated");
    }

  public String getServer(){
    return _search.getServer();
  }

  public int getPort(){
    return _search.getPort();
  }

  public String getDatabase(){
    return _search.getDatabase();
    }

    public String getLanguage(Context context) throws Exception {
      return _search.getLanguage(context);
    }

    public void setLanguage(Locale lang) {
        _search.setLanguage(lang);
    }

  /**
   * Each method from here to getTaxonomyDimensions passes its arguments unchanged to the
   * same-named backend method, and throws NullPointerException if _search is null.
   */
  public SearchResult search(Context context, SearchRefinement[] refinement, int page) throws Exception{
    return _search.search(context, refinement, page);
  }

  public SearchResult search(Context context, SearchRefinement[] refinement, int page, boolean sort) 
                throws Exception{
    return _search.search(context, refinement, page, sort);
    }

    public SearchResult search(Context context, SearchRefinement[] refinement, int page, boolean sort, boolean shouldReturnFullhits) 
                throws Exception{
        return _search.search(context, refinement, page, sort, shouldReturnFullhits);
    }

    /**
     * Argument order is sort then page, matching AdvSearch.searchWithFullHits rather than the
     * search overloads.
     */
    public SearchResult searchWithFullHits(Context context, SearchRefinement[] refinement, boolean sort, int page) 
                throws Exception{
        return _search.searchWithFullHits(context, refinement, sort, page);
    }


  public String[] getSuggests(Context context, String expression, String sType) throws Exception {
    return _search.getSuggests(context, expression, sType);
  }

    public SearchResult searchEx(Context context, SearchRefinement[] refinement, boolean sort, int page) throws Exception {
      return _search.searchEx(context, refinement, sort, page);
    }

    public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements)
        throws Exception {
        return _search.getAttributeDimensions(context, refinements);
    }

    public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, boolean refinements_only) throws Exception {
        return _search.getAttributeDimensions(context, refinements, refinements_only);
  }

    public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, String[] names, boolean refinements_only)
    throws Exception
  {
        return _search.getAttributeDimensions(context, refinements, names, refinements_only);
    }

    public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, String[] names, String[] selectables, boolean refinements_only)
    throws Exception
  {
        return _search.getAttributeDimensions(context, refinements, names, selectables, refinements_only);
    } 

    public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, String[] names, 
                        String[] selectables, boolean refinements_only, int max_count)
    throws Exception
  {
        return _search.getAttributeDimensions(context, refinements, names, selectables, refinements_only, max_count);
    }

    public TagDimension[] getTagDimensions(Context context, SearchRefinement[] refinements, boolean refinements_only) throws Exception {
        return _search.getTagDimensions(context, refinements, refinements_only);
    }

    public Taxonomy[] getTaxonomies(Context context, SearchRefinement[] refinements) throws Exception {
        return _search.getTaxonomies(context, refinements);
  }

    public Taxonomy[] getTaxonomies(Context context, SearchRefinement[] refinements, boolean refinements_only) throws Exception {
        return _search.getTaxonomies(context, refinements, refinements_only);
  }

  public TaxonomyDimension[] getTaxonomyDimensions(Context context, SearchRefinement[] refinements, String taxonomy_name) 
    throws Exception {
        return _search.getTaxonomyDimensions(context, refinements, taxonomy_name);
  }

  /**
   * Any exception from the backend, including a NullPointerException from a null _search, is
   * reported as false instead of propagating.
   */
  public boolean getStatus(Context context){
    try{
      return _search.getStatus(context);
    }
    catch (Exception ex){
      return false;
    }
  }

  /**
   * Static, so it needs no instance: it asks the factory for a backend with the extra true flag
   * and resets that backend's cache. A null result is skipped, and any failure only prints a
   * message to standard output.
   */
  public static void resetCache(Context context) {
    try{
      AdvSearch search = SearchFactory.createSearch(context, true);
      if(search != null){
        search.resetCache(context);
      }
    }catch(Exception ex){
      System.out.println("Unable to reset search cache.");
    }
  }

    /**
     * Ignored when no backend exists.
     */
    public void setPageSize(int size) {
        if (_search != null) {
            _search.setPageSize(size);
        }
    }

    public int getPageSize() {
        if (_search != null) {
            return _search.getPageSize();
        }

        // Default returned when no backend exists; setPageSize has no effect in that state, so
        // this stays 20.
        return 20;
    }
}
