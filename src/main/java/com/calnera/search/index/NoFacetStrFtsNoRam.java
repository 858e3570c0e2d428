/*
 * Defines the full-text-searchable, non-enumerated string delegate without facet or RAM storage.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetStrFtsNoRam extends AbstractStrDynPropDelegate {

	public NoFacetStrFtsNoRam() {
		super(false);
		prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_str_fts_noram.name();
		fts = true;
		enumerated = false;
		ramBased = false;
		dedicatedField = true;
		// Unlike the identifier delegate, patternSearch is not set here and keeps its inherited
		// value.
		dp = new DynamicProperty()
				.withProperty(createProperty(prop_name, false, true, true))
				.withStoreMetaNames(true);
	}
}
