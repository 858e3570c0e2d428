/*
 * Restricts a search to one object type, stored as the type's string form so both type classes end
 * up as the same plain value.
 */
package com.calnera.search;

import com.calnera.search.index.Config;
import com.calnera.search.index.config.LatticeType;


public class ObjectTypeRefinement extends SearchRefinement {

    public ObjectTypeRefinement(Config.latticetype type) {
        super(type.toString());
    }

    public ObjectTypeRefinement(LatticeType type) {
        super(type.toString());
    }
    
    public String toString() {
    return "ObjectTypeRefinement value<<" + getValue() + ">>";
    }
}
