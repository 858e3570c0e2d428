/*
 * Stand-in for the PLM kernel server: the one place where the kernel API stand-ins reach the server's
 * behaviour. Every member that runs something on the server (MQL commands, queries, selects, JPOs) goes
 * through mql(), which runs the stand-in's MQL interpreter (matrix.db.kernel.Mql); what has no MQL form yet
 * throws the exception made by unsupported().
 */
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.kernel.Mql;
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
        return Mql.run(context, command, args);
    }

    /** The exception for a server behaviour that the stand-in does not have. */
    public static UnsupportedOperationException unsupported(String what) {
        return new UnsupportedOperationException(
                "PLM kernel stand-in: " + what + " is not stood in");
    }

    /**
     * Runs a print or query command with a select clause (not dumped) and reads its output: each object
     * starts with a line that is not indented ("business object ..." or "connection ..."), followed by
     * indented lines {@code select = value}, one per value; other lines continue the value before them (a
     * value with line breaks). Returns one map select -> values per object, in output order.
     */
    static List<Map<String, StringList>> select(Context context, String command, List<String> args)
            throws MatrixException {
        String output = mql(context, command, args.toArray(new String[0]));
        List<Map<String, StringList>> objects = new ArrayList<>();
        Map<String, StringList> current = null;
        StringList lastValues = null;
        for (String line : output.split("\r?\n")) {
            if (line.trim().isEmpty()) {
                if (lastValues != null) {
                    lastValues.set(lastValues.size() - 1, lastValues.get(lastValues.size() - 1) + "\n" + line);
                }
                continue;
            }
            boolean indented = Character.isWhitespace(line.charAt(0));
            if (current == null
                    || !indented && (line.startsWith("business object ") || line.startsWith("connection "))) {
                current = new LinkedHashMap<>();
                objects.add(current);
                lastValues = null;
                continue;
            }
            int equals = line.indexOf(" = ");
            if (indented && equals >= 0) {
                String key = line.substring(0, equals).trim();
                lastValues = current.computeIfAbsent(key, k -> new StringList());
                lastValues.add(line.substring(equals + 3));
            } else if (lastValues != null) {
                // a further line of a value that holds line breaks
                lastValues.set(lastValues.size() - 1, lastValues.get(lastValues.size() - 1) + "\n" + line);
            } else {
                throw new MatrixException("unexpected line in the output of '" + command + "': " + line);
            }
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
