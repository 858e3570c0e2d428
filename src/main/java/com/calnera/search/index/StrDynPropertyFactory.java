/*
 * Maps each abstract creation method of AbstractDynPropFactory to one DynPropClzEnum constant and
 * passes it to the inherited createDynPropDelegate, so this factory only chooses which delegate
 * kind is built for string properties. The Facet/NoFacet, Fts/NoFts and Ram/NoRam parts of each
 * method name line up with the facet_/nofacet_, fts/nofts and ram/noram parts of the constant it
 * selects.
 */
package com.calnera.search.index;

public class StrDynPropertyFactory extends AbstractDynPropFactory
{	
	@Override
	public IDynPropDelegate createFacetFtsNoRamDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.facet_str_fts_noram);}

	@Override
	public IDynPropDelegate createFacetFtsRamDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.facet_str_fts_ram);}

	@Override
	public IDynPropDelegate createFacetNoFtsNoRamDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.facet_str_nofts_noram);}

	@Override
	public IDynPropDelegate createFacetNoFtsRamDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.facet_str_nofts_ram);}

	@Override
	public IDynPropDelegate createNoFacetFtsNoRamDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.nofacet_str_fts_noram);}

	@Override
	public IDynPropDelegate createNoFacetFtsRamDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.nofacet_str_fts_ram);}

	@Override
	public IDynPropDelegate createNoFacetNoFtsEnumeratedDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.nofacet_str_nofts_enumerated);}

	@Override
	public IDynPropDelegate createNoFacetNoFtsIdentifierDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.nofacet_str_nofts_identifier);}

	@Override
	public IDynPropDelegate createNoFacetNoFtsIdentifierRamDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.nofacet_str_nofts_identifier_ram);}

	/**
	 * Unlike the other methods, this one selects a bin constant rather than a str one, in line
	 * with the Binary in its name.
	 */
	@Override
	public IDynPropDelegate createNoFacetNoFtsNoRamBinaryDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.nofacet_bin_nofts_noram);}

	@Override
	public IDynPropDelegate createNoFacetNoFtsNoRamDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.nofacet_str_nofts_noram);}

	@Override
	public IDynPropDelegate createNoFacetNoFtsRamDynProperty() {return super.createDynPropDelegate(DynPropClzEnum.nofacet_str_nofts_ram);}

}
