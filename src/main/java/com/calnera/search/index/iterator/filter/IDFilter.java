package com.calnera.search.index.iterator.filter;

/**
 * Producers keep an object only when allowed returns true for its type name.
 */
public interface IDFilter {

    /**
     * Check if objects of the given type are allowed or not
     */
    boolean allowed(String typeName);
}
