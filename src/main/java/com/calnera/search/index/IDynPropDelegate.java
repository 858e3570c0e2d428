/*
 * Contract for a dynamic-property delegate: it builds a Property from flags, says whether it is a
 * facet, and exposes its DynamicProperty.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;
import com.exalead.datamodel.v10.Property;

public interface IDynPropDelegate {
	
	public Property createDynBasedProperty(String propName, boolean heavy, boolean skipIndex,
			boolean exactMatch, boolean standard);
	public boolean isFacet();
	
	public DynamicProperty getXLDynProperty();
}
