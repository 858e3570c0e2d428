/*
 * Defines the RAM-based integer delegate with no facet or full-text search, in a dedicated field.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetNumNoFtsRam extends AbstractNumDynPropDelegate {

	public NoFacetNumNoFtsRam() {
    	super(false);
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_num_nofts_ram.name();
        fts = false;
        dataType = "integer";
        ramBased = true;
        dedicatedField = true;
        // Uses the inherited defaultMultiValued, which this constructor leaves unchanged.
        dp = new DynamicProperty().withProperty(createProperty(prop_name, false, defaultMultiValued, true)).withStoreMetaNames(true);
    }
}
