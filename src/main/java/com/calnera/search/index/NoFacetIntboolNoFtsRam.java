/*
 * Defines the RAM-based intbool delegate: unsigned data type, no facet, no full-text search,
 * dedicated field.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetIntboolNoFtsRam extends AbstractNumDynPropDelegate {

	public NoFacetIntboolNoFtsRam() {
    	super(false);
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_intbool_nofts_ram.name();
        fts = false;
        dataType = "unsigned";
        ramBased = true;
        dedicatedField = true;
        // defaultMultiValued is not set in this constructor, so the property takes the value the
        // parent class holds.
        dp = new DynamicProperty().withProperty(createProperty(prop_name, false, defaultMultiValued, true)).withStoreMetaNames(true);
    }
}
