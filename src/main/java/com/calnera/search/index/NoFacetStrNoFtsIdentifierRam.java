/*
 * Sets up a string dynamic-property delegate with full-text search off, pattern search on,
 * RAM-based storage in a dedicated field and the "identifier" semantic type, then builds its
 * DynamicProperty with meta names stored.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.DynamicProperty;

public class NoFacetStrNoFtsIdentifierRam extends AbstractStrDynPropDelegate
{
    
    public NoFacetStrNoFtsIdentifierRam() 
    {
        super(false);
        
        prop_name = AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_identifier_ram.name();
        fts = false;
        patternSearch = true;
        enumerated = false;
        ramBased = true;
        dedicatedField = true;
        semanticType = "identifier";
        dp = new DynamicProperty().withProperty(super.createProperty(prop_name, false, true, true)).withStoreMetaNames(true);
        
    }
    
}
