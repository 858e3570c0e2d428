/* Stand-in for the PLM kernel API (matrix.db): runs MQL commands on the kernel (through Kernel.mql). */
package matrix.db;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import matrix.util.MatrixException;

public class MQLCommand {

    private String result = "";
    private String error = "";

    /**
     * Runs the command; {@code $1}, {@code $2}, ... stand for the arguments. Returns false when the command
     * failed, with the message in getError().
     */
    public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
        try {
            result = Kernel.mql(context, command, args);
            error = "";
            return true;
        } catch (MatrixException e) {
            result = "";
            error = e.getMessage() == null ? "" : e.getMessage();
            return false;
        }
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public static String exec(Context context, String command, String... args) throws MatrixException {
        return Kernel.mql(context, command, args);
    }

    public static String exec(Context context, String command, List<String> args) throws MatrixException {
        return Kernel.mql(context, command, args.toArray(new String[0]));
    }

    public static Reader runCommandStream(Context context, String command, String... args) throws MatrixException {
        return new StringReader(Kernel.mql(context, command, args));
    }

    /** Runs the command with the arguments {@code first} then {@code rest}. */
    public static Reader runCommandStream(Context context, String command, String first, String[] rest)
            throws MatrixException {
        String[] args = new String[rest.length + 1];
        args[0] = first;
        System.arraycopy(rest, 0, args, 1, rest.length);
        return runCommandStream(context, command, args);
    }

    public static Reader runCommandStream(Context context, String command, List<?> args) throws MatrixException {
        String[] strings = new String[args.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = String.valueOf(args.get(i));
        }
        return runCommandStream(context, command, strings);
    }
}
