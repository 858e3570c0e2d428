/*
 * Base of all refinements. It holds one string value with no setter, which is null when the
 * no-argument constructor is used.
 */
package com.calnera.search;

public abstract class SearchRefinement
{
    private String _value = null;
    
    public SearchRefinement()
    {
    }
    
    public SearchRefinement(String value)
    {
        _value = value;
    }
    
    public String getValue()
    {
        return _value;
    }

}
