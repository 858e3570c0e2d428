/*
 * Holds a list of access strings as a search refinement, hands out copies of that list, and
 * renders it as a comma-separated string for logs.
 */
package com.calnera.search;

public class AccessRefinement extends SearchRefinement {
    private String[] _access = null;

    public AccessRefinement(String[] access) { super(); _access = access; }

    public String[] getAccess() {
        // Returns a clone so callers cannot replace entries in the stored array; a null array is
        // passed back as null.
        return _access == null ? _access : (String[])_access.clone();
    }

    public String toString() {

        StringBuilder ret = new StringBuilder(512);
    
        ret.append("AccessRefinement <<");

        if (_access != null && _access.length > 0) {
            for (int i = 0; i < _access.length; i++) {
                if (i > 0) {
                    ret.append(", ");
                }
                ret.append(_access[i]);
            }
        }
        ret.append(">>");
        return ret.toString();
    }
}
