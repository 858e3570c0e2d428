/*
 * Names the two kinds of lattice object, business object and relationship.
 */
package com.calnera.search.index.config;

/**
 * Enumeration for the different Lattice Object Types
 *
 */
public enum LatticeType {
    BUSINESSOBJECT("BUSINESSOBJECT"),
    RELATIONSHIP("RELATIONSHIP");

    /**
     * Holds the label that toString returns, which here equals the constant's own name.
     */
    private String latticeObjType;

    LatticeType(String latticeObjType) {
        this.latticeObjType = latticeObjType;
    }

    @Override
    public String toString() {
        return latticeObjType;
    }
}
