package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

/**
 * Facet, in fts, not ram based, string property
 * TODO: this needs to be substituted with a dedicated java enum
 *
 */
public class FacetStrFtsNoRam extends AbstractStrDynPropDelegate {
		    
	 public FacetStrFtsNoRam() {
		 super(true);
		 
		 prop_name = AbstractDynPropFactory.DynPropClzEnum.facet_str_fts_noram.name();
		 fts = true;
		 enumerated = false;
		 ramBased = false;
		 // Unlike the other facet classes shown, including the RAM variant of this one,
		 // dedicatedField stays false here.
		 dedicatedField = false;
		 // Built last so prop_name is already set when it is passed to createProperty.
		 dp = new DynamicProperty().withProperty(this.createProperty(prop_name, defaultGenerateHitMeta,defaultMultiValued, true)).withStoreMetaNames(this.storedMetaNames);
	 }

}
