package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

/**
 * Facet, in fts, ram based, string property
 * TODO: this needs to be substituted with a dedicated java enum
 *
 */
public class FacetStrFtsRam extends AbstractStrDynPropDelegate {

	 public FacetStrFtsRam() {
		 super(true);
		 
		 prop_name = AbstractDynPropFactory.DynPropClzEnum.facet_str_fts_ram.name();
		 fts = true;
		 enumerated = false;
		 ramBased = true;
		 // Unlike the non-RAM variant, this one sets dedicatedField to true.
		 dedicatedField = true;
		 // Built last so prop_name is already set when it is passed to createProperty.
		 dp = new DynamicProperty().withProperty(this.createProperty(prop_name, defaultGenerateHitMeta,defaultMultiValued, true)).withStoreMetaNames(this.storedMetaNames);
	 }

}
