/*
 * Defines the identifier string delegate: no facet or full-text search, pattern search on,
 * disk-based, dedicated field.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetStrNoFtsIdentifier extends AbstractStrDynPropDelegate {

	public NoFacetStrNoFtsIdentifier() {
		super(false);
		prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_identifier.name();
		fts = false;
		patternSearch = true;
		enumerated = false;
		ramBased = false;
		dedicatedField = true;
		// Tags the field with the identifier semantic type, on top of the pattern search enabled
		// above.
		semanticType = "identifier";

		dp = new DynamicProperty().withProperty(createProperty(prop_name, false, true, true))
				.withStoreMetaNames(true);
	}
}
