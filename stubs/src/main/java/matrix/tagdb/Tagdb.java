/* Stand-in for the PLM kernel's tag database (matrix.tagdb): a sorted key -> string store, kept in memory. */
package matrix.tagdb;

import java.nio.charset.StandardCharsets;
import java.util.SortedMap;
import java.util.TreeMap;

import matrix.util.MatrixException;

public class Tagdb {

    private final SortedMap<String, String> entries = new TreeMap<>();

    /** A store with the given cache size (in pages); the stand-in keeps all entries in memory. */
    public Tagdb(int cacheSize) {
    }

    /** Opens the store on the file; the stand-in keeps its entries in memory and does not write the file. */
    public void open(String path) throws MatrixException {
    }

    /** Starts a transaction: entries set are visible at once in the stand-in. */
    public void start() throws MatrixException {
    }

    public void commit() throws MatrixException {
    }

    public void close() throws MatrixException {
        // Entries are lost on close, so a reopened store is empty, unlike the kernel's.
        entries.clear();
    }

    public void setString(String key, String value) throws MatrixException {
        entries.put(key, value);
    }

    /** The value of the key as UTF-8 bytes, or null when the key is not set. */
    public byte[] getBytes(String key) throws MatrixException {
        String value = entries.get(key);
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /** The entries whose keys start with the prefix, in key order. */
    SortedMap<String, String> entries(String prefix) {
        if (prefix.isEmpty()) {
            return entries;
        }
        return entries.subMap(prefix, prefix + Character.MAX_VALUE);
    }
}
