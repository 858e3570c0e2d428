/*
 * Defines the date_time delegate with neither facet nor full-text search, kept off RAM in a
 * dedicated field named after the nofacet_datetime_nofts constant.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetDatetimeNoFts extends AbstractNumDynPropDelegate {

	public NoFacetDatetimeNoFts() {
    	super(false);
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_datetime_nofts.name();
        fts = false;
        dataType = "date_time";
        ramBased = false;
        dedicatedField = true;
        // Assigned ahead of dp because the dynamic property is built from its current value.
        defaultMultiValued = true;
        dp = new DynamicProperty().withProperty(createProperty(prop_name, false, defaultMultiValued, true)).withStoreMetaNames(true);
    }
}
