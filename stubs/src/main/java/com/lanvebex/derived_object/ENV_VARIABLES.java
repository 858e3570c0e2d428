/* Stand-in for the derived-object services (com.lanvebex.derived_object): switches read from environment variables. */
package com.lanvebex.derived_object;

/**
 * Each constant reads the environment variable of its own name once: {@link #value} is its value (null when unset)
 * and {@link #isEnabled} tells whether it is set to a non-empty value other than "false".
 */
public enum ENV_VARIABLES {
    /** Set when the mxEnv.sh of this server comes from the cloud deployment. */
    IS_MXENV_DOT_SH_FROM_CLOUD,
    /** Folder where generated thumbnails are also dumped. */
    DIR_FOR_DUMPING_GENERATED_THUMBNAILS,
    /** Folder where the CGR files of failed conversions are dumped. */
    DIR_FOR_CGR_DUMPING_ON_FAILURE,
    /** Folder where generated XML files are also dumped. */
    DIR_FOR_DUMPING_GENERATED_XMLS;

    public final String value;
    public final boolean isEnabled;

    ENV_VARIABLES() {
        this.value = System.getenv(name());
        this.isEnabled = value != null && !value.trim().isEmpty() && !"false".equalsIgnoreCase(value.trim());
    }
}
