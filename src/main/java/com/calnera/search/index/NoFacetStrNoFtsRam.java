/*
 * Sets up a RAM-based string dynamic-property delegate with full-text search and enumeration off,
 * kept in a dedicated field; patternSearch and semanticType are left as the superclass constructor
 * set them.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetStrNoFtsRam extends AbstractStrDynPropDelegate
{
    
    public NoFacetStrNoFtsRam()
    {
        super(false);
        
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_ram.name();
        fts = false;
        enumerated = false;
        ramBased = true;
        dedicatedField = true;
        dp = new DynamicProperty().withProperty(super.createProperty(prop_name, false, true, true)).withStoreMetaNames(true);
        
    }
    
}
