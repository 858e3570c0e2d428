/*
 * Carries a field name as its value, plus a flag that toString shows as a leading NOT when it is
 * false.
 */
package com.calnera.search;

public class FieldValueRefinement extends SearchRefinement {

    boolean _hasValue = true;

  public FieldValueRefinement(String name, boolean hasValue) {
        super(name);
        _hasValue = hasValue;
    }

    public String toString() {
    return (_hasValue ? "" : " NOT ") + "FieldValueRefinement <<" + getValue() + ">>";
    }
}
