/*
 * Maps each kind of dynamic property (facet or not, value type, full-text or not, RAM-based or
 * not) to a delegate class, and creates that class by reflection. Each per-type factory extends
 * this class and implements the IDynPropDelegateFactory methods. For each combination it supports,
 * it passes one DynPropClzEnum constant to createDynPropDelegate; for the others it returns null.
 * Every call builds a new delegate instance, so the delegate constructor's work is redone each
 * time.
 */
package com.calnera.search.index;

import com.calnera.search.Log;

public abstract class AbstractDynPropFactory implements IDynPropDelegateFactory{

	public static enum DynPropClzEnum {
		facet_str_fts_noram("com.calnera.search.index.FacetStrFtsNoRam"), 
		facet_str_nofts_noram("com.calnera.search.index.FacetStrNoFtsNoRam"),
		facet_str_fts_ram("com.calnera.search.index.FacetStrFtsRam"),
		facet_str_nofts_ram("com.calnera.search.index.FacetStrNoFtsRam"),
		nofacet_str_fts_noram("com.calnera.search.index.NoFacetStrFtsNoRam"), 
		nofacet_str_nofts_noram("com.calnera.search.index.NoFacetStrNoFtsNoRam"),
		nofacet_str_fts_ram("com.calnera.search.index.NoFacetStrFtsRam"),
		nofacet_str_nofts_ram("com.calnera.search.index.NoFacetStrNoFtsRam"),
		facet_num_nofts_noram("com.calnera.search.index.FacetNumNoFtsNoRam"),
		nofacet_num_nofts_ram("com.calnera.search.index.NoFacetNumNoFtsRam"),
	    nofacet_num_nofts_noram("com.calnera.search.index.NoFacetNumNoFtsNoRam"),
	    nofacet_dblreal_nofts_noram("com.calnera.search.index.NoFacetDblrealNoFts"),
	    nofacet_dblreal_nofts_ram("com.calnera.search.index.NoFacetDblrealNoFtsRam"),
	    facet_intbool_nofts_noram ("com.calnera.search.index.FacetIntboolNoFtsNoRam"),
	    facet_intbool_nofts_ram ("com.calnera.search.index.FacetIntboolNoFtsRam"),
	    nofacet_intbool_nofts_ram ("com.calnera.search.index.NoFacetIntboolNoFtsRam"),
	    nofacet_intbool_nofts_noram ("com.calnera.search.index.NoFacetIntboolNoFtsNoRam"),
	    facet_date_nofts("com.calnera.search.index.FacetDateNoFts"),
	    nofacet_date_nofts("com.calnera.search.index.NoFacetDateNoFts"),
        nofacet_datetime_nofts("com.calnera.search.index.NoFacetDatetimeNoFts"),
        nofacet_date_nofts_ram("com.calnera.search.index.NoFacetDateNoFtsRam"),
        nofacet_datetime_nofts_ram("com.calnera.search.index.NoFacetDatetimeNoFtsRam"),
        facet_datetime_nofts_ram("com.calnera.search.index.FacetDatetimeNoFtsRam"),
        facet_datetime_nofts_noram("com.calnera.search.index.FacetDatetimeNoFtsNoRam"),
        nofacet_bin_nofts_noram("com.calnera.search.index.NoFacetBinNoFtsNoRam"), 
		nofacet_str_nofts_enumerated("com.calnera.search.index.NoFacetStrNoFtsEnumerated"),
		nofacet_str_nofts_identifier_ram("com.calnera.search.index.NoFacetStrNoFtsIdentifierRam"),
		nofacet_str_nofts_identifier("com.calnera.search.index.NoFacetStrNoFtsIdentifier");
		

        /**
         * Fully qualified name of the delegate class. toString returns this name, so code that
         * needs the constant's own identifier must use name(), as the delegate constructors do for
         * prop_name.
         */
        private final String type;  
        
        private DynPropClzEnum(String value) {
            this.type = value;
        }

        @Override
        public String toString() {
            return this.type;
        }		
	}	

	/**
	 * Loads the named class and calls its public no-argument constructor; the class must implement
	 * IDynPropDelegate. Any failure (class not found, wrong type, no such constructor, constructor
	 * throwing) is logged and null is returned, so callers get null for a broken mapping just as
	 * for an unsupported one. clzName must not be null, because toString is called outside the
	 * try.
	 */
	protected IDynPropDelegate createDynPropDelegate(DynPropClzEnum clzName) {

		IDynPropDelegate delegateInst = null;
		if (!clzName.toString().equals("")) {
			try {
				delegateInst = Class.forName(clzName.toString()).asSubclass(IDynPropDelegate.class).getConstructor().newInstance();
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(), "Exception while creating class instance: {}", clzName.toString(), e); }
		}

		return delegateInst;
	}
}
