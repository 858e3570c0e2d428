package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

/**
 * facet, not in fts, ram based, datetime property
 * TODO: this needs to be substituted with a dedicated java enum
 *
 */
public class FacetDatetimeNoFtsRam extends AbstractNumDynPropDelegate {
	
	/**
	 * Same as the non-RAM variant except ramBased is true; the property name is the enum
	 * constant's name().
	 */
	public FacetDatetimeNoFtsRam() {
	        super(true);
		
		
		prop_name = AbstractDynPropFactory.DynPropClzEnum.facet_datetime_nofts_ram.name();
		fts = false;
		dataType = "date_time";
		ramBased = true;
		dedicatedField = true;
                // Built last so prop_name is already set when it is passed to createProperty.
                dp = new DynamicProperty().withProperty(this.createProperty(prop_name, defaultGenerateHitMeta,defaultMultiValued, true)).withStoreMetaNames(this.storedMetaNames);

	}

}
