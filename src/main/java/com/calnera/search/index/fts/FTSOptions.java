package com.calnera.search.index.fts;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This is utility class used to provide methods returning basic options 
 * required for indexing. These services retrieve utility configurations.
 *
 */
public abstract class FTSOptions {
	public static final boolean DEFAULT_PLMPARAM = true;
	public static final boolean DEFAULT_WILDCARD = true;

	/**
	 * Returns plm parameter activation status.
	 *
	 * @param context
	 * @return boolean
	 */
	public static boolean isPLMParamActive(Context context) {
		try {
			return Config.getInstance(context).getDataModelConfig().isPlmParamActive();
		} catch (MatrixException e) {
			// A configuration failure is logged and not rethrown. The caller gets
			// DEFAULT_PLMPARAM, which is true, so the parameter is treated as active.
			Log.BLOGGER.warn(Log.getTenantMarker(context), "Failed to get config instance for PLMParamActive ", e);
			return DEFAULT_PLMPARAM;
		}

	}

	/**
	 * Returns wild card active activation status.
	 *
	 * @param context
	 * @return boolean
	 */
	public static boolean isWildCardActive(Context context) {
		try {
			return Config.getInstance(context).getDataModelConfig().isAddWildcardActive();
		} catch (MatrixException e) {
			// This has the same fallback as isPLMParamActive: if the configuration cannot be read,
			// wildcards are reported as active.
			Log.BLOGGER.warn(Log.getTenantMarker(context), "Failed to get config instance for WildCardActive ", e);
			return DEFAULT_WILDCARD;
		}
	}

}
