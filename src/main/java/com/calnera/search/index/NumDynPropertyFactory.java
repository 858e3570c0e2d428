/*
 * Maps each numeric property variant to a delegate that the base factory builds from a matching
 * num enum constant. Only three variants are supported: no facet without RAM, no facet with RAM,
 * and facet without RAM, none with full-text search. Every other create method returns null, so
 * callers must check the result before using it.
 */
package com.calnera.search.index;

/**
 * Factory class to create Num based dynamic properties.
 *
 */
public class NumDynPropertyFactory extends AbstractDynPropFactory {

	@Override 
	public IDynPropDelegate createNoFacetNoFtsNoRamDynProperty() {

        return super.createDynPropDelegate(AbstractDynPropFactory.DynPropClzEnum.nofacet_num_nofts_noram);
	}

	@Override 
	public IDynPropDelegate createNoFacetNoFtsRamDynProperty() {
        return super.createDynPropDelegate(AbstractDynPropFactory.DynPropClzEnum.nofacet_num_nofts_ram);
	}

	@Override
	public IDynPropDelegate createFacetNoFtsNoRamDynProperty() {
		return super.createDynPropDelegate(AbstractDynPropFactory.DynPropClzEnum.facet_num_nofts_noram);
	}

	@Override
	public IDynPropDelegate createFacetNoFtsRamDynProperty() {
		// Null marks a combination that numeric properties do not offer; each remaining method
		// below follows the same rule.
		return null;
	}

	@Override
	public IDynPropDelegate createFacetFtsNoRamDynProperty() {
		return null;
	}

	@Override
	public IDynPropDelegate createFacetFtsRamDynProperty() {
		return null;
	}
	
	@Override
	public IDynPropDelegate createNoFacetFtsRamDynProperty() {
		return null;
	}

	@Override
	public IDynPropDelegate createNoFacetFtsNoRamDynProperty() {
		return null;
	}

	@Override
	public IDynPropDelegate createNoFacetNoFtsIdentifierRamDynProperty() {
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
	public IDynPropDelegate createNoFacetNoFtsNoRamBinaryDynProperty() {
		return null;
	}

}
