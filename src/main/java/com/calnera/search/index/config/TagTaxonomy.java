/*
 * Taxonomy variant that passes the fixed type code 17 instead of the default 10 and forwards every
 * other argument unchanged to the Taxonomy constructor.
 */
package com.calnera.search.index.config;

import java.util.Map;

/**
 * Tag Taxonomy in the type specification.
 *
 */
public final class TagTaxonomy extends Taxonomy {

    public TagTaxonomy(String name, String key, String selectable, Map<String, String> attributes, boolean isStored,
            boolean isFacetable, boolean isSortable, String overrideTypeName, String overrideAdminType) {
        super(name, key, selectable, 17, attributes, isStored, isFacetable, isSortable, overrideTypeName, overrideAdminType);
    }
}
