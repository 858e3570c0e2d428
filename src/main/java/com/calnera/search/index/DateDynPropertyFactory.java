/*
 * Builds date-typed dynamic property delegates for three combinations: no facet and no full-text
 * search (with and without RAM), and facet without full-text search. Every other factory method
 * returns null.
 */
package com.calnera.search.index;

public class DateDynPropertyFactory extends AbstractDynPropFactory {

	@Override
	public IDynPropDelegate createNoFacetNoFtsNoRamDynProperty() {
		// Construction goes through the inherited createDynPropDelegate. Only the enum constant
		// differs between the variants that return a delegate.
		return createDynPropDelegate(DynPropClzEnum.nofacet_date_nofts);
	}

	@Override
	public IDynPropDelegate createNoFacetNoFtsRamDynProperty() {
		return createDynPropDelegate(DynPropClzEnum.nofacet_date_nofts_ram);
	}
	
	@Override
	public IDynPropDelegate createFacetFtsNoRamDynProperty() {
		// No date delegate is made for full-text search, so callers get null here.
		return null;
	}
	
	@Override
	public IDynPropDelegate createFacetFtsRamDynProperty() {
		return null;
	}

	@Override
	public IDynPropDelegate createFacetNoFtsNoRamDynProperty() {
		return createDynPropDelegate(DynPropClzEnum.facet_date_nofts);
	}

	@Override
	public IDynPropDelegate createFacetNoFtsRamDynProperty() {
		// Unlike the non-RAM facet variant above, the RAM facet variant yields null.
		return null;
	}
	
	@Override
	public IDynPropDelegate createNoFacetFtsNoRamDynProperty() {
		return null;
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

	@Override
	public IDynPropDelegate createNoFacetNoFtsNoRamBinaryDynProperty() {
		return null;
	}
}
