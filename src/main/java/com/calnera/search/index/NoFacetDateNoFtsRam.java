package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

/**
 * Defines the RAM-based date delegate with neither facet nor full-text search, in a dedicated
 * field named after the nofacet_date_nofts_ram constant.
 */
public class NoFacetDateNoFtsRam extends AbstractNumDynPropDelegate {

	public NoFacetDateNoFtsRam() {
    	super(false);
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_date_nofts_ram.name();
        fts = false;
        dataType = "date";
        ramBased = true;
        dedicatedField = true;
        // Must come before the dp line, which passes this value to createProperty as its third
        // argument.
        defaultMultiValued = true;
        dp = new DynamicProperty().withProperty(createProperty(prop_name, false, defaultMultiValued, true)).withStoreMetaNames(true);
    }
}
