/*
 * Field subtype whose constructors hard-code most Field arguments, so only the name, key,
 * selectable, attributes, the stored, facetable and sortable flags and the two override names come
 * from the caller.
 */
package com.calnera.search.index.config;

import java.util.Map;

/**
 * A Taxonomy in the type specification.
 *
 */
public class Taxonomy extends Field {

    public Taxonomy(String name, String key, String selectable, Map<String, String> attributes, boolean isStored,
            boolean isFacetable, boolean isSortable, String overrideTypeName, String overrideAdminType) {
        super(name, key, selectable, 10, true, attributes, false, "false", false, false, isStored,
                false, false, false, isFacetable, isSortable, overrideTypeName, true, overrideAdminType, null);
    }

    /**
     * Takes the same fixed arguments as the constructor above, but the type code comes from the
     * caller, as TagTaxonomy does with 17.
     */
    public Taxonomy(String name, String key, String selectable, int type, Map<String, String> attributes, boolean isStored,
            boolean isFacetable, boolean isSortable, String overrideTypeName, String overrideAdminType) {
        super(name, key, selectable, type, true, attributes, false, "false", false, false, isStored,
                false, false, false, isFacetable, isSortable, overrideTypeName, true, overrideAdminType, null);
    }
}
