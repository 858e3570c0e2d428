/*
 * Selects by a physical ID value, included by default or excluded when the flag is false, and
 * toString shows which.
 */
package com.calnera.search;

public class PhysIDRefinement extends SearchRefinement {

    private boolean _include = true;

    public PhysIDRefinement(String physid) {
        super(physid);
    }

    public PhysIDRefinement(String physid, boolean include) {
        super(physid);
        _include = include;
    }

    public boolean isIncluded() {
        return _include;
    }

    public String toString() {
    return "PhysIDRefinement " + (_include ? "include" : "exclude") + "<<" + getValue() + ">>";
    }
}
