/*
 * Relationship variant of LatticeObjectIndexedType that sets its name, excluded field and the
 * admin type "relationship" in fields inherited from the superclass chain.
 */
package com.calnera.search.index.config;

/**
 * A Relationship Object indexable type representation in the configuration.
 */
public final class RelIndexedType extends LatticeObjectIndexedType {

    public RelIndexedType(Taxonomy[] taxonomies, Field[] fields, String name, String fieldToExclude, boolean isIndexed,
            boolean isReplace , boolean staleData, boolean isFTSable) {
        super(taxonomies, fields, isIndexed , isReplace , staleData, isFTSable);
        this.name = name;
        this.exclude = fieldToExclude;
        this.admintype = "relationship";
    }

    @Override
    public String toString()
    {
        // Reports only those three values, not the fields, taxonomies or flags held by the
        // superclass.
        return "RelIndexedType [admintype=" + admintype + ", name=" + name + ", exclude=" + this.exclude + "]";
    }
}
