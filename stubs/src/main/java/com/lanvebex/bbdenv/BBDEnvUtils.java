/* Stand-in for the maker's environment files (com.lanvebex.bbdenv): errors reading them. */
package com.lanvebex.bbdenv;

public final class BBDEnvUtils {

    private BBDEnvUtils() {
    }

    /** An environment file cannot be read, or lacks a property. */
    public static class BBDEnvException extends Exception {
        private static final long serialVersionUID = 1L;

        public BBDEnvException(String message) {
            super(message);
        }

        public BBDEnvException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
