package com.calnera.search.index.helper;

/** Status of the octree conversions done on premise, as reported in the processing answer documents. */
public final class OctreeStatusHelper {

	/** Outcome of an octree conversion and the key written in the "e" entry of its status. */
	public enum ConvertErrorOnPremise {
		/** The converter failed with an I/O error */
		E_CONVERT_IOEXC("ioexc"),
		/** The converter gave no report */
		E_NO_ANSWER("noanswer"),
		/** The converter could not open the CGR file */
		E_FAILED_OPEN_CGR("failedopencgr"),
		/** The bounding box is out of the supported scale */
		E_OUT_OF_SCALE_BBOX("outofscalebbox"),
		/** The geometry has no triangle */
		E_NO_TRIANGLE("notriangle"),
		/** No error was detected */
		E_NONE_OR_UNDETECTED("none");

		/**
		 * The key, not the enum constant name, is what ends up in the status entry, so constants
		 * can be renamed without changing what is written.
		 */
		private final String convErrKey;

		ConvertErrorOnPremise(String convErrKey) {
			this.convErrKey = convErrKey;
		}

		public String getConvErrKey() {
			return convErrKey;
		}
	}

	/**
	 * No instances; only the nested enum is used.
	 */
	private OctreeStatusHelper() {
	}
}
