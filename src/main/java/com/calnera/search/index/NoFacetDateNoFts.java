/*
 * Defines the date delegate with neither facet nor full-text search, stored off RAM in a dedicated
 * field and named after the nofacet_date_nofts constant.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetDateNoFts extends AbstractNumDynPropDelegate {

	public NoFacetDateNoFts() {
    	super(false);
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_date_nofts.name();
        fts = false;
        dataType = "date";
        ramBased = false;
        dedicatedField = true;
        // Set before dp is built, because createProperty receives this value as its third
        // argument.
        defaultMultiValued = true;
        dp = new DynamicProperty().withProperty(createProperty(prop_name, false, defaultMultiValued, true)).withStoreMetaNames(true);
    }
}
