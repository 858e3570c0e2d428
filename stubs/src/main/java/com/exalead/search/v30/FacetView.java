/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): display settings of a facet. */
package com.exalead.search.v30;

public class FacetView {

    /** How the categories of a facet are ordered. */
    public enum SortFunction {
        COUNT,
        RELEVANCY
    }
}
