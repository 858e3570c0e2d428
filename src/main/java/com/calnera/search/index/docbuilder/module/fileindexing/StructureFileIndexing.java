/*
 * Shared names for the file-indexing module: edge and meta names, and select expressions whose
 * "format2" and "file." parts are rewritten with a concrete format and file name before use.
 */
package com.calnera.search.index.docbuilder.module.fileindexing;

public interface StructureFileIndexing {
	
	

	String ENO_FILE_PREFIX 		= "eno:file";
	String ENO_FORMAT_PREFIX 	= "eno:format";

	String EDGE_OBJECT_FORMAT_TXT 	= "eno:format:txt";
	String EDGE_FORMAT_FILE			= "eno:file";
	
	
	
	String META_SDC_FILETAG	= "mxfileinfo";
	String META_CV_FILETAG	= "mxfileinfo";

	
	
	String PARAM_KEY_SDCACTIVE 				= "sdcActive";
	
	
	public static String[] fileselects = new String[] {
		
			"format.file.format",
			"format.file.name",
			"format2.file.size",
			"format2.file.store"
			
	};
	
	public static String[] expensivefileselects = new String[] {
		"format2.file.synchronized",
		"format2.file.locationfile"
	};

}
