/*
 * Defines the intbool delegate: unsigned data type, no facet, no full-text search, not RAM-based,
 * dedicated field.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetIntboolNoFtsNoRam extends AbstractNumDynPropDelegate {

	public NoFacetIntboolNoFtsNoRam() {
    	super(false);
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_intbool_nofts_noram.name();
        fts = false;
        dataType = "unsigned";
        ramBased = false;
        dedicatedField = true;
        // defaultMultiValued is not set in this constructor, so the property takes the value the
        // parent class holds.
        dp = new DynamicProperty().withProperty(createProperty(prop_name, false, defaultMultiValued, true)).withStoreMetaNames(true);
    }
}
