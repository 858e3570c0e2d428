package com.calnera.search.index.docbuilder.module.threedindex;

/** Constants related to 3D indexing. */
public final class StructureThreedindex {
	
	/** Types used in metadata */
	public static class Types {
		/** PLMDerivedObjRepresentation type  */
		public static final String THREEDTHB_BO_TYPE = "PLMDerivedObjRepresentation";
	}
	
	/** Rule names */
	public static class Rules {
		/** THUMBNAILS of 3D Model */
		public static final String ThreedAndTwodthbOnRep   = "3dindex_thb_rule";
	}
	
	/** Metadata names */
	public static class Metas {
		
		/**
		 * Each source (CGR, 3D thumbnail, 2D thumbnail) has a paired WMS and VVS metadata name;
		 * keep new entries paired.
		 */
		public static final String CGR_WMS = "cgrwms";
		public static final String CGR_VVS = "cgrvvs";
		
		public static final String THREEDTHB_WMS = "3dthbwms";
		public static final String THREEDTHB_VVS = "3dthbvvs";
		
		public static final String TWODTHB_WMS = "2dthbwms";
		public static final String TWODTHB_VVS = "2dthbvvs";
	}
	
}
