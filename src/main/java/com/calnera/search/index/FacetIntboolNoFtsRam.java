package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

/**
 * Facet, not in fts, ram based, boolean property
 * TODO: this needs to be substituted with a dedicated java enum
 *
 */
public class FacetIntboolNoFtsRam extends AbstractStrDynPropDelegate {

	 /**
	  * Boolean values go through the string delegate, so enumerated and patternSearch are set here
	  * and no dataType is set.
	  */
	 public FacetIntboolNoFtsRam() {
		 super(true);
		 
		 prop_name = AbstractDynPropFactory.DynPropClzEnum.facet_intbool_nofts_ram.name();
		 fts = false;
		 enumerated = false;
		 patternSearch = false;
		 ramBased = true;
		 dedicatedField=true;
		 // Built last so prop_name is already set when it is passed to createProperty.
		 dp = new DynamicProperty().withProperty(this.createProperty(prop_name, defaultGenerateHitMeta,defaultMultiValued, true)).withStoreMetaNames(this.storedMetaNames);
	 }
}
