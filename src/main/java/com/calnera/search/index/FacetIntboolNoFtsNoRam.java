package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

/**
 * Facet, not in fts, not ram based, boolean property
 * TODO: this needs to be substituted with a dedicated java enum
 *
 */
public class FacetIntboolNoFtsNoRam extends AbstractStrDynPropDelegate {

	 /**
	  * Boolean values go through the string delegate, so enumerated and patternSearch are set here
	  * and no dataType is set.
	  */
	 public FacetIntboolNoFtsNoRam() {
		 super(true);
		 
		 prop_name = AbstractDynPropFactory.DynPropClzEnum.facet_intbool_nofts_noram.name();
		 fts = false;
		 enumerated = false;
		 patternSearch = false;
		 ramBased = false;
		 dedicatedField=true;
		 // Built last so prop_name is already set when it is passed to createProperty.
		 dp = new DynamicProperty().withProperty(this.createProperty(prop_name, defaultGenerateHitMeta,defaultMultiValued, true)).withStoreMetaNames(this.storedMetaNames);
	 }
}
