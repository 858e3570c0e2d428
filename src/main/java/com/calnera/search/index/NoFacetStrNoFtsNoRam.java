/*
 * Sets up a string dynamic-property delegate with full-text search and enumeration off, not
 * RAM-based, kept in a dedicated field; its DynamicProperty stores meta names.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetStrNoFtsNoRam extends AbstractStrDynPropDelegate
{
    public NoFacetStrNoFtsNoRam()
    {
        super(false);
        
        // The enum constant's name doubles as the property name.
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_noram.name();
        fts = false;
        enumerated = false;
        ramBased = false;
        dedicatedField = true;
        dp = new DynamicProperty().withProperty(super.createProperty(prop_name, false, true, true)).withStoreMetaNames(true);
        
    }
    
}
