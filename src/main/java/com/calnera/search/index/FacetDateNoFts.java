package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

/**
 * facet, not in fts, not ram based, date property
 * TODO: this needs to be substituted with a dedicated java enum
 *
 */
public class FacetDateNoFts extends AbstractNumDynPropDelegate {
	
	/**
	 * The property name is the enum constant's name(), so renaming that constant renames the
	 * indexed property.
	 */
	public FacetDateNoFts() {
	        super(true);
		
		prop_name = AbstractDynPropFactory.DynPropClzEnum.facet_date_nofts.name();
		fts = false;
		dataType = "date";
		ramBased = false;
		dedicatedField = true;
                // Built last so prop_name is already set when it is passed to createProperty.
                dp = new DynamicProperty().withProperty(this.createProperty(prop_name, defaultGenerateHitMeta,defaultMultiValued, true)).withStoreMetaNames(this.storedMetaNames);
	}

}
