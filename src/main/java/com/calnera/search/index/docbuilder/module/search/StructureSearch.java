/*
 * Holds select expressions and index field names for search code, plus PLMParameter, which decodes
 * one parameter from a string whose fields are separated by "#SEP#". createPLMParameter is the
 * only way to build a PLMParameter: it checks the field count in stages as it reads, and uses
 * parseRangeProp to turn the min and max markers into PLMParamRangeProperty constants.
 */
package com.calnera.search.index.docbuilder.module.search;

import com.calnera.search.index.PLMParamDataModel;
import com.calnera.search.index.helper.StructureIndex;

/**
 * A class that reprensent helpers for the search
 *
 *
 * 
 *
 */
public interface StructureSearch {
	String SELECT_ATTRIBUTE_V_USAGE = "attribute[PLMEntity.V_usage].value";
	String [] BANNED_V_USAGE = new String[]{"3DPart" , "Internal3DShape"};
	
	
	String SELECT_NAME = "name";
	String SELECT_INTERFACE = "interface";
	String SELECT_REVISION = "revision";
	
	String SELECT_CONCEPT_MAP_PRIMARY_FILE_NAME = "attribute[PLMDMTDocument.V_PrimaryFileName]";
	/**
	 * A class that encapsulate the information of a PLMParameter
	 *
	 *
	 * 
	 *
	 */
	class PLMParameter {
		public PLMParamDataModel.PLMParamType       plmParamType;
		public String             itf;
		public String             title;
		public String             displayUnit;
		public boolean            isValueSet;
		public String             value;
		public PLMParamModule.PLMParamRangeProperty minRangeProp;
		public String                min;
		public PLMParamModule.PLMParamRangeProperty maxRangeProp;
		public String                max;
		// Private constructor only called by "createPLMParameter"
		private PLMParameter() {
		}
		
		/**
		 * Field order is type, itf, title, display unit, value-set flag, value, min marker, min,
		 * max marker, max. The value is read only when the flag is "true" in any letter case, and
		 * the range fields only when the type's isValue() is false. String.split drops trailing
		 * empty fields, so an empty last field counts as missing.
		 */
		public static PLMParameter createPLMParameter(String encoded) throws Exception {
			if(encoded == null || encoded.isEmpty()) {
				throw new Exception("input null / empty");
			}
			
			PLMParameter          out = new PLMParameter();
			final String [] split = encoded.split("#SEP#");
			// Check size
			if(split.length < 5) {
				throw new Exception("Failed to parse : " + encoded);
			}
			// Parse PLMParamType
			out.plmParamType = PLMParamDataModel.PLMParamType.valueOf( split[0]);
			if(out.plmParamType == null) {
				throw new Exception("Failed to parse PLMParamType : " + encoded);
			}
			// Itf
			out.itf = split[1];
			// Title
			out.title = split[2];
			// DisplayUnit
		  	out.displayUnit = split[3];
			// IsSetValue
			out.isValueSet = split[4].equalsIgnoreCase("TRUE");
			out.value = null;
			if(out.isValueSet) {
				if(split.length < 6) {
					throw new Exception("Value is set but no value is present : " + encoded);
				}
				out.value = split[5];
			}
			// "Min" and "Max" if needed
			if(!out.plmParamType.isValue()) {
				// Nine fields are needed even when no value is set, so the value slot must still
				// be present for the markers to land at indexes 6 and 8.
				if(split.length < 9) {
					throw new Exception("Failed to parse (2) : " + encoded);
				}
				// Min
				out.minRangeProp		  = parseRangeProp(split[6]);
				if(out.minRangeProp == null) {
					throw new Exception("Failed to parse (min) : " + encoded);
				}
				out.min = null;
				// The nine-field check above already covers index 7, so a valued min needs no
				// further check, unlike a valued max at index 9.
				if(out.minRangeProp != PLMParamModule.PLMParamRangeProperty.NOT_VALUED) {
					out.min = split[7];
				}
				// Max
				out.maxRangeProp		  = parseRangeProp(split[8]);
				if(out.maxRangeProp == null) {
					throw new Exception("Failed to parse (max) : " + encoded);
				}
				out.max = null;
				if(out.maxRangeProp != PLMParamModule.PLMParamRangeProperty.NOT_VALUED) {
					if(split.length < 10) {
						throw new Exception("Max is set but no value is present : " + encoded);
					}
					out.max = split[9];
				}
			}
			return out;
		}
		
		/**
		 * Returns the constant whose getEnumValue() text equals v exactly, letter case included,
		 * or null for null, empty or unmatched text; callers turn that null into a parse error.
		 */
		private static PLMParamModule.PLMParamRangeProperty parseRangeProp(String v) {
			if(v == null || v.isEmpty()) {
				return null;
			}
			PLMParamModule.PLMParamRangeProperty out = null;
			for(PLMParamModule.PLMParamRangeProperty  cur : PLMParamModule.PLMParamRangeProperty.values()) {
				if(cur.getEnumValue().contentEquals(v)){
					out = cur;
					break;
				}
			}
			return out;
		}
		
	}
	String META_CV_ALLPLMPARAM = StructureIndex.getCVName("allplmparam");
	String FIELD_NAME_PLMPARAM_TITLE = "plmparam.title";
	String META_CV_PLMPARAM_TITLE = StructureIndex.getCVName(FIELD_NAME_PLMPARAM_TITLE);
	String CUSTO_PLM_PARAMETER = "aggrPLMParameter";
}
