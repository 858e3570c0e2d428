/*
 * RAM-based counterpart of the full-text string delegate: full-text on, enumeration off, no facet,
 * dedicated field.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetStrFtsRam extends AbstractStrDynPropDelegate {

	public NoFacetStrFtsRam() {
    	super(false);
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_str_fts_ram.name();
        fts = true;
        enumerated = false;
        ramBased = true;
        dedicatedField = true;
        // patternSearch is left at its inherited value, as in the disk-based full-text variant.
        dp = new DynamicProperty().withProperty(createProperty(prop_name, false, true, true)).withStoreMetaNames(true);
    }
}
