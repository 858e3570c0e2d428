/*
 * Configures a string dynamic-property delegate named after the facet_str_nofts_noram enum
 * constant: pattern search and a dedicated field are on, while full-text search, enumeration and
 * RAM are off.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class FacetStrNoFtsNoRam extends AbstractStrDynPropDelegate {

	public FacetStrNoFtsNoRam() {
		super(true);
		prop_name = AbstractDynPropFactory.DynPropClzEnum.facet_str_nofts_noram.name();
		this.fts = false;
		this.patternSearch = true;
		this.enumerated = false;
		this.ramBased = false;
		dedicatedField = true;

		// prop_name must be assigned before this call, because the property is created under that
		// name.
		this.dp = new DynamicProperty().withProperty(
				this.createProperty(prop_name, false, true,  true))
				.withStoreMetaNames(true);
		
	}

}
