package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

/**
 * Facet, not in fts, not ram based, number property
 * TODO: this needs to be substituted with a dedicated java enum
 *
 */
public class FacetNumNoFtsNoRam extends AbstractNumDynPropDelegate {

	/**
	 * Numeric facet stored as "integer"; the property name is the enum constant's name().
	 */
	public FacetNumNoFtsNoRam() {
		super(true);
		
		prop_name = AbstractDynPropFactory.DynPropClzEnum.facet_num_nofts_noram.name();
		fts = false;
		dataType = "integer";
		ramBased = false;
		dedicatedField = true;
                // Built last so prop_name is already set when it is passed to createProperty.
                dp = new DynamicProperty().withProperty(this.createProperty(prop_name, defaultGenerateHitMeta,defaultMultiValued, true)).withStoreMetaNames(this.storedMetaNames);
	}

}
