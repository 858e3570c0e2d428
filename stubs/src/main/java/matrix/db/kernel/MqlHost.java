/*
 * Stand-in for the PLM kernel's mql executable (run by stubs/bin/mql): reads MQL commands and runs them on
 * the stand-in kernel (Mql). Usage: MqlHost [-p] [-endOfCommandChars MARK] [-c "cmd; cmd"]. With -c the
 * commands are taken from the argument, else from standard input, each ended by ';' (or the end of input).
 * Each command's output is printed; with -endOfCommandChars, MARK is printed on its own line after each
 * command (also after an error), as DataSetMQLProcess waits for it. "quit" or "exit" ends the session.
 * -p (server execution mode) changes nothing in the stand-in. Errors are printed as "Error: message"; the
 * exit status is 1 when a command failed, unless a marker is used (its caller reads the errors).
 */
package matrix.db.kernel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class MqlHost {

    private final Context context = new Context("");
    private final PrintStream out = System.out;
    private String marker;
    private boolean failed;

    private MqlHost() {
    }

    public static void main(String[] args) throws IOException {
        MqlHost host = new MqlHost();
        String commands = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "-p":
                break;
            case "-endOfCommandChars":
                host.marker = args[++i];
                break;
            case "-c":
                commands = args[++i];
                break;
            default:
                System.err.println("mql: unknown option " + args[i]);
                System.exit(2);
            }
        }
        Reader input = commands != null ? new StringReader(commands)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        boolean quit = host.runAll(input, commands != null);
        host.out.flush();
        host.finishIndexing();
        System.exit(host.failed && (host.marker == null || !quit) ? 1 : 0);
    }

    /** The kernel keeps running after a command: lets the tenant's indexing pools finish their work before exiting. */
    private void finishIndexing() {
        try {
            Object tenant = Class.forName("com.calnera.search.index.config.Config").getMethod("getTenant", Context.class)
                    .invoke(null, context);
            Class.forName("com.calnera.search.index.impl.SXIThreadPoolExecutor")
                    .getMethod("shutDownTenantExecutor", String.class).invoke(null, tenant);
        } catch (ReflectiveOperationException | LinkageError e) {
            System.err.println("mql: cannot finish the indexing pools: " + e);
        }
    }

    /** Runs the commands of the input, one at a time; returns true when ended by quit or exit. */
    private boolean runAll(Reader input, boolean stopOnError) throws IOException {
        StringBuilder command = new StringBuilder();
        char quote = 0;
        int c;
        while ((c = input.read()) >= 0) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
                command.append((char) c);
            } else if (c == '\'' || c == '"') {
                quote = (char) c;
                command.append((char) c);
            } else if (c == ';') {
                if (runOne(command.toString())) {
                    return true;
                }
                command.setLength(0);
                if (failed && stopOnError) {
                    return false;
                }
            } else {
                command.append((char) c);
            }
        }
        return runOne(command.toString());
    }

    /** Runs one command; returns true for quit or exit. */
    private boolean runOne(String command) {
        String text = command.trim();
        if (text.isEmpty()) {
            return false;
        }
        if (text.equalsIgnoreCase("quit") || text.equalsIgnoreCase("exit")) {
            if (marker != null) {
                out.println(marker);
                out.flush();
            }
            return true;
        }
        try {
            String result = Mql.run(context, text);
            if (!result.isEmpty()) {
                out.println(result);
            }
        } catch (MatrixException | RuntimeException e) {
            failed = true;
            out.println("Error: " + e.getMessage());
            if (e instanceof RuntimeException && marker == null) {
                e.printStackTrace(System.err);
            }
        }
        if (marker != null) {
            out.println(marker);
        }
        out.flush();
        return false;
    }
}
