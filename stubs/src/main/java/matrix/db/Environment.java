/* Stand-in for the PLM kernel API (matrix.db): the kernel's environment variables (those set in the session, else those of this process). */
package matrix.db;

import matrix.util.MatrixException;

public final class Environment {

    private Environment() {
    }

    /** The value of the kernel environment variable, "" when it is not set. */
    public static String getValue(Context context, String name) throws MatrixException {
        // "get env": the session's variables (set env) before those of the process
        return matrix.db.kernel.Mql.run(context, "get env $1", name);
    }

    /** The variable as a boolean ("true"/"false", any case), else {@code defaultValue}. */
    public static boolean getValueBoolean(Context context, String name, boolean defaultValue) throws MatrixException {
        String value = getValue(context, name).trim();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }
}
