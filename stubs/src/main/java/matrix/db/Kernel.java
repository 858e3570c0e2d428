/*
 * Stand-in for the PLM kernel server: the one place where the kernel API stand-ins reach the server's
 * behaviour. Every member that runs something on the server (MQL commands, queries, selects, JPOs) goes
 * through mql(); what has no MQL form yet throws the exception made by unsupported().
 */
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public final class Kernel {

    private Kernel() {
    }

    /**
     * Runs an MQL command on the kernel and returns its output. {@code $1}, {@code $2}, ... in the command
     * stand for the arguments, in order.
     */
    public static String mql(Context context, String command, String... args) throws MatrixException {
        throw unsupported("running MQL commands");
    }

    /** The exception for a server behaviour that the stand-in does not have yet. */
    public static UnsupportedOperationException unsupported(String what) {
        return new UnsupportedOperationException(
                "PLM kernel stand-in: " + what + " comes with the MQL interpreter (issue 5)");
    }

    /**
     * Runs a print or query command with a select clause (not dumped) and reads its output: each object
     * starts with a line that is not indented, followed by indented lines {@code select = value}, one line
     * per value. Returns one map select -> values per object, in output order.
     */
    static List<Map<String, StringList>> select(Context context, String command, List<String> args)
            throws MatrixException {
        String output = mql(context, command, args.toArray(new String[0]));
        List<Map<String, StringList>> objects = new ArrayList<>();
        Map<String, StringList> current = null;
        for (String line : output.split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (!Character.isWhitespace(line.charAt(0))) {
                current = new LinkedHashMap<>();
                objects.add(current);
                continue;
            }
            int equals = line.indexOf(" = ");
            if (current == null || equals < 0) {
                throw new MatrixException("unexpected line in the output of '" + command + "': " + line);
            }
            String key = line.substring(0, equals).trim();
            current.computeIfAbsent(key, k -> new StringList()).add(line.substring(equals + 3));
        }
        return objects;
    }

    /** The select clause of a command: " select $n $n+1 ..." for the given selects, appended to args. */
    static String selectClause(StringList selects, List<String> args) {
        StringBuilder clause = new StringBuilder(" select");
        for (String select : selects) {
            args.add(select);
            clause.append(" $").append(args.size());
        }
        return clause.toString();
    }
}
