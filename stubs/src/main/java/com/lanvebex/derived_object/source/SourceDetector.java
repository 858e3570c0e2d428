/* Stand-in for the derived-object services (com.lanvebex.derived_object.source): where this server runs. */
package com.lanvebex.derived_object.source;

import com.lanvebex.derived_object.ENV_VARIABLES;

public final class SourceDetector {

    private SourceDetector() {
    }

    /** True when the server runs on the cloud space, as its mxEnv.sh says ({@code IS_MXENV_DOT_SH_FROM_CLOUD}). */
    public static boolean areWeOnSpaceBasedOnMxEnvSh() {
        return ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled;
    }
}
