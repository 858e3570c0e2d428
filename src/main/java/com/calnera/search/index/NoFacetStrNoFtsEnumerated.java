package com.calnera.search.index;

/**
 * Marked RAM-based although it builds no property, so anything reading dp must accept null.
 */
public class NoFacetStrNoFtsEnumerated extends AbstractStrDynPropDelegate {

	public NoFacetStrNoFtsEnumerated() {
		super(false);
		prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_enumerated.name();
		fts = false;
		patternSearch = false;
		enumerated = true;
		ramBased = true;
		dedicatedField = true;
		// no dynamic property is defined for enumerated strings
		dp = null;
	}
}
