/*
 * Configures the same string delegate settings as the no-RAM facet variant, except that ramBased
 * is true and the name comes from facet_str_nofts_ram.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class FacetStrNoFtsRam extends AbstractStrDynPropDelegate {

	public FacetStrNoFtsRam() {
		super(true);
		prop_name = AbstractDynPropFactory.DynPropClzEnum.facet_str_nofts_ram.name();
		this.fts = false;
		this.patternSearch = true;
		this.enumerated = false;
		this.ramBased = true;
		dedicatedField = true;
		
		// The property is created from prop_name, so the name assignment above has to come first.
		this.dp = new DynamicProperty()
				.withProperty(
						this.createProperty(prop_name, false,true,  true))
				.withStoreMetaNames(true);
		
	}

}
