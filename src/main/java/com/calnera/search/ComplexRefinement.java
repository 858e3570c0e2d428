/*
 * Groups child refinements under a single AND or OR operator so refinements can nest into a tree,
 * as RssService builds from RSS input.
 */
package com.calnera.search;

import java.util.ArrayList;
import java.util.List;

public class ComplexRefinement extends SearchRefinement {

    /**
     * Kept in insertion order, which toString follows; duplicates are not filtered.
     */
    private List<SearchRefinement> _refinements = new ArrayList<>();

    public static final int LOGICAL_OPERATOR_AND = 0;
    public static final int LOGICAL_OPERATOR_OR = 1;

    private int _logicalOperator = LOGICAL_OPERATOR_AND;

    /**
     * Only 0 and 1 are accepted; anything else throws before the field is set.
     */
    public ComplexRefinement(int operator) throws IllegalArgumentException {
        if( operator != LOGICAL_OPERATOR_AND && operator != LOGICAL_OPERATOR_OR )
            throw new IllegalArgumentException("Illegal value for operator");
        _logicalOperator = operator;
    }

    public void addRefinement(SearchRefinement element) {
        _refinements.add(element);
    }

    public int getLogicalOperator() {
        return _logicalOperator;
    }

    /**
     * Returns a new array on each call, so changes to it do not reach the list.
     */
    public SearchRefinement[] getRefinements() {
        return _refinements.toArray(new SearchRefinement[_refinements.size()]);
    }

    public String toString() {

        StringBuffer sb = new StringBuffer(512);

        sb.append("ComplexRefinement <<");
        // With no children the output is just "ComplexRefinement <<>>"; with two children under OR
        // it reads "ComplexRefinement <<(a OR b)>>".
        if (_refinements != null && !_refinements.isEmpty()) {

            sb.append("(");
        
            for (int i = 0; i < _refinements.size(); i++) {
                if (i > 0) {
                    sb.append(_logicalOperator == LOGICAL_OPERATOR_AND ? " AND " : " OR ");
                }
                sb.append(_refinements.get(i).toString());
            }

            sb.append(")");
        }
        sb.append(">>");
        return sb.toString();
    }
}
