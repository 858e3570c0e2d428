/*
 * Holds the string constants for content-structure indexing in one interface, where every field is
 * implicitly public, static and final. It has four meta names, four values for those metas, a set
 * of relation type names and a set of object type names.
 */
package com.calnera.search.index.docbuilder.module.contentstructure;

public interface StructureContentStructure {

	/**
	 * The four META_CV_ names share the "ContentStructure" prefix and differ only in their suffix,
	 * so each one gives a separate meta name.
	 */
	public static final String	META_CV_CONTENTSTRUCTUREPRD	= "ContentStructureprd";
	public static final String	META_CV_CONTENTSTRUCTUREFCT	= "ContentStructurefct";
	public static final String	META_CV_CONTENTSTRUCTURELOG	= "ContentStructurelog";
	public static final String	META_CV_CONTENTSTRUCTURESYSTYP	= "ContentStructuresystyp";

	/**
	 * Candidate values for the metas above. They are plain strings, so any comparison against them
	 * is case-sensitive.
	 */
	public static final String	META_VALUE_INTERMEDIATE	= "Intermediate";
	public static final String	META_VALUE_ROOT	= "Root";
	public static final String	META_VALUE_STANDALONE	= "Standalone";
	public static final String	META_VALUE_LEAF	= "Leaf";

	// REL TYPE
	public static final String	RELTYPE_RFLPLMFUNCTIONALINSTANCE	= "RFLPLMFunctionalInstance";
	/**
	 * The relation type names are exact strings. A rename here changes every lookup that uses the
	 * constant.
	 */
	public static final String	RELTYPE_RFLPLMFLOWINSTANCE	= "RFLPLMFlowInstance";
	public static final String	RELTYPE_PLMCOREINSTANCE	= "PLMCoreInstance";
	public static final String	RELTYPE_RFLPLMFLOWEXPOSITIONINSTANCE	= "RFLPLMFlowExpositionInstance";
	public static final String	RELTYPE_RFLPLMFUNCTIONALCOMMUNICATIONINSTANCE	= "RFLPLMFunctionalCommunicationInstance";
	
	/**
	 * The relation names in this group carry the RFLVPM prefix, unlike the RFLPLM names above.
	 */
	public static final String	RELTYPE_RFLVPMLOGICALINSTANCE	= "RFLVPMLogicalInstance";
	public static final String	RELTYPE_RFLVPMLOGICALCOMMUNICATIONINSTANCE	= "RFLVPMLogicalCommunicationInstance";

	/**
	 * The SystemType instance and exposition instance names are listed apart from the logical
	 * ones.
	 */
	public static final String	RELTYPE_RFLVPMSYSTYPINSTANCE	= "RFLVPMSystemTypeInstance";
	public static final String	RELTYPE_RFLVPMSYSTYPEEXPOSITIONINSTANCE	= "RFLVPMSystemTypeExpositionInstance";


	// TYPE
	public static final String	TYPE_RFLVPMLOGICALABSTRACTREFERENCE	= "RFLVPMLogicalAbstractReference";
	/**
	 * The object type names are used for business objects, not for relations.
	 */
	public static final String	TYPE_RFLPLMFUNCTIONALABSTRACTREFERENCE	= "RFLPLMFunctionalAbstractReference";
	public static final String	TYPE_VPMREFERENCE	= "VPMReference";

	/**
	 * The flow and system-type reference names complete the set of object types.
	 */
	public static final String	TYPE_RFLPLMFLOWREFERENCE	= "RFLPLMFlowReference";
	public static final String	TYPE_RFLVPMSYSTEMTYPEREFERENCE	= "RFLVPMSystemTypeReference";

}
