/*
 * Defines the binary delegate with no facet, full-text search, pattern search or RAM storage, in a
 * dedicated field, backed by a dynamic property that stores meta names.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetBinNoFtsNoRam extends AbstractStrDynPropDelegate {
	
	public NoFacetBinNoFtsNoRam() {
		super(false);
		prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_bin_nofts_noram.name();
		fts = false;
		patternSearch = false;
		ramBased = false;
		dedicatedField = true;		
		dp = new DynamicProperty()
				.withProperty(createProperty(prop_name, false, true, false))
					.withStoreMetaNames(true);
	}
}
