/*
 * Factory contract with one creation method per delegate variant. Each variant is named by its
 * facet, full-text search and RAM flags, and there are also binary, enumerated and identifier
 * variants.
 */
package com.calnera.search.index;

public interface IDynPropDelegateFactory {
	IDynPropDelegate createNoFacetNoFtsNoRamDynProperty();

	IDynPropDelegate createNoFacetNoFtsRamDynProperty();

	IDynPropDelegate createFacetNoFtsRamDynProperty();

	IDynPropDelegate createFacetNoFtsNoRamDynProperty();

	IDynPropDelegate createNoFacetFtsRamDynProperty();

	IDynPropDelegate createNoFacetFtsNoRamDynProperty();

	IDynPropDelegate createFacetFtsRamDynProperty();

	IDynPropDelegate createFacetFtsNoRamDynProperty();

	IDynPropDelegate createNoFacetNoFtsNoRamBinaryDynProperty();
	IDynPropDelegate createNoFacetNoFtsEnumeratedDynProperty();

	IDynPropDelegate createNoFacetNoFtsIdentifierRamDynProperty();
	IDynPropDelegate createNoFacetNoFtsIdentifierDynProperty();
}
