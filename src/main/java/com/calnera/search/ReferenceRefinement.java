/*
 * Carries a reference ID as its value with an include flag; unlike PhysIDRefinement, the
 * one-argument constructor leaves it excluded.
 */
package com.calnera.search;

public class ReferenceRefinement extends SearchRefinement {

    private boolean _include = false;

    public ReferenceRefinement(String refid) {
        super(refid);
    }

    public ReferenceRefinement(String refid, boolean include) {
        super(refid);
        _include = include;
    }

    public boolean isIncluded() {
        return _include;
    }
    
    public String toString() {
    return "ReferenceRefinement " + (_include ? "include" : "exclude") + "<<" + getValue() + ">>";
    }
}
