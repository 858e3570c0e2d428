/*
 * Sort request on a named field. The direction is stored as the base value through
 * Boolean.toString, as "true" or "false". isAscending reads it back case-insensitively, so only
 * "true" means ascending.
 */
package com.calnera.search;

public class SortRefinement extends SearchRefinement
{
    private String _name = null;
    
    public SortRefinement(String name, boolean ascending)
    {
        super((Boolean.valueOf(ascending)).toString());
        
        _name = name;
    }

    public String getName()
    {
        return _name;
    }
    
    public boolean isAscending()
    {
        return "true".equalsIgnoreCase(getValue());
    }

    public String toString() {
        return new StringBuffer("SortRefinement <<")
            .append('\"').append(_name).append("\" ")
            .append(isAscending() ? "ascending" : "descending").append(">>")
            .toString();
    }
}
