/*
 * Holds shared pieces for the format modules: the CGR meta names, a small immutable format and
 * file-name pair, and the CGR descriptor lookup used by CGRModule.
 */
package com.calnera.search.index.docbuilder.module.format;

import com.calnera.search.index.docbuilder.helper.StreamDescriptorHelper;
import com.calnera.search.index.helper.StructureIndex;

public abstract class StructureFormat {

	public static final String META_CV_CGR_PHYID = StructureIndex.getCVName("cgr.phyid");
	public static final String META_CV_CGR_NAME = StructureIndex.getCVName("cgr.name");
	public static final String META_CV_CGR_FORMAT = StructureIndex.getCVName("cgr.format");

	/**
	 * type of the cgr 
	 */
	public enum CGRType {
		REP_3D_FORMAT1 ("1"),
		REP_3D_FORMAT2 ("2"),
		THREEDTHB_FORMAT ("4"),
		TWODTHB_FORMAT ("6"),
		REP_DEC("CGR") 
		;
		
		/**
		 * Prints the code given to the constant, for example "2" for REP_3D_FORMAT2 and "CGR" for
		 * REP_DEC.
		 */
		@Override
		public String toString() {
			return format;
		}

		private String format;
		
		private CGRType(String format) {
			this.format = format;
		}
	}

	/**
	 * file descriptor
	 */
	public static class FileDesc {
		
		public final String _mxFormat;
		public final String _mxFileName;
		
		public FileDesc(String format, String name) {
			_mxFormat = format;
			_mxFileName = name;
		}
	}

	/**
	 * extract the cgr file desc, trying version "2" first then version "1"
	 */
	public static FileDesc getCgrFileDesc(String physicalid, String streamDesc) throws Exception {
		
		FileDesc fileDesc = StreamDescriptorHelper.getFileDesc(physicalid, streamDesc, "2", "cgr");
		
		// A null result for version "2" triggers the version "1" lookup; if both are null the
		// caller gets null, which CGRModule treats as nothing to index.
		if (fileDesc == null)
			fileDesc = StreamDescriptorHelper.getFileDesc(physicalid, streamDesc, "1", "cgr");
		
		return fileDesc;
	}
}
