/*
 * Stand-in for the PLM kernel server: its database, kept as plain text files under $STANDIN_DIR/kernel/.
 *
 * One file per kind of record, named after the kind: vault.txt, type.txt, relationship.txt, attribute.txt,
 * policy.txt, tenant.txt, program.txt, page.txt, eventmonitor.txt, inivariable.txt (any other admin kind the
 * MQL "list KIND" / "print KIND" commands name, e.g. store.txt, works the same way), bus.txt (business
 * objects), connection.txt (connections), system.txt (system properties) and event.txt (logged events).
 * A file holds records; a record is a block of "key=value" lines (the key ends at the first '=' outside brackets),
 * records are separated by a blank line,
 * lines starting with '#' are comments. A key may be repeated to give several values. In values, "\n"
 * stands for a new line, "\r" for a carriage return and "\\" for a backslash. Keys used:
 *   admin kinds: name, and any other key, e.g. type/relationship: derived (the parent), attribute (one line
 *     per own attribute), hidden, abstract; program: class (the Java class of the JPO); pages and the
 *     others: content, property[NAME] (a property value), modified, originated, history (one per change)
 *   bus: id, physicalid, type, name, revision, vault, owner, policy, current, originated, modified,
 *     description, attribute[NAME] (an attribute value), dov / iov (the names of its access lists)
 *   accesslist (accesslist.txt): name, oid, originated, modified, access.pass[ENTRY] (the pass of one entry)
 *   connection: id, physicalid, type, from (id of the from object), to (id of the to object), vault
 *     (default: that of the from object), originated, modified, attribute[NAME]
 *   system: name, value, tenant (absent for the global value)
 *   branch (MIB branches): name, module, owner, uuid, policy, current, description, originated, modified; an object
 *     in a branch (bus) names it with its keys module and branch, and carries its contenturl
 *   set: name, owner, member (one line per member: the id or physical id of an object)
 *   deleted (objects deleted through MQL): kind (businessobject|relationship), id, physicalid, type, vault,
 *     deleted (the date), tenant (absent for the global tenant)
 *   event: monitor, object (bus|relationship|admin), event (add, modify, delete, ...), id, physicalid,
 *     type, vault, time, details (admin events)
 * Dates are written in the kernel's normal format (M/d/yyyy h:mm:ss a, English). Writes replace the whole
 * file (through a temporary file) under a lock, so that other processes see them at once.
 */
package matrix.db.kernel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import matrix.util.MatrixException;
import standin.StandinDir;

public final class KernelState {

    /** One record: keys to their values, in file order. */
    public static final class Rec {

        private final Map<String, List<String>> fields = new LinkedHashMap<>();

        /** The first value of the key, or null. */
        public String get(String key) {
            List<String> values = fields.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The first value of the key, or "". */
        public String str(String key) {
            String value = get(key);
            return value == null ? "" : value;
        }

        /** All values of the key (empty when absent). */
        public List<String> all(String key) {
            List<String> values = fields.get(key);
            return values == null ? new ArrayList<>() : new ArrayList<>(values);
        }

        public boolean has(String key) {
            return fields.containsKey(key);
        }

        public Map<String, List<String>> fields() {
            return fields;
        }

        public void set(String key, String value) {
            List<String> values = new ArrayList<>();
            values.add(value);
            fields.put(key, values);
        }

        public void add(String key, String value) {
            fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        public void remove(String key) {
            fields.remove(key);
        }
    }

    private static final Object LOCK = new Object();

    private KernelState() {
    }

    public static File dir() {
        return StandinDir.get("kernel");
    }

    /** The records of a kind (none when its file does not exist). */
    public static List<Rec> load(String kind) throws MatrixException {
        File file = new File(dir(), kind + ".txt");
        List<Rec> records = new ArrayList<>();
        if (!file.isFile()) {
            return records;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MatrixException(e);
        }
        Rec current = null;
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                current = null;
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }
            int equals = keyEnd(line);
            if (equals <= 0) {
                throw new MatrixException("PLM kernel stand-in: bad line in " + file + ": " + line);
            }
            if (current == null) {
                current = new Rec();
                records.add(current);
            }
            current.add(line.substring(0, equals).trim(), unescape(line.substring(equals + 1)));
        }
        return records;
    }

    /** The '=' after the key: the first one outside brackets (a file name in a key, format2[F].file[N].X, may hold '='). */
    private static int keyEnd(String line) {
        int depth = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '=' && depth <= 0) {
                return i;
            }
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
        }
        return -1;
    }

    /** Changes the records of a kind: loads them, lets the change work on them and writes them back. */
    public static void update(String kind, Consumer<List<Rec>> change) throws MatrixException {
        synchronized (LOCK) {
            File folder = dir();
            folder.mkdirs();
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(folder, ".lock"), "rw");
                    FileChannel channel = lockFile.getChannel();
                    FileLock lock = channel.lock()) {
                List<Rec> records = load(kind);
                change.accept(records);
                save(kind, records);
            } catch (IOException e) {
                throw new MatrixException(e);
            }
        }
    }

    private static void save(String kind, List<Rec> records) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Rec record : records) {
            if (text.length() > 0) {
                text.append('\n');
            }
            for (Map.Entry<String, List<String>> field : record.fields.entrySet()) {
                for (String value : field.getValue()) {
                    text.append(field.getKey()).append('=').append(escape(value)).append('\n');
                }
            }
        }
        File file = new File(dir(), kind + ".txt");
        File temporary = new File(dir(), kind + ".txt.tmp");
        Files.write(temporary.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
