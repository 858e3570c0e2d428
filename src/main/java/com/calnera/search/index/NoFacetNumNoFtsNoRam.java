/*
 * Defines the integer delegate with no facet, no full-text search and no RAM storage, in a
 * dedicated field.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetNumNoFtsNoRam extends AbstractNumDynPropDelegate {

	public NoFacetNumNoFtsNoRam() {
		super(false);
		prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_num_nofts_noram.name();
		fts = false;
		dataType = "integer";
		ramBased = false;
		dedicatedField = true;
		// Uses the inherited defaultMultiValued, which this constructor leaves unchanged.
		dp = new DynamicProperty().withProperty(createProperty(prop_name, false, defaultMultiValued, true))
				.withStoreMetaNames(true);
	}
}
