/*
 * Defines the RAM-based date_time delegate with neither facet nor full-text search, in a dedicated
 * field named after the nofacet_datetime_nofts_ram constant.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetDatetimeNoFtsRam extends AbstractNumDynPropDelegate {

	public NoFacetDatetimeNoFtsRam() {
		super(false);
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_datetime_nofts_ram.name();
        fts = false;
        dataType = "date_time";
        ramBased = true;
        dedicatedField = true;
        // Assigned ahead of dp because createProperty takes this value as its third argument.
        defaultMultiValued = true;
        dp = new DynamicProperty().withProperty(createProperty(prop_name, false, defaultMultiValued, true)).withStoreMetaNames(true);
    }
}
