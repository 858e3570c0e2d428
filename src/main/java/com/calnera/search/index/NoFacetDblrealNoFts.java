/*
 * Defines the disk-based double delegate with no facet or full-text search, named after the
 * nofacet_dblreal_nofts_noram constant.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;
import com.exalead.datamodel.v10.NumericalProperty;

public class NoFacetDblrealNoFts extends AbstractNumDynPropDelegate {

	public NoFacetDblrealNoFts() {
    	super(false);
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_dblreal_nofts_noram.name();
        fts = false;
        dataType = "double";
        ramBased = false;
        dedicatedField = true;
        // Held in np so its precision can be set before dp wraps it; defaultMultiValued is not
        // assigned here and keeps the parent's value.
        NumericalProperty np = createProperty(prop_name, false, defaultMultiValued, true);
        //keep 7 digits of precision for float/real values
        np.getAdvancedParams().setDoublePrecision(7);
        dp = new DynamicProperty().withProperty(np).withStoreMetaNames(true);
    }
}
