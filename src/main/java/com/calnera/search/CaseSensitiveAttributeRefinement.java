/*
 * Adds a case-sensitivity flag to an attribute refinement; operator validation and the rest of the
 * string form come from AttributeRefinement.
 */
package com.calnera.search;

public class CaseSensitiveAttributeRefinement extends AttributeRefinement {

    /**
     * The only constructor always overwrites this default.
     */
    private boolean _caseSensitive = true;

    public CaseSensitiveAttributeRefinement(String name, String value, int operator, boolean caseSensitive)
       throws IllegalArgumentException {
        super(name, value, operator);
        _caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    public String toString() {
        return super.toString() + " case sensitive <<" + _caseSensitive + ">>";
    }
}
