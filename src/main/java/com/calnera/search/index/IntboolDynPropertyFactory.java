/*
 * Supplies the integer/boolean delegates, each built by passing one DynPropClzEnum constant to
 * createDynPropDelegate. Only the four non-full-text combinations, with or without facet and RAM,
 * yield a delegate; the binary, full-text, enumerated and identifier variants return null.
 */
package com.calnera.search.index;

public class IntboolDynPropertyFactory extends AbstractDynPropFactory {

    @Override
    public IDynPropDelegate createNoFacetNoFtsNoRamDynProperty() {
        return super.createDynPropDelegate(DynPropClzEnum.nofacet_intbool_nofts_noram);
    }

    @Override
    public IDynPropDelegate createNoFacetNoFtsNoRamBinaryDynProperty() {
        return null;
    }

    @Override
    public IDynPropDelegate createNoFacetNoFtsRamDynProperty() {
        return super.createDynPropDelegate(DynPropClzEnum.nofacet_intbool_nofts_ram);
    }

    /**
     * Every full-text combination returns null, as do the three other full-text creators below, so
     * a null here means this factory offers no full-text intbool delegate.
     */
    @Override
    public IDynPropDelegate createFacetFtsNoRamDynProperty() {
        return null;
    }

    @Override
    public IDynPropDelegate createFacetNoFtsNoRamDynProperty() {
        return super.createDynPropDelegate(DynPropClzEnum.facet_intbool_nofts_noram);
    }

    @Override
    public IDynPropDelegate createNoFacetFtsNoRamDynProperty() {
        return null;
    }

    @Override
    public IDynPropDelegate createFacetFtsRamDynProperty() {
        return null;
    }

    @Override
    public IDynPropDelegate createFacetNoFtsRamDynProperty() {
        return super.createDynPropDelegate(DynPropClzEnum.facet_intbool_nofts_ram);
    }

    @Override
    public IDynPropDelegate createNoFacetFtsRamDynProperty() {
        return null;
    }

    @Override
    public IDynPropDelegate createNoFacetNoFtsEnumeratedDynProperty() {
       return null;
    }

    @Override
    public IDynPropDelegate createNoFacetNoFtsIdentifierDynProperty() {
        return null;
    }

    @Override
    public IDynPropDelegate createNoFacetNoFtsIdentifierRamDynProperty() {
        return null;
    }

}
