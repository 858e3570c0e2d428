package com.calnera.search.index.fts;

/**
 * Constants class contains reusable constant values used across the module. These 
 * constants are not expected to be over written.
 *
 */
public abstract class FTSConstants {
	private static final String PREFIX_HANDLER_NOMENCLATURE = "starPH";
	private static final String PREFIX_HANDLER_SLASH_NOMENCLATURE = "slashPH";
	/**
	 * The minimum sizes are stored as ints but only ever returned as strings. For example,
	 * getNomenclatureMinUqcSize returns "2".
	 */
	private static final int NOMENCLATURE_MIN_UQC_SIZE = 2;
	
	/**
	 * This handler name is public, unlike the others, so it can be read directly as well as
	 * through getPqPh.
	 */
	public static final String PREFIX_HANDLER_PQ = "addWildCard";
	private static final int PQ_MIN_UQC_SIZE = 2;

	/**
	 * Returns prefix handler nomenclature.
	 *
	 * @return String
	 */
	public static String getNomenclaturePh() {
		return PREFIX_HANDLER_NOMENCLATURE;
	}
	
	/**
	 * Returns prefix handler '/' nomenclature.
	 *
	 * @return String
	 */
	public static String getNomenclaturePhSlash() {
		return PREFIX_HANDLER_SLASH_NOMENCLATURE;
	}

	/**
	 * Returns nomenclature min character size.
	 *
	 * @return String
	 */
	public static String getNomenclatureMinUqcSize() {
		return Integer.toString(NOMENCLATURE_MIN_UQC_SIZE);
	}

	/**
	 * Returns partial query prefix handler name.
	 *
	 * @return String
	 */
	public static String getPqPh() {
		return PREFIX_HANDLER_PQ;
	}

	/**
	 * Returns partial query min character size.
	 *
	 * @return String
	 */
	public static String getPqMinUqcSize() {
		return Integer.toString(PQ_MIN_UQC_SIZE);
	}
}
